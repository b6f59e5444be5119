// Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (not served): plays MP3 from an http(s) URL,
// a file, a content Uri or a file descriptor. JLayer (javazoom:jlayer) decodes each frame; the
// 16-bit stereo PCM goes to audioTrackWrite, paced to real time. Events come on the caller's looper.
package io.vov.vitamio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public class MediaPlayer {
    /** Channels of the PCM handed to audioTrackWrite: always two (mono is doubled). */
    public static final int DEFAULT_LAME_IN_CHANNEL = 2;

    private static final int MEDIA_INFO_FILE_OPEN_OK = 704;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -5;
    private static final int MEDIA_ERROR_TIMED_OUT = -110;
    private static final int MEDIA_ERROR_MALFORMED = -1007;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private static final int TIMEOUT_MS = 15000;

    /** Sample rate of the opened stream. */
    public int SAMPLE_RATE_IN_HZ = 44100;
    public int mAudioTrackBufferSize;
    public AudioTrack mAudioTrack;
    public Metadata mMeta;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /** Hardware video rendering failed; never happens for audio. */
    public interface OnHWRenderFailedListener {
        void onFailed();
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    private final Context context;
    private final Handler handler;
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnErrorListener onError;
    private OnCompletionListener onCompletion;
    private OnSeekCompleteListener onSeekComplete;

    private Uri uri;
    private Map<String, String> headers;
    private FileDescriptor fd;
    private int readBufferSize = 64 * 1024;
    private PowerManager.WakeLock wakeLock;
    private float leftVolume = 1f, rightVolume = 1f, speed = 1f;

    // Source state, shared with the worker thread.
    private volatile InputStream input;
    private volatile HttpURLConnection connection;
    private Bitstream bitstream;
    private Decoder decoder;
    private Header nextHeader;
    private int bitRate;
    private long durationMs;
    private volatile double positionMs;
    private volatile long seekTarget = -1;
    private volatile boolean stopped = true;
    private volatile boolean audioOk;
    private boolean prepared;
    private volatile boolean started;
    private Thread worker;
    /** Bumped by reset, so that events of an earlier source are dropped. */
    private volatile int generation;

    public MediaPlayer(Context context) {
        this(context, false);
    }

    /** There is no hardware decoder here: both forms decode in Java. */
    public MediaPlayer(Context context, boolean preferHWDecoder) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setDataSource(Context context, Uri uri) {
        setDataSource(context, uri, null);
    }

    /** headers are sent with an http(s) request. */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
        this.fd = null;
    }

    public void setDataSource(FileDescriptor fd) {
        this.fd = fd;
        this.uri = null;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    /** This player sends no buffering updates. */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    /** There is no hardware rendering to fail. */
    public void setOnHWRenderFailedListener(OnHWRenderFailedListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    /** Bytes read from the source at a time; used from the next open on. */
    public void setBufferSize(long bufSize) {
        readBufferSize = (int) Math.max(8192, Math.min(bufSize, 8 << 20));
    }

    public void setWakeMode(Context context, int mode) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(mode, MediaPlayer.class.getName());
        wakeLock.setReferenceCounted(false);
    }

    /** Audio only: there is no display to let go. */
    public void releaseDisplay() {
    }

    /** A single MP3 stream has no variants to switch between. */
    public void setAdaptiveStream(boolean adaptive) {
    }

    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
        if (mAudioTrack != null) mAudioTrack.setPlaybackRate((int) (SAMPLE_RATE_IN_HZ * speed));
    }

    /** Opens the source at once; onInfo(704) and onPrepared follow on the looper. */
    public void prepare() throws IOException {
        halt();
        stopped = false;
        try {
            if (open(generation) == null) throw new IOException("cannot play " + (uri != null ? uri : "fd"));
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
        postOpened(generation);
    }

    public void prepareAsync() {
        halt();
        stopped = false;
        final int gen = generation;
        worker = new Thread("VitamioPrepare") {
            @Override
            public void run() {
                try {
                    if (open(gen) == null) postError(gen, MEDIA_ERROR_UNSUPPORTED);
                    else postOpened(gen);
                } catch (Throwable e) {
                    if (!stopped) postError(gen, errorCode(e));
                }
            }
        };
        worker.start();
    }

    public void start() {
        if (!prepared || started) return;
        started = true;
        stopped = false;
        audioTrackStart();
        if (wakeLock != null) wakeLock.acquire();
        final int gen = generation;
        worker = new Thread("VitamioDecode") {
            @Override
            public void run() {
                decode(gen);
            }
        };
        worker.start();
    }

    public boolean isPlaying() {
        return started && !stopped;
    }

    public void stop() {
        stopped = true;
        closeSource();
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        worker = null;
        started = false;
        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) mAudioTrack.stop();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    public void reset() {
        halt();
        audioTrackRelease();
        uri = null;
        fd = null;
        headers = null;
        positionMs = 0;
        durationMs = 0;
        seekTarget = -1;
    }

    public void release() {
        reset();
        onPrepared = null;
        onInfo = null;
        onError = null;
        onCompletion = null;
        onSeekComplete = null;
    }

    /** Stops any earlier source and drops its pending events. */
    private void halt() {
        stop();
        generation++;
        prepared = false;
    }

    /** Seeks on the decoding thread; onSeekComplete follows. */
    public void seekTo(long msec) {
        seekTarget = Math.max(0, msec);
    }

    public long getCurrentPosition() {
        return (long) positionMs;
    }

    /** Length of the source in ms, or 0 when it has none (a live stream). */
    public long getDuration() {
        return durationMs;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (mAudioTrack != null) mAudioTrack.setStereoVolume(left, right);
    }

    public int getAudioSessionId() {
        return mAudioTrack != null ? mAudioTrack.getAudioSessionId() : 0;
    }

    /** The bit rate of the opened stream, or null before it is opened. */
    public Metadata getMetadata() {
        if (!prepared) return null;
        mMeta = new Metadata();
        mMeta.put(Metadata.AUDIO_BIT_RATE, bitRate);
        return mMeta;
    }

    /** Makes mAudioTrack for the opened stream; returns its buffer size, or 0 when it failed. */
    public int audioTrackInit() {
        if (mAudioTrack != null) mAudioTrack.release();
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // 100 ms of PCM when the platform gives no minimum
        mAudioTrackBufferSize = min > 0 ? min : SAMPLE_RATE_IN_HZ / 10 * 4;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mAudioTrackBufferSize, AudioTrack.MODE_STREAM);
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) return 0;
        mAudioTrack.setStereoVolume(leftVolume, rightVolume);
        return mAudioTrackBufferSize;
    }

    /** Told the result of audioTrackInit: PCM is handed on only after a good one. */
    public void audioInitedOk(int bufferSize) {
        audioOk = bufferSize > 0;
    }

    public void audioTrackStart() {
        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) mAudioTrack.play();
    }

    public void audioTrackWrite(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (mAudioTrack != null) mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
    }

    public void audioTrackRelease() {
        if (mAudioTrack != null) {
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) mAudioTrack.stop();
            mAudioTrack.release();
        }
        mAudioTrack = null;
    }

    /**
     * Opens the source from its start and reads the first frame's header, or returns null when
     * there is none or the source was dropped (gen is no longer current) meanwhile.
     */
    private Header open(int gen) throws IOException, JavaLayerException {
        closeSource();
        long length = -1;
        InputStream in;
        String scheme = uri != null ? uri.getScheme() : null;
        if (fd != null) {
            FileInputStream file = new FileInputStream(fd);
            file.getChannel().position(0);
            length = file.getChannel().size();
            // the caller owns the descriptor: closing this stream must not close it
            in = new FilterInputStream(file) {
                @Override
                public void close() {
                }
            };
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (gen == generation) connection = c;
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) c.setRequestProperty(header.getKey(), header.getValue());
            }
            in = c.getInputStream();
            length = c.getContentLengthLong();
        } else if ("content".equals(scheme)) {
            in = context.getContentResolver().openInputStream(uri);
        } else if (scheme == null || "file".equals(scheme)) {
            File file = new File(uri.getPath());
            length = file.length();
            in = new FileInputStream(file);
        } else {
            // Here any scheme other than file, content and http(s), such as rtsp or rtmp, gives
            // null, so prepare throws and prepareAsync posts MEDIA_ERROR_UNSUPPORTED; Vitamio
            // plays such streams.
            return null;
        }
        if (gen != generation) {
            in.close();
            return null;
        }
        input = in;
        // Only MPEG audio is decoded here, through JLayer, so a source in another format such as
        // AAC fails; Vitamio decodes such formats with FFmpeg.
        bitstream = new Bitstream(new BufferedInputStream(in, readBufferSize));
        decoder = new Decoder();
        positionMs = 0;
        nextHeader = bitstream.readFrame();
        if (nextHeader != null) {
            SAMPLE_RATE_IN_HZ = nextHeader.frequency();
            bitRate = nextHeader.bitrate();
            // The length comes only from the byte count divided by the first frame's bit rate, so
            // a content Uri, which gives no length, reports 0, unlike Vitamio, which reports the
            // source's own duration.
            durationMs = length > 0 && bitRate > 0 ? length * 8000L / bitRate : 0;
        }
        return nextHeader;
    }

    private void closeSource() {
        try {
            if (input != null) input.close();
        } catch (IOException e) {
            // closing only
        }
        if (connection != null) connection.disconnect();
        input = null;
        connection = null;
    }

    /** Decodes until stopped or the stream ends, handing PCM on and keeping to real time. */
    private void decode(int gen) {
        long clockStart = System.nanoTime();
        double clockBase = positionMs;
        try {
            Header header = nextHeader;
            while (!stopped && gen == generation) {
                long target = seekTarget;
                if (target >= 0) {
                    seekTarget = -1;
                    header = seek(gen, target);
                    clockStart = System.nanoTime();
                    clockBase = positionMs;
                    post(gen, () -> {
                        if (onSeekComplete != null) onSeekComplete.onSeekComplete(this);
                    });
                }
                if (header == null) {
                    if (gen != generation) return;
                    stopped = true;
                    post(gen, () -> {
                        if (onCompletion != null) onCompletion.onCompletion(this);
                    });
                    return;
                }
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                if (audioOk) writePcm(out);
                positionMs += header.ms_per_frame();
                long ahead = (long) ((positionMs - clockBase) / speed) - (System.nanoTime() - clockStart) / 1000000L;
                if (ahead > 0) Thread.sleep(ahead);
                header = bitstream.readFrame();
            }
        } catch (Throwable e) {
            if (!stopped && gen == generation) {
                stopped = true;
                postError(gen, errorCode(e));
            }
        }
    }

    /** Reopens the source and skips whole frames up to msec. */
    private Header seek(int gen, long msec) throws IOException, JavaLayerException {
        Header header = open(gen);
        while (header != null && positionMs + header.ms_per_frame() <= msec) {
            positionMs += header.ms_per_frame();
            bitstream.closeFrame();
            header = bitstream.readFrame();
        }
        return header;
    }

    private void writePcm(SampleBuffer out) {
        short[] samples = out.getBuffer();
        int channels = out.getChannelCount();
        int frames = out.getBufferLength() / channels;
        byte[] pcm = new byte[frames * 4];
        for (int i = 0, p = 0; i < frames; i++) {
            short left = samples[i * channels];
            short right = samples[i * channels + channels - 1];
            pcm[p++] = (byte) left;
            pcm[p++] = (byte) (left >> 8);
            pcm[p++] = (byte) right;
            pcm[p++] = (byte) (right >> 8);
        }
        audioTrackWrite(pcm, 0, pcm.length);
    }

    private void postOpened(int gen) {
        post(gen, () -> {
            prepared = true;
            if (onInfo != null) onInfo.onInfo(this, MEDIA_INFO_FILE_OPEN_OK, 0);
            if (mAudioTrack == null) audioInitedOk(audioTrackInit());
            if (onPrepared != null) onPrepared.onPrepared(this);
        });
    }

    private void postError(int gen, int what) {
        post(gen, () -> {
            if (onError == null || !onError.onError(this, what, 0)) {
                if (onCompletion != null) onCompletion.onCompletion(this);
            }
        });
    }

    private void post(final int gen, final Runnable event) {
        handler.post(() -> {
            if (gen == generation) event.run();
        });
    }

    private static int errorCode(Throwable e) {
        Throwable cause = e instanceof JavaLayerException && ((JavaLayerException) e).getException() != null
                ? ((JavaLayerException) e).getException() : e;
        if (cause instanceof SocketTimeoutException) return MEDIA_ERROR_TIMED_OUT;
        if (cause instanceof IOException) return MEDIA_ERROR_IO;
        if (e instanceof JavaLayerException) return MEDIA_ERROR_MALFORMED;
        return MEDIA_ERROR_UNKNOWN;
    }
}
