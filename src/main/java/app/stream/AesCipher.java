/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding. The raw UTF-8 bytes of
 * the password are the key, and the bytes of the salt are the IV. Each encrypt or decrypt call
 * first runs init, which rebuilds the cipher, key and IV fields. It then initializes the cipher
 * for its direction, so the public fields always hold the values from the most recent call.
 * Ciphertext travels as Base64 text.
 */
package app.stream;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	public Cipher cipher;
	public SecretKeySpec keySpec;
	public AlgorithmParameterSpec ivSpec;
	
	/**
	 * The password must encode to 16, 24 or 32 bytes and the salt to exactly 16 bytes. Multi-byte
	 * characters count as several bytes. Wrong lengths are not caught here; cipher.init rejects
	 * them later in the caller.
	 */
	public final void init(String password, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
		 cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		 keySpec = new SecretKeySpec(password.getBytes("UTF-8"),"AES");
		 ivSpec = new IvParameterSpec(salt.getBytes("UTF-8"));
	}
	
	/**
	 * Encrypt a text 
	 * @param text *required
	 * @param password *required 
	 * @param salt *required
	 * @return the Base64 encoded cipher text
	 */
	public String encrypt(String text, String password, String salt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		init(password, salt);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        // The DEFAULT flag wraps long Base64 output into lines separated by newline characters.
        // decrypt decodes with the same flag.
        return new String(android.util.Base64.encode(encrypted, android.util.Base64.DEFAULT),"UTF-8");
	}

    /**
     * Decrypt a text 
     * @param text *required
     * @param password *required 
     * @param salt *required 
     * @return the decrypted text
     */
    public String decrypt(String text, String password, String salt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    	init(password, salt);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // Reverses encrypt: Base64 text to bytes, then the cipher. A wrong key usually fails in
        // doFinal with BadPaddingException rather than returning text.
        byte[] decodedValue = android.util.Base64.decode(text.getBytes("UTF-8"), android.util.Base64.DEFAULT);
        byte[] decryptedVal = cipher.doFinal(decodedValue);
        return new String(decryptedVal,"UTF-8"); 
    }
}
