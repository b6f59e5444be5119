/*
 * Drives the main screen of the radio app: a three-tab pager of channels, favorites and
 * recordings, a bottom playback bar, and a navigation drawer with backup, restore, timer and
 * settings actions. Playback is started, paused and stopped through static NetworkChangeReceiver
 * calls. The current state is kept in RadioSettings as a one-letter code, and updatePlayState
 * turns that code into button icons and status text. Worker threads, async tasks and the bound
 * RadioService report back by posting integer codes to the handler held in the static handlerRef,
 * and MainHandler maps each code to a UI change. Lifecycle callbacks bind and unbind the service,
 * record a stage number through setHasMain, and start one-time background checks.
 */
package tw.com.privaza.macauradio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import base.util.RadioHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.scottyab.aescrypt.AESCrypt;

import lib.core.prefs.BasePrefs;

import app.alarm.AlarmItem;
import app.alarm.FavoriteChannelDao;
import app.alarm.RecordStorage;
import app.alarm.ThemeUtils;
import app.fragment.ChannelFragment;
import app.fragment.FavoriteChannelFragment;
import app.fragment.MainCallbacks;
import app.fragment.RecorderFragment;
import app.prefs.RadioSettings;
import app.stream.ChannelExpandableAdapter;
import app.stream.ChannelPagerAdapter;
import app.stream.ChannelSyncThread;
import app.stream.ClientMessageFetcher;
import app.stream.FavoriteListAdapter;
import app.stream.ProgramFetchTask;
import app.stream.RecordingListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

import tw.com.privaza.macauradio.controller.BaseChannel;
import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;
import tw.com.privaza.macauradio.controller.RadioService;

