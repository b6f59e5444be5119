/*
 * Runs radio playback as an Android service that drives one of two engines, the Vitamio-based
 * Mp3RecordPlayer ("MDP") or ExoPlayer ("EDP"), picked per channel type by selectPlayerType. A
 * "radio.action.start" intent reaching onStartCommand checks network, Wi-Fi-only mode and audio
 * focus, and marks the stored play state "B". It then runs a load task that resolves the stream
 * URL and posts message 100, 200 or 220 to serviceHandler, which builds and prepares the engine.
 * Engine listeners set state "P", start a one-second stall watchdog, resume recording and report
 * bitrate, while errors and stalls go through retryConnection. The stored play-state letter is the
 * state every part shares: it picks the notification layout, gates recording and focus handling,
 * and is rewritten by each action branch.
 */
package tw.com.privaza.macauradio.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import base.util.RadioHelper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.AudioTrackSub;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DefaultCompositeSequenceableLoaderFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;

import app.prefs.RadioSettings;
import app.alarm.FavoriteChannelDao;
import app.alarm.Mp3RecordPlayer;
import app.alarm.NetworkState;
import app.alarm.NetworkUtils;
import app.alarm.RecordStorage;
import app.alarm.SoundEffects;
import app.alarm.StreamConfig;
import app.stream.ProgramFetchTask;
import app.stream.ChannelSyncThread;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Metadata;
import io.vov.vitamio.Vitamio;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import tw.com.privaza.macauradio.AlarmSettingActivity;
import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.RadioApplication;

public class RadioService extends Service implements ComponentCallbacks2 {

    /**
     * Passed to startForeground by both notification builders, so each refresh replaces the one
     * foreground notification instead of posting another.
     */
    private static final int notifyID = 1366;

    /**
     * The three cookie parts are joined as prefix + middle + suffix into one cookie header
     * whenever useCookie is true; onStartCommand clears all four before each start so values from
     * the previous channel do not carry into the new load.
     */
    public static String cookieSuffix;
    public static String cookieMiddle;
    public static String cookiePrefix;
    public static boolean useCookie;
    /**
     * Mirrors the stored alarm-volume flag and is reloaded on every onStartCommand;
     * startAlarmVolumeIncrement clears it once the target volume is reached, and the play-state
     * watchdog keeps calling that method every ten samples while it stays true.
     */
    public static boolean alarmVolumeFlag;
    /**
     * Created in onCreate and handles the player-opening codes 100, 200 and 220 plus the toast,
     * retry and client-registration codes; it is static so the load tasks and
     * ChannelSyncThread.loadStreamUrl can reach it, and it also runs focus callbacks and delayed
     * volume runnables.
     */
    public static Handler serviceHandler;
    /**
     * Built once by initMediaSession and reused by every later call; onDestroy releases it.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * Only the engine named by playerType is normally in use; releaseMediaPlayer and
     * releaseExoPlayer reset these to null, and most methods treat null as no playback.
     */
    public static Mp3RecordPlayer mdpPlayer;
    public static SimpleExoPlayer exoPlayer;
    /**
     * Set true after each successful prepare and cleared the first time info code 705 arrives or
     * the MDP watchdog sees a stall, so that code restarts playback at most once per prepare.
     */
    public static boolean firstRenderPending = true;
    /**
     * Current buffering watchdog; static so stopBufferCheck can be called without an instance.
     */
    public static BufferCheckThread bufferCheckThread;
    /**
     * Both listeners are created lazily on the first open of their engine and reused across
     * restarts.
     */
    public AnalyticsEventListener analyticsListener;
    public PlayerListener playerListener;
    /**
     * Built afresh on each focus request, on API 26 and later only.
     */
    public AudioAttributes audioAttributes;
    public AudioFocusRequest audioFocusRequest;
    /**
     * Opened by message 220 for a recorded file and closed by releaseMediaPlayer; Vitamio reads
     * from it for as long as the player lives.
     */
    public ParcelFileDescriptor recordFileDescriptor;
    /**
     * Guards focusDelayed and focusTransientLost, which requestAudioFocus writes on the service
     * thread and the API 26 listener writes from focus callbacks.
     */
    public final Object focusLock = new Object();
    /**
     * Wraps serviceHandler once onCreate runs; onBind hands out its binder, and the platform calls
     * onCreate before onBind, so it is set by then.
     */
    public Messenger serviceMessenger = null;
    /**
     * Either "MDP" or "EDP", recomputed by selectPlayerType on every onStartCommand; engine calls,
     * the wake-lock tag and the watchdog branch all follow it.
     */
    public String playerType = "MDP";
    /**
     * Kept so the next start can cancel a URL resolution still in flight.
     */
    public MdpLoadTask mdpLoadTask = null;
    public EdpLoadTask edpLoadTask = null;
    /**
     * -1 means no grant is held; abandonAudioFocus only acts when this equals
     * AUDIOFOCUS_REQUEST_GRANTED and then sets it back to -1.
     */
    public int audioFocusResult = -1;
    /**
     * True after an API 26 request returned AUDIOFOCUS_REQUEST_DELAYED; together with
     * focusTransientLost it decides whether a later AUDIOFOCUS_GAIN restores playback.
     */
    public boolean focusDelayed = false;
    public boolean focusTransientLost = false;
    public AudioFocusListenerBase audioFocusListener = null;
    /**
     * Last action chosen on focus loss; it is also persisted so the gain branch can read it back
     * from settings.
     */
    public String focusAction = "";
    /**
     * Both locks are made non-reference-counted and replaced on each acquire, so a single release
     * frees each; releaseWakeLocks nulls them.
     */
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    /**
     * Distinct output-counter values collected by PlayStateCheckThread in one ten-second window; a
     * size of 0 or 1 means the counter never changed.
     */
    public HashSet<Short> positionSamples = new HashSet<>();
    /**
     * Created only on the first initMediaSession call and reused afterwards.
     */
    public ComponentName mediaButtonComponent = null;
    /**
     * Runs only for recorded files ("R" channels), started from onPrepared.
     */
    public SeekBarThread seekBarThread = null;
    /**
     * Loop flag for SeekBarThread, cleared by stopSeekBarThread before the interrupt.
     */
    public boolean seekBarRunning = true;
    public PlayStateCheckThread playStateThread = null;
    /**
     * Last bitrate in kbps derived when ExoPlayer becomes ready; -1 while unknown.
     */
    public int bitrate = -1;
    /**
     * Media-session artwork, swapped by onStartCommand between the alarm image and the default
     * background.
     */
    public Bitmap artwork = null;
    /**
     * Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY and unregistered in onDestroy.
     */
    public HeadsetPlugReceiver headsetReceiver = null;
    /**
     * Reply-to Messenger from the last accepted 9991 message, cleared by 9990; while it is null,
     * sends are skipped though sendMessageToClient may still report true.
     */
    public Messenger clientMessenger = null;
    /**
     * Created once by createNotificationChannel; showNotificationApi26 reads its id, so the
     * channel must be made first.
     */
    public NotificationChannel notificationChannel = null;
    /**
     * Every transport callback delegates to NetworkChangeReceiver or MediaButtonReceiver instead
     * of touching the engines, so headset and lock-screen controls follow the same path as the
     * in-app buttons.
     */
    public MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        // Key code of the last transport callback that ran, or -1; onMediaButtonEvent uses it to
        // tell whether the library already dispatched the key.
        public int lastCommand = -1;
        // Key code seen on the last ACTION_DOWN; it is never reset, so it is what gets replayed on
        // the next event that is not ACTION_DOWN.
        public int keyCode = -1;

