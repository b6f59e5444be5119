/*
 * Loads a native library during class initialization and exposes values returned by it as static
 * strings: one token, seven IV strings, seven key strings and two auth strings. Java runs static
 * initializers in textual order, so the loading block finishes before the first native call in the
 * field initializers. isInitialized fills the three path fields from a Context, and the loader
 * reads those fields through the getters.
 */
package tw.com.privaza.macauradio.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import io.vov.vitamio.utils.Log;

import java.io.File;

public class EncryToken {
    public static String radioLibraryPath;
    public static String radioDataPath;
    public static String browserlibraryPath;

    static {
        // Loads the library file by absolute path from the native library directory or the data
        // lib directory, whichever has the file first; otherwise asks the system to find it by
        // name. Any Exception or UnsatisfiedLinkError drops to the fallbacks below.
        try {
            String libPath = "";
            if(new File(getLibraryPath() + "libdatas_lib.so").exists() == true){
                libPath = getLibraryPath();
            }
            else if(new File(getDataPath() + "libdatas_lib.so").exists() == true){
                libPath = getDataPath();
            }

            if(libPath != null && !libPath.isEmpty()){
                System.load(libPath + "libdatas_lib.so");
            }
            else{
                System.loadLibrary("datas_lib");
            }
        }
        catch (Exception | UnsatisfiedLinkError e1){
            Log.e("load radio library error 1");
            try {
                if(new File( getBrowserLibraryPath() + "/datas_lib").exists() == true) {
                    System.load(getBrowserLibraryPath() + "/datas_lib");
                }
                System.load("datas_lib");
            }catch (UnsatisfiedLinkError error) {
                // Each candidate is tried in order until one loads, and failures are only logged.
                // If nothing loads, the first native call in the field initializers throws and
                // class initialization fails.
                String[] libPaths = {"datas_lib", getLibraryPath() + "datas_lib"};
                for (String path : libPaths) {
                    try {
                        System.load(path);
                        break;
                    } catch (UnsatisfiedLinkError e) {
                        Log.e("load radio library error 2");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static native byte[] getToken(Object obj);
    public static native byte[] getIV(int idx);
    public static native byte[] getKey(int idx);
    public static native byte[] getHiKey(int idx);
    /**
     * Rewrites every 0x7E byte to 0x55 in place and returns the same array, e.g. {0x41, 0x7E}
     * becomes {0x41, 0x55}.
     */
    public static byte[] convertByteData(byte[] decryptedbyte){
        for(int i = 0; i < decryptedbyte.length; i++) {
            if (decryptedbyte[i] == 0x7E){
                decryptedbyte[i] = 0x55;
            }
        }
        return decryptedbyte;
    }

    /**
     * Ensures exactly one trailing slash after trimming: "abc" becomes "abc/", and "abc/" becomes
     * "abc//" and then drops the extra one. Null gives "/", and a lone "/" stays "//" because the
     * trim step needs a length above 2.
     */
    public static String fixLastSlash(String text) {
        if(text != null){
            text = text.trim() + "/";
        }
        else{
            text = "/";
        }
        if(text.length() > 2 && text.charAt(text.length()-2) == '/'){
            text = text.substring(0, text.length()-1);
        }
        return  text;
    }

    /**
     * Decoded with the platform default charset.
     */
    public static String token = new String(EncryToken.getToken(new Object()));

    public static String iv1 = new String(EncryToken.getIV(1));
    public static String iv2 = new String(EncryToken.getIV(2));
    public static String iv3 = new String(EncryToken.getIV(3));
    public static String iv4 = new String(EncryToken.getIV(4));
    public static String iv5 = new String(EncryToken.getIV(5));
    public static String iv6 = new String(EncryToken.getIV(6));
    public static String iv7 = new String(EncryToken.getIV(7));

    public static String ky1 = new String(EncryToken.getKey(1));
    public static String ky2 = new String(EncryToken.getKey(2));
    public static String ky3 = new String(EncryToken.getKey(3));
    public static String ky4 = new String(EncryToken.getKey(4));
    public static String ky5 = new String(EncryToken.getKey(5));
    public static String ky6 = new String(EncryToken.getKey(6));
    public static String ky7 = new String(EncryToken.getKey(7));

    public static String hiAuth1 = new String(EncryToken.getHiKey(1));
    public static String hiAuth2 = new String(EncryToken.getHiKey(2));

    public static String getLibraryPath() {
        return radioLibraryPath;
    }

    public static String getDataPath() {
        return radioDataPath;
    }

    public static String getBrowserLibraryPath() {
        return browserlibraryPath;
    }

    /**
     * Sets the native library, data lib and private "libs" directory paths that the loader looks
     * in; it always returns true.
     */
    public static boolean isInitialized(Context context) {
        radioLibraryPath = context.getApplicationInfo().nativeLibraryDir + "/";
        String packageName = getDataDir(context);
        radioDataPath = packageName + "lib/";

        {
            File path = context.getApplicationContext().getDir("libs", Context.MODE_PRIVATE);
            browserlibraryPath = path.getPath();
        }

        return true;
    }

    public static String getDataDir(Context context) {
        String path = "";
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if(applicationInfo.dataDir != null){
            path = EncryToken.fixLastSlash(applicationInfo.dataDir);
        }
        else{
            path = "/data/data/" + applicationInfo.packageName + "/";
        }
        return path;
    }

}
