package com.google.android.exoplayer2.audio;

import com.czt.mp3recorder.util.LameUtil;
import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * The app's PCM tap on ExoPlayer's audio processor chain (a TeeAudioProcessor that RadioService's
 * renderers factory puts in the audio sink). writeCount counts the PCM writes for the play-state
 * watchdog, like Mp3RecordPlayer.writeCount; recorder is the current player's tap, which encodes
 * the PCM to MP3 with LameUtil while a recording runs.
 */
public class AudioTrackSub implements TeeAudioProcessor.AudioBufferSink {

    public static volatile short writeCount = 0;
    public static AudioTrackSub recorder;

    public int sampleRate = 44100;
    public int channelCount = 2;
    public int encoding = C.ENCODING_PCM_16BIT;

    public byte[] encodeBuffer = null;
    public OutputStream output = null;

    @Override
    public synchronized void flush(int sampleRateHz, int channelCount, int encoding) {
        this.sampleRate = sampleRateHz;
        this.channelCount = channelCount;
        this.encoding = encoding;
    }

    @Override
    public synchronized void handleBuffer(ByteBuffer buffer) {
        writeCount++;
        if (output == null || encoding != C.ENCODING_PCM_16BIT) return;
        ShortBuffer pcm = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
        int samples = pcm.remaining() / channelCount;
        short[] left = new short[samples];
        short[] right = new short[samples];
        // The first two channels are kept; mono gives the same samples to both.
        for (int i = 0; i < samples; i++) {
            left[i] = pcm.get(i * channelCount);
            right[i] = pcm.get(i * channelCount + (channelCount > 1 ? 1 : 0));
        }
        if (encodeBuffer.length < samples * 5 / 4 + 7200) encodeBuffer = new byte[samples * 5 / 4 + 7200];
        try {
            int encode = LameUtil.encode(left, right, samples, encodeBuffer);
            if (encode > 0) output.write(encodeBuffer, 0, encode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any running recording, then sets up LAME for the current PCM format and makes
     * outputStream the output. stopEncoding closes the stream.
     */
    public synchronized void startRecording(OutputStream outputStream, int bitRate) {
        stopEncoding();
        LameUtil.init(sampleRate, channelCount > 1 ? 2 : 1, sampleRate, bitRate, 7);
        encodeBuffer = new byte[14400];
        output = outputStream;
    }

    /**
     * Writes the LAME flush tail, closes the output and releases LAME. It does nothing when no
     * recording runs.
     */
    public synchronized void stopEncoding() {
        if (output == null) return;
        try {
            int flushResult = LameUtil.flush(encodeBuffer);
            if (flushResult > 0) output.write(encodeBuffer, 0, flushResult);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            LameUtil.close();
            output = null;
        }
    }

    public void release() {
        stopEncoding();
    }
}
