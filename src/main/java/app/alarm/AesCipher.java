package app.alarm;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5PaddingのRijndaelCipher
 */
public class AesCipher {

    //暗号モード定義
    public enum CipherMode {
        ENCRYPT,
        DECRYPT
    }

    //暗号モード
    public Cipher cipher;

    //暗号キー
    public byte[] key = new byte[32];

    //IV
    public byte[] iv = new byte[16];

    /**
     * コンストラクタ
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     */
    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Each call to crypt reinitialises this one Cipher, so an instance must not be shared
        // across threads.
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * 暗号化
     * @param value
     * @param inputKey
     * @return String
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     */
    public String encrypt(String value, String inputKey, String inputKeyIv)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {

        return crypt(value, inputKey, CipherMode.ENCRYPT, inputKeyIv);
    }

    /**
     * 復号
     * @param value
     * @param inputKey
     * @return String
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     */
    public String decrypt(String value, String inputKey, String inputKeyIv)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {

        return crypt(value, inputKey, CipherMode.DECRYPT, inputKeyIv);
    }

    /**
     * 暗号化/復号処理
     * @param value
     * @param inputKey
     * @param cipherMode
     * @return String
     * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public final String crypt(String value, String inputKey, CipherMode cipherMode, String ivValue)
            throws UnsupportedEncodingException
            ,InvalidAlgorithmParameterException
            ,InvalidKeyException
            ,BadPaddingException
            ,IllegalBlockSizeException {
        // Key bytes beyond 32 are cut off. A shorter key is padded with zeros to 32 bytes, so
        // the result does not depend on earlier calls.
        int len = inputKey.getBytes("UTF-8").length;

        if (inputKey.getBytes("UTF-8").length > this.key.length) { len = this.key.length; }

        // The IV is handled the same way: up to 16 bytes are copied, and the rest stays zero.
        int lenIv = ivValue.getBytes("UTF-8").length;

        if (ivValue.getBytes("UTF-8").length > this.iv.length) { lenIv = this.iv.length; }

        //鍵と初期ベクターを復元
        Arrays.fill(this.key, (byte) 0);
        Arrays.fill(this.iv, (byte) 0);
        System.arraycopy(inputKey.getBytes("UTF-8"), 0, this.key, 0, len);
        System.arraycopy(ivValue.getBytes("UTF-8"), 0, this.iv, 0, lenIv);

        SecretKeySpec skeySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(this.iv);

        String base64 = "";
        //暗号か/複合化
        if (cipherMode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            // Base64.DEFAULT adds line breaks to the output.
            base64 = Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.DEFAULT);
        }
        if (cipherMode.equals(CipherMode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            // Decoding uses the platform default charset for both the input bytes and the
            // plaintext, while encryption uses UTF-8; results match only when those charsets
            // agree.
            byte[] rslt = Base64.decode(value.getBytes(), Base64.DEFAULT);
            rslt = cipher.doFinal(rslt);
            base64 = new String(rslt);
        }

        // Returns an empty string only if cipherMode is neither of the two modes.
        return base64;
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, cut to commitLength characters. The
     * full hex string is 64 characters; for example, commitLength 8 gives its first 8, and 100
     * gives all 64.
     */
    public static String sha256Hex(String str, int commitLength)
            throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        //初期化
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(str.getBytes("UTF-8"));
        byte[] hash = md.digest();

        StringBuffer result = new StringBuffer();
        for (byte b : hash) {
            result.append(String.format("%02x", b)); //16進数2桁に変換
        }
        if (commitLength > result.toString().length()) {
            return result.toString();
        }
        // A negative commitLength makes substring throw.
        return result.toString().substring(0, commitLength);
    }
}
