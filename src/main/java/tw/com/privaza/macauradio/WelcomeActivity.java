/*
 * Startup screen for the radio app. It applies the saved theme and sends first-run users to the
 * theme-choice screen. Otherwise it shows the version, records device data into RecordStorage, and
 * checks storage permission before starting a channel-sync worker thread. That worker reports
 * progress and completion as messages to ActivityHandler on the main thread, which moves the
 * progress bar and finally opens MainActivity. On resume it checks whether the soonest enabled
 * alarm still has a scheduled broadcast and, if not, sends a broadcast to reset alarms.
 */
package tw.com.privaza.macauradio;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import base.util.RadioHelper;

import app.alarm.ThemeUtils;
import app.alarm.RecordStorage;
import app.alarm.AlarmItem;
import app.alarm.CalendarAlarm;
import app.alarm.HostResolver;
import app.stream.ChannelSyncThread;
import app.prefs.RadioSettings;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import tw.com.privaza.macauradio.controller.TimerBroadcastReceiver;

/**
 * Splash activity. messageHandler must exist before checkChannelUpdate runs, because both sync
 * thread variants post their progress and completion through it.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Turns numeric message codes from background threads into UI actions on the thread whose
     * looper it was created on. onCreate creates it on the main thread, so the progress widgets
     * are touched from the UI thread only.
     */
    public static class ActivityHandler extends Handler {
        /**
         * Weak reference, so queued or delayed messages do not keep a destroyed activity alive.
         * Once the activity is collected, handleMessage drops every message.
         */
        public WeakReference<WelcomeActivity> activityRef;

        public ActivityHandler(WelcomeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                switch (msg.what) {
                    // 201 shows the progress dialog only when the activity is not finishing and
                    // the dialog exists but is hidden. The dialog stays null on the first-run path
                    // of onCreate.
                    case 201:
                        if (!activity.isFinishing() && activity.progressDialog != null && !activity.progressDialog.isShowing()) {
                            activity.progressDialog.show();
                        }
                        break;
                    // 202 hides the dialog if it is visible. Breaking or returning here has the
                    // same effect, since nothing follows the switch.
                    case 202:
                        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                            activity.progressDialog.dismiss();
                            break;
                        }
                        return;
                    // 301 carries the progress value in arg1. For example, the offline path sends
                    // 1 through 14, and the reachable-host path sends 7.
                    case 301:
                        activity.progressBar.setProgress(msg.arg1);
                        return;
                    // Both 302 and 400 end the splash by opening MainActivity. The sync thread
                    // sends 302 when the host is unreachable or the check fails.
                    case 302:
                    case 400:
                        navigateToMain(activity);
                        return;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Created in onCreate's finally block, so it is set even when setup throws or the first-run
     * redirect returns early.
     */
    public Handler messageHandler = null;
    /**
     * Built only on the non-first-run path of onCreate. It is never shown here directly: message
     * 201 shows it and 202 dismisses it.
     */
    public ProgressDialog progressDialog = null;
    public ProgressBar progressBar = null;

    /**
     * Static entry point so the static nested handler can reach the activity's instance method.
     */
    public static void navigateToMain(WelcomeActivity activity) {
        activity.openMainActivity();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API levels 21 up to but not including 25, this clears the night-mode bits from uiMode
        // before the override configuration is applied. Other versions pass the configuration
        // through unchanged.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT<Build.VERSION_CODES.N_MR1) {
            overrideConfiguration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Returns the assets of the activity's current Resources object rather than the default
     * lookup.
     */
    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it. A stored theme of 1 selects the night full-screen style, and any other value
        // selects the day style.
        if (RadioSettings.getCurrentTheme(this) != 1)
            setTheme(R.style.AppThemeNoActionBarFullScreen);
        else
            setTheme(R.style.AppThemeNoActionBarFullScreenNight);

        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_welcome);

        // Set Country code
        String cc = RadioSettings.getCountryCode(getApplicationContext());
        // Seeds the countryCode preference from the app's string resource when the stored code is
        // empty, so later reads find a default.
        if(cc == "") {
            Context appContext = this.getApplicationContext();
            String countryCode = this.getResources().getString(R.string.sharedPreferenceCountryCode);
            RadioSettings.getStore(appContext).putString("countryCode", countryCode);
        }

        try{
            // The flag defaults to true, so a fresh install goes to ChoiceThemeActivity and this
            // activity finishes. The finally block still creates messageHandler, but the return
            // skips the permission check and sync below.
            if( RadioSettings.getStore(getApplicationContext()).getBoolean("firstChannelUpdate", true) ){

                Intent intent = new Intent( this, ChoiceThemeActivity.class );
                startActivity(intent);
                finish();
                return;

            } else {
                // If the package lookup fails, the version label is left blank rather than failing
                // startup.
                TextView tvw = (TextView) this.findViewById(R.id.textviewVersion);
                try {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    tvw.setText(versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    tvw.setText("");
                }

                // Fills the RecordStorage fields before any sync starts.
                WelcomeActivity.updateUserData(this);

                int dialogTheme = ThemeUtils.getDialogTheme(this);
                progressDialog = new ProgressDialog(WelcomeActivity.this, dialogTheme);
                progressDialog.setTitle( R.string.app_name );
                progressDialog.setIcon( R.mipmap.ic_launcher );
                progressDialog.setMessage(this.getResources().getString(R.string.first_time_running));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Runs on every path, including exceptions and the early return, so later code can
            // send messages to the handler.
            messageHandler = new ActivityHandler(this);
        }

        try {
            progressBar = (ProgressBar) findViewById(R.id.progressBar2);
            // When permission is still missing, checkStoragePermission shows a dialog and returns
            // false. The sync then starts from onRequestPermissionsResult instead of here.
            if(checkStoragePermission())
                checkChannelUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        try {
            // Dismissing a visible dialog before the activity goes away avoids a leaked-window
            // error from the window manager.
            if( this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Request code 3 matches the storage request in checkStoragePermission. This branch only
        // logs the results when both of the first two grants succeeded.
        if(requestCode==3){
            if (grantResults.length >= 2) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                    for (int i = 0; i < permissions.length; i++) {
                        System.out.println("Permission: " + permissions[i] + "was " + grantResults[i]);
                    }
                }
            }
        }
        // Called for every request result, granted or denied, so startup continues to the channel
        // check either way.
        checkChannelUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Only enabled alarms are considered. With none, there is nothing to verify and no
            // reset is sent.
            ArrayList<AlarmItem> alarmList = RadioHelper.getEnabledAlarms(this);
            String[] categoryArray = getResources().getStringArray(R.array.alarmCategory);
            if(alarmList == null || alarmList.size() == 0)
                return;

            // If the soonest alarm still has its pending broadcast, the alarm is left alone.
            // Otherwise the reset broadcast is sent.
            if( this.hasActiveAlarm(alarmList, categoryArray) ) {
                System.out.println("Alarm is already active");

                // On API 21 and above, a second check asks AlarmManager for the next alarm clock.
                // A missing alarm clock triggers a reset even though a matching pending broadcast
                // was found. Below API 21 nothing further happens.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();

                    if(alarmClockInfo != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(alarmClockInfo.getTriggerTime());

                        System.out.printf("Alarm active time: %tc%n", calendar);
                    } else {
                        this.resetAlarm();
                    }
                }

            } else {
                this.resetAlarm();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * finish() removes the splash from the back stack, so Back from MainActivity does not return
     * here.
     */
    public final void openMainActivity() {
        Intent it = new Intent( this, MainActivity.class );
        startActivity(it);
        finish();
    }

    /**
     * Returns true when work that needs storage may proceed now. It returns false after showing a
     * dialog, in which case the continuation arrives through onRequestPermissionsResult. Below API
     * 23, permissions are granted at install time, so it returns true.
     */
    public boolean checkStoragePermission() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            int extDirState = RadioSettings.getRecorderPathState(this.getApplicationContext());
            // A recorder path state of 2 skips the runtime permission check entirely.
            if( extDirState == 2 )
                return true;

            // Both read and write must be granted. One granted permission alone still leads to the
            // dialog.
            int readPermission = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
            int writePermission = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");

            if(readPermission == PackageManager.PERMISSION_GRANTED &&
                writePermission == PackageManager.PERMISSION_GRANTED ) {
                return true;
            } else {
                // We need permission

                int dialogTheme = ThemeUtils.getDialogTheme(this);
                // The dialog is not cancelable, so the user can only continue through OK, which
                // issues the request with code 3.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, dialogTheme);
                dialog = dialog.setTitle( R.string.app_name);
                dialog = dialog.setMessage(R.string.storagePermission_hit);
                dialog = dialog.setIcon(R.mipmap.ic_launcher);
                dialog = dialog.setCancelable(false);
                dialog = dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* Request permission */
                        ActivityCompat.requestPermissions(WelcomeActivity.this,
                                new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                3);
                    }
                });
                dialog.show();

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Sends a broadcast with the action named by the custom_boot_receiver_action string. Any
     * receiver registered for that action handles the rescheduling.
     */
    public final void resetAlarm() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.custom_boot_receiver_action));
        sendBroadcast(intent);

        System.out.println("Resetting Alarm to active");
    }

    /**
     * Chooses between two sync paths using the channelUpdate flag in the "ChannelSettting"
     * preferences. The first run stamps check dates and starts a plain ChannelSyncThread. Later
     * runs start a subclass that probes the service host first. Both threads report back through
     * messageHandler. Any failure while setting up is only printed.
     */
    public final void checkChannelUpdate()
    {
        try {
            boolean isUpdated = false;
            SharedPreferences settings = getSharedPreferences("ChannelSettting", Context.MODE_PRIVATE);
            isUpdated = settings.getBoolean("channelUpdate", false);
            if(!isUpdated)
            {
                //save first time
                String currentDateTime = "";

                // Seconds are fixed at 00 and the time is in UTC. For example, a current time of
                // 09:05:41 UTC formats as yyyy-MM-dd 09:05:00, and the space is then replaced,
                // giving yyyy-MM-ddT09:05:00.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                currentDateTime = formatter.format(new Date());
                currentDateTime = currentDateTime.replace(" ", "T");

                RadioSettings.RadioPrefs channelStore = RadioSettings.getStore(this.getApplicationContext());
                try {
                    // The same UTC stamp goes to both channelCheckDate and favoriteCheckDate. Each
                    // write has its own try, so one failure does not block the other.
                    channelStore.putString("channelCheckDate", currentDateTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RadioSettings.RadioPrefs favoriteStore = RadioSettings.getStore(this.getApplicationContext());
                try {
                    favoriteStore.putString("favoriteCheckDate", currentDateTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("----UTCTIME: " + currentDateTime);

                // Setting the flag means the next launch takes the host-probe branch instead of
                // repeating this stamping.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("channelUpdate", true);
                editor.apply();

                //sync channel
                ChannelSyncThread channelSyncThread = new ChannelSyncThread(this, messageHandler);
                // The first-run thread gets the activity itself as its context, while the
                // later-run thread gets the application context.
                channelSyncThread.start();
            } else {
                // Anonymous subclass that replaces run(). It reaches messageHandler through the
                // enclosing activity, so messages go to the main-thread handler.
                ChannelSyncThread channelSyncThread = new ChannelSyncThread(this.getApplicationContext(), messageHandler) {
                    @Override
                    public void run()
                    {
                        try {
                            // Reachable host: the bar jumps to 7, and the inherited checkUpdates()
                            // continues the sync from there.
                            if (HostResolver.hostResolvable(getString(R.string.radioserviceHost))) {
                                Message msg;
                                msg = new Message();
                                msg.what = 301;
                                msg.arg1 = 7;
                                WelcomeActivity.this.messageHandler.sendMessage(msg);

                                checkUpdates();
                            } else {
                                // host not reachable: step the progress bar, then go on to the main screen
                                try {
                                    int i;
                                    // Unreachable host: the bar steps through 1 to 14 at 100 ms
                                    // per step, about 1.4 seconds in total.
                                    for (i = 1; i <= 14; i++) {
                                        Message msg;

                                        msg = new Message();
                                        msg.what = 301;
                                        msg.arg1 = i;
                                        WelcomeActivity.this.messageHandler.sendMessage(msg);

                                        Thread.sleep(100);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        // In a finally block, so an interrupted sleep still sends
                                        // 302 and leaves the splash.
                                        WelcomeActivity.this.messageHandler.sendEmptyMessage(302);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();

                            try {
                                // Any failure in the probe or in checkUpdates also sends 302, so
                                // startup does not stall on the splash.
                                WelcomeActivity.this.messageHandler.sendEmptyMessage(302);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                };
                channelSyncThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, taking any Context, and fills process-wide static fields in RecordStorage. Every
     * failure is swallowed with a printed message.
     */
    public static void updateUserData(Context context)
    {
        try{
            String deviceLanguage = Locale.getDefault().getLanguage();
            String deviceCountry = Locale.getDefault().getCountry();

            String localUUID;
            RadioSettings.RadioPrefs store = RadioSettings.getStore(context);
            // The device ID is generated once and then persisted under deviceUniqueID, so later
            // launches reuse the same value. If the write throws, the new ID is still used for
            // this run.
            localUUID = store.getString("deviceUniqueID", null);

            if( localUUID == null ) {
                try {
                    localUUID = UUID.randomUUID().toString();
                    store.putString("deviceUniqueID", localUUID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int sdkVersion = Build.VERSION.SDK_INT;

            // Defaults to "0.0" when the package lookup fails.
            String versionName = "0.0";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }

            //LOcale timezone
            TimeZone tz = Calendar.getInstance().getTimeZone();

            // The assignments come after all reads, so a failure while reading leaves the previous
            // RecordStorage values untouched.
            RecordStorage.deviceLanguage = deviceLanguage;
            RecordStorage.deviceCountry = deviceCountry;
            RecordStorage.deviceUuid = localUUID;
            RecordStorage.sdkVersion = sdkVersion;
            RecordStorage.versionName = versionName;
            // Combines the zone ID and its display name with an @ sign. For example, the UTC zone
            // gives "UTC@Coordinated Universal Time".
            RecordStorage.timeZone = String.format("%s@%s", tz.getID(), tz.getDisplayName());

        } catch(Exception e){
            System.out.println("update user data fail");
        }
    }

    /**
     * We check var AlarmOnce custom to judge whether a pendingintent/alarm scheduled or not.
     */
    public boolean hasActiveAlarm(ArrayList<AlarmItem> alarmList, String[] categoryArray) {
        // Works out each enabled alarm's next firing and collects them in a TreeSet ordered by
        // CalendarAlarm. It then checks only the first entry's PendingIntent. It returns false on
        // an empty list, a non-numeric hour or minute, a categoryArray with fewer entries than
        // needed, or an empty set.
        TreeSet<CalendarAlarm> treeSet = new TreeSet<CalendarAlarm>();

        if(alarmList == null || alarmList.size() == 0)
            return false;

        try {
            for (AlarmItem ai : alarmList) {

                //now add our alarm to treeset depending on active weeks
                int hour = Integer.parseInt(ai.hour);
                int minute = Integer.parseInt(ai.minute);

                // Today's date at the alarm's hour and minute. Seconds and milliseconds keep their
                // current values.
                Calendar calendar_alarm = Calendar.getInstance();
                calendar_alarm.setTimeInMillis(System.currentTimeMillis());
                calendar_alarm.set(Calendar.HOUR_OF_DAY, hour);
                calendar_alarm.set(Calendar.MINUTE, minute);

                Calendar calendar_today = Calendar.getInstance();
                // Calendar numbers Sunday as 1 through Saturday as 7. Subtracting 1 and mapping 0
                // to 7 gives Monday=1 through Sunday=7, the same numbering as the day_differ
                // targets.
                int day_of_week = (calendar_today.get(Calendar.DAY_OF_WEEK) - 1);
                if (day_of_week == 0)
                    day_of_week = 7;

                // A non-blank week string means a repeating alarm. Its comma-separated tokens are
                // matched against categoryArray indexes 0 to 6, which are taken as Monday to
                // Sunday. Unknown tokens set no flag.
                if(ai.week!=null && ai.week.trim().length()!=0) {
                    String arr_week[] = ai.week.split(",");

                    boolean flag_mon = false;
                    boolean flag_tue = false;
                    boolean flag_wed = false;
                    boolean flag_thursday = false;
                    boolean flag_fri = false;
                    boolean flag_sat = false;
                    boolean flag_sun = false;

                    for (String week : arr_week) {
                        if (week.equals(categoryArray[0])) {
                            flag_mon = true;
                        } else if (week.equals(categoryArray[1])) {
                            flag_tue = true;
                        } else if (week.equals(categoryArray[2])) {
                            flag_wed = true;
                        } else if (week.equals(categoryArray[3])) {
                            flag_thursday = true;
                        } else if (week.equals(categoryArray[4])) {
                            flag_fri = true;
                        } else if (week.equals(categoryArray[5])) {
                            flag_sat = true;
                        } else if (week.equals(categoryArray[6])) {
                            flag_sun = true;
                        }
                    }

                    // day_differ: days from today (1 = Monday ... 7 = Sunday) to the selected weekday

                    // alarm time still ahead today: today itself counts
                    if (calendar_alarm.getTimeInMillis() > calendar_today.getTimeInMillis()) {

                        // The alarm time is still ahead today, so the same weekday counts as
                        // offset 0. Otherwise the offset is target minus today, or 7 minus today
                        // plus target when wrapping. For example, today Wednesday (3) gives Monday
                        // 7-3+1=5 and Wednesday 0.
                        if (flag_mon) {
                            int day_differ = 1;
                            if (day_differ >= day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[0], ai));
                        }
                        if (flag_tue) {
                            int day_differ = 2;
                            if (day_differ >= day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[1], ai));
                        }
                        if (flag_wed) {
                            int day_differ = 3;
                            if (day_differ >= day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[2], ai));
                        }
                        if (flag_thursday) {
                            int day_differ = 4;
                            if (day_differ >= day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[3], ai));
                        }
                        if (flag_fri) {
                            int day_differ = 5;
                            if (day_differ >= day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[4], ai));
                        }
                        if (flag_sat) {
                            int day_differ = 6;
                            if (day_differ >= day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[5], ai));
                        }
                        if (flag_sun) {
                            int day_differ = 7;
                            if (day_differ >= day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[6], ai));
                        }
                    }
                    // alarm time already passed today: today's weekday moves to next week
                    else {

                        // The time has already passed today, so the strict > pushes the same
                        // weekday a full week ahead. For example, today Wednesday (3) gives
                        // Wednesday 7-3+3=7 and Friday 5-3=2.
                        if (flag_mon) {
                            int day_differ = 1;
                            if (day_differ > day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[0], ai));
                        }
                        if (flag_tue) {
                            int day_differ = 2;
                            if (day_differ > day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[1], ai));
                        }
                        if (flag_wed) {
                            int day_differ = 3;
                            if (day_differ > day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[2], ai));
                        }
                        if (flag_thursday) {
                            int day_differ = 4;
                            if (day_differ > day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[3], ai));
                        }
                        if (flag_fri) {
                            int day_differ = 5;
                            if (day_differ > day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[4], ai));
                        }
                        if (flag_sat) {
                            int day_differ = 6;
                            if (day_differ > day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                day_differ = (Math.abs(day_of_week - 7) + day_differ);
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[5], ai));
                        }
                        if (flag_sun) {
                            int day_differ = 7;
                            if (day_differ > day_of_week) {
                                day_differ = day_differ - day_of_week;
                            } else {
                                // For Sunday, the else case is reached only when today is Sunday
                                // (7), where this gives 0+7=7, the same next-week result as the
                                // other days.
                                day_differ = Math.abs(day_differ - day_of_week) + day_differ;
                            }
                            treeSet.add(AlarmSettingActivity.createWeeklyAlarm(
                                    AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                    categoryArray[6], ai));
                        }
                    }
                } else {//only once
                    // A one-time alarm fires later today when its time is still ahead.
                    if (calendar_alarm.getTimeInMillis() > calendar_today.getTimeInMillis()) {
                        treeSet.add(AlarmSettingActivity.createAlarm(
                                AlarmSettingActivity.calcAlarmCalendar(hour, minute, 0),
                                "once", true, ai));
                    }
                    else {
                        // Today+1 always exceeds today, so this always yields an offset of 1,
                        // meaning tomorrow. For example, Friday (5) becomes 6-5=1.
                        int day_differ = day_of_week;
                        day_differ = day_differ + 1;
                        if (day_differ > day_of_week) {
                            day_differ = day_differ - day_of_week;
                        } else {
                            day_differ = day_differ + Math.abs(day_of_week - 7);
                        }
                        treeSet.add(AlarmSettingActivity.createAlarm(
                                AlarmSettingActivity.calcAlarmCalendar(hour, minute, day_differ),
                                "once", true, ai));
                    }
                }
            }

            // first() throws when no entry was added, for instance when no week token matched. The
            // catch then returns false.
            CalendarAlarm ca = treeSet.first();//current active alarm
            AlarmItem nextAlarm = ca.info;//AlarmItem

            boolean alarmActive = false;
            //check if alarm has repeated days(weeks)
            if(nextAlarm.week!=null && nextAlarm.week.trim().length()!=0 ){
                // The soonest alarm's own week string decides which PendingIntent shape to look
                // for.
                alarmActive = this.hasPendingAlarmIntent(categoryArray, nextAlarm);
            } else {
                alarmActive = this.hasOnceAlarmIntent(nextAlarm);
            }

            return alarmActive;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //check repeated week pendingIntent
    public boolean hasPendingAlarmIntent(String[] categoryArray, AlarmItem currentAlarm) {
        // Probes each weekday category in turn and stops at the first PendingIntent that exists.
        boolean alarmUp = false;

        for (String category : categoryArray) {
            Intent alarmIntent = new Intent(this, TimerBroadcastReceiver.class);
            alarmIntent.putExtra("AlarmFlag", true);
            alarmIntent.putExtra("AlarmOnce", false);//false - repeats on weekdays
            alarmIntent.putExtra("_id", currentAlarm.alarmId);
            // PendingIntent matching ignores extras. Only the receiver component, this category
            // (weekday name plus createDate) and request code 399 decide whether an existing
            // broadcast is found.
            alarmIntent.addCategory(category + currentAlarm.createDate);
            // With FLAG_NO_CREATE, null means no such broadcast is currently registered, and
            // nothing new is created.
            PendingIntent pi = PendingIntent.getBroadcast(this, 399, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            alarmUp = pi != null;

            if (alarmUp)
                break;
        }

        System.out.println("check alarm>>" + currentAlarm + " , " + alarmUp);

        return alarmUp;
    }

    //check once(without repeat week) alarmIntent
    public boolean hasOnceAlarmIntent(AlarmItem currentAlarm) {
        // Same lookup as the repeating case, but with the fixed "once" category prefix and request
        // code 499. One probe suffices.
        Intent alarmIntent = new Intent(this, TimerBroadcastReceiver.class);
        alarmIntent.putExtra("AlarmFlag", true);
        alarmIntent.putExtra("AlarmOnce", true);//true means occasional only once alarm
        alarmIntent.putExtra("_id", currentAlarm.alarmId);
        alarmIntent.addCategory("once" + currentAlarm.createDate);
        PendingIntent pi = PendingIntent.getBroadcast(this, 499, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        boolean alarmUp = pi != null;

        System.out.println("check alarm>>once " + " , " + currentAlarm + " , " + alarmUp);

        return alarmUp;
    }
}
