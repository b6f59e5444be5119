/*
 * Handles one timer broadcast in one of three ways, chosen by intent extras: cancel, alarm wake-up
 * or sleep-timer expiry. An alarm looks up the stored alarm by _id, saves its favorite station as
 * the play info, then under a short screen wake lock schedules a sleep time, records volumes,
 * resets recorder and retry state, and hands off to NetworkChangeReceiver, enabling Wi-Fi if the
 * alarm asks. A sleep expiry clears the sleep time, starts the sleep flow, waits three seconds and
 * may turn Wi-Fi off. Every path posts message 2000 to MainActivity.
 */
package tw.com.privaza.macauradio.controller;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import base.util.RadioHelper;

import lib.core.prefs.BasePrefs;

import app.alarm.AlarmItem;
import app.alarm.FavoriteChannelDao;
import app.alarm.NetworkUtils;

import app.prefs.RadioSettings;

import java.util.Calendar;

import tw.com.privaza.macauradio.AlarmSettingActivity;
import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.R;

public class TimerBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * Acts only when the timerUpOffWiFi setting is true, defaulting to false when unset; called
	 * from the sleep path's finally block.
	 */
	public final void turnOffWifiIfSet(Context context) {
		//Turn off wifi when wifi auto off is enabled in settings.
		if (RadioSettings.getStore(context).getBoolean("timerUpOffWiFi", false)) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			System.out.println("Set WiFi Disabled");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		System.out.println("Times Up");

		//For disable flow.
		if(intent.getBooleanExtra("cancelFlag", false)){
			// Checked before AlarmFlag, so a cancel intent changes no settings even if AlarmFlag
			// is also set.
			MainActivity.postMessage(2000);
			return;
		}

		if(intent.getBooleanExtra("AlarmFlag", false)) {
			System.out.println("AlarmFlag->Receiver True");

			//Get station
			int alarmId = intent.getIntExtra("_id", 0);
			// A missing _id extra falls back to 0.
			AlarmItem alarmItem = RadioHelper.getAlarm(context,alarmId);
			// An _id that matches no alarm (deleted since it was armed) finds no station below.
			String stationId = alarmItem == null ? null : alarmItem.channelId;
			// Becomes true only after the play info is saved; any exception during lookup leaves
			// it false and leads to the "station can't found" branch.
			boolean isPlay = false;

			//Play channel.
			try {
				//Get the favorite channel.
				BaseChannel wantStation = FavoriteChannelDao.getFavoriteChannel(context,stationId);
				if (wantStation != null) {
					//Save play position (1-based, as getFavoriteAt reads it).
					final int indexOfFavorite = FavoriteChannelDao.indexOfFavorite(context,wantStation.getChannelID());
					// Example: the first favorite, at index 0, is stored as position 1.
					RadioSettings.setFavoritePosition(context, indexOfFavorite + 1);

					//Save channel to prefs.
					RadioSettings.savePlayInfo(context, "R",
							wantStation.getChannelMMS(), wantStation.getChannelName(),wantStation.getChannelType(),wantStation.getChannelID());
					isPlay = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			//Check play or not play.
			if(isPlay) {

				PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
				// The tag is the current time, so each lock gets its own tag; ON_AFTER_RELEASE,
				// absent on the sleep path, keeps the screen lit briefly after release.
				final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |	PowerManager.ON_AFTER_RELEASE, String.valueOf(System.currentTimeMillis()));
				if (wakeLock != null){
					if (wakeLock.isHeld()){
						wakeLock.release();
					}
					// Times out after 6 seconds; the finally block releases it sooner if the work
					// finishes first.
					wakeLock.acquire(6000);
				}
				try {
					//Set playTime.
					try {
						// playTimes is in minutes.
						int playTimes = Integer.parseInt(alarmItem.playTimes);

						// Example: playTimes "30" at 07:00 stores 07:30 as the sleep time and arms
						// a sleep alarm for it; zero, negative or non-numeric values schedule
						// nothing.
						if(playTimes > 0) {
							//Set sleepTime.
							Calendar sleepTimer = Calendar.getInstance();
							sleepTimer.add(Calendar.MINUTE, playTimes);

							RadioSettings.setSleepTime(context,sleepTimer.getTimeInMillis());

							AlarmSettingActivity.setSleepAlarm(context, sleepTimer.getTimeInMillis());
						}
						else{
							System.out.println("sleepTime less than 0");
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					//Set Volume
					int alarmVolume = Integer.parseInt(alarmItem.volume);

					// Negative volumes are stored as 0; a non-numeric volume throws to the outer
					// catch, skipping every later step while still releasing the wake lock.
					if (alarmVolume>=0) {
						RadioSettings.setCurrentAlarmVolume(context,alarmVolume);
					}else{
						RadioSettings.setCurrentAlarmVolume(context,0);
					}

					try {
						int currentVolume = RadioHelper.getSystemVolume(context)[0];
						BasePrefs editor = RadioSettings.getStore(context);
						try {
							editor.put("currentVolume", currentVolume);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						editor = RadioSettings.getStore(context);
						try {
							editor.put("alarmVolumeChange", true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					RadioHelper.setSystemVolume(context,0);

					//Reset Recorder.
					RadioSettings.setRecorderFileName(context,null);

					//Reset reconnection count.
					RadioSettings.setReconnectionCount(context, 0);

					RadioSettings.setRetryFlag(context,true);

					//Set Alarm Wake Up State.
					BasePrefs editor = RadioSettings.getStore(context);
					try {
						editor.put("alarmWakeupState", true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					//Recorder
					if(Boolean.parseBoolean(alarmItem.recorderEnabled)){
						RadioSettings.setRecorderOn(context,true);

						System.out.println("AutoRecorderEnabled");
						NetworkChangeReceiver.startWithInitFlag(context);
					}
					else{
						NetworkChangeReceiver.startWithInit(context);
					}

					//Set wifi.
					if(!NetworkUtils.isWifiEnabled(context)&&Boolean.parseBoolean(alarmItem.wifiEnabled)){
						try {
							Thread.sleep(3000);
							//Maybe throw exception.
							NetworkUtils.enableWifi(context);
						} catch (Exception ex) {
							System.out.println("------call wifi enable throw exception:"+ex.getMessage());
							ex.printStackTrace();
						}
						System.out.println("------Wait WiFi enabled.");
					}else if(NetworkUtils.isNetworkAvailable(context)) {
						System.out.println("------Wifi or 3/4G is already enabled.");
					}else{
						System.out.println("------Network not connect.");
					}

					//After finish AlarmOnce switch.
					if(intent.getBooleanExtra("AlarmOnce", false)){
						// A one-shot alarm is saved as disabled after it fires.
						alarmItem.state = "false";
						RadioHelper.updateAlarm(context,alarmItem);
					}

					System.out.println("AlarmFlag->Receiver RadioPlay");

				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally{
					if (wakeLock != null){
						wakeLock.release();
					}
				}

			}else{
				System.out.println("station can't found");
			}
			// Runs whether or not a station was found, and is followed by a TimerUp broadcast to
			// BootReceiver.
			MainActivity.postMessage(2000);
			//Notify BootReceiver that the timer is up.
			Intent setBootIntent = new Intent(context,BootReceiver.class);
			setBootIntent.setAction(context.getString(R.string.custom_boot_receiver_action));
			setBootIntent.putExtra("TimerUp", true);
			context.sendBroadcast(setBootIntent);

		}
		else{
			PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
			final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, String.valueOf(System.currentTimeMillis()));
			if (wakeLock != null){
				if (wakeLock.isHeld()){
					wakeLock.release();
				}
				wakeLock.acquire(6000);
			}

			System.out.println("AlarmFlag->Receiver False");
			// Resets the stored sleep time to 0 before the sleep flow starts.
			RadioSettings.setSleepTime(context,0L);

			NetworkChangeReceiver.startSleep(context);
			try {
				Thread.sleep(3000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			finally{
				// Runs in finally, so the Wi-Fi check and lock release happen even if the 3-second
				// pause is interrupted.
				turnOffWifiIfSet(context);
				if (wakeLock != null){
					wakeLock.release();
				}
			}

			MainActivity.postMessage(2000);

		}

	}
}
