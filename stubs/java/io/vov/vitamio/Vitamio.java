// Stand-in for Vitamio's io.vov.vitamio.Vitamio (not served): this player decodes in Java, so it
// is ready when its decoder classes are there.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        try {
            Class.forName("javazoom.jl.decoder.Decoder");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
