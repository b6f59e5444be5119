/*
 * Plays Vitamio-decoded PCM through an AudioTrack and can record it as MP3 at the same time.
 * startRecording sets up LAME, the output buffer, the queue and the encoder thread. From then on
 * each chunk that audioTrackWrite hands to the track is copied into EncodeQueue, and EncodeThread
 * drains it through LameUtil into the output stream. stopEncoding, release and audioTrackRelease
 * interrupt and join that thread, which flushes LAME and closes the output as it ends.
 */
package app.alarm;

import android.content.Context;
import android.media.AudioTrack;

import com.czt.mp3recorder.util.LameUtil;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3RecordPlayer extends MediaPlayer {

    /**
     * These are static, so the rate and bit rate from the last startRecording are shared by every
     * instance.
     */
    public static int sampleRate = 44100;
    /**
     * Counts each AudioTrack write; as a short it wraps to -32768 after 32767.
     */
    public static short writeCount = 0;
    public static int bitRate = 64;

    public EncodeQueue encodeQueue = null;
    public EncodeThread encodeThread = null;

    public byte[] encodeBuffer = null;
    public OutputStream output = null;

    public Mp3RecordPlayer(Context context) {
        super(context);
    }

    public Mp3RecordPlayer(Context context, boolean internal) {
        super(context, internal);
    }

    public static int getLameInChannel() {
        return DEFAULT_LAME_IN_CHANNEL;
    }

    public void startRecording(OutputStream outputStream, int nBitRate) {
        // Any previous encoder thread is stopped first, so its flush and close cannot reach the new
        // output and LAME setup.
        stopEncoding();
        output = outputStream;
        sampleRate = SAMPLE_RATE_IN_HZ;
        bitRate = nBitRate;
        // LAME gets the same rate for input and output, the channel count from getLameInChannel,
        // and quality 7.
        LameUtil.init(sampleRate, getLameInChannel(), sampleRate, bitRate, 7);
        // The size follows LAME's bound of 1.25 bytes per sample plus 7200; a track buffer of 4096
        // gives 4096*2*1.25+7200 = 17440 bytes.
        encodeBuffer = new byte[(int)(mAudioTrackBufferSize*2*1.25+7200)];
        System.out.println(mAudioTrackBufferSize+" , "+encodeBuffer.length+" , "+sampleRate+" , "+SAMPLE_RATE_IN_HZ);
        if(encodeBuffer.length < 7200)
        encodeBuffer = new byte[14400];
        encodeQueue = new EncodeQueue();
        encodeThread = new EncodeThread();
        encodeThread.start();
    }

    /**
     * Interrupting wakes the encoder from its wait, and join blocks until it has flushed LAME and
     * closed the output, so the file is complete on return. The fields are cleared only after a
     * live thread has been joined.
     */
    public void stopEncoding() {
        try {
            if (encodeThread == null || encodeQueue == null) {
                return;
            }
            if (encodeThread != null && encodeThread.isAlive()) {
                try {
                    encodeThread.interrupt();
                    encodeThread.join();
                    encodeQueue = null;
                    encodeThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        try {
            try {
                // Encoding is stopped before the player so the last queued audio is flushed and
                // the file closed. The finally block still releases the native player if stop or
                // reset throws.
                stopEncoding();
                super.stop();
                super.reset();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            mMeta = null;
        } finally {
            mMeta = null;
            super.release();
        }
    }

    @Override
    public void audioTrackRelease() {
        try {
            stopEncoding();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (mAudioTrack != null) {
                // stop is called only on an initialized track; release runs either way, and the
                // field is cleared so audioTrackStart skips it afterwards.
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    mAudioTrack.stop();
                mAudioTrack.release();
            }
            mAudioTrack = null;
        } catch (Throwable e) {
            System.out.println("audioTrackRelease Fail");
        }
    }

    @Override
    public void audioTrackStart() {
        // Plays only an initialized track that is not already playing, so a repeated call does
        // nothing.
        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            mAudioTrack.play();
    }

    @Override
    public void audioTrackWrite(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        int bytesWrite;
        try {
            // Data is written only while the track plays; otherwise it is dropped and nothing is
            // queued for encoding.
            if (audioData != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                while (sizeInBytes > 0) {
                    // Writes go in pieces no larger than the track buffer: 10000 bytes with a
                    // 4096-byte buffer go as 4096, 4096 and 1808.
                    if (sizeInBytes >= mAudioTrackBufferSize)
                        bytesWrite = mAudioTrackBufferSize;
                    else
                        bytesWrite = sizeInBytes;

                    final int written = mAudioTrack.write(audioData, offsetInBytes, bytesWrite);
                    writeCount++;

                    // Only the bytes the track accepted are copied for encoding. A result under 2
                    // (no whole 16-bit sample, or an error code) queues nothing. The copy keeps
                    // later reuse of audioData from changing queued data.
                    if (written >= 2) {

                        try {
                            if (encodeQueue != null && encodeThread != null && encodeThread.isAlive())
                                encodeQueue.enqueue(Arrays.copyOfRange(audioData, offsetInBytes, offsetInBytes + written));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    sizeInBytes -= bytesWrite;
                    offsetInBytes += bytesWrite;
                }
            }
        } catch (Throwable e) {
            System.out.println("audioTrackWrite Fail");
        }
    }

    /**
     * Passes PCM chunks from the playback thread to the encoder thread; pcmQueue also serves as
     * the monitor for wait and notify.
     */
    public class EncodeQueue {
        public ConcurrentLinkedQueue<byte[]> pcmQueue = new ConcurrentLinkedQueue<>();

        public void enqueue(byte[] e) {
            // Adding and notifying under the lock the encoder waits on means a chunk added between
            // its empty check and its wait cannot be missed.
            synchronized (pcmQueue) {
                pcmQueue.add(e);
                pcmQueue.notify();
            }
        }

        public void encodeQueued() throws InterruptedException {
            byte[] pcmByteBuffer;
            short[] pcmShortBuffer;
            short[] leftBuffer;
            short[] rightBuffer;
            synchronized (pcmQueue) {
                // Blocks until data arrives. An interrupt here throws InterruptedException, which
                // is how EncodeThread learns to stop.
                while (pcmQueue.isEmpty())
                    pcmQueue.wait();
            }
            // a failure while dequeuing or writing ends this round
            try {
                while (true) {
                    if (pcmQueue.isEmpty()) return;
                    pcmByteBuffer = pcmQueue.remove();
                    pcmShortBuffer = new short[pcmByteBuffer.length / 2];
                    ByteBuffer.wrap(pcmByteBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmShortBuffer);
                    leftBuffer = new short[pcmShortBuffer.length / 2];
                    rightBuffer = new short[pcmShortBuffer.length / 2];

                    try {
                        int lCount = 0;
                        int rCount = 0;
                        // Interleaved samples are split into two channels: shorts L0 R0 L1 R1 give
                        // left [L0, L1] and right [R0, R1]. An odd trailing short is left out.
                        for (int pcmIndex = 0; pcmIndex < pcmShortBuffer.length - 1; pcmIndex+=2) {
                            leftBuffer[lCount] = pcmShortBuffer[pcmIndex];
                            rightBuffer[rCount] = pcmShortBuffer[pcmIndex+1];
                            rCount++;
                            lCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int encode;
                    try {
                        // With one input channel the whole buffer is passed as both channels. A
                        // failed encode counts as 0 bytes and writes nothing.
                        if (getLameInChannel() >= 2)
                            encode = LameUtil.encode(leftBuffer, rightBuffer, leftBuffer.length, encodeBuffer);
                        else
                            encode = LameUtil.encode(pcmShortBuffer, pcmShortBuffer, pcmShortBuffer.length, encodeBuffer);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        encode = 0;
                    }
                    if (encode > 0) output.write(encodeBuffer, 0, encode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class EncodeThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // The interrupt flag is set again after the wait is broken, so the loop ends right
            // after the current round.
            while (!isInterrupted()) {
                try {
                    encodeQueue.encodeQueued();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
            try {
                if (output == null) {
                    return;
                }
                // flush returns LAME's final frames, which are written before the stream closes;
                // without this step the last buffered frames would be missing.
                int flushResult = LameUtil.flush(encodeBuffer);
                output.write(encodeBuffer, 0, flushResult);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // the output is closed even when the last write failed
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // LAME's native state is released here, so a new recording needs startRecording to
                // call init again.
                LameUtil.close();
                output = null;
            }
            System.out.println("Push Record End");
        }
    }

}
