// Stand-in for Vitamio's io.vov.vitamio.Metadata (not served): values that the player read from
// the played stream, by key.
package io.vov.vitamio;

import java.util.HashMap;

public class Metadata {
    /** Audio bit rate in bits per second (the key the app reads first). */
    static final int AUDIO_BIT_RATE = 18;

    private final HashMap<Integer, Integer> values = new HashMap<>();

    void put(int key, int value) {
        values.put(key, value);
    }

    /** The value under key, or 0 when the stream did not give it. */
    public int getInt(int key) {
        Integer value = values.get(key);
        return value == null ? 0 : value;
    }
}