public class MainActivity extends AppCompatActivity
        implements TabLayout.OnTabSelectedListener, NavigationView.OnNavigationItemSelectedListener, ComponentCallbacks2, MainCallbacks
{
    /**
     * Static weak link to the live MainHandler. It lets code with no activity reference reach the
     * UI, such as postMessage and the threads and tasks that are handed this handler. The strong
     * reference in messageHandler keeps the handler alive while the activity exists. When the link
     * is null or cleared, each sender checks for that and skips its message instead of failing.
     */
    public static WeakReference<Handler> handlerRef;
    /**
     * Set by handler code 401. The next onResume clears it and returns at once, before any tab
     * refresh, auto-replay, state message or prompt runs.
     */
    public static boolean skipResumeRefresh;
    /**
     * When set, the next onResume clears it and posts 8006 to reload the channel tab. The client
     * message fetch is not started on that resume.
     */
    public static boolean pendingRefresh;
    /**
     * Starts at -1 and is put back to -1 whenever handler code 400 arrives.
     */
    public static int pendingTabIndex = -1;

    /**
     * Country codes loaded from resources in onCreate. An entry's array position is the number
     * stored after the comma in the countryCode preference, so position 3 is saved as "<code>,3".
     */
    public static String[] countryCodes;
    /**
     * sleepMinutes mirrors the sleep dialog's seek bar and is the value that gets saved and
     * scheduled. selectedCountryIndex carries the highlighted row of the country dialog from its
     * item listener to its button listener. Both are static, so they outlive a single dialog or
     * activity instance.
     */
    public static int sleepMinutes, selectedCountryIndex;
    /**
     * Messenger to RadioService. It is set when the connection is made and cleared on disconnect,
     * and onStop only sends through it when it is non-null.
     */
    public Messenger serviceMessenger;
    /**
     * Wraps this activity's handler so the service can answer the register and unregister
     * messages. Replies arrive as ordinary handler messages, such as code 9992.
     */
    public Messenger replyMessenger;
    /**
     * serviceBound guards the unbindService call in onStop. showBatteryPrompt is cleared by
     * whichever of the power-save and battery-optimization prompts shows first, so at most one of
     * them appears per activity instance.
     */
    public boolean serviceBound, showBatteryPrompt = true;

    /**
     * View fields stay null until onCreate binds them, so every handler branch and updatePlayState
     * assumes onCreate has finished. messageHandler is the strong owner of the MainHandler
     * published through handlerRef.
     */
    public TextView playStateText = null;
    public Handler messageHandler = null;
    public TextView programText = null;
    public TextView songNameText = null;
    public ImageView stopButton = null, recordButton = null, pauseButton = null;
    public LinearLayout bottomLayout = null;
    public SeekBar playerSeekBar = null;
    public TextView seekTimeText = null;
    public LinearLayout seekBarLayout = null;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public TextView bitrateText, reconnectionText;
    public String[] countryNames = null;
    public ActionBarDrawerToggle drawerToggle;
    public LinearLayout waitLayout = null;

    /**
     * refreshAdView recreates the banner view each time, destroying the previous one. The
     * container it sits in is looked up once and then reused.
     */
    public AdView adView = null;
    public LinearLayout adViewContainer = null;
    /**
     * firstResume allows auto-replay only on the first resume of this instance.
     * clientThreadStarted and updateStarted limit the client message fetch and the channel version
     * check to one run each per instance. adReloadToggle makes code 997 reload the banner only on
     * every second arrival.
     */
    public boolean firstResume = true, clientThreadStarted = false, updateStarted = false, adReloadToggle = true;
    /**
     * Tab position last selected, kept static. onDestroy turns position 1 into the
     * favoriteChannels preference, and onCreate reads that preference to reopen the favorites tab.
     */
    public static int currentTabPosition;

    public ChannelPagerAdapter pagerAdapter = null;
    public TabLayout tabLayout = null;

    /**
     * Posts a code to the current handler, with three short aliases. An argument of 0 sends 8006
     * then 8002 (channel tab, then favorites), 1 sends 8001, and 2 sends 8002. Any other value is
     * sent unchanged, so postMessage(8002) still posts 8002. With no handler it returns or only
     * logs, and any exception is printed rather than thrown to the caller.
     */
    public static void postMessage(int msgType) {
        try {
            if (handlerRef == null) {
                return;
            }
            Handler handler = handlerRef.get();
            if (handler != null) {
                if (msgType == 0) {
                    handler.sendEmptyMessage(8006);
                    handler.sendEmptyMessage(8002);
                } else if (msgType == 1) {
                    handler.sendEmptyMessage(8001);
                } else if (msgType == 2) {
                    handler.sendEmptyMessage(8002);
                } else {
                    handler.sendEmptyMessage(msgType);
                }
            } else {
                System.out.println("MainActivity handler is empty with sendEmptyMessage");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the activity to RadioService through a Messenger pair. On connect it sends code
     * 9991 with the reply messenger attached and the client name in the "clientMSG" bundle entry,
     * so the service knows where to answer. serviceBound is set only after that send, and onStop
     * relies on the flag to unbind.
     */
    public ServiceConnection serviceConnection = new ServiceConnection()   {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)   {
            serviceMessenger = new Messenger(binder);
            Message msg = Message.obtain(null, 9991);
            msg.replyTo = replyMessenger;
            Bundle bundle = new Bundle();
            bundle.putString("clientMSG", "MainActivity");
            msg.setData(bundle);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className)   {
            serviceMessenger = null;
            serviceBound = false;
            System.out.println("onServiceDisconnected");
        }
    };

    /**
     * Dispatches every UI code posted by this activity, its dialogs, worker threads and the
     * service. It is a static class that holds the activity only weakly, so a queued message does
     * not keep a finished activity in memory; if the activity is gone, the message is dropped.
     * Every branch runs inside one try block, so a failing update only prints a trace and later
     * messages still run.
     */
    public static class MainHandler extends Handler {
        /**
         * Last "now playing" status line, built by codes 302, 304 and 306.
         */
        public String playCurrentText = "";
        public WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity instance) {
            activityRef = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null) {
                System.out.println("wakereference activity null");
                return;
            }

            try {
                Resources resources = activity.getResources();
                int msgWhat = msg.what;

                // Code 100 is accepted and ignored.
                if (msgWhat == 100) {
                    return;
                } else if (msgWhat == 110) {
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null && RadioSettings.getPlayState(activity.getApplicationContext()).equals("P")) {
                            String[] programs = bundle.getString("program").split("<br/>");
                            if (programs.length == 1) {
                                activity.programText.setText(Html.fromHtml(programs[0]));
                                activity.programText.setVisibility(View.VISIBLE);
                            }
                            if (programs.length >= 2) {
                                activity.programText.setText(Html.fromHtml(programs[0] + "<br/>" +  programs[1]));
                                activity.programText.setVisibility(View.VISIBLE);
                            }
                            if (programs.length >= 3) {
                                activity.songNameText.setText(Html.fromHtml(programs[2]));
                                activity.songNameText.setVisibility(View.VISIBLE);
                            } else {
                                activity.songNameText.setText("");
                                activity.songNameText.setVisibility(View.GONE);
                            }
                            // The bar is made visible only when it is not already on screen. The
                            // empty branch leaves a visible bar untouched.
                            if (activity.bottomLayout.isShown() && activity.bottomLayout.getVisibility() == View.VISIBLE) {
                            } else {
                                activity.bottomLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            activity.programText.setVisibility(View.GONE);
                            activity.songNameText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msgWhat == 112) {
                    if (activity.seekBarLayout.getVisibility() != View.VISIBLE) {
                        activity.seekBarLayout.setVisibility(View.VISIBLE);
                    }
                    if (msg.arg2 > 0) {
                        activity.playerSeekBar.setMax(msg.arg1);
                        activity.playerSeekBar.setProgress(msg.arg2);
                        activity.seekTimeText.setText(String.format("%s / %s", activity.formatDuration(msg.arg1), activity.formatDuration(msg.arg2)));
                        activity.programText.setText("");
                        activity.songNameText.setText("");
                    }
                } else if (msgWhat == 950) {
                    int dialogTheme = ThemeUtils.getDialogTheme(activity.getApplicationContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogTheme);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher);
                    // clientMessage holds several entries separated by "|". Each one is shown as its
                    // own paragraph.
                    builder.setMessage(RecordStorage.clientMessage.replace("|", "\n\n"));
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()  {
                        @Override
                        public void onClick(DialogInterface dialog, int which)   {
                            dialog.dismiss();
                        }
                    };
                    builder.setNegativeButton(R.string.confirm_ok, listener);
                    builder.setCancelable(false);
                    builder.show();
                } else if (msgWhat == 960) {
                    int dialogTheme = ThemeUtils.getDialogTheme(activity.getApplicationContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogTheme);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(R.string.channel_update_confirm_title);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()  {
                        @Override
                        public void onClick(DialogInterface dialog, int which)   {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                Handler handler = handlerRef.get();
                                if (handler != null) {
                                    new ChannelSyncThread(activity.getApplicationContext(), handler).start();
                                }
                            }
                            dialog.dismiss();
                        }
                    };
                    builder.setNegativeButton(android.R.string.ok, listener);
                    builder.setNeutralButton(android.R.string.cancel, listener);
                    builder.show();
                } else if (msgWhat == 6000) {
                    activity.refreshRecorderFragment();
                } else if (msgWhat == 7000) {
                    Handler handler = handlerRef.get();
                    if (handler != null) {
                        ProgramFetchTask.TaskParams pTaskParams = new ProgramFetchTask.TaskParams(activity.getApplicationContext(), handler, false);
                        new ProgramFetchTask().execute(pTaskParams);
                    }
                } else if (msgWhat == 8006) {
                    activity.refreshChannelFragment(true);
                } else if (msgWhat == 9992) {
                    System.out.println("Receiver service message------" + msg.getData().get("serviceREP"));
                } else if (msgWhat == 201) {
                    activity.waitLayout.setVisibility(View.VISIBLE);
                } else if (msgWhat == 202) {
                    activity.waitLayout.setVisibility(View.GONE);
                } else if (msgWhat == 501) {
                    RadioApplication.showShortToastRes(activity.getApplicationContext(), R.string.network_unavailabl);
                } else if (msgWhat == 502) {
                    RadioApplication.showShortToastRes(activity.getApplicationContext(), R.string.update_fail);
                } else if (msgWhat == 900) {
                    MainActivity.updatePlayStateAction(activity);
                    activity.playStateText.setText(R.string.only_wifi_hitmsg);
                    activity.waitLayout.setVisibility(View.GONE);
                } else if (msgWhat == 901) {
                    MainActivity.updatePlayStateAction(activity);
                    activity.playStateText.setText(R.string.network_unavailabl);
                    activity.waitLayout.setVisibility(View.GONE);
                } else if (msgWhat == 2000) {
                    MainActivity.refreshAlarmAlerts(activity, true);
                } else if (msgWhat == 2001) {
                    MainActivity.refreshAlarmAlerts(activity, false);
                } else if (msgWhat == 3000) {
                    RadioApplication.showShortToastRes(activity.getApplicationContext(), R.string.play_fail_report_success);
                } else if (msgWhat == 3001) {
                    RadioApplication.showShortToastRes(activity.getApplicationContext(), R.string.play_fail_report_fail);
                } else if (msgWhat == 298) {
                    MainActivity.updatePlayStateAction(activity);
                } else if (msgWhat == 299) {
                    MainActivity.updatePlayStateAction(activity);
                    activity.waitLayout.setVisibility(View.GONE);
                    activity.playStateText.setText(resources.getString(R.string.play_pause) + resources.getString(R.string.audio_focus_lost));
                } else if (msgWhat == 300) {
                    MainActivity.updatePlayStateAction(activity);
                    activity.waitLayout.setVisibility(View.GONE);
                    String channelName = RadioSettings.getPlayChannelName(activity.getApplicationContext()).split("-")[0];
                    activity.playStateText.setText(String.format("%s:%s", channelName, activity.getString(R.string.play_can_not)));
                } else if (msgWhat == 301) {
                    activity.waitLayout.setVisibility(View.GONE);
                    activity.updatePlayState();
                } else if (msgWhat == 302) {
                    playCurrentText = String.format("%s%s", resources.getString(R.string.play_current), RadioSettings.getPlayChannelName(activity.getApplicationContext()).split("-")[0]);
                    activity.playStateText.setText(playCurrentText);
                    activity.updatePlayState();
                    activity.waitLayout.setVisibility(View.GONE);
                } else if (msgWhat == 303) {
                    activity.playStateText.setText(R.string.textview_playstate_title);
                    activity.updatePlayState();
                    activity.waitLayout.setVisibility(View.GONE);
                } else if (msgWhat == 304) {
                    playCurrentText = String.format("%s%s", resources.getString(R.string.play_pause), RadioSettings.getPlayChannelName(activity.getApplicationContext()).split("-")[0]);
                    activity.playStateText.setText(playCurrentText);
                    activity.waitLayout.setVisibility(View.GONE);
                } else if (msgWhat == 305) {
                    MainActivity.updatePlayStateAction(activity);
                    activity.playStateText.setText(R.string.sleep_confirm_cancel);
                    activity.waitLayout.setVisibility(View.GONE);
                } else if (msgWhat == 306) {
                    try {
                        if (msg.arg1 > 0) {
                            activity.bitrateText.setText(String.format(Locale.getDefault(), "bit:%dk", msg.arg1));
                        } else {
                            int bitRate = RadioSettings.getBitrate(activity.getApplicationContext());
                            activity.bitrateText.setText(String.format(Locale.getDefault(), "bit:%dk", bitRate));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        playCurrentText = String.format("%s%s", resources.getString(R.string.play_current), RadioSettings.getPlayChannelName(activity.getApplicationContext()).split("-")[0]);
                        activity.playStateText.setText(playCurrentText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msgWhat == 400) {
                    activity.waitLayout.setVisibility(View.GONE);
                    postMessage(0);
                    pendingTabIndex = -1;
                } else if (msgWhat == 401) {
                    activity.waitLayout.setVisibility(View.GONE);
                    skipResumeRefresh = true;
                } else if (msgWhat == 402) {
                    activity.waitLayout.setVisibility(View.GONE);
                    postMessage(8002);
                } else if (msgWhat == 997) {
                    try {
                        if (activity.adReloadToggle) {
                            activity.adReloadToggle = false;
                            activity.refreshAdView();
                        } else {
                            activity.adReloadToggle = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        System.out.println("---997");
                    }
                } else if (msgWhat == 998) {
                    int dialogTheme = ThemeUtils.getDialogTheme(activity.getApplicationContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogTheme);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(R.string.rate_message);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()   {
                        @Override
                        public void onClick(DialogInterface dialog, int which)   {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                RadioSettings.setPlayTimesHint(activity.getApplicationContext(), 1);
                                RadioSettings.setPlayTimes(activity.getApplicationContext(), 0);
                            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                RadioSettings.setPlayTimesHint(activity.getApplicationContext(), 2);
                                RadioSettings.setPlayTimes(activity.getApplicationContext(), 7);
                            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                RadioSettings.setPlayTimesHint(activity.getApplicationContext(), 3);
                                // The market scheme from resources is tried first. adTime gets the
                                // current time only when that start succeeds. If no app handles
                                // it, the Google Play web page is opened instead, and adTime is
                                // not written.
                                Uri uri = Uri.parse(activity.getString(R.string.play_market_content) + activity.getApplicationContext().getPackageName());
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    activity.startActivity(marketIntent);
                                    BasePrefs prefsEditor = RadioSettings.getStore(activity.getApplicationContext());
                                    try {
                                        prefsEditor.put("adTime", java.util.Calendar.getInstance().getTimeInMillis());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (ActivityNotFoundException e2) {
                                    try {
                                        marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName()));
                                        activity.startActivity(marketIntent);
                                    } catch (Exception el) {
                                        el.printStackTrace();
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    };
                    builder.setNegativeButton(R.string.never_title, listener);
                    builder.setNeutralButton(R.string.next_time_title, listener);
                    builder.setPositiveButton(R.string.goto_title, listener);
                    builder.show();
                } else if (msgWhat == 999) {
                    Context appContext = activity.getApplicationContext();
                    try {
                        // Prepares the interstitial when it is absent, or loads it when it is not
                        // loaded. It is shown only once isLoaded reports true, so an unready one
                        // is simply skipped this time.
                        if (RadioHelper.interstitialAd == null) {
                            RadioHelper.loadInterstitialAd(appContext);
                        } else {
                            if (!RadioHelper.interstitialAd.isLoaded()) {
                                RadioHelper.loadAd(RadioHelper.interstitialAd);
                            }
                        }
                        // After a show, the stored childHitCount is reset to 0.
                        if (RadioHelper.interstitialAd != null && RadioHelper.interstitialAd.isLoaded()){
                            RadioHelper.interstitialAd.show();
                            BasePrefs prefsEditor = RadioSettings.getStore(appContext);
                            try {
                                prefsEditor.put("childHitCount", 0);
                            } catch (Exception e) {
                                prefsEditor.put("childHitCount", 1);
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msgWhat == 8000) {
                    activity.refreshAfterUpdate();
                } else if (msgWhat == 8001) {
                    activity.refreshChannelFragment(false);
                } else if (msgWhat == 8002) {
                    activity.refreshFavoriteFragment();
                } else if (msgWhat == 8003) {
                    activity.refreshRecorderFragment();
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Handler Message error");
            }
        }
    }

    /**
     * Static bridge so handler branches can run the instance redraw on the activity they were
     * given.
     */
    public static void updatePlayStateAction(MainActivity activity) {
        activity.updatePlayState();
    }

    /**
     * Redraws the bottom bar from the one-letter play state in RadioSettings, so it can be called
     * at any time to resync icons and text. "P" enables everything and picks the record icon from
     * the recorder flag. "B" shows buffering. "A" and "H" show a play icon with the paused text.
     * "F", "W" and "T" show their messages with a play icon. "S" and "C" hide the bar. Any other
     * letter shows an idle bar with pause disabled.
     */
    public final void updatePlayState() {
        String playState = RadioSettings.getPlayState(getApplicationContext());
        if (playState.equals("P")) {
            stopButton.setEnabled(true);
            stopButton.setImageResource(R.drawable.mediastop);
            String stateText = String.format("%s%s", getResources().getString(R.string.play_current),
                    RadioSettings.getPlayChannelName(getApplicationContext()).split("-")[0]);
            playStateText.setText(stateText);
            bottomLayout.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.drawable.mediapause);
            pauseButton.setEnabled(true);
            // While in state "P", the record icon shows stop or start according to whether the
            // recorder is running.
            if (RadioSettings.isRecorderOn(getApplicationContext())) {
                recordButton.setImageResource(R.drawable.mediarecord_stop);
            } else {
                recordButton.setImageResource(R.drawable.mediarecord_start);
            }
            bitrateText.setText(String.format(Locale.US, "bit:%dk", RadioSettings.getBitrate(getApplicationContext())));
        } else if (playState.equals("B")) {
            stopButton.setEnabled(true);
            stopButton.setImageResource(R.drawable.mediastop);
            String stateText = getResources().getString(R.string.play_buffereing);
            playStateText.setText(stateText);
            bottomLayout.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.drawable.mediapause);
            pauseButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.mediarecord_disable);
            bitrateText.setText(String.format(Locale.US, "bit:%dk", RadioSettings.getBitrate(getApplicationContext())));
            // In state "B", the seek bar and both program lines are hidden and their text is
            // cleared.
            seekBarLayout.setVisibility(View.GONE);
            programText.setText("");
            programText.setVisibility(View.GONE);
            songNameText.setText("");
            songNameText.setVisibility(View.GONE);
        } else if (playState.equals("A") || playState.equals("H")) {
            stopButton.setEnabled(true);
            stopButton.setImageResource(R.drawable.mediastop);
            String stateText = String.format("%s%s", getResources().getString(R.string.play_pause),
                    RadioSettings.getPlayChannelName(getApplicationContext()).split("-")[0]);
            playStateText.setText(stateText);
            bottomLayout.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.drawable.mediaplay);
            pauseButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.mediarecord_disable);
            bitrateText.setText(String.format(Locale.US, "bit:%dk", RadioSettings.getBitrate(getApplicationContext())));
        } else if (playState.equals("F")) {
            stopButton.setEnabled(true);
            playStateText.setText(R.string.network_unavailabl);
            bottomLayout.setVisibility(View.VISIBLE);
            stopButton.setImageResource(R.drawable.mediastop);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.drawable.mediaplay);
            pauseButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.mediarecord_disable);
            // States "F" and "W" clear the bitrate text and disable the record icon.
            bitrateText.setText("");
        } else if (playState.equals("W")) {
            stopButton.setEnabled(true);
            playStateText.setText(R.string.only_wifi_hitmsg);
            bottomLayout.setVisibility(View.VISIBLE);
            stopButton.setImageResource(R.drawable.mediastop);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.drawable.mediaplay);
            pauseButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.mediarecord_disable);
            bitrateText.setText("");
        } else if (playState.equals("T")) {
            stopButton.setEnabled(true);
            String channelName = RadioSettings.getPlayChannelName(getApplicationContext()).split("-")[0];
            playStateText.setText(String.format("%s:%s", channelName, getString(R.string.play_can_not)));
            bottomLayout.setVisibility(View.VISIBLE);
            stopButton.setImageResource(R.drawable.mediastop);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.drawable.mediaplay);
            pauseButton.setEnabled(true);
            pauseButton.setImageResource(R.drawable.mediaplay);
            recordButton.setImageResource(R.drawable.mediarecord_disable);
            // State "T" sets the disabled record icon first, then switches to the stop icon while
            // the recorder flag is still on.
            if (RadioSettings.isRecorderOn(getApplicationContext())) {
                recordButton.setImageResource(R.drawable.mediarecord_stop);
            }
            bitrateText.setText("");
        } else if (playState.equals("S") || playState.equals("C")) {
            stopButton.setEnabled(false);
            playStateText.setText(R.string.textview_playstate_title);
            bottomLayout.setVisibility(View.GONE);
            stopButton.setImageResource(R.drawable.mediastopdisable);
            pauseButton.setVisibility(View.GONE);
            pauseButton.setImageResource(R.drawable.mediapausedisable);
            pauseButton.setEnabled(false);
            recordButton.setImageResource(R.drawable.mediarecord_disable);
            seekBarLayout.setVisibility(View.GONE);
            programText.setText("");
            programText.setVisibility(View.GONE);
            songNameText.setText("");
            songNameText.setVisibility(View.GONE);
            bitrateText.setText("");
        } else {
            stopButton.setEnabled(true);
            playStateText.setText(R.string.textview_playstate_title);
            bottomLayout.setVisibility(View.VISIBLE);
            stopButton.setImageResource(R.drawable.mediastop);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.drawable.mediapausedisable);
            pauseButton.setEnabled(false);
            recordButton.setImageResource(R.drawable.mediarecord_disable);
            seekBarLayout.setVisibility(View.GONE);
            programText.setText("");
            programText.setVisibility(View.GONE);
            songNameText.setText("");
            songNameText.setVisibility(View.GONE);
            bitrateText.setText("");
        }
        // a recording being played back can't be recorded again
        if (RadioSettings.getPlayChannelType(getApplicationContext()).equals("R")) {
            recordButton.setImageResource(R.drawable.mediarecord_disable);
        }
        // Appends the stored reconnectionCount after a slash, so 3 reconnections show "/3" and a
        // missing value shows "/0".
        reconnectionText.setText(String.format(Locale.US, "/%d",
                RadioSettings.getStore(getApplicationContext()).get("reconnectionCount", 0)));
    }

    /**
     * Carries the context and reply handler into ChannelUpdateTask. It is an inner class, so it
     * must be created from an instance method such as runChannelUpdate.
     */
    public class ChannelUpdateParams
    {
        public Context context;
        public Handler handler;

        public ChannelUpdateParams(Context c, Handler hdl) {
            context = c;
            handler = hdl;
        }
    }

    /**
     * Runs ChannelSyncThread.updateFavoriteChannels on the AsyncTask worker thread rather than the
     * UI thread. Only the first parameter is read, and the result is always null.
     */
    public static class ChannelUpdateTask extends AsyncTask<ChannelUpdateParams,Integer,Object> {

        public ChannelUpdateTask() {
            super();
        }

        @Override
        public Object doInBackground(ChannelUpdateParams... params)
        {
            Context context = params[0].context;
            Handler handler = params[0].handler;
            new ChannelSyncThread(context, handler).updateFavoriteChannels();
            return null;
        }
    }

    /**
     * Carries the context and one channel id into ChannelSelectTask; a restore builds one per
     * alarm record.
     */
    public class ChannelSelectParams
    {
        public Context context;
        public String channelId;

        public ChannelSelectParams(Context c, String id) {
            context = c;
            channelId = id;
        }
    }

    /**
     * Calls ChannelSyncThread.updateAlarmFavorites for one channel id off the UI thread. Any
     * failure is printed and swallowed, so one bad id does not affect the other tasks.
     */
    public static class ChannelSelectTask extends AsyncTask<ChannelSelectParams,Integer,Object> {

        public ChannelSelectTask() {
            super();
        }

        @Override
        public Object doInBackground(ChannelSelectParams... params)
        {
            Context context = params[0].context;
            String channelId = params[0].channelId;
            try {
                ChannelSyncThread.updateAlarmFavorites(context, channelId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * On API 21 through 24, the night-mode bits are cleared from the override configuration before
     * it is applied. On those versions, the day or night look therefore comes only from the theme
     * chosen in onCreate.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            overrideConfiguration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * OK listener that does nothing extra; AlertDialog buttons still dismiss the dialog by
     * default.
     */
    public DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener()  {
        @Override
        public void onClick(DialogInterface dialog, int which)   {
        }
    };

    /**
     * Toggles recording of the current stream. Nothing happens for channel type "R". A running
     * recorder is stopped, and a new one starts only while the state is "P". The bar is then
     * redrawn so the record icon matches the new recorder flag.
     */
    public void buttonRecordClick(View view) {
        String playType = RadioSettings.getPlayChannelType(getApplicationContext());
        if (playType.equals("R")) {
            return;
        }

        boolean isOn = RadioSettings.isRecorderOn(getApplicationContext());
        if (isOn) {
            NetworkChangeReceiver.stopRecorder(getApplicationContext());
        } else {
            String playState = RadioSettings.getPlayState(getApplicationContext());
            if (!isOn && playState.equals("P")) {
                NetworkChangeReceiver.startRecorder(getApplicationContext());
            } else {
                System.out.println("Can't Recorder");
            }
        }
        updatePlayState();
    }

    /**
     * Overwrite-confirmation listener for the file-based favorites backup used before KitKat.
     */
    public DialogInterface.OnClickListener favoriteBackupListener = new DialogInterface.OnClickListener()   {
        @Override
        public void onClick(DialogInterface dialog, int which)   {
            exportFavoritesAction(MainActivity.this);
        }
    };

    /**
     * Close listener for the favorites restore result dialogs; it posts 8002 to reload the
     * favorites tab once more.
     */
    public DialogInterface.OnClickListener refreshListener = new DialogInterface.OnClickListener()   {
        @Override
        public void onClick(DialogInterface dialog, int which)   {
            postMessage(8002);
        }
    };

    /**
     * Overwrite-confirmation listener for the file-based alarm backup used before KitKat.
     */
    public DialogInterface.OnClickListener alarmBackupListener = new DialogInterface.OnClickListener()   {
        @Override
        public void onClick(DialogInterface dialog, int which)   {
            exportAlarmsAction(MainActivity.this);
        }
    };

    /**
     * Static bridges that let the confirmation listeners run the backups on a given activity.
     */
    public static void exportAlarmsAction(MainActivity activity) {
        activity.exportAlarms();
    }

    public static void exportFavoritesAction(MainActivity activity) {
        activity.exportFavorites();
    }

    /**
     * Writes every alarm to the RadioApp folder on external storage; the drawer uses this before
     * KitKat. Each alarm adds its toRecordString text, and the whole string is encrypted with
     * AESCrypt under the key string resource and written as UTF-8. The media scanner is then told
     * about the file. Any failure, such as a missing folder or a write error, ends in the failure
     * dialog instead of a crash.
     */
    public final void exportAlarms() {
        try {
            File externalPath = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
            // mkdir creates only the last folder level, and its result is not checked; a folder
            // that can't be made shows up as an exception from the output stream below.
            if (!externalPath.exists()) {
                externalPath.mkdir();
            }
            String filePath = externalPath.getAbsolutePath() + "/" + getString(R.string.backupAlarmFileName);
            FileOutputStream fos = new FileOutputStream(filePath);
            ArrayList<AlarmItem> alltList = RadioHelper.getAllAlarms(this);
            StringBuilder sbTemp = new StringBuilder();
            for (AlarmItem item : alltList) {
                sbTemp.append(item.toRecordString());
            }

            String tmpString = sbTemp.toString();
            fos.write(AESCrypt.encrypt(getString(R.string.AESCrypt_key), tmpString).getBytes("UTF-8"));
            fos.close();
            // Passing the full file path to the media scanner indexes the new backup so it is
            // listed by the media store.
            MediaScannerConnection.scanFile(this, new String[] {externalPath.getAbsolutePath() + "/" + getString(R.string.backupAlarmFileName)}, null, null);
            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(getString(R.string.alarm_backup_success) + "\r\n" + externalPath.getAbsolutePath()
                    + "/" + getString(R.string.backupAlarmFileName));
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(R.string.alarm_backup_fail);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Same backup as exportAlarms, but for favorites. Entries are first sorted with
     * LstUpdateComparator, so record order in the file follows that comparator, and each entry
     * adds its getBackupData text.
     */
    public final void exportFavorites() {
        try {
            File path = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
            if (!path.exists()) {
                path.mkdir();
            }
            String filePath = path.getAbsolutePath() + "/" + getString(R.string.backupFileName);
            FileOutputStream fos = new FileOutputStream(filePath);
            List<FavoriteChannel> alltList = FavoriteChannelDao.getAllFavorites(this);
            Collections.sort(alltList, new FavoriteChannel.LstUpdateComparator());
            StringBuilder sbTemp = new StringBuilder();
            for (FavoriteChannel tmp : alltList) {
                sbTemp.append(tmp.getBackupData());
            }

            String tmpString = sbTemp.toString();
            fos.write(AESCrypt.encrypt(getString(R.string.AESCrypt_key), tmpString).getBytes("UTF-8"));
            fos.close();
            MediaScannerConnection.scanFile(this, new String[] {path.getAbsolutePath() + "/" + getString(R.string.backupFileName)}, null, null);
            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(getString(R.string.backup_success) + "\r\n" + path.getAbsolutePath() + "/" + getString(R.string.backupFileName));
            builder.setNegativeButton(android.R.string.ok, noOpListener);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(R.string.backup_fail);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Shared click handler for the stop and pause buttons. Stop always calls stopRadio. Pause
     * pauses when the state is "P". In any other state, the retry count is set to 1 with the retry
     * flag on and startRadio is called with 500, so the same button also resumes playback.
     */
    public void buttonStopClick(View view) {
        if (view.getId() == R.id.buttonStop) {
            NetworkChangeReceiver.stopRadio(getApplicationContext());
            System.out.println("stop click");
        } else if (view.getId() == R.id.buttonPause) {
            String playState = RadioSettings.getPlayState(getApplicationContext());
            if (playState.equals("P")) {
                NetworkChangeReceiver.pauseRadio(getApplicationContext());
                System.out.println("pause click");
            } else {
                RadioSettings.setRetryCount(this.getApplicationContext(), 1);
                RadioSettings.setRetryFlag(this.getApplicationContext(), true);
                NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
                System.out.println("play click");
            }
        }
    }

    /**
     * Returns the assets of this activity's own Resources object.
     */
    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();
    }

    /**
     * Handles the document picker results started from the drawer. Codes 334 and 355 write the
     * alarm and favorite backups to the chosen document; 335 and 356 restore alarms and favorites
     * from it. Below KitKat nothing happens, as the drawer uses fixed files there. A cancelled or
     * failed pick shows a hint only for the two restore codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)   {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return;
        }
        if (resultCode != RESULT_OK)
        {
            if (requestCode == 335 || requestCode == 356)
            {
                RadioApplication.showLongToastRes(this, R.string.google_drive_sync_hit);
            }
            return;
        }

        if (requestCode == 334)
        {
            try {
                Uri uri = data.getData();
                // Persisting read and write permission keeps the app's access to the chosen
                // document beyond this result.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                exportAlarmsToUri(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 335)
        {
            // The whole document is read into memory in 2048-byte chunks first, because
            // AESCrypt.decrypt takes the complete text.
            try {
                Uri uri = data.getData();
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                final int BUFFER_SIZE = 2048;
                byte[] buffer = new byte[BUFFER_SIZE];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int offset;
                while ((offset = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, offset);
                }
                String encryptedMsg = baos.toString("UTF-8");
                String templText = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptedMsg);
                String[] records = templText.split("\uff5c");
                for (String record : records) {
                    try {
                        String[] values = record.split("\\|");
                        AlarmItem alarm = new AlarmItem();
                        alarm.alarmId = Integer.parseInt(values[0]);
                        alarm.hour = values[1];
                        alarm.minute = values[2];
                        alarm.week = values[3];
                        alarm.channelId = values[4];
                        alarm.state = values[5];
                        alarm.wifiEnabled = values[6];
                        alarm.recorderEnabled = values[7];
                        alarm.playTimes = values[8];
                        alarm.volume = values[9];
                        alarm.createDate = Long.parseLong(values[10]);

                        // Existing alarm ids are updated and unknown ones restored, so a
                        // restore repeated from the same file is keyed by alarm id.
                        if (RadioHelper.getAlarm(getApplicationContext(), alarm.alarmId) == null) {
                            RadioHelper.restoreAlarm(getApplicationContext(), alarm);
                        } else {
                            RadioHelper.updateAlarm(getApplicationContext(), alarm);
                        }
                        // Each restored alarm's channel id is also handed to its own background
                        // ChannelSelectTask.
                        selectChannelAsync(values[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                baos.close();
                inputStream.close();
                parcelFileDescriptor.close();
                int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.exportfile);
                builder.setMessage(R.string.alarm_restore_success);
                // On OK, an intent with the custom boot receiver action string is broadcast, and
                // then the alarm list screen opens.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)   {
                        Intent intent = new Intent();
                        intent.setAction(MainActivity.this.getString(R.string.custom_boot_receiver_action));
                        sendBroadcast(intent);
                        System.out.println("Restore alarm and reactive");
                        intent = new Intent(MainActivity.this, AlarmMainActivity.class);
                        startActivity(intent);
                    }
                };
                builder.setNegativeButton(android.R.string.ok, listener);
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
                int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.exportfile);
                // The failure dialog appends the exception message to the failure text.
                builder.setMessage(getString(R.string.alarm_restore_fail) + "\r\n" + e.getMessage());
                builder.setNegativeButton(android.R.string.ok, null);
                builder.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (requestCode == 355)
        {
            try {
                Uri uri = data.getData();
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                exportFavoritesToUri(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 356)
        {
            System.out.println("----restore favorite");
            try {
                Uri uri = data.getData();
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                final int BUFFER_SIZE = 2048;
                byte[] buffer = new byte[BUFFER_SIZE];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int offset;
                while ((offset = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, offset);
                }
                String encryptedMsg = baos.toString("UTF-8");
                String templText = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptedMsg);
                List<FavoriteChannel> favoriteList = new ArrayList<FavoriteChannel>();
                String[] records = templText.split("\uff5c");
                for (String record : records) {
                    // Favorite records use commas between fields and need at least six. There is
                    // no per-record catch, so one malformed record aborts the whole restore with
                    // the failure dialog. Parsing finishes before anything is added, so nothing is
                    // saved in that case.
                    String[] fields = record.split(",");
                    FavoriteChannel channel = new FavoriteChannel();
                    channel.setCountryCode(fields[0]);
                    channel.setCategoryName(fields[1]);
                    channel.setChannelID(fields[2]);
                    channel.setChannelName(fields[3]);
                    channel.setChannelMMS(fields[4]);
                    channel.setChannelType(fields[5]);
                    favoriteList.add(channel);
                }
                baos.close();
                inputStream.close();
                parcelFileDescriptor.close();
                BaseChannel favoriteCnahnel;
                // Favorites are matched by channel id. Ids already present are left as they are
                // and only new ones are added, so restoring the same file twice adds nothing the
                // second time.
                for (FavoriteChannel tmp : favoriteList) {
                    favoriteCnahnel = FavoriteChannelDao.getFavoriteChannel(getApplicationContext(), tmp.getChannelID());
                    if (favoriteCnahnel == null) {
                        FavoriteChannelDao.addFavorite(getApplicationContext(), tmp);
                    }
                }
                // After adding, the favorites tab reloads and ChannelUpdateTask refreshes favorite
                // channel data in the background. The dialog's OK posts 8002 for one more reload.
                refreshFavoriteFragment();
                runChannelUpdate();
                int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.exportfile);
                builder.setMessage(R.string.restore_success);
                builder.setNegativeButton(android.R.string.ok, refreshListener);
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
                int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.exportfile);
                builder.setMessage(getString(R.string.restore_fail) + "\r\n" + e.getMessage());
                builder.setNegativeButton(android.R.string.ok, refreshListener);
                builder.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts ChannelUpdateTask with the current handler; if no handler is registered, nothing
     * runs.
     */
    public final void runChannelUpdate()
    {
        Handler handler = MainActivity.handlerRef.get();
        if (handler != null) {
            MainActivity.ChannelUpdateParams pTaskParams = new MainActivity.ChannelUpdateParams(
                    getApplicationContext(), handler);
            new MainActivity.ChannelUpdateTask().execute(pTaskParams);
        }
    }

    /**
     * Keeps the drawer toggle in step with the new configuration and rebuilds the banner, whose
     * adaptive size depends on the current screen width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            drawerToggle.onConfigurationChanged(newConfig);
            refreshAdView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("onConfigurationChanged");
    }

    /**
     * Builds the screen. The theme is picked from the stored setting before super.onCreate,
     * because it must be set before any view is inflated. The method then binds the drawer,
     * toolbar, tabs and bottom bar and starts ad setup. Only at the end does it create the handler
     * and publish it through handlerRef.
     */
    @SuppressLint({"HandlerLeak", "InflateParams"})
    @Override
    public void onCreate(Bundle savedInstanceState)   {
        if (RadioSettings.getCurrentTheme(this) != 1) {
            setTheme(R.style.AppThemeNoActionBar);
        } else {
            setTheme(R.style.AppThemeNoActionBarNight);
        }
        // A ConcurrentModificationException from the base class's creation step is caught and
        // printed, so the screen is still built.
        try {
            super.onCreate(savedInstanceState);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main);
        try {
            WelcomeActivity.updateUserData(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setHasMain stages used across the lifecycle: 10 create, 20 start, 30 resume, 40 pause,
        // 50 stop, 60 destroy, 70 restart.
        RadioSettings.setHasMain(getApplicationContext(), 10);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.shitstuff);
        navigationView.setNavigationItemSelectedListener(this);
        // The battery optimization menu item is made visible on API 23 and later, and only while
        // the app is not exempt.
        try {
            MenuItem menu = navigationView.getMenu().findItem(R.id.nav_battery_optimiz);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isIgnoringBatteryOptimization()) {
                    menu.setVisible(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Drawer toggle that refreshes the header once per opening. The first slide frame or the
        // open event calls refreshHeader and clears needsRefresh, and closing sets the flag again.
        // A drag therefore refreshes once, not on every frame.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public boolean needsRefresh = true;
            @Override
            public void onDrawerOpened(View drawerView)   {
                super.onDrawerOpened(drawerView);
                if (needsRefresh) {
                    refreshHeader(drawerView);
                    needsRefresh = false;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)   {
                super.onDrawerClosed(drawerView);
                needsRefresh = true;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)   {
                super.onDrawerSlide(drawerView, slideOffset);
                if (needsRefresh)   {
                    refreshHeader(drawerView);
                    needsRefresh = false;
                }
            }

            public final void refreshHeader(View view) {
                try {
                    ImageView aboutImageview = (ImageView) view.findViewById(R.id.nav_about_imageview);
                    TextView countryTextview = (TextView) view.findViewById(R.id.nav_country_textiew);
                    Context context = getApplicationContext();
                    String countryIndex = RadioSettings.getCountryCode(context);
                    String[] countrys = countryIndex.split(",");
                    String[] countryNames = context.getResources().getStringArray(R.array.countrysName);
                    aboutImageview.setVisibility(View.INVISIBLE);
                    int appVerHint = RadioSettings.getStore(context).get("appVerHint", 0);
                    if (appVerHint == 2) {
                        aboutImageview.setVisibility(View.VISIBLE);
                    }
                    if (countrys.length >= 2)
                    {
                        countryTextview.setText(String.format("%s%s%s","\u300e", countryNames[Integer.parseInt(countrys[1])] ,"\u300f"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Handler handler = MainActivity.handlerRef.get();
                    if (handler != null) {
                        handler.sendEmptyMessage(2001);
                    }
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        bitrateText = (TextView) findViewById(R.id.textBirtrate);
        reconnectionText = (TextView) findViewById(R.id.textReconnectionCount);
        // Screen metrics are stored in the shared RadioHelper fields for other code to read.
        WindowManager mWindowsManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        RadioHelper.displayMetrics = new DisplayMetrics();
        Display d = mWindowsManager.getDefaultDisplay(); //为获取屏幕宽、高
        d.getMetrics(RadioHelper.displayMetrics);
        float scale = RadioHelper.displayMetrics.density;
        int dpi = RadioHelper.displayMetrics.densityDpi;
        int screenWidth = RadioHelper.displayMetrics.widthPixels;
        RadioHelper.screenHeight = RadioHelper.displayMetrics.heightPixels;
        int bottomBannerTop = RadioHelper.screenHeight / 2;

        // Tab titles in pager order: 0 all channels, 1 favorites, 2 recorder. The refresh methods
        // fetch fragments from the adapter by these same positions.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.all_Channels));
        titles.add(getString(R.string.favorites_title));
        titles.add(getString(R.string.activity_main_recorder_title));

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(this);

        ViewPager pager = (ViewPager) findViewById(R.id.mainPager);
        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager(), titles);
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pager.setPageMarginDrawable(android.R.drawable.divider_horizontal_bright);
        pager.setPageMargin(4);

        // Reopens the favorites tab when onDestroy last saved that it was selected. A failed read
        // leaves the pager on tab 0.
        Context context = getApplicationContext();
        boolean favoriteFlag = false;
        try {
            favoriteFlag = RadioSettings.getStore(context).get("favoriteChannels", false);
        } catch (Exception e) {

        }
        if (favoriteFlag) {
            pager.setCurrentItem(1);
        }

        // Both arrays come from resources and are indexed together: the country dialog shows a
        // name and saves the code at the same position.
        countryNames = getResources().getStringArray(R.array.countrysName);
        countryCodes = getResources().getStringArray(R.array.countrysCode);

        playStateText = (TextView) findViewById(R.id.textview_playstate);
        programText = (TextView) findViewById(R.id.textview_currentProgram);
        songNameText = (TextView) findViewById(R.id.textSongName);
        playerSeekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        seekTimeText = (TextView) findViewById(R.id.textSeekBarTime);
        seekBarLayout = (LinearLayout) findViewById(R.id.seekBarLayout);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

        // Dragging the player bar sends the new position to the player. Changes made by code 112
        // have fromUser false and are not sent back.
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 在拖动进度改变的时候的回调，其中
                // progress为当前的进度值，fromUser表示是否是用户拖动的，true则表示是用户拖动的，false则不是。
                if (fromUser) {
                    NetworkChangeReceiver.changePosition(getApplicationContext(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 表示在手势刚开始拖动seekBar的时候回调
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 在停止拖动seekBar的时候回调
            }
        });

        waitLayout = (LinearLayout) findViewById(R.id.layoutoutWait);
        stopButton = (ImageView) findViewById(R.id.buttonStop);
        pauseButton = (ImageView) findViewById(R.id.buttonPause);
        recordButton = (ImageView) findViewById(R.id.buttonRecord);

        // The ads SDK is initialized, the interstitial prepared and the banner built. Any failure
        // is printed, so the screen still opens without ads.
        try {
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    System.out.println("------onInitializationComplete: " + initializationStatus);
                }
            });
            RadioHelper.prepareInterstitialAd(MainActivity.this);
            refreshAdView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // handlerRef is assigned only after every view field is bound. The reply Messenger wraps
        // the same handler, so service replies also go through MainHandler.
        messageHandler = new MainHandler(this);
        handlerRef = new WeakReference<Handler>(messageHandler);
        replyMessenger = new Messenger(handlerRef.get());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        menu.findItem(R.id.menu_item_close);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the banner and drops the shared interstitial. It then saves whether the favorites
     * tab was selected last: only position 1 stores true, and positions 0 and 2 store false.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (RadioHelper.interstitialAd != null) {
            RadioHelper.interstitialAd = null;
        }
        super.onDestroy();
        switch (currentTabPosition) {
            case 0:
                RadioSettings.setFavoriteChannels(getApplicationContext(), false);
                break ;
            case 1:
                RadioSettings.setFavoriteChannels(getApplicationContext(), true);
                break ;
            case 2:
                RadioSettings.setFavoriteChannels(getApplicationContext(), false);
                break ;
            default:
                break ;
        }
        try {
            // Stage 60 marks the main screen as destroyed for other readers of setHasMain.
            RadioSettings.setHasMain(getApplicationContext(), 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("MainActivity Destroy");
    }

    /**
     * Back closes an open drawer. super is not called in that case, so the press is not handled
     * further and the activity stays.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // 点击后退按钮
            // 需要做的判断逻辑是：判断侧滑动窗口是否是可见，如果是，则关闭侧滑动窗口
            if(drawerLayout.isDrawerOpen(Gravity.START)){
                drawerLayout.closeDrawer(Gravity.START);
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.out.println(String.format("%s>> onLowMemory", MainActivity.class.getName()));
    }

    /**
     * The drawer toggle gets the first chance at each item. Quitting asks for confirmation only
     * while the state is "P". In any other state, playback is cancelled and the activity finishes
     * at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_item_close:
                int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.question);
                builder.setMessage(R.string.quit_confirm_msg);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()   {
                    @Override
                    public void onClick(DialogInterface dialog, int which)   {
                        System.out.println("menu_item_close onClick");
                        NetworkChangeReceiver.cancelPlayback(getApplicationContext());
                        finish();
                    }
                };
                builder.setNegativeButton(android.R.string.ok, listener);
                builder.setNeutralButton(android.R.string.cancel, null);
                String playState = RadioSettings.getPlayState(this);
                if (playState.equals("P"))
                {
                    builder.show();
                }
                else
                {
                    System.out.println("menu_item_close");
                    NetworkChangeReceiver.cancelPlayback(getApplicationContext());
                    finish();
                }
                break;
            // Opens the search screen.
            case R.id.menu_item_search:
                Intent intent = new Intent(MainActivity.this, GlobalSearchActivity.class);
                startActivity(intent);
                break;
            // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel for the music stream
            // without changing the level.
            case R.id.menu_itme_volume:
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                drawerLayout.closeDrawer(Gravity.START);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The banner is paused before the base pause, and stage 40 is recorded.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        RadioSettings.setHasMain(getApplicationContext(), 40);
    }

    /**
     * Syncs the toggle icon with the drawer's open state once restore has finished.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * On return from the background, the status line is refreshed without a program fetch;
     * onResume then runs with a fetch.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        RadioSettings.setHasMain(getApplicationContext(), 70);
        sendStateMessage(false);
    }

    /**
     * Redraws the status from stored state after a restore: "H" sends 299, "T" sends 300, and
     * anything else sends 303.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Handler handler = handlerRef.get();
        if (handler != null) {
            String playState = RadioSettings.getPlayState(getApplicationContext());
            if (playState.equals("H")) {
                handler.sendEmptyMessage(299);
            } else if (playState.equals("T")) {
                handler.sendEmptyMessage(300);
            } else {
                handler.sendEmptyMessage(303);
            }
        }
        System.out.println("onRestoreInstanceState");
    }

    /**
     * Resumes the banner, records stage 30, then runs a chain of refreshes unless a skip was
     * requested. It reloads the channel tab or starts the client message fetch once, may restart
     * playback on the first resume, and refreshes the drawer rows. It also starts the channel
     * version check once and sends state messages. It may then show a power-save or battery prompt
     * and the sleep timer dialog.
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        RadioSettings.setHasMain(getApplicationContext(), 30);

        if (MainActivity.skipResumeRefresh) {
            MainActivity.skipResumeRefresh = false;
            return;
        }
        if (MainActivity.pendingRefresh) {
            MainActivity.pendingRefresh = false;
            MainActivity.postMessage(8006);
        } else if ( ! clientThreadStarted) {
            Handler messageHandler = handlerRef.get();
            if (messageHandler != null) {
                new ClientMessageFetcher(this, messageHandler).start();
                clientThreadStarted = true;
                System.out.println("ClientMessageThread");
            }
        }

        // Auto-replay runs only on the first resume of this instance, only when the setting is on,
        // and only from state "C" or "S".
        if (firstResume && RadioSettingsActivity.isAutoReplayChannel(getApplicationContext())) {
            String playState = RadioSettings.getPlayState(getApplicationContext());
            if (playState.equals("C") || playState.equals("S")) {
                NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
            }
        }
        firstResume = false;
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.sendEmptyMessage(2000);
            try {
                if (!updateStarted) {
                    updateStarted = true;
                    // The version-check thread overrides run to call only checkChannelVersion. An
                    // exception there is printed, and the thread marks itself interrupted before
                    // ending.
                    ChannelSyncThread thread = new ChannelSyncThread(getApplicationContext(), handler) {
                        @Override
                        public void run() {
                            try {
                                checkChannelVersion();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                            }
                        }
                    };
                    thread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sendStateMessage(true);
        // The power-save warning appears while the device is in power-save mode and powerSaveAlert
        // is still true; "never" stores false so it stops appearing. Showing it clears
        // showBatteryPrompt, so the battery prompt below is skipped for this instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean powerSaveAlert = RadioSettings.getStore(getApplicationContext()).get("powerSaveAlert", true);
            if (powerSaveAlert) {
                PowerManager powern = (PowerManager) getSystemService(POWER_SERVICE);
                boolean result = powern.isPowerSaveMode();
                if (result) {
                    int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(getString(R.string.power_saving_mode));
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setNegativeButton(R.string.confirm_ok, listener);
                    DialogInterface.OnClickListener listenerNext = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RadioSettings.getStore(getApplicationContext()).put("powerSaveAlert", false);
                            dialog.dismiss();
                        }
                    };
                    builder.setPositiveButton(R.string.never_title, listenerNext);
                    builder.setCancelable(false);
                    builder.show();
                    showBatteryPrompt = false;
                }
            }
        }

        // The stored counter is raised before the check runs. With counts 0, 1 and 2 the check may
        // show its dialog; from 3 on it is skipped. The dialog itself appears only when the app is
        // not exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (showBatteryPrompt) {
                int hitCount = RadioSettings.getStore(getApplicationContext()).get("batteryOptimizHitCount", 0);
                if (hitCount < 3) {
                    Context context = getApplicationContext();
                    RadioSettings.getStore(context).put("batteryOptimizHitCount", RadioSettings.getStore(context).get("batteryOptimizHitCount", 0) + 1);
                    showBatteryPrompt = false;
                    checkBatteryOptimization();
                }
            }
        }

        // When the launching intent carries alarmClockShow, the sleep timer dialog opens.
        try {
            Intent intent = getIntent();
            if (intent.getBooleanExtra("alarmClockShow", false)) {
                showSleepTimerDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        System.out.println("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds to RadioService on each start, with onStop unbinding. It then redraws the bar from
     * stored state, so the screen is current before any service message arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            RadioSettings.setHasMain(getApplicationContext(), 20);
            try {
                Intent intent = new Intent(this, RadioService.class);
                intent.setPackage(this.getApplication().getPackageName());
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updatePlayState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Below API 23 there is no battery optimization exemption to check, so true is returned and
     * both the menu item and the prompt stay hidden.
     */
    public final boolean isIgnoringBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);
            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
            System.out.println("----isIgnoringBatteryOptimizations: " + isIgnoring);
            return isIgnoring;
        } else {
            return true;
        }
    }

    /**
     * Before unbinding, code 9990 with the reply messenger goes to the service. The send has its
     * own try block, so unbinding still happens if it fails.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (serviceBound)   {
                if (serviceMessenger != null)   {
                    try {
                        Message msg = Message.obtain(null, 9990);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                unbindService(serviceConnection);
                serviceBound = false;
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RadioSettings.setHasMain(getApplicationContext(), 50);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        System.out.println(String.format(Locale.US, "2.%s>> onTrimMemory, level>> %d", MainActivity.class.getName(), level));
        // The image cache is cleared only at TRIM_MEMORY_COMPLETE, not at lighter trim levels.
        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            RadioHelper.clearImageCache(getApplicationContext());
        }
    }

    /**
     * Shows the battery optimization dialog on API 23 and later, only while the app is not exempt.
     * It can't be cancelled by back or an outside touch. It offers three buttons: open settings,
     * later, and a video link from resources.
     */
    public final void checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (!isIgnoringBatteryOptimization()) {
                    int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(getString(R.string.battery_optimiz_hint));
                    DialogInterface.OnClickListener listenerSetting = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The start goes through the application context, which requires
                                // FLAG_ACTIVITY_NEW_TASK. If the settings list can't be found, the
                                // same action is retried with this package's uri.
                                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(intent);
                            } catch (android.content.ActivityNotFoundException e) {
                                e.printStackTrace();
                                try {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    };
                    builder.setNegativeButton(getString(R.string.go_appinfo_setting), listenerSetting);
                    DialogInterface.OnClickListener listenerNext = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setPositiveButton(getString(R.string.next_time_title), listenerNext);
                    DialogInterface.OnClickListener listenerVideo = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getString(R.string.battery_optimization_url)));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    };
                    builder.setNeutralButton(getString(R.string.watch_video_title), listenerVideo);
                    builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the favorites fragment at pager position 1 and reloads its adapter. Before the fragment
     * or its adapter exists, the call only logs.
     */
    public void refreshFavoriteFragment() {
        try {
            FavoriteChannelFragment drapFavoriteChannelFragment = (FavoriteChannelFragment)this.pagerAdapter.getFragment(1);
            if (drapFavoriteChannelFragment != null) {
                System.out.println("DrapFavoriteChannelFragment from MainActivity");
                FavoriteListAdapter drapFavoriteChannelAdapter = drapFavoriteChannelFragment.favoriteAdapter;
                if (drapFavoriteChannelAdapter != null) {
                    drapFavoriteChannelAdapter.refreshData();
                } else {
                    System.out.println("------drapFavoriteChannelAdapter is null");
                }
            } else {
                System.out.println("DrapFavoriteChannelFragment is not initialized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the recorder fragment at pager position 2, reloads its recordings and notifies the
     * list. Before it exists, the call only logs.
     */
    public void refreshRecorderFragment() {
        try {
            RecorderFragment recorderFragment = (RecorderFragment)this.pagerAdapter.getFragment(2);
            if (recorderFragment != null) {
                System.out.println("RecorderFragment from MainActivity");
                RecordingListAdapter drapRecorderChannelAdapter = recorderFragment.adapter;
                if (drapRecorderChannelAdapter != null) {
                    drapRecorderChannelAdapter.loadRecordings();
                    drapRecorderChannelAdapter.notifyDataSetChanged();
                } else {
                    System.out.println("------drapFavoriteChannelAdapter is null");
                }
            } else {
                System.out.println("communicateToRecorderFragment is not initialized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the program line fetches fresh program details, but only while the line is visible.
     */
    public void textviewClick_refreshCurrentProgram(View view) {
        int visible = view.getVisibility();
        if (visible == View.VISIBLE) {
            Handler handler = handlerRef.get();
            if (handler != null) {
                ProgramFetchTask.TaskParams pTaskParams = new ProgramFetchTask.TaskParams(getApplicationContext(), handler, false);
                new ProgramFetchTask().execute(pTaskParams);
            }
        }
    }

    /**
     * Plain-text share intent with a subject and text, followed by the store link built from a
     * resource prefix and this package name.
     */
    public Intent createShareIntent() {
        Intent sharedIntent = new Intent(Intent.ACTION_SEND);
        sharedIntent.setType("text/plain");
        sharedIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
        sharedIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_linked) + "\r\n\r\n" + Uri.parse(getString(R.string.play_market_url) + getApplicationContext().getPackageName()).toString());
        return sharedIntent;
    }

    /**
     * Listens to banner events. Leaving the app through an ad saves the time, stores
     * leftADInterstitial as 3 and shows a toast. On close, adTime is stored only when at least 7
     * seconds have passed since leaving: left at t and closed at t+9s stores it, closed at t+4s
     * does not. If the app was never left, leftAppTime stays 0, the check passes, and 0 is stored.
     */
    public class AdStatusListener extends AdListener {
        public long leftAppTime;

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            Calendar calendarNow = Calendar.getInstance();
            long nowTime = calendarNow.getTimeInMillis();
            calendarNow.setTimeInMillis(leftAppTime);
            calendarNow.add(Calendar.SECOND, 7);
            if (nowTime >= calendarNow.getTimeInMillis()) {
                Context context = getApplicationContext();
                BasePrefs prefsEditor = RadioSettings.getStore(context);
                try {
                    prefsEditor.put("adTime", leftAppTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            leftAppTime = System.currentTimeMillis();
            BasePrefs prefsEditor = RadioSettings.getStore(MainActivity.this);
            try {
                prefsEditor.put("leftADInterstitial", 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RadioApplication.showShortToastRes(getApplicationContext(), R.string.ad_stay_time);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    }

    /**
     * Rebuilds the banner from scratch. The width in dp is width pixels divided by density, so
     * 1080 px at 2.75 gives 392 dp. That width sets the anchored adaptive size for the current
     * orientation, and the ad is loaded through RadioHelper.loadAd. A size or load failure is
     * printed, leaving an empty view in the container.
     */
    public final void refreshAdView() {
        try {
            if (adViewContainer == null) {
                adViewContainer = (LinearLayout) findViewById(R.id.adviewLayout);
            }
            if (adView != null) adView.destroy();
            adViewContainer.removeAllViews();
            adView = new AdView(this);
            adView.setAdListener(new AdStatusListener());
            adView.setAdUnitId(getString(R.string.adViewUnitId));
            adViewContainer.addView(adView);
            try {
                Display display = this.getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                float widthPixels = outMetrics.widthPixels;
                float density = outMetrics.density;

                int adWidth = (int) (widthPixels / density);
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
                adView.setAdSize(adSize);
                RadioHelper.loadAd(adView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Country picker. It preselects the index after the comma in countryCode, and tapping a row
     * only updates selectedCountryIndex. The negative button saves "code,index", starts a
     * ChannelSyncThread and shows a hint; the positive button just closes. A countryCode without a
     * comma throws before the dialog is built.
     */
    public void showCountryDialog() {
        String code = RadioSettings.getCountryCode(getApplicationContext());
        String[] codes = code.split(",");
        selectedCountryIndex = Integer.parseInt(codes[1]);
        int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
        builder.setTitle(R.string.countrys_choices);
        builder.setIcon(R.drawable.countryhome);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                selectedCountryIndex = whichButton;
            }
        };
        builder.setSingleChoiceItems(countryNames, selectedCountryIndex, listener);
        DialogInterface.OnClickListener listenerSetting = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context = getApplicationContext();
                String code = countryCodes[selectedCountryIndex] + "," + selectedCountryIndex;
                RadioSettings.getStore(context).put("countryCode", code);
                Handler handler = MainActivity.handlerRef.get();
                if (handler != null) {
                    new ChannelSyncThread(getApplicationContext(), handler).start();
                }
                RadioApplication.showLongToastRes(getApplicationContext(), R.string.change_country_hint);
                System.out.println("--------providerUserSelectCountry");
            }
        };
        builder.setNegativeButton(R.string.sleep_confirm_ok, listenerSetting);
        builder.setPositiveButton(R.string.sleep_confirm_cancel, null);
        builder.show();
    }

    /**
     * Refreshes both lists. Only the order depends on RadioHelper.isRadioChannel.
     */
    public void refreshAfterUpdate() {
        try {
            String playId = RadioSettings.getPlayChannelId(getApplicationContext());
            if (RadioHelper.isRadioChannel(getApplicationContext(), playId)) {
                refreshChannelFragment(false);
                refreshFavoriteFragment();
            } else {
                refreshFavoriteFragment();
                refreshChannelFragment(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleep timer dialog. The seek bar holds minutes, mirrored in sleepMinutes, and preset and ±1
     * buttons move it. OK schedules the timer, reset cancels it, and cancel just closes. The
     * chosen minutes and the Wi-Fi-off choice are saved to preferences as they change and loaded
     * again each time the dialog shows.
     */
    public final void showSleepTimerDialog() {
        int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
        Dialog dialog = new Dialog(this, dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(R.string.sleep_time_title);
        final View view = LayoutInflater.from(this).inflate(R.layout.sleep_alarm, null, false);
        final SeekBar sleepSeekBar = (SeekBar) view.findViewById(R.id.sleepSeekBar);
        final TextView sleepTimeText = (TextView) view.findViewById(R.id.textview_sleep_time);
        final CheckBox offWifiBox = (CheckBox)view.findViewById(R.id.checkBoxOffWiFi);

        // The label shows yes or no, and timerUpOffWiFi is written on each change, including the
        // setChecked done when the dialog shows.
        offWifiBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    offWifiBox.setText(android.R.string.yes);
                    BasePrefs prefsEditor = RadioSettings.getStore(getApplicationContext());
                    try {
                        prefsEditor.put("timerUpOffWiFi", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    offWifiBox.setText(android.R.string.no);
                    BasePrefs prefsEditor = RadioSettings.getStore(getApplicationContext());
                    try {
                        prefsEditor.put("timerUpOffWiFi", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        sleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sleepMinutes = progress;
                sleepTimeText.setText(String.format(Locale.US, "%d", sleepMinutes));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The minutes are saved when a drag ends, not on every step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Context context = getApplicationContext();
                BasePrefs prefsEditor = RadioSettings.getStore(context);
                try {
                    prefsEditor.put("userSettingSleepTime", sleepMinutes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // ok, cancel button
        Button okButton = (Button) view.findViewById(R.id.sleep_btn_ok);
        Button cancelButton = (Button) view.findViewById(R.id.sleep_btn_cancel);
        Button resetButton = (Button) view.findViewById(R.id.sleep_btn_reset);
        View.OnClickListener listenerDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sleep_btn_ok:
                    case R.id.sleep_btn_reset:
                        // Reset shares the OK path with minutes forced to 0. Zero cancels the
                        // sleep alarm and stores a sleep time of 0. Otherwise the time is now plus
                        // the minutes, so 45 minutes at 22:10 gives 22:55, which is scheduled and
                        // stored. Code 2000 then refreshes the drawer's timer row if it is open.
                        if (v.getId() == R.id.sleep_btn_reset) {
                            sleepMinutes = 0;
                        }
                        Calendar calendar = Calendar.getInstance();
                        if (sleepMinutes == 0) {
                            calendar.setTimeInMillis(0L);
                            AlarmSettingActivity.cancelSleepAlarm(getApplicationContext());
                        } else {
                            calendar.add(Calendar.MINUTE, sleepMinutes);
                            AlarmSettingActivity.setSleepAlarm(getApplicationContext(), calendar.getTimeInMillis());
                        }
                        System.out.println(calendar.getTimeInMillis());
                        System.out.printf("%tc%n", calendar);
                        RadioSettings.setSleepTime(getApplicationContext(), calendar.getTimeInMillis());
                        dialog.dismiss();
                        Handler handler = MainActivity.handlerRef.get();
                        if (handler != null) {
                            handler.sendEmptyMessage(2000);
                        }
                        break;
                    case R.id.sleep_btn_cancel:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        okButton.setOnClickListener(listenerDate);
        cancelButton.setOnClickListener(listenerDate);
        resetButton.setOnClickListener(listenerDate);
        dialog.setContentView(view);
        // On show, the saved minutes and Wi-Fi choice fill the controls. Reset is enabled, in the
        // theme's colour, only when a sleep time above 0 is stored; otherwise it is greyed out.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int minutes = RadioSettings.getStore(getApplicationContext()).get("userSettingSleepTime", 0);
                sleepSeekBar.setProgress(minutes);
                sleepMinutes = minutes;
                boolean isoffWifi = RadioSettings.getStore(getApplicationContext()).get("timerUpOffWiFi", false);
                offWifiBox.setChecked(isoffWifi);
                if (isoffWifi) {
                    offWifiBox.setText(android.R.string.yes);
                } else {
                    offWifiBox.setText(android.R.string.no);
                }
                if (RadioSettings.getSleepTime(getApplicationContext()) > 0L) {
                    resetButton.setEnabled(true);
                    int color;
                    if (RadioSettings.getCurrentTheme(getApplicationContext()) == 0) {
                        color = R.color.colorPrimary;
                    } else {
                        color = R.color.colorAccentNight;
                    }
                    resetButton.setTextColor(getResources().getColor(color));
                } else {
                    resetButton.setEnabled(false);
                    resetButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
            }
        });
        Button btn15 = (Button) view.findViewById(R.id.btn15);
        Button btn30 = (Button) view.findViewById(R.id.btn30);
        Button btn45 = (Button) view.findViewById(R.id.btn45);
        Button btn60 = (Button) view.findViewById(R.id.btn60);
        Button btn90 = (Button) view.findViewById(R.id.btn90);
        Button btn120 = (Button) view.findViewById(R.id.btn120);
        Button btn180 = (Button) view.findViewById(R.id.btn180);
        Button btn240 = (Button) view.findViewById(R.id.btn240);
        Button btnDecrement = (Button) view.findViewById(R.id.btnDecrement);
        Button btnIncrement = (Button) view.findViewById(R.id.btnIncrement);

        // Presets jump to fixed minutes, and the ±1 buttons step from the current progress;
        // SeekBar keeps the value inside its own range. sleepMinutes is saved instead of the local
        // value because setProgress updates it through the change listener before the save runs.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minuters = 0;
                switch (v.getId()) {
                    case R.id.btn15:
                        minuters = 15;
                        break;
                    case R.id.btn30:
                        minuters = 30;
                        break;
                    case R.id.btn45:
                        minuters = 45;
                        break;
                    case R.id.btn60:
                        minuters = 60;
                        break;
                    case R.id.btn90:
                        minuters = 90;
                        break;
                    case R.id.btn120:
                        minuters = 120;
                        break;
                    case R.id.btn180:
                        minuters = 180;
                        break;
                    case R.id.btn240:
                        minuters = 240;
                        break;
                    case R.id.btnDecrement:
                        minuters = sleepSeekBar.getProgress() - 1;
                        break;
                    case R.id.btnIncrement:
                        minuters = sleepSeekBar.getProgress() + 1;
                        break;
                }
                sleepSeekBar.setProgress(minuters);
                Context context = getApplicationContext();
                BasePrefs prefsEditor = RadioSettings.getStore(context);
                try {
                    prefsEditor.put("userSettingSleepTime", sleepMinutes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        btn15.setOnClickListener(listener);
        btn30.setOnClickListener(listener);
        btn45.setOnClickListener(listener);
        btn60.setOnClickListener(listener);
        btn90.setOnClickListener(listener);
        btn120.setOnClickListener(listener);
        btn180.setOnClickListener(listener);
        btn240.setOnClickListener(listener);
        btnDecrement.setOnClickListener(listener);
        btnIncrement.setOnClickListener(listener);

        // Sets the dialog width to 350 dp in pixels; a density of 3.0 gives 1050.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null)   {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            float d = getResources().getDisplayMetrics().density; //屏幕密度
            int width = (int)(350 * d);
            lp.width = width;
        }
        dialog.show();
    }

    /**
     * Updates the drawer rows for the sleep timer and the next alarm. With onlyIfDrawerOpen true,
     * as for code 2000, it does nothing while the drawer is closed; code 2001 passes false and
     * always updates.
     */
    public final void updateTimerLayouts(boolean onlyIfDrawerOpen) {
        if (onlyIfDrawerOpen) {
            if (drawerLayout == null || ! drawerLayout.isDrawerOpen(Gravity.START))
                return;
        }
        LinearLayout sleepLayout = null;
        try {
            System.out.println("Check sleeping setting");
            long timerTime = RadioSettings.getSleepTime(getApplicationContext());
            sleepLayout = (LinearLayout) drawerLayout.findViewById(R.id.sleepLayout);
            if (sleepLayout != null) {
                TextView textStatusSleep = (TextView) sleepLayout.findViewById(R.id.textSleepTime);
                if (timerTime > 0L) {
                    Calendar sleepCal = Calendar.getInstance();
                    sleepCal.setTimeInMillis(timerTime);
                    Calendar nowCal = Calendar.getInstance();
                    // A future sleep time shows as HH:MM:SS. A past one is treated as done: the
                    // stored time is set back to 0 and the row hidden.
                    if (sleepCal.getTimeInMillis() > nowCal.getTimeInMillis()) {
                        textStatusSleep.setText(String.format(Locale.US, "%tT", sleepCal));
                        sleepLayout.setVisibility(View.VISIBLE);
                    } else {
                        RadioSettings.setSleepTime(getApplicationContext(), 0L);
                        textStatusSleep.setText("");
                        sleepLayout.setVisibility(View.GONE);
                    }
                } else {
                    textStatusSleep.setText("");
                    sleepLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (sleepLayout != null) {
                sleepLayout.setVisibility(View.GONE);
            }
        }
        LinearLayout alarmLayout = null;
        try {
            System.out.println("Check Wakeup alarm setting");
            alarmLayout = (LinearLayout)drawerLayout.findViewById(R.id.alarmLayout);
            if (alarmLayout == null) {
                return;
            }
            // The alarm row stays invisible until its text is set. If the lookup throws, the row is
            // hidden.
            alarmLayout.setVisibility(View.INVISIBLE);
            TextView textStatusAlarm = (TextView)alarmLayout.findViewById(R.id.textAlarmTime);
            textStatusAlarm.setText(RadioHelper.getNextAlarmText(getApplicationContext()));
            alarmLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            if (alarmLayout != null) {
                alarmLayout.setVisibility(View.GONE);
            }
        }
    }

    public static void refreshAlarmAlerts(MainActivity activity, boolean onlyIfDrawerOpen) {
        activity.updateTimerLayouts(onlyIfDrawerOpen);
    }

    /**
     * Favorites backup for KitKat and later, with the same content and encryption as
     * exportFavorites. It is written through the content resolver in "w" mode to the picked uri,
     * and the success message shows that uri's path.
     */
    public final void exportFavoritesToUri(Uri uri)
    {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                return;
            }
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            List<FavoriteChannel> alltList = FavoriteChannelDao.getAllFavorites(this);
            Collections.sort(alltList, new FavoriteChannel.LstUpdateComparator());
            StringBuilder sbTemp = new StringBuilder();
            for (FavoriteChannel tmp : alltList) {
                sbTemp.append(tmp.getBackupData());
            }

            String tmpString = sbTemp.toString();
            fileOutputStream.write(AESCrypt.encrypt(getString(R.string.AESCrypt_key), tmpString).getBytes(StandardCharsets.UTF_8));
            fileOutputStream.close();
            parcelFileDescriptor.close();

            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(getString(R.string.backup_success) + "\r\n" + uri.getPath());
            builder.setNegativeButton(android.R.string.ok, noOpListener);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(R.string.backup_fail);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Alarm backup for KitKat and later, with the same content and encryption as exportAlarms,
     * written in "w" mode to the picked uri.
     */
    public final void exportAlarmsToUri(Uri uri)
    {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                return;
            }
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            ArrayList<AlarmItem> alltList = RadioHelper.getAllAlarms(MainActivity.this);
            StringBuilder sbTemp = new StringBuilder();
            for (AlarmItem item : alltList) {
                sbTemp.append(item.toRecordString());
            }

            String tmpString = sbTemp.toString();
            fileOutputStream.write(AESCrypt.encrypt(getString(R.string.AESCrypt_key), tmpString).getBytes(StandardCharsets.UTF_8));
            fileOutputStream.close();
            parcelFileDescriptor.close();

            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(getString(R.string.alarm_backup_success) + "\r\n" + uri.getPath());
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.exportfile);
            builder.setMessage(R.string.alarm_backup_fail);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        }

    }

    /**
     * Starts one ChannelSelectTask for the given channel id.
     */
    public final void selectChannelAsync(String channelId)
    {
        ChannelSelectParams pTaskParams = new ChannelSelectParams(getApplicationContext(), channelId);
        new ChannelSelectTask().execute(pTaskParams);
    }

    /**
     * Drawer menu handler. Each branch runs its action, then the drawer closes. Returning false
     * leaves the item unmarked as selected. Backups with no data show a toast and return early,
     * with the drawer left open.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_backup_alarms:
                ArrayList<AlarmItem> alarms = RadioHelper.getAllAlarms(getApplicationContext());
                if (alarms.size() == 0) {
                    RadioApplication.showShortToastRes(this, R.string.backup_without_data_hit);
                    return false;
                }
                // Before KitKat, the backup goes to a fixed file, and an existing file needs an
                // overwrite confirmation first. From KitKat on, the user picks a document, and
                // onActivityResult receives code 334.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    try {
                        File externalPath = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
                        if (!externalPath.exists()) {
                            externalPath.mkdir();
                        }
                        String filePath = externalPath.getAbsolutePath() + "/" + getResources().getString(R.string.backupAlarmFileName);
                        File file = new File(filePath);
                        if (file.exists()) {
                            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                            builder.setTitle(R.string.app_name);
                            builder.setIcon(R.drawable.question);
                            builder.setMessage(getString(R.string.alarm_overwrite_message));
                            builder.setNegativeButton(android.R.string.ok, alarmBackupListener);
                            builder.setPositiveButton(android.R.string.cancel, null);
                            builder.show();
                        } else {
                            exportAlarms();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backupAlarmFileName));
                        startActivityForResult(intent, 334);
                        RadioApplication.showLongToastRes(this, R.string.google_drive_overwrite_hit);
                    } catch (Exception e) {
                        RadioApplication.showShortToast(this, e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.nav_restore_alarms:
                // Before KitKat, alarms are read from the fixed RadioApp file and parsed the same
                // way as a code 335 result; from KitKat on, a picker returns 335.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    try {
                        File externalPath = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
                        File sourceFile = new File(externalPath.getAbsoluteFile() + "/" + getString(R.string.backupAlarmFileName));
                        FileInputStream fileInputStream = new FileInputStream(sourceFile);
                        System.out.println("From RadioApp Folder");

                        final int BUFFER_SIZE = 2048;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int offset;
                        while ((offset = fileInputStream.read(buffer)) != -1) {
                            baos.write(buffer, 0, offset);
                        }
                        String encryptedMsg = baos.toString("UTF-8");
                        String templText = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptedMsg);
                        String[] records = templText.split("\uff5c");
                        for (String record : records) {
                            try {
                                String[] values = record.split("\\|");
                                AlarmItem alarm = new AlarmItem();
                                alarm.alarmId = Integer.parseInt(values[0]);
                                alarm.hour = values[1];
                                alarm.minute = values[2];
                                alarm.week = values[3];
                                alarm.channelId = values[4];
                                alarm.state = values[5];
                                alarm.wifiEnabled = values[6];
                                alarm.recorderEnabled = values[7];
                                alarm.playTimes = values[8];
                                alarm.volume = values[9];
                                alarm.createDate = Long.parseLong(values[10]);

                                if (RadioHelper.getAlarm(getApplicationContext(), alarm.alarmId) == null) {
                                    RadioHelper.restoreAlarm(getApplicationContext(), alarm);
                                } else {
                                    RadioHelper.updateAlarm(getApplicationContext(), alarm);
                                }
                                selectChannelAsync(values[4]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        baos.close();
                        fileInputStream.close();
                        int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                        builder.setTitle(R.string.app_name);
                        builder.setIcon(R.drawable.exportfile);
                        builder.setMessage(R.string.alarm_restore_success);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(MainActivity.this.getString(R.string.custom_boot_receiver_action));
                                sendBroadcast(intent);
                                System.out.println("Restore alarm and reactive");
                                intent = new Intent(MainActivity.this, AlarmMainActivity.class);
                                startActivity(intent);
                            }
                        };
                        builder.setNegativeButton(android.R.string.ok, listener);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                        builder.setTitle(R.string.app_name);
                        builder.setIcon(R.drawable.exportfile);
                        builder.setMessage(getString(R.string.alarm_restore_fail) + "\r\n" + e.getMessage());
                        builder.setNegativeButton(android.R.string.ok, null);
                        builder.show();
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(intent, 335);
                    } catch (Exception e) {
                        RadioApplication.showShortToast(this, e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
            // Favorites backup follows the same two paths as alarms, with the picker returning
            // code 355.
            case R.id.nav_backup_favorites:
                List<FavoriteChannel> fdList = FavoriteChannelDao.getAllFavorites(this);
                if (fdList.size() == 0) {
                    RadioApplication.showShortToastRes(this, R.string.backup_without_data_hit);
                    return false;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    try {
                        File externalPath = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
                        if (!externalPath.exists()) {
                            externalPath.mkdir();
                        }
                        String filePath = externalPath.getAbsolutePath() + "/" + getResources().getString(R.string.backupFileName);
                        File file = new File(filePath);
                        if (file.exists()) {
                            int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                            builder.setTitle(R.string.app_name);
                            builder.setIcon(R.drawable.question);
                            builder.setMessage(getString(R.string.overwrite_message));
                            builder.setNegativeButton(android.R.string.ok, favoriteBackupListener);
                            builder.setPositiveButton(android.R.string.cancel, null);
                            builder.show();
                        } else {
                            exportFavorites();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.backupFileName));
                        startActivityForResult(intent, 355);
                        RadioApplication.showLongToastRes(this, R.string.google_drive_overwrite_hit);
                    } catch (Exception e) {
                        RadioApplication.showShortToast(this, e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
            // Before KitKat, the favorites restore looks first in the public Downloads folder and
            // then in RadioApp; from KitKat on, a picker returns 356.
            case R.id.nav_restore_favorites:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                try {
                    File externalPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile() + "/" + getString(R.string.backupFileName));
                    FileInputStream fileInputStream = null;
                    if (externalPath.exists()) {
                        fileInputStream = new FileInputStream(externalPath);
                        System.out.println("From Download Center");
                    } else {
                        externalPath = new File(Environment.getExternalStorageDirectory() + "/RadioApp");
                        if (!externalPath.exists()) {
                            externalPath.mkdir();
                        }
                        fileInputStream = new FileInputStream(externalPath.getAbsoluteFile() + "/" + getString(R.string.backupFileName));
                        System.out.println("From RadioApp Folder");
                    }
                    final int BUFFER_SIZE = 2048;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int offset;
                    while ((offset = fileInputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, offset);
                    }
                    String encryptedMsg = baos.toString("UTF-8");
                    String templText = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptedMsg);
                    List<FavoriteChannel> favoriteList = new ArrayList<FavoriteChannel>();
                    String[] records = templText.split("\uff5c");
                    for (String record : records) {
                        String[] fields = record.split(",");
                        FavoriteChannel channel = new FavoriteChannel();
                        channel.setCountryCode(fields[0]);
                        channel.setCategoryName(fields[1]);
                        channel.setChannelID(fields[2]);
                        channel.setChannelName(fields[3]);
                        channel.setChannelMMS("http://" + fields[2]);
                        channel.setChannelType(fields[5]);
                        favoriteList.add(channel);
                    }
                    baos.close();
                    fileInputStream.close();
                    BaseChannel favoriteCnahnel;
                    // Only favorites whose channel id is not stored yet are added.
                    for (FavoriteChannel tmp : favoriteList) {
                        favoriteCnahnel = FavoriteChannelDao.getFavoriteChannel(getApplicationContext(), tmp.getChannelID());
                        if (favoriteCnahnel == null) {
                            FavoriteChannelDao.addFavorite(getApplicationContext(), tmp);
                        }
                    }
                    refreshFavoriteFragment();
                    runChannelUpdate();
                    int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.drawable.exportfile);
                    builder.setMessage(R.string.restore_success);
                    builder.setNegativeButton(android.R.string.ok, refreshListener);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    int dialogTheme = ThemeUtils.getDialogTheme(getApplicationContext());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.drawable.exportfile);
                    builder.setMessage(getString(R.string.restore_fail) + "\r\n" + e.getMessage());
                    builder.setNegativeButton(android.R.string.ok, refreshListener);
                    builder.show();
                    }
                } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, 356);
                } catch (Exception e) {
                    RadioApplication.showShortToast(this, e.getMessage());
                    e.printStackTrace();
                }
                }
                break;
            case R.id.nav_battery_optimiz:
                checkBatteryOptimization();
                break;
            case R.id.nav_about:
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            // The channel list's selected group and child are reset to -1 before the country
            // picker opens.
            case R.id.nav_country:
                ChannelExpandableAdapter.selectedChild = -1;
                ChannelExpandableAdapter.selectedGroup = -1;
                showCountryDialog();
                System.out.println("--------nav_country");
                break;
            // Starts a ChannelSyncThread with the current handler, if one is registered.
            case R.id.nav_update_station:
                Handler handler = MainActivity.handlerRef.get();
                if (handler != null) {
                    new ChannelSyncThread(this, handler).start();
                }
                System.out.println("-------nav_update_station");
                break;
            // Prefilled suggestion email with the channel name and address labels, a description,
            // then the device, Android and app versions and the battery exemption state. It is
            // started only if some app handles the mailto intent.
            case R.id.nav_station_suggestion:
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    sendIntent.setData(Uri.parse("mailto:"));
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"suggestions@mail.example"});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.station_suggestion));
                    String model = android.os.Build.MODEL;
                    String manufacturer = android.os.Build.MANUFACTURER;
                    String androidReleaseVersion = android.os.Build.VERSION.RELEASE;
                    int androidReleaseVersionNumber = android.os.Build.VERSION.SDK_INT;
                    PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                    String appName = getString(R.string.app_name);
                    String versionName = pInfo.versionName;
                    int versionCode = pInfo.versionCode;
                    boolean isIgnoring = isIgnoringBatteryOptimization();
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            String.format(Locale.US, "%s%n%n%s%n%n%s%n%n%n%n%nDevice: %s %s%nAndroid Version: %s(%d)%nApp Version: %s %s(%d)%n%s: %s",
                                    getString(R.string.channel_name),
                                    getString(R.string.channel_mms),
                                    getString(R.string.station_suggestion_description),
                                    manufacturer, model, androidReleaseVersion, androidReleaseVersionNumber, appName, versionName, versionCode, String.format("%s %s", "APP", getString(R.string.battery_optimiz_menu)), isIgnoring ? getString(R.string.confirm_yes) : getString(R.string.confirm_no)));
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(sendIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Opens the store listing through the market scheme, falling back to the web URL from
            // resources.
            case R.id.nav_thumbs_up:
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_market_content) + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_market_url) + appPackageName)));
                }
                break;
            // State "C" opens EqualizerActivity; every other state opens EqualizerVitamioActivity.
            case R.id.nav_equalizer:
                String playState = RadioSettings.getPlayState(this.getApplicationContext());
                if (playState.equals("C")) {
                    intent = new Intent(this, EqualizerActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, EqualizerVitamioActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.nav_alarm_play:
                intent = new Intent();
                intent.setClass(this, AlarmMainActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_shared_radio:
                startActivity(Intent.createChooser(createShareIntent(), getString(R.string.shared_radio_app_chooser)));
                break;
            case R.id.nav_action_setting:
                intent = new Intent(MainActivity.this, RadioSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_sleep_timer:
                showSleepTimerDialog();
                break;
        }
        drawerLayout.closeDrawers();

        return false;
    }

    /**
     * Posts status codes for the current state. "P" sends 306, plus 7000 when isRefresh is true;
     * "A" sends 304; "H" sends 299. Other states send nothing.
     */
    public final void sendStateMessage(boolean isRefresh)   {
        try {
            Handler handler = handlerRef.get();
            if (handler != null) {
                String playState = RadioSettings.getPlayState(getApplicationContext());
                if (playState.equals("P")) {
                    handler.sendEmptyMessage(306);
                    if (isRefresh) {
                        handler.sendEmptyMessage(7000);
                    }
                } else if (playState.equals("A")) {
                    handler.sendEmptyMessage(304);
                } else if (playState.equals("H")) {
                    handler.sendEmptyMessage(299);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remembers the tab so onDestroy can save whether favorites was last shown.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        System.out.println("Fragment Position:" + tab.getPosition());
        currentTabPosition = tab.getPosition();
        System.out.println("TabPos: " + currentTabPosition);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Turns seconds into "hh:mm:ss". 3725 gives 62 minutes and 5 seconds, then 1 hour and 2
     * minutes, so "01:02:05". Hours are not wrapped, so 90000 gives "25:00:00".
     */
    public String formatDuration(int duration) {
        long hours = 0, minutes = 0, seconds = 0;
        try {
            seconds = duration;
            minutes = seconds / 60;
            seconds = Math.round(seconds % 60);
            hours = minutes / 60;
            minutes = Math.round(minutes % 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format(Locale.getDefault(),"%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Gets the channel fragment at pager position 0, reloads its adapter data, notifies the list,
     * and then passes the flag to refreshChannelList. Code 8006 passes true and 8001 passes false.
     * Before the fragment or adapter exists, the call only logs.
     */
    public void refreshChannelFragment(boolean action) {
        try {
            ChannelFragment channelFragment = (ChannelFragment)this.pagerAdapter.getFragment(0);
            if (channelFragment != null) {
                System.out.println("ChannelFragment from MainActivity");
                ChannelExpandableAdapter channelExpandableListViewAdapter = channelFragment.channelAdapter;
                if (channelExpandableListViewAdapter != null) {
                    channelExpandableListViewAdapter.refreshChannelData();
                    channelExpandableListViewAdapter.notifyDataSetChanged();
                    channelFragment.refreshChannelList(action);
                } else {
                    System.out.println("----channelExpandableListViewAdapter is null");
                }
            } else {
                System.out.println("ChannelFragment is not initialized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
