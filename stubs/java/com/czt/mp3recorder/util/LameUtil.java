// Stand-in for com.czt.mp3recorder.util.LameUtil (JNI over libmp3lame, not served): hands on to
// the pure-Java LAME port de.sciss:jump3r. One encoder at a time, like the native library.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class LameUtil {
    private static LameEncoder encoder;
    private static int channels;

    /** Sets up the encoder: 16-bit PCM in, MP3 out at outSampleRate and outBitrate kbps (CBR). */
    public static void init(int inSampleRate, int inChannels, int outSampleRate, int outBitrate, int quality) {
        Map<String, Object> props = new HashMap<>();
        props.put(LameEncoder.P_BITRATE, outBitrate);
        props.put(LameEncoder.P_QUALITY, quality);
        props.put(LameEncoder.P_VBR, false);
        AudioFormat pcm = new AudioFormat(inSampleRate, 16, inChannels, true, false);
        AudioFormat mp3 = new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, AudioSystem.NOT_SPECIFIED, inChannels,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, props);
        channels = inChannels;
        encoder = new LameEncoder(pcm, mp3);
    }

    /** Encodes samples per channel (right is used only for two channels); returns the MP3 bytes written. */
    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? left[i] : right[i];
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** Writes the last frames into mp3buf and returns their length. */
    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static void close() {
        if (encoder != null) encoder.close();
        encoder = null;
    }
}