        // Handles a key in two phases. The ACTION_DOWN records its code and passes the intent to
        // the library, which may call one of the transport callbacks below and so set lastCommand.
        // On any other event, if no callback ran, the recorded code is replayed by calling the
        // matching callback directly; a KEYCODE_MEDIA_NEXT down that the library did not dispatch
        // becomes onSkipToNext on its up event.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            System.out.println("mediaSession onMediaButtonEvent");
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                int eventCode = event.getKeyCode();
                System.out.println("onMediaButtonEvent Received command: " + eventCode);
                keyCode = eventCode;
            } else {
                // A transport callback already handled this key
                if (lastCommand != -1) {
                    lastCommand = -1;
                    // Passing straight through here keeps the key from running twice when the
                    // library already handled it on the down event.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                // Only the five transport keys are replayed; any other recorded code is passed
                // through unchanged.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        onPlay();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        onPause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        onStop();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        onSkipToNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        onSkipToPrevious();
                        break;
                    default:
                        break;
                }
                // Cleared because the replayed callback just set it, so the next key press starts
                // with no command recorded.
                lastCommand = -1;
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        // Each transport callback first records its key in lastCommand, so the up event of the
        // same press is not replayed.
        @Override
        public void onPause() {
            lastCommand = KeyEvent.KEYCODE_MEDIA_PAUSE;
            System.out.println("mediaSession onPause");
            NetworkChangeReceiver.pauseRadio(RadioService.this.getApplicationContext());
        }

        @Override
        public void onPlay() {
            lastCommand = KeyEvent.KEYCODE_MEDIA_PLAY;
            System.out.println("mediaSession OnPlay");
            // Restarts go through NetworkChangeReceiver.startRadio, the same entry used by handler
            // message 500 and by focus regain, so every restart shares one path.
            NetworkChangeReceiver.startRadio(RadioService.this.getApplicationContext(), 500);
        }

        @Override
        public void onSkipToNext() {
            lastCommand = KeyEvent.KEYCODE_MEDIA_NEXT;
            System.out.println("mediaSession onSkipToNext");
            // Channel stepping lives in MediaButtonReceiver; the service only forwards the
            // request.
            MediaButtonReceiver.playNext(RadioService.this.getApplicationContext());
        }

        @Override
        public void onSkipToPrevious() {
            lastCommand = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            System.out.println("mediaSession onSkipToPrevious");
            MediaButtonReceiver.playPrevious(RadioService.this.getApplicationContext());
        }

        @Override
        public void onStop() {
            lastCommand = KeyEvent.KEYCODE_MEDIA_STOP;
            System.out.println("mediaSession onStop");
            NetworkChangeReceiver.stopRadio(RadioService.this.getApplicationContext());
        }

        // Custom actions are accepted but only logged.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            System.out.println("mediaSession onCustomAction");
        }
    };

    /**
     * Interrupting wakes the watchdog from its one-second sleep and its catch re-interrupts, so
     * the loop ends. Nulling the static lets startBufferCheck create a new thread; with no thread
     * running the call does nothing.
     */
    public static void stopBufferCheck() {
        try {
            if (bufferCheckThread != null) {
                bufferCheckThread.interrupt();
                bufferCheckThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored buffer level (1, 3, 5, 7 or 10, default 5) to a byte size for the MDP
     * engine, reading wifiBufferSize when NetworkState.currentNetworkType is 1 and
     * mobileBufferSize otherwise. Each size in the second table is 524288 bytes below the first
     * table's size for the same level: level 7 gives 4194304 (4 × 1048576) versus 3670016 (3.5 ×
     * 1048576). mdpPlayer must already exist, which holds because only onPrepared calls this.
     */
    public static void applyBufferSize(RadioService service) {
        int bufferSize;
        if (NetworkState.currentNetworkType == 1) {
            bufferSize = RadioSettings.getStore(service.getApplicationContext()).getInt("wifiBufferSize", 5);
            // Any value outside 10, 7, 3 and 1, including the default 5 or a stray 4, falls to the
            // else branch: 3145728 bytes (3 × 1048576).
            if (bufferSize == 10) {
                mdpPlayer.setBufferSize(5242880L);
            } else if (bufferSize == 7) {
                mdpPlayer.setBufferSize(4194304L);
            } else if (bufferSize == 3) {
                mdpPlayer.setBufferSize(2097152L);
            } else if (bufferSize == 1) {
                mdpPlayer.setBufferSize(1048576L);
            } else {
                mdpPlayer.setBufferSize(3145728L);
            }
        } else {
            // Same levels as above; the fallback here is 2621440 bytes (2.5 × 1048576).
            bufferSize = RadioSettings.getStore(service.getApplicationContext()).getInt("mobileBufferSize", 5);
            if (bufferSize == 10) {
                mdpPlayer.setBufferSize(4718592L);
            } else if (bufferSize == 7) {
                mdpPlayer.setBufferSize(3670016L);
            } else if (bufferSize == 3) {
                mdpPlayer.setBufferSize(1572864L);
            } else if (bufferSize == 1) {
                mdpPlayer.setBufferSize(524288L);
            } else {
                mdpPlayer.setBufferSize(2621440L);
            }
        }
        System.out.println("MNetworktype: " + NetworkState.currentNetworkType + " ,BufferSize: " + bufferSize);
    }

    /**
     * Builds the custom-layout foreground notification for API 26 and later from the stored play
     * state and channel type, then calls startForeground with it. Each control button except the
     * layout click is a PendingIntent back to this service carrying a radio.action string, so taps
     * arrive in onStartCommand; the "fromNotify" extra makes that handler reset the retry count to
     * 1 and re-arm retries. notificationChannel must be set, which showNotification ensures by
     * calling createNotificationChannel first. Failures are logged and the previous notification
     * stays.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void showNotificationApi26() {
        try {
            Resources resources = getResources();
            String groupNameID = resources.getString(R.string.notif_group);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), notificationChannel.getId());
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // These flags bring an existing MainActivity to the front instead of stacking a new
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes come from the clock truncated to int; PendingIntent identity also
            // includes the intent action, so the prev and next intents made in the same
            // millisecond stay distinct, and FLAG_UPDATE_CURRENT refreshes the extras of any
            // match.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // One shared bundle marks every button intent as coming from the notification.
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromNotify", true);
            Intent stopIntent = new Intent(getApplicationContext(), RadioService.class);
            stopIntent.setAction("radio.action.stop");
            stopIntent.putExtra("initFlags", bundle);
            PendingIntent stopPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The play/pause and recorder intents get their action only inside the state branches
            // below, since the same button means start or pause, and start or stop recording,
            // depending on state.
            Intent playPauseIntent = new Intent(getApplicationContext(), RadioService.class);
            playPauseIntent.putExtra("initFlags", bundle);
            Intent recorderIntent = new Intent(getApplicationContext(), RadioService.class);
            recorderIntent.putExtra("initFlags", bundle);
            Intent prevIntent = new Intent(getApplicationContext(), RadioService.class);
            prevIntent.putExtra("initFlags", bundle);
            prevIntent.setAction("radio.action.goprev");
            Intent nextIntent = new Intent(getApplicationContext(), RadioService.class);
            nextIntent.putExtra("initFlags", bundle);
            nextIntent.setAction("radio.action.gonext");
            // Each branch below sets four things from this state: the play/pause icon and action,
            // the status text, whether prev and next are live, and the record button. A button
            // whose PendingIntent stays null gets no click action when wired up below.
            String playState = RadioSettings.getPlayState(getApplicationContext());
            String playType = RadioSettings.getPlayChannelType(getApplicationContext());
            PendingIntent playPausePendingIntent;
            PendingIntent recorderPausePendingIntent = null;
            PendingIntent prevPendingIntent = null;
            PendingIntent nextPendingIntent = null;
            // "A" is written by the pause action; the button offers start again, and recording can
            // only be stopped, not started.
            if (playState.equals("A")) {
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                playPauseIntent.setAction("radio.action.start");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text,
                        resources.getString(R.string.play_pause) + RadioSettings.getPlayChannelName(getApplicationContext()));
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                // Record rule shared by most branches: disabled for "R" channels (recorded files),
                // a stop button while recording is on, otherwise disabled. Only the "P" branch
                // offers start recording.
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("F")) {
                // "F" is written by the netfail action.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                playPauseIntent.setAction("radio.action.start");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text, resources.getString(R.string.network_unavailabl));
                // The if-chain below sets the record icon again, so that later call decides what
                // shows.
                contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("W")) {
                // "W" is written by the onlywifi action.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                playPauseIntent.setAction("radio.action.start");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text, resources.getString(R.string.only_wifi_hitmsg));
                contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("P")) {
                // "P" is set when the engine reports prepared or ready: the button pauses, and
                // prev and next are live only for non-"R" channels with more than one favourite.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                playPauseIntent.setAction("radio.action.pause");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text,
                        resources.getString(R.string.play_current) + RadioSettings.getPlayChannelName(getApplicationContext()));
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (!playType.equals("R") && canSwitchChannel()) {
                    prevPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), prevIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    nextPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), nextIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                // Only this branch can start recording, matching startRecording, which refuses
                // unless the state is "P".
                if (!playType.equals("R")) {
                    if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        recorderIntent.setAction("radio.action.startrecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_start2);
                    }
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("B")) {
                // "B" is set by startBuffering; the button already offers pause, so a load that
                // hangs can be abandoned from here.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                playPauseIntent.setAction("radio.action.pause");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text, resources.getString(R.string.play_buffereing));
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (!playType.equals("R") && canSwitchChannel()) {
                    prevPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), prevIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    nextPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), nextIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("H")) {
                // "H" is written by the pausephone action, which the focus listeners use on focus
                // loss.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                playPauseIntent.setAction("radio.action.start");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text,
                        resources.getString(R.string.play_pause) + resources.getString(R.string.audio_focus_lost));
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("T")) {
                // "T" is set when an engine fails or the watchdog sees a stall; prev and next stay
                // live here even for "R" channels so another channel can be chosen.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                playPauseIntent.setAction("radio.action.start");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Only the text before the first "-" of the channel name is shown: "News-FM 99"
                // becomes "News:" followed by the play_can_not text, and a name with no "-" is
                // shown whole.
                contentView.setTextViewText(R.id.noti_text,
                        String.format("%s:%s", RadioSettings.getPlayChannelName(getApplicationContext()).split("-")[0],
                                resources.getString(R.string.play_can_not)));
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (canSwitchChannel()) {
                    prevPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), prevIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    nextPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), nextIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("R")) {
                // "R" here is the play state written by prestop, not the channel type.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                playPauseIntent.setAction("radio.action.start");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text,
                        String.format("%s", resources.getString(R.string.textview_playstate_title)));
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else {
                // Any other state, such as "S" or "C", shows the wait message.
                contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                playPauseIntent.setAction("radio.action.start");
                playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                        (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setTextViewText(R.id.noti_text, getString(R.string.wait_message));
                contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (playType.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    recorderIntent.setAction("radio.action.stoprecorder");
                    recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            }
            // Prev, next and record may be null here, which leaves those buttons without a click
            // action.
            contentView.setOnClickPendingIntent(R.id.noti_layout, pendingIntent);
            contentView.setOnClickPendingIntent(R.id.noti_stop, stopPendingIntent);
            contentView.setOnClickPendingIntent(R.id.noti_prev, prevPendingIntent);
            contentView.setOnClickPendingIntent(R.id.noti_pause, playPausePendingIntent);
            contentView.setOnClickPendingIntent(R.id.noti_next, nextPendingIntent);
            contentView.setOnClickPendingIntent(R.id.noti_record, recorderPausePendingIntent);
            contentView.setTextViewText(R.id.noti_title, resources.getString(R.string.app_name));
            // "%tH:%<tM" prints the 24-hour hour and minute of a single Calendar, with "<" reusing
            // the same argument, e.g. 09:05.
            contentView.setTextViewText(R.id.noti_time, String.format("%tH:%<tM", Calendar.getInstance()));
            builder.setContent(contentView);
            builder.setWhen(System.currentTimeMillis());
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setSmallIcon(R.drawable.radio_notification);
            builder.setAutoCancel(false);
            builder.setContentIntent(pendingIntent);
            // Ongoing with auto-cancel off, so the notification cannot be swiped away while the
            // service runs.
            builder.setOngoing(true);
            builder.setGroup(groupNameID);
            builder.setGroupSummary(true);
            // A ticker is set only for the paused and playing states; other states update without
            // one.
            if (playState.equals("A")) {
                builder.setTicker(resources.getString(R.string.play_pause) + RadioSettings.getPlayChannelName(getApplicationContext()));
            } else if (playState.equals("P")) {
                builder.setTicker(resources.getString(R.string.play_current) + RadioSettings.getPlayChannelName(getApplicationContext()));
            }
            // Calling startForeground again with the same id both refreshes the notification and
            // keeps the service in the foreground; its failure is caught separately from the build
            // failure logged below.
            try {
                startForeground(notifyID, builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            System.out.println("Update Notification Fail");
            e.printStackTrace();
        }
    }

    /**
     * Finalizes a finished recording: asks the media scanner to index it, clears the stored
     * recorder file name so the next startRecording creates a new file, and sends code 6000 to the
     * client. Returns false for "R" channels, for content-URI recordings (after finalizing) and
     * when no name or file is present; returns true after finalizing a plain file and also after a
     * caught exception. It writes no tag data itself.
     */
    public final boolean writeId3Tag() {
        try {
            if (RadioSettings.getPlayChannelType(getApplicationContext()).equals("R")) {
                System.out.println("Recorder File don't wirte ID3V2Tag");
                return false;
            }
            System.out.println("invoke writeID3V2Tag:" + RadioSettings.getRecorderFileName(getApplicationContext()));
            // Path state 2 means the stored name is a content URI string (startRecording opens it
            // through the content resolver), so File.exists cannot check it and it is scanned as
            // it is.
            if (RadioSettings.getRecorderPathState(getApplicationContext()) == 2) {
                String recorderFile = RadioSettings.getRecorderFileName(getApplicationContext());
                if (recorderFile != null) {
                    scanMediaFile(Uri.parse(recorderFile).toString());
                }
                RadioSettings.setRecorderFileName(getApplicationContext(), "");
                sendMessageToClient(6000);
                return false;
            }
            String recorderFile = RadioSettings.getRecorderFileName(getApplicationContext());
            // An empty or blank name means no recording is pending, as when releaseResources runs
            // with nothing recorded.
            if (recorderFile == null || recorderFile.trim().length() == 0) {
                return false;
            }
            File file = new File(recorderFile);
            if (!file.exists()) {
                System.out.println("recorderFile not found");
                return false;
            }
            // The name is cleared before scanning, so a failing scan still leaves no stale name
            // for startRecording to append to.
            RadioSettings.setRecorderFileName(getApplicationContext(), "");
            scanMediaFile(file.getAbsolutePath());
            sendMessageToClient(6000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Starts the 30-second buffering watchdog before the async URL lookup, so a lookup that never
     * finishes still leads to a retry. The watchdog only starts if startBuffering has already set
     * state "B". The task is kept in edpLoadTask so the next start can cancel it.
     */
    public final void startEdpLoading() {
        startBufferCheck(getApplicationContext());
        try {
            edpLoadTask = new EdpLoadTask();
            edpLoadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startEdpLoading but for the MDP engine; onStartCommand calls one or the other
     * depending on playerType.
     */
    public final void startMdpLoading() {
        startBufferCheck(getApplicationContext());
        try {
            mdpLoadTask = new MdpLoadTask();
            mdpLoadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prev and next need at least two favourites: a count of 0 or 1, or a DAO failure, returns
     * false and the notification disables those buttons.
     */
    public final boolean canSwitchChannel() {
        int count;
        try {
            count = FavoriteChannelDao.countFavorites(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return count > 1;
    }

    /**
     * Last check before an engine is prepared, needed because URL resolution runs asynchronously
     * and the user may have stopped meanwhile. Returns true, after asking NetworkChangeReceiver to
     * stop the radio, when the engine for playerType is null or the stored state is "S" or "C";
     * otherwise false, including after a caught exception.
     */
    public final boolean isPlayerUnavailable() {
        try {
            String playState = RadioSettings.getPlayState(getApplicationContext());
            if (playerType.equals("MDP")) {
                if (mdpPlayer == null) {
                    NetworkChangeReceiver.stopRadio(getApplicationContext());
                    return true;
                }
            } else if (exoPlayer == null) {
                NetworkChangeReceiver.stopRadio(getApplicationContext());
                return true;
            }
            if (playState.equals("S") || playState.equals("C")) {
                NetworkChangeReceiver.stopRadio(getApplicationContext());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called when ExoPlayer drops into buffering: stops whichever encoder exists and finalizes its
     * file, but leaves the recorder flag on. STATE_READY later sees that flag and calls
     * startRecording, which creates a fresh file because writeId3Tag cleared the stored name.
     */
    public void stopRecordingForBuffering() {
        try {
            if (RadioSettings.isRecorderOn(getApplicationContext())) {
                if (mdpPlayer != null) {
                    mdpPlayer.stopEncoding();
                    writeId3Tag();
                }
                if (AudioTrackSub.recorder != null) {
                    AudioTrackSub.recorder.stopEncoding();
                    writeId3Tag();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the current engine before start, prev or next so the new channel begins without a
     * player. The finally block always publishes the reset: state "R", bitrate -1, code 303 to the
     * client, a paused session and a refreshed notification; startBuffering later overwrites the
     * state with "B".
     */
    public final void prestopPlayer() {
        try {
            stopSeekBarThread();
            releaseResources();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                RadioSettings.setPlayState(getApplicationContext(), "R");
                RadioSettings.setBitrate(getApplicationContext(), -1);
                sendMessageToClient(303);
                updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                showNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Call prestopPlayer.");
    }

    /**
     * Undoes an alarm volume change: when alarmVolumeChange is set, the saved currentVolume goes
     * back to the system stream, the flag is cleared and the alarm target reset to 0.
     * alarmWakeupState is cleared in every case. Each store write has its own try, so one failed
     * write does not skip the rest.
     */
    public final void restoreAlarmVolume() {
        try {
            if (RadioSettings.getStore(getApplicationContext()).getBoolean("alarmVolumeChange", false)) {
                int curvol = RadioSettings.getStore(getApplicationContext()).getInt("currentVolume", 0);
                RadioHelper.setSystemVolume(getApplicationContext(), curvol);
                RadioSettings.RadioPrefs store = RadioSettings.getStore(getApplicationContext());
                try {
                    store.putBoolean("alarmVolumeChange", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RadioSettings.setCurrentAlarmVolume(getApplicationContext(), 0);
            }
            RadioSettings.RadioPrefs store = RadioSettings.getStore(getApplicationContext());
            try {
                store.putBoolean("alarmWakeupState", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells MainActivity about an active recording with code 8003, unless hasMain is 50 or 60.
     */
    public final void sendMainActivityUpdate() {
        int hasMain = RadioSettings.getHasMain(getApplicationContext());
        if (hasMain == 50) {
            return;
        }
        if (hasMain == 60) {
            return;
        }
        if (RadioSettings.isRecorderOn(getApplicationContext())) {
            MainActivity.postMessage(8003);
        }
    }

    /**
     * Creates the media session on first use, then on every call reapplies callback, flags,
     * metadata and a PLAYING state and activates it. Called after each granted focus request, and
     * by updateMediaSession when no session exists. Failures are only logged.
     */
    public final void initMediaSession() {
        try {
            // The broadcast PendingIntent and the component go to the MediaSessionCompat
            // constructor as the media-button receiver, so they matter only when the session is
            // first created.
            Intent eventReceiverIntent = new Intent(this, MediaButtonReceiver.class);
            PendingIntent piMediaButtonReceiver = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                    eventReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (mediaButtonComponent == null) {
                mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
            }
            if (mediaSession == null) {
                mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.mediaSessionTAG),
                        mediaButtonComponent, piMediaButtonReceiver);
            }
            mediaSession.setCallback(mediaSessionCallback);
            // FLAG_HANDLES_MEDIA_BUTTONS | FLAG_HANDLES_TRANSPORT_CONTROLS
            mediaSession.setFlags(3);
            MediaMetadataCompat metadata = buildMediaMetadata(getResources());
            mediaSession.setMetadata(metadata);
            PlaybackStateCompat playbackState = buildPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            mediaSession.setPlaybackState(playbackState);
            mediaSession.setActive(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops ExoPlayer before releasing the PCM tap so no more samples reach the recorder, then
     * releases the player. The lock on this is shared with releaseMediaPlayer and the start block
     * of onStartCommand. The finally block nulls both statics even after a failure, so later
     * checks see no engine and the next open builds a new one.
     */
    public final void releaseExoPlayer() {
        try {
            if (exoPlayer != null) {
                synchronized (this) {
                    exoPlayer.stop();
                    if (AudioTrackSub.recorder != null) {
                        AudioTrackSub.recorder.release();
                    }
                    exoPlayer.release();
                }
                System.out.println("---AndroidPlayer Release");
            }
        } catch (Throwable e) {
            System.out.println("---Release AndroidPlayer Fail");
            e.printStackTrace();
        } finally {
            AudioTrackSub.recorder = null;
            exoPlayer = null;
        }
    }

    /**
     * Releases the MDP engine and then closes the recorded-file descriptor opened by message 220,
     * which the player reads from until it is released. mdpPlayer is nulled in every outcome.
     */
    public final void releaseMediaPlayer() {
        try {
            if (mdpPlayer != null) {
                synchronized (this) {
                    mdpPlayer.release();
                }
                try {
                    if (recordFileDescriptor != null) {
                        recordFileDescriptor.close();
                        recordFileDescriptor = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("---MediaPlayer Release");
            }
        } catch (Throwable e) {
            System.out.println("---Release MediaPlayer Fail");
            e.printStackTrace();
        } finally {
            mdpPlayer = null;
        }
    }

    /**
     * Clients bind to get a Messenger whose messages are handled by serviceHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    /**
     * Sets up what lives as long as the service: the noisy-audio receiver, the default artwork,
     * and serviceHandler with its Messenger. onCreate runs on the main thread, so the handler and
     * everything posted to it run there too.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        // Raises the calling thread to foreground priority for audio work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (headsetReceiver == null) headsetReceiver = new HeadsetPlugReceiver();
        registerReceiver(headsetReceiver, intentFilter);
        System.out.println("Call registerHeadsetPlugReceiver.");
        System.out.println("RadioService created");
        // Default art decoded at roughly 414×424, so the session metadata carries a small bitmap.
        artwork = loadScaledBitmap(getResources(), R.drawable.wear_background2, 414, 424);
        serviceHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String url;
                switch (msg.what) {
                    case 100:
                        // open EDP player
                        url = StreamConfig.playUrl;
                        // Requests default to a user agent built from the app name; if the first
                        // configured header key equals the normal_useragent_title string, its
                        // value replaces that agent. Header index 0 is thus reserved for the
                        // agent, and the HLS branch adds only indexes from 1.
                        HttpDataSource.BaseFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                                Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)));
                        ArrayList<String> headerKeys = StreamConfig.requestHeaderKeys;
                        if (headerKeys != null && headerKeys.get(0).equals(getApplicationContext().getString(R.string.normal_useragent_title))) {
                            dataSourceFactory = new DefaultHttpDataSourceFactory(StreamConfig.requestHeaderValues.get(0));
                        }
                        try {
                            if (analyticsListener == null) analyticsListener = new AnalyticsEventListener();
                            if (url == null || url.trim().length() < 10) {
                                Context context = getApplicationContext();
                                if (!NetworkChangeReceiver.isStoppedState(context)) {
                                    NetworkChangeReceiver.postTask(() -> NetworkChangeReceiver.notifyPlayCant(context), 500);
                                }
                                return;
                            }
                            DefaultTrackSelector defaultTrackSelector = new DefaultTrackSelector();
                            // Limits track selection to 192000 bits per second for audio and video
                            // and to 256×144 video.
                            defaultTrackSelector.setParameters(new DefaultTrackSelector.ParametersBuilder().setMaxVideoBitrate(192000).setMaxAudioBitrate(192000).setMaxVideoSize(256, 144));
                            Uri uri = Uri.parse(url);
                            // The ExoPlayer is built once and reused across restarts until
                            // releaseExoPlayer nulls it.
                            if (exoPlayer == null) {
                                Context context = getApplicationContext();
                                // Overriding buildAudioSink puts a TeeAudioProcessor in front of
                                // the default sink, so every PCM buffer also reaches the static
                                // AudioTrackSub.recorder that startRecording and the watchdog
                                // read. A new recorder is made each time the sink is built.
                                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
                                    @Override
                                    protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                                        // PCM tap: AudioTrackSub counts the writes and records them
                                        AudioTrackSub.recorder = new AudioTrackSub();
                                        return new DefaultAudioSink(AudioCapabilities.getCapabilities(ctx), new AudioProcessor[]{new TeeAudioProcessor(AudioTrackSub.recorder)});
                                    }
                                };
                                DefaultLoadControl defaultLoadControl = new DefaultLoadControl();
                                // Uses the current thread's looper, here the main looper of
                                // serviceHandler, so player callbacks arrive on the same thread as
                                // these messages.
                                Looper looper = Util.getCurrentOrMainLooper();
                                AnalyticsCollector analyticsCollector = new AnalyticsCollector(Clock.DEFAULT);
                                BandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);
                                exoPlayer = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(defaultTrackSelector)
                                        .setLoadControl(defaultLoadControl).setBandwidthMeter(bandwidthMeter).setAnalyticsCollector(analyticsCollector).setLooper(looper).build();
                            }
                            // No video surface is attached; only audio plays.
                            exoPlayer.setVideoSurfaceView(null);
                            // 0 = DASH, 1 = SmoothStreaming, 2 = HLS, 3 = progressive
                            int type = 3;
                            // Only the URI path is examined, so a query string does not hide the
                            // extension: "/live/Play.M3U8?token=x" has path "/live/Play.M3U8",
                            // which lowercased ends in ".m3u8" and gives type 2. A null path keeps
                            // the progressive default.
                            String fileName = uri.getPath();
                            if (fileName != null) {
                                String fileType = fileName.toLowerCase(Locale.US);
                                if (fileType.endsWith(".mpd")) {
                                    type = 0;
                                } else if (fileType.endsWith(".m3u8")) {
                                    type = 2;
                                } else if (fileType.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
                                    // The pattern accepts ".ism" or ".isml", optionally followed
                                    // by "/manifest" and a parenthesised part, e.g.
                                    // "/ch.isml/manifest(format=mpd-time-csf)".
                                    type = 1;
                                }
                            }
                            if (type == 0) {
                                DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
                                DefaultLoadErrorHandlingPolicy defaultLoadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                                DefaultCompositeSequenceableLoaderFactory defaultCompositeSequenceableLoaderFactory = new DefaultCompositeSequenceableLoaderFactory();
                                DashManifestParser dashManifestParser = new DashManifestParser();
                                // Plays 30000 ms behind the live edge; the false argument leaves a
                                // delay given in the manifest in force.
                                DashMediaSource dashMediaSource = new DashMediaSource.Factory(dashChunkSourceFactory, dataSourceFactory)
                                        .setManifestParser(dashManifestParser).setCompositeSequenceableLoaderFactory(defaultCompositeSequenceableLoaderFactory)
                                        .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy)
                                        .setLivePresentationDelayMs(30000L, false).createMediaSource(uri);
                                // Wrapping in LoopingMediaSource makes the source start over when
                                // it ends instead of stopping.
                                LoopingMediaSource loopingSource = new LoopingMediaSource(dashMediaSource);
                                exoPlayer.addAnalyticsListener(analyticsListener);
                                // The same late check sits in every branch right before prepare,
                                // so a stop issued during URL resolution wins.
                                if (isPlayerUnavailable()) return;
                                exoPlayer.prepare(loopingSource);
                                exoPlayer.setPlayWhenReady(true);
                            } else if (type == 1) {
                                DefaultSsChunkSource.Factory ssChunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
                                DefaultLoadErrorHandlingPolicy defaultLoadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                                DefaultCompositeSequenceableLoaderFactory defaultCompositeSequenceableLoaderFactory = new DefaultCompositeSequenceableLoaderFactory();
                                SsManifestParser ssManifestParser = new SsManifestParser();
                                SsMediaSource ssMediaSource = new SsMediaSource.Factory(ssChunkSourceFactory, dataSourceFactory)
                                        .setManifestParser(ssManifestParser).setCompositeSequenceableLoaderFactory(defaultCompositeSequenceableLoaderFactory)
                                        .setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy)
                                        .setLivePresentationDelayMs(30000L).createMediaSource(uri);
                                LoopingMediaSource loopingSource = new LoopingMediaSource(ssMediaSource);
                                exoPlayer.addAnalyticsListener(analyticsListener);
                                if (isPlayerUnavailable()) return;
                                exoPlayer.prepare(loopingSource);
                                exoPlayer.setPlayWhenReady(true);
                            } else if (type == 2) {
                                // HLS is the only branch that adds the remaining configured
                                // headers and the cookie to the request properties; index 0 was
                                // spent on the user agent above.
                                if (StreamConfig.requestHeaderKeys != null && StreamConfig.requestHeaderValues != null) {
                                    for (int i = 1; i < StreamConfig.requestHeaderValues.size(); i++) {
                                        dataSourceFactory.getDefaultRequestProperties().set(StreamConfig.requestHeaderKeys.get(i), StreamConfig.requestHeaderValues.get(i));
                                    }
                                }
                                if (useCookie) {
                                    String cookies = cookiePrefix + cookieMiddle + cookieSuffix;
                                    dataSourceFactory.getDefaultRequestProperties().set(StreamConfig.requestCookieName, cookies);
                                }
                                // Chunkless preparation is off, so ExoPlayer loads media chunks
                                // before it reports prepared.
                                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(false).createMediaSource(uri);
                                LoopingMediaSource loopingSource = new LoopingMediaSource(hlsMediaSource);
                                exoPlayer.addAnalyticsListener(analyticsListener);
                                if (isPlayerUnavailable()) return;
                                exoPlayer.prepare(loopingSource);
                                exoPlayer.setPlayWhenReady(true);
                            } else {
                                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                                DefaultLoadErrorHandlingPolicy defaultLoadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                                // A progressive stream checks whether to keep loading after every
                                // 1048576 bytes.
                                ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(
                                        dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(defaultLoadErrorHandlingPolicy)
                                        .setContinueLoadingCheckIntervalBytes(1024 * 1024).createMediaSource(uri);
                                LoopingMediaSource loopingSource = new LoopingMediaSource(progressiveMediaSource);
                                exoPlayer.addAnalyticsListener(analyticsListener);
                                if (isPlayerUnavailable()) return;
                                exoPlayer.prepare(loopingSource);
                                exoPlayer.setPlayWhenReady(true);
                            }
                            // Locks are taken once prepare is under way and are released by
                            // releaseWakeLocks on pause, stop or cancel.
                            acquireWifiAndWakeLocks();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 200:
                        // open MDP player
                        Vitamio.isInitialized(getApplicationContext());
                        url = StreamConfig.playUrl;
                        try {
                            if (playerListener == null) playerListener = new PlayerListener();
                            // Hardware decoding is read only when the player is first created; an
                            // existing mdpPlayer keeps the mode it was built with.
                            boolean hardwaredecode = RadioSettings.getStore(getApplicationContext()).getBoolean("hardwareDecode", false);
                            if (hardwaredecode) {
                                if (mdpPlayer == null) mdpPlayer = new Mp3RecordPlayer(RadioService.this, true);
                            } else {
                                if (mdpPlayer == null) mdpPlayer = new Mp3RecordPlayer(RadioService.this);
                            }
                            // Vitamio holds a partial wake lock while it plays.
                            mdpPlayer.setWakeMode(RadioService.this, PowerManager.PARTIAL_WAKE_LOCK);
                            HashMap<String, String> mdpHeaders = new HashMap<>();
                            // Same 10-character minimum as message 100; here the failure notice is
                            // posted through postPlayCant.
                            if (url == null || url.trim().length() < 10) {
                                NetworkChangeReceiver.postPlayCant(getApplicationContext(), 500);
                                return;
                            }
                            // RTSP URLs get only the TCP transport option and none of the
                            // configured headers.
                            if (url.contains("rtsp://")) {
                                mdpHeaders.put("rtsp_transport", "tcp");
                                mdpPlayer.setDataSource(RadioService.this, Uri.parse(url), mdpHeaders);
                            } else if (StreamConfig.requestHeaderKeys != null && StreamConfig.requestHeaderValues != null) {
                                for (int i = 0; i < StreamConfig.requestHeaderValues.size(); i++) {
                                    mdpHeaders.put(StreamConfig.requestHeaderKeys.get(i), StreamConfig.requestHeaderValues.get(i));
                                }
                                if (useCookie) {
                                    String cookies = cookiePrefix + cookieMiddle + cookieSuffix;
                                    mdpHeaders.put(StreamConfig.requestCookieName + "s", cookies);
                                }
                                mdpPlayer.setDataSource(RadioService.this, Uri.parse(url), mdpHeaders);
                            } else {
                                mdpPlayer.setDataSource(RadioService.this, Uri.parse(url));
                            }
                            mdpPlayer.releaseDisplay();
                            // Listeners are set before prepareAsync so onPrepared and errors reach
                            // playerListener.
                            mdpPlayer.setOnBufferingUpdateListener(playerListener);
                            mdpPlayer.setOnPreparedListener(playerListener);
                            mdpPlayer.setOnInfoListener(playerListener);
                            mdpPlayer.setOnHWRenderFailedListener(playerListener);
                            mdpPlayer.setOnErrorListener(playerListener);
                            mdpPlayer.setOnCompletionListener(playerListener);
                            if (isPlayerUnavailable()) return;
                            // Asynchronous prepare; the flow continues in
                            // PlayerListener.onPrepared.
                            mdpPlayer.prepareAsync();
                            acquireWifiAndWakeLocks();
                        } catch (Exception e) {
                            System.out.println("Throwable3-2");
                            e.printStackTrace();
                        }
                        break;
                    case 220:
                        // open MDP player on an offline recorded file
                        Vitamio.isInitialized(getApplicationContext());
                        try {
                            if (playerListener == null) playerListener = new PlayerListener();
                            boolean hardwaredecode = RadioSettings.isHardwareDecodeOn(getApplicationContext());
                            if (hardwaredecode) {
                                if (mdpPlayer == null) mdpPlayer = new Mp3RecordPlayer(RadioService.this, true);
                            } else {
                                if (mdpPlayer == null) mdpPlayer = new Mp3RecordPlayer(RadioService.this);
                            }
                            mdpPlayer.setWakeMode(RadioService.this, PowerManager.PARTIAL_WAKE_LOCK);
                            // Below Lollipop recorded files are not opened at all, since the
                            // document-tree calls used next need API 21.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                return;
                            }
                            Uri tDir = Uri.parse(RadioSettings.getCustomRecorderPath(getApplicationContext()));
                            RadioHelper.persistFolderAccess(getApplicationContext(), tDir);
                            DocumentFile documentFiles = DocumentFile.fromTreeUri(getApplicationContext(), tDir);
                            // For "R" channels StreamConfig.playUrl holds the recorded file's name
                            // inside the chosen folder, so the folder tree is searched for it; a
                            // missing folder or file ends the open without notice.
                            if (documentFiles == null || documentFiles.findFile(StreamConfig.playUrl) == null) return;
                            DocumentFile documentFile = documentFiles.findFile(StreamConfig.playUrl);
                            if (documentFile == null) return;
                            // The descriptor is kept in recordFileDescriptor because Vitamio reads
                            // from it after setDataSource; releaseMediaPlayer closes it.
                            recordFileDescriptor = getContentResolver().openFileDescriptor(documentFile.getUri(), "r");
                            if (recordFileDescriptor == null || recordFileDescriptor.getFileDescriptor() == null) return;
                            FileDescriptor fd = recordFileDescriptor.getFileDescriptor();
                            mdpPlayer.setDataSource(fd);
                            mdpPlayer.releaseDisplay();
                            mdpPlayer.setOnPreparedListener(playerListener);
                            mdpPlayer.setOnInfoListener(playerListener);
                            mdpPlayer.setOnHWRenderFailedListener(playerListener);
                            mdpPlayer.setOnErrorListener(playerListener);
                            mdpPlayer.setOnCompletionListener(playerListener);
                            if (isPlayerUnavailable()) return;
                            // A local file is prepared synchronously, so onPrepared runs during
                            // this call.
                            mdpPlayer.prepare();
                            acquireWifiAndWakeLocks();
                        } catch (Exception e) {
                            System.out.println("Throwable3-3");
                            e.printStackTrace();
                        }
                        break;
                    case 300:
                        // Buffering
                        try {
                            String connectionType = NetworkUtils.getNetworkStatus(getApplicationContext());
                            String msgBasic = getString(R.string.play_buffereing);
                            // No buffering toast while offline; other paths report the network
                            // failure.
                            if (connectionType.equals("NotconnectedtoInternet")) return;

                            String toastMsg = String.format("%s\r\n(Use >> %s)", msgBasic, connectionType);
                            // A retry count above 1 adds the number of retries so far: a stored
                            // count of 3 shows "(Try:2)".
                            int count = RadioSettings.getRetryCount(getApplicationContext());
                            if (count > 1) toastMsg = String.format(Locale.US, "%s(Try:%d)\r\n(Use >> %s)", msgBasic, count - 1, connectionType);
                            RadioApplication.showShortToast(getApplicationContext(), toastMsg);
                        } catch (Throwable e) {
                            System.out.println("Throwable1");
                            e.printStackTrace();
                        }
                        break;
                    case 500:
                        // from button to retry
                        RadioSettings.setRetryFlag(getApplicationContext(), true);
                        // Resets retry bookkeeping to count 1 with retries enabled before
                        // restarting, the same values a notification tap sets.
                        RadioSettings.setRetryCount(getApplicationContext(), 1);
                        NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
                        break;
                    case 9990:
                        try {
                            // A detaching client clears the reply Messenger, so later codes are
                            // dropped.
                            clientMessenger = null;
                            System.out.println("Receiver client message------remove messenger");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 9991:
                        try {
                            // Clients are accepted only when hasMain is 20, 30 or 40, the same
                            // values sendMessageToClient requires; the reply carries code 9992 and
                            // "serviceREP" to confirm the link.
                            int hasMain = RadioSettings.getHasMain(getApplicationContext());
                            if (hasMain == 30 || hasMain == 20 || hasMain == 40) {
                                System.out.println("Receiver client message------" + msg.getData().get("clientMSG"));
                                clientMessenger = msg.replyTo;
                                try {
                                    Message sendmsg = Message.obtain(null, 9992);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("serviceREP", "RadioService");
                                    sendmsg.setData(bundle);
                                    clientMessenger.send(sendmsg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        // Built after the handler exists, so onBind returns a Messenger bound to it.
        serviceMessenger = new Messenger(serviceHandler);
    }

    /**
     * Releases the receiver, audio focus and media session, resets the first-connection flags,
     * removes the application's pending delayedTask and then kills the app's own process. Because
     * the process ends, every static here (engines, session, handler, cookies) is discarded, and
     * the next start runs onCreate in a fresh process.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(headsetReceiver);
            System.out.println("Call unregisterHeadsetPlugReceiver.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally so focus is given up even if unregistering the receiver fails.
            abandonAudioFocus(3);
        }
        try {
            RadioSettings.setFirstConnection(getApplicationContext(), true);
            RadioSettings.setPlayFirstConnection(getApplicationContext(), true);
            try {
                if (mediaSession != null) mediaSession.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("RadioService destroy by onDestroy");
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("RadioService destroy fail");
        }
        System.out.println("Release RadioService Process");
        try {
            // The application's delayed task is removed before terminating so it does not run
            // against a service that is going away.
            if (RadioApplication.mainHandler != null && RadioApplication.delayedTask != null) RadioApplication.mainHandler.removeCallbacks(RadioApplication.delayedTask);
            getApplication().onTerminate();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Reached even when onTerminate throws.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Only logs; nothing is freed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.out.println(String.format("%s>> onLowMemory", RadioService.class.getName()));
    }

    /**
     * Dispatches on the intent action. Start, prev and next first call prestopPlayer; every other
     * action refreshes the notification on API 26 and later. Start then checks network, Wi-Fi-only
     * mode and audio focus before loading; stop, cancel and sleep tear everything down and stop
     * the service; the pause-type actions release the engine but keep the notification. Most paths
     * end by sending code 8000 and returning START_REDELIVER_INTENT, so the platform redelivers
     * the last intent if it kills the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startid) {
        // An intent without an action, or a null intent, does nothing and asks not to be
        // restarted.
        if (intent == null) return START_NOT_STICKY;
        if (intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (action != null && (action.equals("radio.action.start") || action.equals("radio.action.goprev") || action.equals("radio.action.gonext"))) {
            prestopPlayer();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later showNotification calls startForeground, so each command other
            // than the three above keeps the service in the foreground.
            showNotification();
        }
        System.out.println("action:" + action + " , startId:" + startid);
        try {
            Bundle bundle = intent.getBundleExtra("initFlags");
            // A notification tap resets retries to count 1 and re-enables them, so a manual
            // restart gets a full set of attempts.
            if (bundle != null && bundle.getBoolean("fromNotify")) {
                RadioSettings.setRetryCount(getApplicationContext(), 1);
                RadioSettings.setRetryFlag(getApplicationContext(), true);
                System.out.println("action from notification stream start.");
            }
            alarmVolumeFlag = RadioSettings.isAlarmVolumeFlag(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Alarm wake-ups show their own 512×512 art; other starts use the default background.
        if (RadioSettings.isAlarmWakeupOn(getApplicationContext())) {
            artwork = loadScaledBitmap(getResources(), R.drawable.alarm_wakeup, 512, 512);
        } else {
            artwork = loadScaledBitmap(getResources(), R.drawable.wear_background2, 414, 424);
        }
        // Recomputed per command, so a channel change can switch engines; the release methods
        // handle whichever engine was open before.
        playerType = selectPlayerType(getApplicationContext());
        if (action != null && action.equals("radio.action.start")) {
            String playType = RadioSettings.getPlayChannelType(getApplicationContext());
            // Recorded files ("R") play without a network, so the offline check skips them.
            boolean hasError = NetworkUtils.getNetworkStatus(getApplicationContext()).equals("NotconnectedtoInternet");
            if (!playType.equals("R") && hasError) {
                RadioApplication.showLongToastRes(this, R.string.network_unavailabl);
                NetworkChangeReceiver.notifyNetFail(getApplicationContext());
                return START_NOT_STICKY;
            }
            if (checkWifiOnly(playType)) return START_NOT_STICKY;
            try {
                // A recorded file does not buffer, so the notification is shown now and both
                // watchdogs are stopped.
                if (playType.equals("R")) {
                    showNotification();
                    stopBufferCheck();
                    stopPlayStateCheck();
                }
                // Cancelling old load tasks keeps a late URL result for the previous channel from
                // opening a player, because onPostExecute checks isCancelled. The lock on this is
                // the one the engine release methods take.
                synchronized (this) {
                    try {
                        if (mdpLoadTask != null) mdpLoadTask.cancel(true);
                        if (edpLoadTask != null) edpLoadTask.cancel(true);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        mdpLoadTask = null;
                        edpLoadTask = null;
                    }
                    // Per-channel connection settings are reset so the new load starts with no
                    // URL, headers or cookie.
                    StreamConfig.reset();
                    useCookie = false;
                    cookieSuffix = null;
                    cookiePrefix = null;
                    cookieMiddle = null;
                    if (!playerType.equals("MDP")) {
                        System.out.println("E- alarmVolumeFlag: " + alarmVolumeFlag);
                        // Playback starts only with focus granted; a refused request, or a delayed
                        // one on API 26, returns false and the player is paused through
                        // NetworkChangeReceiver.pausePhone. startBuffering must run before the
                        // load call, because startBufferCheck only launches its watchdog when the
                        // state is already "B".
                        if (requestAudioFocus()) {
                            startBuffering();
                            startEdpLoading();
                            return START_REDELIVER_INTENT;
                        } else {
                            NetworkChangeReceiver.pausePhone(getApplicationContext());
                            return START_NOT_STICKY;
                        }
                    } else {
                        System.out.println("M- alarmVolumeFlag: " + alarmVolumeFlag);
                        if (requestAudioFocus()) {
                            startBuffering();
                            startMdpLoading();
                            return START_REDELIVER_INTENT;
                        } else {
                            NetworkChangeReceiver.pausePhone(getApplicationContext());
                            return START_NOT_STICKY;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while starting is reported to the client as code 300.
                sendMessageToClient(300);
            } finally {
                System.out.println("radioActionSTREAM_STARTCommand");
            }
        } else if (intent.getAction().equals("radio.action.goprev")) {
            // prestopPlayer already ran at the top for this action; RadioHelper picks and starts
            // the adjacent channel.
            try {
                RadioHelper.playPreviousChannel(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("radioActionGO_PREVommand");
            }
        } else if (intent.getAction().equals("radio.action.gonext")) {
            try {
                RadioHelper.playNextChannel(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("radioActionGO_NEXTommand");
            }
        } else if (intent.getAction().equals("radio.action.stop")) {
            // Full stop: state "S", saved position reset to 0, both watchdogs and the seek thread
            // stopped, engines released. The finally block clears recorder and retry flags,
            // restores any alarm volume, sends 303, removes notifications, marks the session
            // stopped, leaves the foreground and drops the locks; stopSelf then leads to
            // onDestroy, which ends the process.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "S");
                RadioSettings.setMpRecPosition(getApplicationContext(), 0L);
                stopBufferCheck();
                stopPlayStateCheck();
                stopSeekBarThread();
                releaseResources();
                sendMainActivityUpdate();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    RadioSettings.setRecorderOn(getApplicationContext(), false);
                    RadioSettings.setRetryFlag(getApplicationContext(), false);
                    NetworkUtils.saveNetworkInfo(getApplicationContext());
                    restoreAlarmVolume();
                    sendMessageToClient(303);
                    cancelAllNotifications();
                    updateMediaSession(PlaybackStateCompat.STATE_STOPPED);
                    stopForeground(true);
                    releaseWakeLocks();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopSelf();
                }
            }
            System.out.println("radioActionSTOPCommand");
        } else if (intent.getAction().equals("radio.action.prestop")) {
            // Releases the engine under state "R" with bitrate 0, refreshes notification and
            // session, then stops the service.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "R");
                stopSeekBarThread();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    RadioSettings.setBitrate(getApplicationContext(), 0);
                    sendMessageToClient(303);
                    showNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopSelf();
                }
            }
            System.out.println("radioActionPRESTOPCommand");
        } else if (intent.getAction().equals("radio.action.cancel")) {
            // Same teardown as stop but stores state "C" and skips the MainActivity recorder
            // update.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "C");
                RadioSettings.setMpRecPosition(getApplicationContext(), 0L);
                stopBufferCheck();
                stopPlayStateCheck();
                stopSeekBarThread();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    RadioSettings.setRecorderOn(getApplicationContext(), false);
                    RadioSettings.setRetryFlag(getApplicationContext(), false);
                    NetworkUtils.saveNetworkInfo(getApplicationContext());
                    restoreAlarmVolume();
                    sendMessageToClient(303);
                    cancelAllNotifications();
                    updateMediaSession(PlaybackStateCompat.STATE_STOPPED);
                    stopForeground(true);
                    releaseWakeLocks();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopSelf();
                }
            }
            System.out.println("radioActionCANCELCommand");
        } else if (intent.getAction().equals("radio.action.sleep")) {
            // Same as stop, plus turning off the alarm's auto-recording and cancelling the sleep
            // alarm.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "S");
                RadioSettings.setMpRecPosition(getApplicationContext(), 0L);
                stopBufferCheck();
                stopPlayStateCheck();
                stopSeekBarThread();
                releaseResources();
                sendMainActivityUpdate();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    RadioSettings.setRecorderOn(getApplicationContext(), false);
                    RadioSettings.setAlarmAutoRecorder(getApplicationContext(), false);
                    AlarmSettingActivity.cancelSleepAlarm(getApplicationContext());
                    NetworkUtils.saveNetworkInfo(getApplicationContext());
                    restoreAlarmVolume();
                    sendMessageToClient(303);
                    cancelAllNotifications();
                    updateMediaSession(PlaybackStateCompat.STATE_STOPPED);
                    stopForeground(true);
                    releaseWakeLocks();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopSelf();
                }
            }
            System.out.println("radioActionALARM_SLEEPCommand");
        } else if (intent.getAction().equals("radio.action.pause")) {
            // Pause keeps the service and its notification: state "A", the MDP position saved so a
            // recorded file resumes from it (onPrepared seeks there), focus given up and the
            // engine released.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "A");
                if (mdpPlayer != null) RadioSettings.setMpRecPosition(getApplicationContext(), mdpPlayer.getCurrentPosition());
                abandonAudioFocus(3);
                stopBufferCheck();
                stopPlayStateCheck();
                stopSeekBarThread();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    sendMessageToClient(303);
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                    releaseWakeLocks();
                    showNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionPAUSECommand");
        } else if (intent.getAction().equals("radio.action.pausephone")) {
            // Unlike pause, focus is kept here, so the focus listener can still receive
            // AUDIOFOCUS_GAIN and restart playback from state "H"; the client gets 299 instead of
            // 303.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "H");
                if (mdpPlayer != null) RadioSettings.setMpRecPosition(getApplicationContext(), mdpPlayer.getCurrentPosition());
                stopBufferCheck();
                stopPlayStateCheck();
                stopSeekBarThread();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    sendMessageToClient(299);
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                    releaseWakeLocks();
                    showNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionPAUSE_PHONECommand");
        } else if (intent.getAction().equals("radio.action.netfail")) {
            // Network failure: state "F", client code 901, and the first-connection flag set
            // again.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "F");
                stopSeekBarThread();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    sendMessageToClient(901);
                    NetworkUtils.saveNetworkInfo(getApplicationContext());
                    RadioSettings.setFirstConnection(getApplicationContext(), true);
                    showNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionNET_FAILCommand");
        } else if (intent.getAction().equals("radio.action.playcant")) {
            // Playback impossible: state "T", client code 300, and the fallback info saved.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "T");
                stopSeekBarThread();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    sendMessageToClient(300);
                    NetworkUtils.saveFallbackInfo(getApplicationContext());
                    showNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionPLAY_CANTCommand");
        } else if (intent.getAction().equals("radio.action.onlywifi")) {
            // Wi-Fi-only mode without Wi-Fi: state "W" and client code 900.
            try {
                RadioSettings.setPlayState(getApplicationContext(), "W");
                stopSeekBarThread();
                releaseResources();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    sendMessageToClient(900);
                    NetworkUtils.saveNetworkInfo(getApplicationContext());
                    showNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionNET_NOT_STABLECommand");
        } else if (intent.getAction().equals("radio.action.startrecorder")) {
            startRecording();
            System.out.println("radioActionSTART_RECORDERCommand");
        } else if (intent.getAction().equals("radio.action.stoprecorder")) {
            stopRecording();
            System.out.println("radioActionSTOP_RECORDERCommand");
        } else if (intent.getAction().equals("radio.action.changeposition")) {
            // The "data" extra is in seconds and only positive values seek: 75 becomes 75000 ms.
            // The player is muted first; for recorded files the seek-complete listener set in
            // onPrepared turns the volume back up 300 ms after the seek.
            int pos = intent.getIntExtra("data", 0);
            if (pos > 0) {
                long position = pos * 1000;
                if (mdpPlayer != null) {
                    try {
                        mdpPlayer.setVolume(0.0f, 0.0f);
                        mdpPlayer.seekTo(position);
                        System.out.println("radioActionCHANGE_POSITIONCommand");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Sent after every command that reaches the end, whatever its action.
        sendMessageToClient(8000);
        return START_REDELIVER_INTENT;
    }

    /**
     * Only the final trim level clears the image cache; other levels are just logged.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        System.out.println(String.format(Locale.US, "1.%s>> onTrimMemory, level>> %d", RadioService.class.getName(), level));
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                RadioHelper.clearImageCache(getApplicationContext());
                break;
        }
    }

    /**
     * Finalizes a pending recording before releasing both engines; both are released because
     * playerType may already name the other engine. Sound effects are released in every outcome.
     */
    public final void releaseResources() {
        try {
            writeId3Tag();
            releaseExoPlayer();
            releaseMediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SoundEffects.releaseEffects();
        }
    }

    /**
     * Can be called repeatedly: each lock is released only if held and nulled even if release
     * throws.
     */
    public final void releaseWakeLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                System.out.println("release WiFiLock");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wifiLock = null;
        }
        System.out.println("doing release WiFiLock");
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                System.out.println("release WakeLock");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wakeLock = null;
        }
        System.out.println("doing release WakeLock");
    }

    /**
     * Asks for permanent media focus after abandoning any grant already held, so requests do not
     * stack. On API 26 and later a delayed grant is accepted and callbacks run on serviceHandler;
     * GRANTED sets up the media session and returns true, FAILED returns false, DELAYED sets
     * focusDelayed and returns false. Earlier versions have no delayed result. Any other result,
     * or an exception, returns false.
     */
    public final boolean requestAudioFocus() {
        try {
            abandonAudioFocus(2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusListener = new AudioFocusListenerApi26();
                audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusListener, serviceHandler).build();
                audioFocusResult = getAudioManager().requestAudioFocus(audioFocusRequest);
                synchronized (focusLock) {
                    if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        System.out.println("Checked audiofocus GRANTED O");
                        initMediaSession();
                        focusDelayed = false;
                        return true;
                    }
                    if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        System.out.println("Checked audiofocus FAILED O");
                        focusDelayed = false;
                        return false;
                    }
                    if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                        System.out.println("Checked audiofocus DELAYED O");
                        focusDelayed = true;
                        return false;
                    }
                }
            } else {
                audioFocusListener = new AudioFocusListenerLegacy();
                audioFocusResult = getAudioManager().requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                synchronized (focusLock) {
                    if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        System.out.println("Checked audiofocus GRANTED");
                        initMediaSession();
                        return true;
                    }
                    if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        System.out.println("Checked audiofocus FAILED");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Enters buffering for network channels only: queues the buffering toast (message 300), stores
     * state "B", refreshes the notification and sends 301. Recorded files skip it, so no buffering
     * watchdog starts for them.
     */
    public final void startBuffering() {
        try {
            if (!RadioSettings.getPlayChannelType(getApplicationContext()).equals("R")) {
                serviceHandler.sendEmptyMessage(300);
                RadioSettings.setPlayState(getApplicationContext(), "B");
                showNotification();
                sendMessageToClient(301);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises the system volume toward the stored alarm target by at most one step per call, on a
     * new thread. Engine readiness calls it once and the play-state watchdog again every ten
     * seconds while alarmVolumeFlag is true, so volume 3 with target 6 becomes 4 at start, 5 after
     * ten seconds and 6 after twenty, when the flag is cleared. With alarmBell off the target is
     * set at once; a target below 1 just clears the flag.
     */
    public final void startAlarmVolumeIncrement() {
        System.out.println("startAlarmVolumeIncrement: " + alarmVolumeFlag);
        if (!alarmVolumeFlag) return;
        int alarmVolume = RadioSettings.getStore(getApplicationContext()).getInt("currentAlarmVolume", 0);
        if (alarmVolume < 1) {
            alarmVolumeFlag = false;
            RadioSettings.setAlarmVolumeFlag(getApplicationContext(), false);
            System.out.println("Finish alarmvolumeincrement service 0.");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                if (!RadioSettings.getStore(getApplicationContext()).getBoolean("alarmBell", true)) {
                    try {
                        RadioHelper.setSystemVolume(getApplicationContext(), alarmVolume);
                        alarmVolumeFlag = false;
                        RadioSettings.setAlarmVolumeFlag(getApplicationContext(), false);
                        System.out.println("Finish alarmvolumeincrement service 1.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        int volume = RadioHelper.getSystemVolume(getApplicationContext())[0];
                        if (volume < alarmVolume) {
                            int newVolume = volume + 1;
                            RadioHelper.setSystemVolume(getApplicationContext(), newVolume);
                            System.out.println("Alarm volume change success: " + newVolume);
                            if (newVolume >= alarmVolume) {
                                alarmVolumeFlag = false;
                                RadioSettings.setAlarmVolumeFlag(getApplicationContext(), false);
                                System.out.println("Finish alarmvolumeincrement service 2.");
                            }
                        } else {
                            alarmVolumeFlag = false;
                            RadioSettings.setAlarmVolumeFlag(getApplicationContext(), false);
                            System.out.println("Finish alarmvolumeincrement service 3.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Unmutes whichever engines exist, undoing the mute applied during prepare or seek, then
     * refreshes the notification.
     */
    public final void restoreVolume() {
        try {
            if (mdpPlayer != null) {
                mdpPlayer.setVolume(1.0f, 1.0f);
                System.out.println("StartForeground 1");
            }
            if (exoPlayer != null) {
                exoPlayer.setVolume(1.0f);
                System.out.println("StartForeground 2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showNotification();
    }

    /**
     * Starts recording the current stream only when an engine exists and the state is "P". Before
     * Lollipop or with path state 1 the stored name is a file path appended to with
     * FileOutputStream; otherwise it is a content URI opened in "wa" (write-append) mode. The MDP
     * engine encodes itself; for ExoPlayer the PCM tap does. Code 6000 is sent after success or a
     * caught exception, but not after the two early returns.
     */
    public void startRecording() {
        try {
            if (mdpPlayer == null && exoPlayer == null) {
                return;
            }
            if (!RadioSettings.getPlayState(getApplicationContext()).equals("P")) {
                return;
            }
            RadioApplication.showShortToastRes(getApplicationContext(), R.string.recorder_start);
            RadioHelper.addRecorderCount(getApplicationContext(), RadioSettings.getPlayChannelId(getApplicationContext()), RadioSettings.getPlayChannelName(getApplicationContext()));
            String recorderFile = RadioSettings.getRecorderFileName(getApplicationContext());
            // A name left from an earlier start is reused and appended to; only an empty name gets
            // a new file from RecordStorage.
            if (recorderFile == null || recorderFile.trim().length() == 0)
                recorderFile = RecordStorage.createSafRecordFile(getApplicationContext());
            int recorderBitrate = RadioSettings.getRecorderBitrate(getApplicationContext());
            if (playerType.equals("MDP")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mdpPlayer.startRecording(new FileOutputStream(new File(recorderFile), true), recorderBitrate);
                } else if (RadioSettings.getRecorderPathState(this) == 1) {
                    mdpPlayer.startRecording(new FileOutputStream(new File(recorderFile), true), recorderBitrate);
                } else {
                    OutputStream os = getContentResolver().openOutputStream(Uri.parse(recorderFile), "wa");
                    mdpPlayer.startRecording(os, recorderBitrate);
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AudioTrackSub.recorder.startRecording(new FileOutputStream(new File(recorderFile), true), recorderBitrate);
            } else if (RadioSettings.getRecorderPathState(this) == 1) {
                AudioTrackSub.recorder.startRecording(new FileOutputStream(new File(recorderFile), true), recorderBitrate);
            } else {
                OutputStream os = getContentResolver().openOutputStream(Uri.parse(recorderFile), "wa");
                AudioTrackSub.recorder.startRecording(os, recorderBitrate);
            }
            // Scanning at start makes the file visible to media apps early; writeId3Tag scans it
            // again when recording ends.
            scanMediaFile(recorderFile);
            RadioSettings.setRecorderOn(getApplicationContext(), true);
            sendMessageToClient(298);
            showNotification();
            // Asks ProgramFetchTask for status with the recording flag true.
            requestStatusAsync(getApplicationContext(), clientMessenger, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessageToClient(6000);
    }

    /**
     * The interrupt ends PlayStateCheckThread through its sleep; nulling lets startPlayStateCheck
     * make a new one.
     */
    public void stopPlayStateCheck() {
        try {
            if (playStateThread != null) {
                playStateThread.interrupt();
                playStateThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When recording is on, stops both encoders, clears the flag, refreshes the notification so
     * its button goes back to start, finalizes the file and sends 298. Does nothing when recording
     * is off.
     */
    public void stopRecording() {
        try {
            if (RadioSettings.isRecorderOn(getApplicationContext())) {
                if (mdpPlayer != null) mdpPlayer.stopEncoding();
                if (exoPlayer != null && AudioTrackSub.recorder != null) AudioTrackSub.recorder.stopEncoding();
                RadioApplication.showShortToastRes(getApplicationContext(), R.string.recorder_stop);
                RadioSettings.setRecorderOn(getApplicationContext(), false);
                showNotification();
                writeId3Tag();
                sendMessageToClient(298);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop flag is cleared before the interrupt, so the thread ends even if it is not sleeping
     * when interrupted.
     */
    public final void stopSeekBarThread() {
        Thread thread = seekBarThread;
        if (thread != null) {
            try {
                seekBarRunning = false;
                thread.interrupt();
                seekBarThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("Stop seekbar thread.");
        }
    }

    /**
     * On API 26 and later makes sure the channel exists and delegates. Earlier versions build the
     * same layout through NotificationCompat, and the channel id passed there is ignored by those
     * platforms. The branches match the API 26 builder except for the text shown in an
     * unrecognised state.
     */
    public final void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            showNotificationApi26();
        } else {
            try {
                Resources resources = getResources();
                String groupNameID = resources.getString(R.string.notif_group);
                String channelId = String.format("%s_10001", getString(R.string.app_name));
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                        (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromNotify", true);
                Intent stopIntent = new Intent(getApplicationContext(), RadioService.class);
                stopIntent.setAction("radio.action.stop");
                stopIntent.putExtra("initFlags", bundle);
                PendingIntent stopPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                        stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent playPauseIntent = new Intent(getApplicationContext(), RadioService.class);
                playPauseIntent.putExtra("initFlags", bundle);
                Intent recorderIntent = new Intent(getApplicationContext(), RadioService.class);
                recorderIntent.putExtra("initFlags", bundle);
                Intent prevIntent = new Intent(getApplicationContext(), RadioService.class);
                prevIntent.putExtra("initFlags", bundle);
                prevIntent.setAction("radio.action.goprev");
                Intent nextIntent = new Intent(getApplicationContext(), RadioService.class);
                nextIntent.putExtra("initFlags", bundle);
                nextIntent.setAction("radio.action.gonext");
                String playState = RadioSettings.getPlayState(getApplicationContext());
                String playType = RadioSettings.getPlayChannelType(getApplicationContext());
                PendingIntent playPausePendingIntent;
                PendingIntent recorderPausePendingIntent = null;
                PendingIntent prevPendingIntent = null;
                PendingIntent nextPendingIntent = null;
                // Same state-by-state rules as showNotificationApi26: the play state picks icons,
                // text and which buttons get a PendingIntent.
                if (playState.equals("A")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                    playPauseIntent.setAction("radio.action.start");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text,
                            resources.getString(R.string.play_pause) + RadioSettings.getPlayChannelName(getApplicationContext()));
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else if (playState.equals("F")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                    playPauseIntent.setAction("radio.action.start");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text, resources.getString(R.string.network_unavailabl));
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else if (playState.equals("W")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                    playPauseIntent.setAction("radio.action.start");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text, resources.getString(R.string.only_wifi_hitmsg));
                    contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else if (playState.equals("P")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                    playPauseIntent.setAction("radio.action.pause");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text,
                            resources.getString(R.string.play_current) + RadioSettings.getPlayChannelName(getApplicationContext()));
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (!playType.equals("R") && canSwitchChannel()) {
                        prevPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                                prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        nextPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                                nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                        contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                    }
                    if (!playType.equals("R")) {
                        if (RadioSettings.isRecorderOn(getApplicationContext())) {
                            recorderIntent.setAction("radio.action.stoprecorder");
                            recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                    (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                        } else {
                            recorderIntent.setAction("radio.action.startrecorder");
                            recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                    (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_start2);
                        }
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else if (playState.equals("B")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                    playPauseIntent.setAction("radio.action.pause");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text, resources.getString(R.string.play_buffereing));
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (!playType.equals("R") && canSwitchChannel()) {
                        prevPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                                prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        nextPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                                nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                        contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                    }
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else if (playState.equals("H")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                    playPauseIntent.setAction("radio.action.start");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text,
                            resources.getString(R.string.play_pause) + resources.getString(R.string.audio_focus_lost));
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else if (playState.equals("T")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                    playPauseIntent.setAction("radio.action.start");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text,
                            String.format("%s:%s", RadioSettings.getPlayChannelName(getApplicationContext()).split("-")[0],
                                    resources.getString(R.string.play_can_not)));
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (canSwitchChannel()) {
                        prevPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                                prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        nextPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                                nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                        contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                    }
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else if (playState.equals("R")) {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                    playPauseIntent.setAction("radio.action.start");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setTextViewText(R.id.noti_text,
                            String.format("%s", resources.getString(R.string.textview_playstate_title)));
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                } else {
                    contentView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                    playPauseIntent.setAction("radio.action.start");
                    playPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                            (int) System.currentTimeMillis(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // For an unrecognised state this builder shows the pause text plus "UNKNOWN
                    // State", while the API 26 builder shows wait_message.
                    contentView.setTextViewText(R.id.noti_text, resources.getString(R.string.play_pause) + "UNKNOWN State");
                    contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                    contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                    if (playType.equals("R")) {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        recorderIntent.setAction("radio.action.stoprecorder");
                        recorderPausePendingIntent = PendingIntent.getService(getApplicationContext(),
                                (int) System.currentTimeMillis(), recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                    } else {
                        contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                    }
                }
                contentView.setOnClickPendingIntent(R.id.noti_layout, pendingIntent);
                contentView.setOnClickPendingIntent(R.id.noti_stop, stopPendingIntent);
                contentView.setOnClickPendingIntent(R.id.noti_prev, prevPendingIntent);
                contentView.setOnClickPendingIntent(R.id.noti_pause, playPausePendingIntent);
                contentView.setOnClickPendingIntent(R.id.noti_next, nextPendingIntent);
                contentView.setOnClickPendingIntent(R.id.noti_record, recorderPausePendingIntent);
                contentView.setTextViewText(R.id.noti_title, resources.getString(R.string.app_name));
                contentView.setTextViewText(R.id.noti_time, String.format("%tH:%<tM", Calendar.getInstance()));
                builder.setContent(contentView);
                builder.setWhen(System.currentTimeMillis());
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setSmallIcon(R.drawable.radio_notification);
                builder.setAutoCancel(false);
                builder.setContentIntent(pendingIntent);
                builder.setOngoing(true);
                builder.setGroup(groupNameID);
                builder.setGroupSummary(true);
                if (playState.equals("A")) {
                    builder.setTicker(resources.getString(R.string.play_pause) + RadioSettings.getPlayChannelName(getApplicationContext()));
                } else if (playState.equals("P")) {
                    builder.setTicker(resources.getString(R.string.play_current) + RadioSettings.getPlayChannelName(getApplicationContext()));
                }
                try {
                    // Same notifyID as the API 26 path, so both paths replace one notification.
                    startForeground(notifyID, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                System.out.println("Update Notification Fail");
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks "EDP" (ExoPlayer) or "MDP" (Vitamio) from the stored channel type, using one of two
     * lists chosen by the tStarTelecom setting (default true). With it on, types C, M, B, E, K and
     * Y use EDP; with it off only M, E, Y and B do; the not-equals checks never change the result,
     * since the listed types already exclude them. "C" gives EDP with the setting on and MDP with
     * it off; "R" and "S" always give MDP, which the recorded-file and direct-URL paths of
     * MdpLoadTask rely on.
     */
    public static String selectPlayerType(Context context) {
        String playType = RadioSettings.getPlayChannelType(context);
        String type;
        if (RadioSettings.getStore(context).getBoolean("tStarTelecom", true)
                ? !playType.equals("S") && !playType.equals("W") && !playType.equals("R")
                && (playType.equals("C") || playType.equals("M") || playType.equals("B") || playType.equals("E") || playType.equals("K") || playType.equals("Y"))
                : !playType.equals("C") && !playType.equals("S") && !playType.equals("W") && !playType.equals("R") && !playType.equals("K")
                && (playType.equals("M") || playType.equals("E") || playType.equals("Y") || playType.equals("B"))) {
            type = "EDP";
        } else {
            type = "MDP";
        }
        System.out.println(type);
        return type;
    }

    /**
     * Removes every notification this app posted, not only the player one.
     */
    public final void cancelAllNotifications() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.cancelAll();
    }

    /**
     * Hands a status request to ProgramFetchTask with the client Messenger and whether recording
     * has just started.
     */
    public static void requestStatusAsync(Context context, Messenger messenger, boolean recording) {
        ProgramFetchTask.TaskParams request = new ProgramFetchTask.TaskParams(context, messenger, recording);
        new ProgramFetchTask().execute(request);
    }

    /**
     * Refreshes metadata and state of an existing session and keeps it active; without a session
     * it falls back to initMediaSession, which publishes STATE_PLAYING.
     */
    public void updateMediaSession(int state) {
        if (mediaSession != null) {
            MediaMetadataCompat metadata = buildMediaMetadata(getResources());
            mediaSession.setMetadata(metadata);
            PlaybackStateCompat playbackState = buildPlaybackState(state);
            mediaSession.setPlaybackState(playbackState);
            mediaSession.setActive(true);
            System.out.println("updateMediaSession");
        } else {
            initMediaSession();
        }
    }

    /**
     * Decodes a drawable at reduced size: a bounds-only pass reads its size, then inSampleSize
     * doubles while both half-dimensions divided by it stay at or above the request. With
     * 1656×1696 and a request of 414×424 the halves are 828×848; 1 goes to 2 (848 and 828 fit), 2
     * to 4 (424 and 414 still fit), and 4 stops (212 is too small), giving 414×424. Images already
     * within the request decode at full size.
     */
    public static Bitmap loadScaledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = 1;
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight > reqHeight || outWidth > reqWidth) {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Switches from the buffering watchdog to the play-state watchdog once playback starts; any
     * earlier watchdog is stopped and the sample set emptied so old values do not count. Recorded
     * files ("R") get no watchdog.
     */
    public void startPlayStateCheck(Context context) {
        stopBufferCheck();
        stopPlayStateCheck();
        if (!RadioSettings.getPlayChannelType(context).equals("R")) {
            try {
                positionSamples.clear();
                playStateThread = new PlayStateCheckThread(context);
                playStateThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the active engine's current position, or 0 when that engine is missing or throws,
     * with speed 1.0 and the elapsed-realtime timestamp the session uses to extrapolate position.
     * The actions mask and buffered position 0 are the same for every state.
     */
    public final PlaybackStateCompat buildPlaybackState(int state) {
        long position;
        try {
            if (playerType.equals("MDP") && mdpPlayer != null) {
                position = mdpPlayer.getCurrentPosition();
            } else if (playerType.equals("EDP") && exoPlayer != null) {
                position = exoPlayer.getCurrentPosition();
            } else {
                position = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            position = 0L;
        }
        long updateTime = SystemClock.elapsedRealtime();
        return new PlaybackStateCompat.Builder().setState(state, position, 1.0f, updateTime).setBufferedPosition(0L)
                .setActions(1588L).build();
    }

    public final AudioManager getAudioManager() {
        System.out.println("receiver AudioManager.");
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Schedules one reconnect after interval milliseconds, or gives up. First, pending 5000
     * messages are removed from the MainActivity and application handlers and the buffering
     * watchdog stops, so the reconnect posted below is the only pending attempt.
     */
    public final void retryConnection(int interval) {
        try {
            if (MainActivity.handlerRef != null) {
                Handler handler = MainActivity.handlerRef.get();
                if (handler != null) handler.removeMessages(5000);
                if (RadioApplication.mainHandler != null) RadioApplication.mainHandler.removeMessages(5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopBufferCheck();
        System.out.println("---RetryFlag " + RadioSettings.getStore(getApplicationContext()).getBoolean("retryFlag", false));
        // Nothing is scheduled while retryFlag is off or NetworkChangeReceiver reports no retry
        // allowed.
        if (!RadioSettings.getStore(getApplicationContext()).getBoolean("retryFlag", false)) return;
        if (!NetworkChangeReceiver.canRetry(getApplicationContext())) return;
        // With a network up, a retry count of 3 or more (3 + 1 reaches 4) reports the failed play
        // to ChannelSyncThread instead of retrying; a count of 2 still reconnects.
        if (RadioSettings.getRetryCount(getApplicationContext()) + 1 >= 4 && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ChannelSyncThread.reportFailPlay(getApplicationContext());
            return;
        }
        RadioSettings.RadioPrefs store = RadioSettings.getStore(getApplicationContext());
        store.putInt("reconnectionCount", store.getInt("reconnectionCount", 0) + 1);
        // Clearing retryFlag means repeated failures schedule only one reconnect until a
        // successful prepare, a notification tap or a watchdog stall re-arms it.
        RadioSettings.setRetryFlag(getApplicationContext(), false);
        Context context = getApplicationContext();
        if (!NetworkChangeReceiver.isStoppedState(context)) NetworkChangeReceiver.postTask(() -> NetworkChangeReceiver.reconnect(context), interval);
    }

    /**
     * The buffering watchdog only starts in state "B"; any older one is stopped first, so at most
     * one runs.
     */
    public void startBufferCheck(Context context) {
        stopBufferCheck();
        if (RadioSettings.getPlayState(context).equals("B")) {
            bufferCheckThread = new BufferCheckThread(context);
            bufferCheckThread.start();
        }
    }

    /**
     * Creates the channel "<app name>_10001" once per service instance with IMPORTANCE_LOW, so the
     * ongoing notification shows without sound.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void createNotificationChannel() {
        try {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            String name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            String channelId = String.format("%s_10001", name);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(description);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index one file path or content URI string asynchronously; the
     * callbacks only log, so callers do not wait for the result.
     */
    public final void scanMediaFile(String filePath) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    System.out.println("onMediaScannerConnected");
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    System.out.println("onScanCompleted path:" + path + " ,uri:" + uri);
                }
            });
        } catch (Exception e) {
            System.out.println("MediaScannerConnection fail");
            e.printStackTrace();
        }
    }

    /**
     * Gives up focus only when a grant is recorded, marking it -1 first so a second call returns
     * false without touching AudioManager. reason only appears in the log. Returns whether the
     * abandon was granted.
     */
    public final boolean abandonAudioFocus(int reason) {
        try {
            if (getAudioManager() != null && audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusResult = -1;
                System.out.println("Process abandonAudioFocus " + reason);
                return getAudioManager().abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes a high-performance Wi-Fi lock (when the wifiLock setting, default true, allows) and a
     * partial wake lock, each time releasing and replacing any lock already held, so repeated
     * opens do not stack. The locks are non-reference-counted, so one release in releaseWakeLocks
     * frees each.
     */
    public final void acquireWifiAndWakeLocks() {
        try {
            if (RadioSettings.getStore(getApplicationContext()).getBoolean("wifiLock", true)) {
                boolean isreleaseWiFi = false;
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                        isreleaseWiFi = true;
                    }
                    wifiLock = null;
                }
                wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getResources().getString(R.string.wifiLock));
                wifiLock.setReferenceCounted(false);
                if (isreleaseWiFi) {
                    System.out.println("release and create acquire WiFiLock");
                } else {
                    System.out.println("create acquire WiFiLock");
                }
                wifiLock.acquire();
                System.out.println("WiFi locked.");
            } else {
                System.out.println("WiFi unlocked.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            Class playerClazz = MediaPlayer.class;
            if (!playerType.equals("MDP")) {
                playerClazz = SimpleExoPlayer.class;
            }
            boolean isreleaseWakeLock = false;
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    isreleaseWakeLock = true;
                }
                wakeLock = null;
            }
            // The wake-lock tag is the engine's class name, so the two engines show up under
            // different tags.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, playerClazz.getName());
            wakeLock.setReferenceCounted(false);
            if (isreleaseWakeLock) {
                System.out.println("release and create acquire WakeLock");
            } else {
                System.out.println("create acquire WakeLock");
            }
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("doing WiFiLock and WakeLock");
    }

    /**
     * Sends a bare code to the bound client. Returns false when hasMain is not 20, 30 or 40 or the
     * settings read fails; otherwise true even when no client is registered or the send throws, so
     * true does not mean delivered.
     */
    public final boolean sendMessageToClient(int id) {
        Message msg = new Message();
        msg.what = id;
        try {
            int hasMain = RadioSettings.getHasMain(getApplicationContext());
            if (hasMain != 30 && hasMain != 20 && hasMain != 40) {
                return false;
            }
            try {
                if (clientMessenger != null) {
                    clientMessenger.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * In Wi-Fi-only mode, a network channel on any connection other than "WiFi Connected" is
     * refused: setOnlyWifi is posted after 500 ms unless the radio is stopped, the
     * first-connection flag is set, and true tells the caller to abort. Recorded files ("R")
     * always pass.
     */
    public final boolean checkWifiOnly(String playType) {
        if (RadioSettings.getStore(getApplicationContext()).getBoolean("onlyWiFi", false)
                && !NetworkUtils.getNetworkStatus(getApplicationContext()).equals("WiFi Connected") && !playType.equals("R")) {
            Context context = getApplicationContext();
            if (!NetworkChangeReceiver.isStoppedState(context)) {
                NetworkChangeReceiver.postTask(() -> NetworkChangeReceiver.setOnlyWifi(context), 500);
            }
            RadioSettings.setFirstConnection(getApplicationContext(), true);
            return true;
        }
        return false;
    }

    /**
     * Session metadata: app name as artist and album, channel name as title, track 1 of 1; the
     * artwork is added only when lockedScreenBackground (default true) is on.
     */
    public final MediaMetadataCompat buildMediaMetadata(Resources resources) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, resources.getString(R.string.app_name));
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, RadioSettings.getPlayChannelName(getApplicationContext()));
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1L);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1L);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, resources.getString(R.string.app_name));
        if (RadioSettings.getStore(getApplicationContext()).getBoolean("lockedScreenBackground", true)) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
        }
        return builder.build();
    }

    /**
     * Same gating and return rules as sendMessageToClient, with two ints attached; used for
     * bitrate (306) and seek progress (112).
     */
    public final boolean sendMessageWithArgs(int id, int data1, int data2) {
        Message msg = new Message();
        msg.what = id;
        msg.arg1 = data1;
        msg.arg2 = data2;
        try {
            int hasMain = RadioSettings.getHasMain(getApplicationContext());
            if (hasMain != 30 && hasMain != 20 && hasMain != 40) {
                return false;
            }
            try {
                if (clientMessenger != null) {
                    clientMessenger.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives all Vitamio callbacks for the MDP engine; onPrepared drives playback start, and the
     * other callbacks route failures to stop or retry.
     */
    public class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnHWRenderFailedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnCompletionListener {

        /**
         * A recorded file ("R") reaching its end stops the radio and resets the saved position to
         * 0, so the next play starts from the beginning; a live stream ending while in "P"
         * reconnects after 2500 ms.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            System.out.println("onCompletion");
            if (RadioSettings.getPlayChannelType(getApplicationContext()).equals("R")) {
                NetworkChangeReceiver.stopRadio(getApplicationContext());
                RadioSettings.setMpRecPosition(getApplicationContext(), 0L);
            } else if (RadioSettings.getPlayState(getApplicationContext()).equals("P")) {
                retryConnection(2500);
            }
        }

        /**
         * Codes are only logged by name. If retries are allowed, the state becomes "T", the client
         * gets 300 and a reconnect is scheduled; the finally block always marks the session paused
         * and resets the first-connection flags. Returning true reports the error as handled.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case -1010:
                    System.out.println("Unknowm Unsupported, ERROR4=>" + what + " , " + extra);
                    break;
                case -1007:
                    System.out.println("Unknowm Malformed, ERROR2=>" + what + " , " + extra);
                    break;
                case -110:
                    System.out.println("TimeOut, ERROR=>" + what + " , " + extra);
                    break;
                case -5:
                    System.out.println("Unknowm IO, ERROR1=>" + what + " , " + extra);
                    break;
                case 1:
                    System.out.println("Unknowm Error, ERROR3=>" + what + " , " + extra);
                    break;
            }
            try {
                if (NetworkChangeReceiver.canRetry(getApplicationContext())) {
                    RadioSettings.setPlayState(getApplicationContext(), "T");
                    sendMessageToClient(300);
                    showNotification();
                    retryConnection(2500);
                }
            } catch (Throwable e) {
                System.out.println("Throwable9");
                e.printStackTrace();
            } finally {
                updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                RadioSettings.setFirstConnection(getApplicationContext(), true);
                RadioSettings.setPlayFirstConnection(getApplicationContext(), true);
                NetworkUtils.saveFallbackInfo(getApplicationContext());
            }
            return true;
        }

        /**
         * A hardware render failure is handled the same way as completion.
         */
        @Override
        public void onFailed() {
            System.out.println("onFailed");
            if (RadioSettings.getPlayChannelType(getApplicationContext()).equals("R")) {
                NetworkChangeReceiver.stopRadio(getApplicationContext());
                RadioSettings.setMpRecPosition(getApplicationContext(), 0L);
            } else if (RadioSettings.getPlayState(getApplicationContext()).equals("P")) {
                retryConnection(2500);
            }
        }

        /**
         * Only two codes act: 704 calls audioInitedOk with the result of audioTrackInit, and the
         * first 705 after a prepare restarts the radio once if retries are allowed. Every other
         * code is logged, and true is always returned.
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            try {
                switch (what) {
                    case 704:
                        mp.audioInitedOk(mp.audioTrackInit());
                        System.out.println("MEDIA_INFO_FILE_OPEN_OK");
                        break;
                    case 901:
                        if (extra == 0) {
                            System.out.println("DownloadRateChange: " + what + " , " + extra);
                        }
                        break;
                    case 700:
                        System.out.println("DownloadRateChange: " + what + " , " + extra);
                        break;
                    case 701:
                        System.out.println(Thread.currentThread().getName() + ">>" + "Buffering Start: " + what + " , " + extra);
                        break;
                    case 702:
                        System.out.println("Buffering End: " + what + " , " + extra);
                        break;
                    default:
                        System.out.println("UNKNOWN: " + what + " , " + extra);
                        if (what == 705 && firstRenderPending) {
                            firstRenderPending = false;
                            if (NetworkChangeReceiver.canRetry(getApplicationContext())) {
                                NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
                            }
                        }
                        break;
                }
            } catch (Throwable e) {
                System.out.println("Throwable8");
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Starts MDP playback after prepare: mute, tune the engine, apply buffer size, reset
         * retries, then seek (recorded file) or unmute (live stream), start, store "P", start the
         * watchdog and resume recording. Sound effects are attached to the session id and code
         * 8000 is sent even after a caught failure, as long as mp is not null.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                String channelType = RadioSettings.getPlayChannelType(getApplicationContext());
                // A player released while preparing stops the radio instead of starting.
                if (mp == null || mdpPlayer == null) {
                    NetworkChangeReceiver.stopRadio(getApplicationContext());
                    return;
                }
                // With retries disallowed, the prepared player is dropped without starting.
                if (!NetworkChangeReceiver.canRetry(getApplicationContext())) {
                    releaseMediaPlayer();
                    return;
                }
                try {
                    mp.setVolume(0.0f, 0.0f);
                    mp.setPlaybackSpeed(1.0f);
                    mdpPlayer.setAdaptiveStream(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Runs here because mdpPlayer is known to exist once it has prepared.
                applyBufferSize(RadioService.this);
                sendMessageToClient(5002);
                RadioSettings.setRetryCount(getApplicationContext(), 1);
                RadioSettings.setRetryFlag(getApplicationContext(), true);
                // Recorded files get a one-second progress thread and resume at the saved
                // position.
                if (channelType.equals("R")) {
                    seekBarRunning = true;
                    seekBarThread = new SeekBarThread();
                    seekBarThread.start();
                    long recPos = RadioSettings.getMpRecPosition(getApplicationContext());
                    // Duration is stored in whole seconds for the progress thread: 185432 ms
                    // becomes 185.
                    int duration = (int) (mp.getDuration() / 1000L);
                    RadioSettings.getStore(getApplicationContext()).putInt("mpDuration", duration);
                    try {
                        mp.seekTo(recPos);
                        // The player stays muted until 300 ms after the seek finishes, so audio
                        // from before the target is not heard; mdpPlayer is read again then
                        // because it may have been released.
                        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer player) {
                                serviceHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaPlayer current = mdpPlayer;
                                        if (current != null) {
                                            current.setVolume(1.0f, 1.0f);
                                        }
                                    }
                                }, 300L);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (isPlayerUnavailable()) return;
                    mp.setVolume(1.0f, 1.0f);
                    startAlarmVolumeIncrement();
                }
                mp.start();
                // Checked after start so a switch to Wi-Fi-only during preparation still stops
                // playback.
                if (checkWifiOnly(RadioSettings.getPlayChannelType(getApplicationContext()))) {
                    releaseMediaPlayer();
                    return;
                }
                RadioSettings.setPlayState(getApplicationContext(), "P");
                startPlayStateCheck(getApplicationContext());
                restoreVolume();
                sendMessageToClient(302);
                // An alarm-requested recording starts once and its flag is cleared; otherwise a
                // recording that was on before the restart resumes.
                if (RadioSettings.getStore(getApplicationContext()).getBoolean("alarmAutoRecorder", false)) {
                    startRecording();
                    RadioSettings.setAlarmAutoRecorder(getApplicationContext(), false);
                } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                    startRecording();
                }
                if (!RadioSettings.getPlayChannelType(getApplicationContext()).equals("R")) {
                    requestStatusAsync(getApplicationContext(), clientMessenger, false);
                }
                // Re-arms the one-shot 705 restart for this prepare.
                firstRenderPending = true;
                RadioSettings.setFirstConnection(getApplicationContext(), true);
                RadioSettings.setPlayFirstConnection(getApplicationContext(), true);
                NetworkUtils.saveFallbackInfo(getApplicationContext());
                try {
                    Metadata metadata = mp.getMetadata();
                    if (metadata != null) {
                        // Bitrate comes from metadata key 18, falling back to 17 and then 19 while
                        // non-positive. kbps is rate / 1000, and a five-digit result is divided by
                        // 1000 again: 128000 gives 128, while 12800000 gives 12800 and then 12.
                        int rate = metadata.getInt(18);
                        if (rate <= 0) {
                            rate = metadata.getInt(17);
                            if (rate <= 0) {
                                rate = metadata.getInt(19);
                            }
                        }
                        int kbps = rate / 1000;
                        if (String.valueOf(kbps).length() == 5) {
                            kbps /= 1000;
                        }
                        RadioSettings.setBitrate(getApplicationContext(), kbps);
                        sendMessageWithArgs(306, kbps, 0);
                    } else {
                        // No metadata sends -1, the same unknown value prestopPlayer stores.
                        RadioSettings.setBitrate(getApplicationContext(), -1);
                        sendMessageWithArgs(306, -1, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                System.out.println("Throwable7");
                e.printStackTrace();
            }
            System.out.println("onPrepared");
            if (mp != null) SoundEffects.initializeEffects(getApplicationContext(), mp.getAudioSessionId());
            sendMessageToClient(8000);
        }

        /**
         * Buffering percentages are ignored.
         */
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    }

    /**
     * Receives ExoPlayer analytics events for the EDP engine; its ready state plays the part of
     * PlayerListener.onPrepared.
     */
    public class AnalyticsEventListener implements AnalyticsListener {

        /**
         * Buffering pauses any recording and reports a lost network; ready mirrors onPrepared;
         * ended reconnects after 3000 ms. The first-connection flags are reset after every state
         * except the early returns.
         */
        @Override
        public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    System.out.println("---STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    System.out.println("---STATE_BUFFERING");
                    // Recording is stopped but its flag kept, so the ready branch below restarts
                    // it into a new file.
                    if (RadioSettings.isRecorderOn(getApplicationContext())) {
                        stopRecordingForBuffering();
                    }
                    if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        NetworkChangeReceiver.notifyNetFail(getApplicationContext());
                        return;
                    }
                    break;
                case Player.STATE_READY:
                    System.out.println("---STATE_READY");
                    // A player that became ready after retries were disallowed, or under
                    // Wi-Fi-only on another network, is released instead of played.
                    if (!NetworkChangeReceiver.canRetry(getApplicationContext())) {
                        releaseExoPlayer();
                        return;
                    }
                    if (checkWifiOnly(RadioSettings.getPlayChannelType(getApplicationContext()))) {
                        releaseExoPlayer();
                        return;
                    }
                    RadioSettings.setPlayState(getApplicationContext(), "P");
                    startPlayStateCheck(getApplicationContext());
                    sendMessageToClient(302);
                    restoreVolume();
                    sendMessageToClient(5002);
                    RadioSettings.setRetryCount(getApplicationContext(), 1);
                    RadioSettings.setRetryFlag(getApplicationContext(), true);
                    NetworkUtils.saveFallbackInfo(getApplicationContext());
                    try {
                        requestStatusAsync(getApplicationContext(), clientMessenger, false);
                        try {
                            // Uses the video bitrate in kbps when reported; otherwise the audio
                            // bitrate in kbps, divided by 10 again once it reaches 1000: 128000
                            // gives 128, and 1411200 gives 1411 and then 141. When neither format
                            // reports one, a value from 60 to 69 is stored.
                            bitrate = -1;
                            Format format = exoPlayer.getVideoFormat();
                            Format audioFormat = exoPlayer.getAudioFormat();
                            if (format != null && format.bitrate > 0) {
                                bitrate = format.bitrate;
                                bitrate = bitrate / 1000;
                                System.out.println("1bitrate: " + bitrate);
                            } else if (bitrate == -1 && audioFormat != null && audioFormat.bitrate > 0) {
                                bitrate = audioFormat.bitrate;
                                bitrate = bitrate / 1000;
                                bitrate = bitrate >= 1000 ? bitrate / 10 : bitrate;
                                System.out.println("2bitrate: " + bitrate);
                            } else if (bitrate > 0) {
                                bitrate = bitrate / 1000;
                                System.out.println("3bitrate: " + bitrate);
                                bitrate = bitrate > 0 ? bitrate : (int) (Math.random() * 10.0 + 60.0);
                            } else {
                                System.out.println("4bitrate: " + bitrate);
                                bitrate = (int) (Math.random() * 10.0 + 60.0);
                            }
                            RadioSettings.setBitrate(getApplicationContext(), bitrate);
                            sendMessageWithArgs(306, bitrate, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        System.out.println("Android Throwable7");
                        e.printStackTrace();
                    }
                    // Restarts recording after buffering stopped it, or starts an alarm-requested
                    // one once.
                    try {
                        if (RadioSettings.getStore(getApplicationContext()).getBoolean("alarmAutoRecorder", false)) {
                            startRecording();
                            RadioSettings.setAlarmAutoRecorder(getApplicationContext(), false);
                        } else if (RadioSettings.isRecorderOn(getApplicationContext())) {
                            startRecording();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startAlarmVolumeIncrement();
                    System.out.println("Android state ready");
                    sendMessageToClient(8000);
                    break;
                case Player.STATE_ENDED:
                    System.out.println("---STATE_ENDED");
                    try {
                        retryConnection(3000);
                    } catch (Exception e) {
                        System.out.println("Exception 9C");
                        e.printStackTrace();
                    }
                    break;
                default:
                    System.out.println("---STATE_UNKNOWN");
                    break;
            }
            RadioSettings.setFirstConnection(getApplicationContext(), true);
            RadioSettings.setPlayFirstConnection(getApplicationContext(), true);
        }

        /**
         * Attaches sound effects to the audio session each time the audio renderer is enabled.
         */
        @Override
        public void onAudioEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters counters) {
            try {
                // 2.14 reports no session id at start: the enabled audio renderer plays on the player's one
                int audioSessionId = exoPlayer.getAudioSessionId();
                System.out.println("------onAudioSessionId------" + audioSessionId);
                SoundEffects.initializeEffects(getApplicationContext(), audioSessionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Handled like PlayerListener.onError but with a 3000 ms delay, and it saves network info
         * rather than fallback info.
         */
        @Override
        public void onPlayerError(AnalyticsListener.EventTime eventTime, ExoPlaybackException error) {
            try {
                if (NetworkChangeReceiver.canRetry(getApplicationContext())) {
                    System.out.println(error.getMessage());
                    RadioSettings.setPlayState(getApplicationContext(), "T");
                    sendMessageToClient(300);
                    showNotification();
                    retryConnection(3000);
                }
            } catch (Exception e) {
                System.out.println("Throwable 9B");
                e.printStackTrace();
            } finally {
                updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                RadioSettings.setFirstConnection(getApplicationContext(), true);
                RadioSettings.setPlayFirstConnection(getApplicationContext(), true);
                NetworkUtils.saveNetworkInfo(getApplicationContext());
            }
        }
    }

    /**
     * Sends recorded-file progress to the client as code 112 with duration and position in
     * seconds, once a second while the MDP player is playing.
     */
    public class SeekBarThread extends Thread {
        @Override
        public void run() {
            try {
                while (seekBarRunning) {
                    if (mdpPlayer != null && mdpPlayer.isPlaying()) {
                        int duration = RadioSettings.getStore(getApplicationContext()).getInt("mpDuration", 0);
                        int curPos = (int) (mdpPlayer.getCurrentPosition() / 1000L);
                        sendMessageWithArgs(112, duration, curPos);
                        Thread.sleep(1000L);
                    }
                }
            } catch (Exception e) {
                seekBarRunning = false;
                e.printStackTrace();
            }
        }
    }

    // Samples the player's output counter once a second; a counter that stays unchanged for ten samples triggers a reconnect.
    public class PlayStateCheckThread extends Thread {
        /**
         * Context used for state writes and retry checks.
         */
        public Context context = null;

        public PlayStateCheckThread(Context context) {
            this.context = context;
        }

        /**
         * Each second adds the active engine's write counter to positionSamples; at every tenth
         * sample one distinct value or fewer means a stall. Ten samples all 0 give size 1, while
         * 0, 12, 25, … give more. A stall stores "T", resets retries to count 1 with retries
         * enabled, reconnects after 450 ms (MDP) or 500 ms (EDP) and ends the thread; a healthy
         * window clears the set and zeroes the counter. The alarm volume steps once per window.
         * stopPlayStateCheck ends it by interrupting the sleep.
         */
        @Override
        public void run() {
            System.out.println("CheckRadioPlayStateThread id: " + getId());
            int count = 0;
            while (!isInterrupted()) {
                try {
                    if (playerType.equals("MDP") && mdpPlayer != null) {
                        positionSamples.add(Mp3RecordPlayer.writeCount);
                        count++;
                        if (Math.abs(count) % 10 == 0) {
                            if (alarmVolumeFlag) startAlarmVolumeIncrement();
                            if (positionSamples.size() <= 1) {
                                // Cleared so the one-shot 705 restart in onInfo does not also fire
                                // for this stall.
                                firstRenderPending = false;
                                System.out.println("---------10M times position fail---------");
                                try {
                                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                        if (NetworkChangeReceiver.canRetry(context)) {
                                            RadioSettings.setPlayState(context, "T");
                                            showNotification();
                                            sendMessageToClient(300);
                                            RadioSettings.setRetryCount(getApplicationContext(), 1);
                                            RadioSettings.setRetryFlag(getApplicationContext(), true);
                                            retryConnection(450);
                                        }
                                        System.out.println("Send Time tick reStartRadioPlay");
                                    } else if (NetworkChangeReceiver.canRetry(context)) {
                                        RadioSettings.setPlayState(context, "T");
                                        showNotification();
                                        sendMessageToClient(300);
                                        RadioSettings.setRetryCount(getApplicationContext(), 1);
                                        RadioSettings.setRetryFlag(getApplicationContext(), true);
                                        retryConnection(450);
                                        System.out.println("Send Time tick fail again");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Sets the interrupt flag and breaks out, so the thread ends
                                    // after one reconnect request.
                                    Thread.currentThread().interrupt();
                                }
                                break;
                            }
                            // The counter is zeroed each window, so the next window measures only
                            // new writes.
                            positionSamples.clear();
                            Mp3RecordPlayer.writeCount = 0;
                            count = 0;
                        }
                    } else if (playerType.equals("EDP") && exoPlayer != null) {
                        // The EDP window samples AudioTrackSub.writeCount, the counter kept by the
                        // PCM tap.
                        positionSamples.add(AudioTrackSub.writeCount);
                        count++;
                        if (Math.abs(count) % 10 == 0) {
                            if (alarmVolumeFlag) startAlarmVolumeIncrement();
                            if (positionSamples.size() <= 1) {
                                System.out.println("---------10E android times position fail---------");
                                try {
                                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                        if (NetworkChangeReceiver.canRetry(context)) {
                                            RadioSettings.setPlayState(context, "T");
                                            showNotification();
                                            sendMessageToClient(300);
                                            RadioSettings.setRetryCount(getApplicationContext(), 1);
                                            RadioSettings.setRetryFlag(getApplicationContext(), true);
                                            retryConnection(500);
                                        }
                                        System.out.println("Send Time tick reStartRadioPlay");
                                    } else if (NetworkChangeReceiver.canRetry(context)) {
                                        RadioSettings.setPlayState(context, "T");
                                        showNotification();
                                        sendMessageToClient(300);
                                        RadioSettings.setRetryCount(getApplicationContext(), 1);
                                        RadioSettings.setRetryFlag(getApplicationContext(), true);
                                        retryConnection(500);
                                        System.out.println("Send Time tick fail again");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    Thread.currentThread().interrupt();
                                }
                                break;
                            }
                            positionSamples.clear();
                            AudioTrackSub.writeCount = 0;
                            count = 0;
                        }
                    } else {
                        // With no engine for playerType, a pending retry message 500 is removed
                        // and the thread ends.
                        serviceHandler.removeMessages(500);
                        Thread.currentThread().interrupt();
                    }
                    // sleep clears the interrupt flag when it throws, which is why the catch below
                    // sets it again.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    System.out.println("CheckRadioPlayStateThread interrupt " + e.toString() + " , id: " + getId());
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Reacts to audio becoming noisy (such as headphones being unplugged) according to the
     * pluginHeadset setting, default "quit": "keep" ignores it, "pause" and "stop" act only while
     * playing ("P"), and "quit" cancels playback in any state. Unknown values do nothing.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                String behavior = RadioSettings.getStore(context).getString("pluginHeadset", "quit");
                String playState = RadioSettings.getPlayState(context);
                switch (behavior) {
                    case "keep":
                        break;
                    case "pause":
                        if (playState.equals("P")) NetworkChangeReceiver.pauseRadio(context);
                        break;
                    case "stop":
                        if (playState.equals("P")) NetworkChangeReceiver.stopRadio(context);
                        break;
                    case "quit":
                        NetworkChangeReceiver.cancelPlayback(context);
                        break;
                }
            }
        }
    }

    /**
     * Resolves the stream URL for the EDP engine off the main thread. Type "M" channels store a
     * direct URL and return the marker "none.domain"; others go through ChannelSyncThread, which
     * fills StreamConfig, and return its domain. An unknown host schedules a reconnect after 3000
     * ms and returns null; other failures reset the connection flags, save network info and post
     * the play-failure notice.
     */
    public class EdpLoadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                if (RadioSettings.getPlayChannelType(getApplicationContext()).equals("M")) {
                    System.out.println("---from local mms edp");
                    StreamConfig.playUrl = RadioSettings.getPlayChannel(getApplicationContext());
                    return "none.domain";
                } else {
                    System.out.println("---from remote mms edp");
                    try {
                        ChannelSyncThread.resolveStreamUrl(getApplicationContext(), RadioSettings.getPlayChannel(getApplicationContext()), RadioSettings.getPlayChannelId(getApplicationContext()), RadioSettings.getPlayChannelType(getApplicationContext()));
                        return StreamConfig.domainName;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        retryConnection(3000);
                    } catch (Exception e) {
                        System.out.println("Throwable3-1B");
                        e.printStackTrace();
                        throw e;
                    }
                }
            } catch (Exception e) {
                System.out.println("Throwable4B");
                e.printStackTrace();
                System.out.println("Fail B.............................");
                if (e.getClass().getName().equals("java.lang.UnsatisfiedLinkError")) cancelAllNotifications();
                RadioSettings.setFirstConnection(getApplicationContext(), true);
                RadioSettings.setPlayFirstConnection(getApplicationContext(), true);
                NetworkUtils.saveNetworkInfo(getApplicationContext());
                NetworkChangeReceiver.postPlayCant(getApplicationContext(), 500);
            }
            return null;
        }

        /**
         * Runs on the main thread; a cancelled task or a null result does nothing. The marker
         * opens the player directly with message 100, while a resolved domain goes through
         * ChannelSyncThread.loadStreamUrl with the same code.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled() && result != null) {
                if (!result.equals("none.domain")) {
                    ChannelSyncThread.loadStreamUrl(getApplicationContext(), serviceHandler, 100);
                } else {
                    serviceHandler.sendEmptyMessage(100);
                }
            } else {
                System.out.println("---isCancelled");
            }
        }
    }

    /**
     * MDP version of EdpLoadTask: "S" channels play their stored URL directly ("none.domain"), "R"
     * channels carry the recorded file's name ("R"), and all others are resolved remotely. Failure
     * handling matches EdpLoadTask except the reconnect delay of 2500 ms.
     */
    public class MdpLoadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                String playType = RadioSettings.getPlayChannelType(getApplicationContext());
                if (playType.equals("S")) {
                    System.out.println("---from local mms mdp");
                    StreamConfig.playUrl = RadioSettings.getPlayChannel(getApplicationContext());
                    return "none.domain";
                }
                if (playType.equals("R")) {
                    System.out.println("---from local record mdp");
                    StreamConfig.playUrl = RadioSettings.getPlayChannel(getApplicationContext());
                    return "R";
                }
                System.out.println("---from remote mms mdp");
                try {
                    ChannelSyncThread.resolveStreamUrl(getApplicationContext(), RadioSettings.getPlayChannel(getApplicationContext()), RadioSettings.getPlayChannelId(getApplicationContext()), RadioSettings.getPlayChannelType(getApplicationContext()));
                    return StreamConfig.domainName;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    retryConnection(2500);
                } catch (Exception e) {
                    System.out.println("Throwable3-1A");
                    e.printStackTrace();
                    throw e;
                }
            } catch (Exception e) {
                System.out.println("Throwable4A");
                e.printStackTrace();
                System.out.println("Fail A.............................");
                if (e.getClass().getName().equals("java.lang.UnsatisfiedLinkError")) cancelAllNotifications();
                RadioSettings.setFirstConnection(getApplicationContext(), true);
                RadioSettings.setPlayFirstConnection(getApplicationContext(), true);
                NetworkUtils.saveNetworkInfo(getApplicationContext());
                NetworkChangeReceiver.postPlayCant(getApplicationContext(), 500);
            }
            return null;
        }

        /**
         * "R" with path state 2 opens the file from the document tree (220); "R" with any other
         * path state and the direct-URL marker use message 200, passing playUrl straight to
         * Vitamio; resolved domains go through loadStreamUrl with 200.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled() && result != null) {
                if (result.equals("R") && RadioSettings.getRecorderPathState(getApplicationContext()) == 2) {
                    serviceHandler.sendEmptyMessage(220);
                } else if (!result.equals("none.domain") && !result.equals("R")) {
                    ChannelSyncThread.loadStreamUrl(getApplicationContext(), serviceHandler, 200);
                } else {
                    serviceHandler.sendEmptyMessage(200);
                }
            } else {
                System.out.println("---isCancelled");
            }
        }
    }

    /**
     * Retries when buffering lasts about 30 seconds: each loop sleeps one second, and on the 30th
     * tick it reconnects after 3000 ms (if retries are allowed) and interrupts itself to end.
     * startPlayStateCheck and retryConnection stop it sooner.
     */
    public class BufferCheckThread extends Thread {
        public Context context;

        public BufferCheckThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            int count = 0;
            while (!isInterrupted()) {
                try {
                    Thread.sleep(1000L);
                    count++;
                    if (Math.abs(count) % 30 == 0) {
                        if (NetworkChangeReceiver.canRetry(context)) retryConnection(3000);
                        Thread.currentThread().interrupt();
                    }
                } catch (Exception e) {
                    System.out.println("CheckBufferPlayThread interrupt " + e.toString() + " , id: " + Thread.currentThread().getId());
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Focus handling for API 26 and later. Permanent loss (setting audiofocusLong, default pause)
     * and transient loss (audiofocusShortly, default pause) act unless the state is "S", "C" or
     * "A"; ducking acts only in "P" (audioFocusIntermittent, default mute). The chosen action is
     * stored so a later gain knows what to undo. A gain acts only after a transient loss or a
     * delayed request, tracked by the two flags under focusLock.
     */
    public final class AudioFocusListenerApi26 extends AudioFocusListenerBase {
        @Override
        public void onAudioFocusChange(int focusChange) {
            String playState = RadioSettings.getPlayState(getApplicationContext());
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    && !playState.equals("S") && !playState.equals("C") && !playState.equals("A")) {
                synchronized (focusLock) {
                    // Permanent loss clears both flags, so a later gain changes nothing.
                    focusTransientLost = false;
                    focusDelayed = false;
                }
                String behavior = RadioSettings.getStore(getApplicationContext()).getString("audiofocusLong", "pause");
                switch (behavior) {
                    case "keep":
                        focusAction = "keep";
                        break;
                    case "pause":
                        focusAction = "pause";
                        NetworkChangeReceiver.pausePhone(getApplicationContext());
                        break;
                    case "stop":
                        focusAction = "stop";
                        NetworkChangeReceiver.stopRadio(getApplicationContext());
                        break;
                    case "mute":
                        try {
                            focusAction = "mute";
                            if (mdpPlayer != null) mdpPlayer.setVolume(0.0f, 0.0f);
                            if (exoPlayer != null) exoPlayer.setVolume(0.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                RadioSettings.setAudioFocusAction(getApplicationContext(), focusAction);
                System.out.println("AUDIOFOCUS_LOSS O");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    && !playState.equals("S") && !playState.equals("C") && !playState.equals("A")) {
                synchronized (focusLock) {
                    focusTransientLost = true;
                    focusDelayed = false;
                }
                String behavior = RadioSettings.getStore(getApplicationContext()).getString("audiofocusShortly", "pause");
                switch (behavior) {
                    case "keep":
                        focusAction = "keep";
                        try {
                            // "keep" records the current system volume and applies it again after
                            // 3000 ms.
                            final int[] volumes = RadioHelper.getSystemVolume(getApplicationContext());
                            serviceHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RadioHelper.setSystemVolume(getApplicationContext(), volumes[0]);
                                }
                            }, 3000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "pause":
                        focusAction = "pause";
                        NetworkChangeReceiver.pausePhone(getApplicationContext());
                        break;
                    case "stop":
                        focusAction = "stop";
                        NetworkChangeReceiver.stopRadio(getApplicationContext());
                        break;
                    case "mute":
                        try {
                            focusAction = "mute";
                            if (mdpPlayer != null) mdpPlayer.setVolume(0.0f, 0.0f);
                            if (exoPlayer != null) exoPlayer.setVolume(0.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                RadioSettings.setAudioFocusAction(getApplicationContext(), focusAction);
                System.out.println("AUDIOFOCUS_LOSS_TRANSIENT O");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && playState.equals("P")) {
                synchronized (focusLock) {
                    focusTransientLost = true;
                    focusDelayed = false;
                }
                String behavior = RadioSettings.getStore(getApplicationContext()).getString("audioFocusIntermittent", "mute");
                switch (behavior) {
                    case "keep":
                        focusAction = "keep";
                        break;
                    case "mute":
                        try {
                            focusAction = "mute";
                            if (mdpPlayer != null) mdpPlayer.setVolume(0.0f, 0.0f);
                            if (exoPlayer != null) exoPlayer.setVolume(0.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                RadioSettings.setAudioFocusAction(getApplicationContext(), focusAction);
                System.out.println("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK O");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // The gain reads the action back from the audioFocusAction setting; only "pause"
                // with state "H" restarts playback, and any engine still present is unmuted.
                if (focusDelayed || focusTransientLost) {
                    synchronized (focusLock) {
                        focusDelayed = false;
                        focusTransientLost = false;
                    }
                    focusAction = RadioSettings.getStore(getApplicationContext()).getString("audioFocusAction", "");
                    switch (focusAction) {
                        case "keep":
                            break;
                        case "pause":
                            if (!playState.equals("P") && playState.equals("H")) {
                                NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
                            }
                            break;
                        case "stop":
                            break;
                    }
                    try {
                        if (mdpPlayer != null) mdpPlayer.setVolume(1.0f, 1.0f);
                        if (exoPlayer != null) exoPlayer.setVolume(1.0f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("AUDIOFOCUS_GAIN , AUDIOFOCUS_GAIN_TRANSIENT , AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK O");
            } else {
                System.out.println("UNKNOWN AUDIOFOCUS O");
            }
        }
    }

    /**
     * Focus handling before API 26: the same loss choices as the API 26 listener but without
     * flags, so every gain, transient kinds included, reads the stored action, restarts from "H"
     * after a pause and unmutes.
     */
    public final class AudioFocusListenerLegacy extends AudioFocusListenerBase {
        @Override
        public void onAudioFocusChange(int focusChange) {
            String playState = RadioSettings.getPlayState(getApplicationContext());
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    && !playState.equals("S") && !playState.equals("C") && !playState.equals("A")) {
                String behavior = RadioSettings.getStore(getApplicationContext()).getString("audiofocusLong", "pause");
                switch (behavior) {
                    case "keep":
                        focusAction = "keep";
                        break;
                    case "pause":
                        focusAction = "pause";
                        NetworkChangeReceiver.pausePhone(getApplicationContext());
                        break;
                    case "stop":
                        focusAction = "stop";
                        NetworkChangeReceiver.stopRadio(getApplicationContext());
                        break;
                    case "mute":
                        try {
                            focusAction = "mute";
                            if (mdpPlayer != null) mdpPlayer.setVolume(0.0f, 0.0f);
                            if (exoPlayer != null) exoPlayer.setVolume(0.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                RadioSettings.setAudioFocusAction(getApplicationContext(), focusAction);
                System.out.println("AUDIOFOCUS_LOSS");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    && !playState.equals("S") && !playState.equals("C") && !playState.equals("A")) {
                String behavior = RadioSettings.getStore(getApplicationContext()).getString("audiofocusShortly", "pause");
                switch (behavior) {
                    case "keep":
                        focusAction = "keep";
                        try {
                            final int[] volumes = RadioHelper.getSystemVolume(getApplicationContext());
                            serviceHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RadioHelper.setSystemVolume(getApplicationContext(), volumes[0]);
                                }
                            }, 3000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "pause":
                        focusAction = "pause";
                        NetworkChangeReceiver.pausePhone(getApplicationContext());
                        break;
                    case "stop":
                        focusAction = "stop";
                        NetworkChangeReceiver.stopRadio(getApplicationContext());
                        break;
                    case "mute":
                        try {
                            focusAction = "mute";
                            if (mdpPlayer != null) mdpPlayer.setVolume(0.0f, 0.0f);
                            if (exoPlayer != null) exoPlayer.setVolume(0.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                RadioSettings.setAudioFocusAction(getApplicationContext(), focusAction);
                System.out.println("AUDIOFOCUS_LOSS_TRANSIENT");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && playState.equals("P")) {
                String behavior = RadioSettings.getStore(getApplicationContext()).getString("audioFocusIntermittent", "mute");
                switch (behavior) {
                    case "keep":
                        focusAction = "keep";
                        break;
                    case "mute":
                        try {
                            focusAction = "mute";
                            if (mdpPlayer != null) mdpPlayer.setVolume(0.0f, 0.0f);
                            if (exoPlayer != null) exoPlayer.setVolume(0.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                RadioSettings.setAudioFocusAction(getApplicationContext(), focusAction);
                System.out.println("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN
                    || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                focusAction = RadioSettings.getStore(getApplicationContext()).getString("audioFocusAction", "");
                switch (focusAction) {
                    case "keep":
                        break;
                    case "pause":
                        if (!playState.equals("P") && playState.equals("H")) {
                            NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
                        }
                        break;
                    case "stop":
                        break;
                }
                try {
                    if (mdpPlayer != null) mdpPlayer.setVolume(1.0f, 1.0f);
                    if (exoPlayer != null) exoPlayer.setVolume(1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("AUDIOFOCUS_GAIN , AUDIOFOCUS_GAIN_TRANSIENT , AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
            } else {
                System.out.println("UNKNOWN AUDIOFOCUS");
            }
        }
    }

    /**
     * Common type so audioFocusListener can hold either version and abandonAudioFocus can pass it
     * to AudioManager.
     */
    public abstract class AudioFocusListenerBase implements AudioManager.OnAudioFocusChangeListener {
    }
}
