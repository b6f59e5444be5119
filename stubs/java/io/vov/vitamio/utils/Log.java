// Stand-in for Vitamio's io.vov.vitamio.utils.Log (not served): error lines to the Android log.
package io.vov.vitamio.utils;

public class Log {
    public static void e(String msg) {
        android.util.Log.e("Vitamio", msg);
    }
}
