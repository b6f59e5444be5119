/*
 * Sends play, pause, stop, record and status commands to RadioService and reacts to connectivity
 * broadcasts. Each command is an Intent with a "radio.action.*" action and this package set,
 * started as a foreground service on API 26 and later and as a normal service otherwise. Most
 * commands go through postTask, which keeps a single pending Runnable on
 * RadioApplication.mainHandler, so a second request within the delay cancels the first. onReceive
 * and NetworkTestTask use the stored play state to decide whether to restart playback or report a
 * network failure, while reconnect counts retries in RadioSettings and stops retrying once the
 * count passes 3.
 */
package tw.com.privaza.macauradio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.alarm.ChannelType;
import app.alarm.FavoriteChannelDao;
import app.alarm.NetworkUtils;
import app.prefs.RadioSettings;

import base.util.RadioHelper;

import lib.core.prefs.BasePrefs;

import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.RadioApplication;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	/**
	 * Set on every onReceive call; NetworkTestTask, an inner class, reads it from this receiver
	 * instance.
	 */
	public Context appContext = null;
	public NetworkChangeReceiver()
	{
		super();
	}

	/**
	 * Waits three seconds off the main thread, then rechecks the network. onPostExecute runs on
	 * the main thread and either restarts playback or marks the next connection as a first one and
	 * reports a network failure.
	 */
	public class NetworkTestTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		public Boolean doInBackground(Void... p) {
			Boolean result = false;
			try {
				Thread.sleep(3000);  //wait before testing the network connection again

				if (NetworkUtils.isNetworkAvailable(appContext) == false) {
					return result;
				}

				result = true;
			}
			catch (Exception e){
				// An interrupted sleep or a failed check leaves the result false.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public void onPostExecute(Boolean isConnected) {
			try {
				System.out.println("send NetworkTestingTask.");
				if(isConnected.booleanValue())
				{
					String playState = RadioSettings.getPlayState(appContext);
					// Restarts only when the state is none of C, S, A or H, with the retry count
					// reset to 1 so that reconnect starts counting afresh.
					if(!playState.equals("C") && !playState.equals("S") && !playState.equals("A") && !playState.equals("H")){
						RadioSettings.setRetryCount(appContext, 1);
						RadioSettings.setRetryFlag(appContext, true);
						NetworkChangeReceiver.startRadio(appContext, 500);
					}
				}
				else{
					RadioSettings.setFirstConnection(appContext, true);
					NetworkChangeReceiver.notifyNetFail(appContext);
				}
			}
			catch (Exception e){
				// Any failure here, including a null result, is handled the same way as no
				// connection.
				RadioSettings.setFirstConnection(appContext, true);
				NetworkChangeReceiver.notifyNetFail(appContext);
			}
		}
	}

	/**
	 * The work runs 500 ms later on the shared handler and replaces any pending task. It resets
	 * recorder and reconnection state, bumps the play counters, looks the channel up by type,
	 * saves it as the play info and starts the service. An unknown channel ID returns after the
	 * hit counter and program name are updated, but before play info is saved or the service is
	 * started.
	 */
	public static void playChannel(final Context context, final String channelID, final ChannelType channelType){
		postTask(() -> {
					try {
						RadioSettings.setReconnectionCount(context, 0);
						RadioSettings.setRecorderOn(context, false);
						RadioSettings.setMpRecPosition(context, 0L);
						RadioSettings.setRecorderFileName(context, null);

						//程式只要播放就算入觸發廣告次數
						RadioSettings.RadioPrefs preferences = RadioSettings.getStore(context);
						try {
							// The count is reset to 0 when it is outside 0..100 and then
							// incremented, so it stays in 1..101; a failed read stores 1.
							int hitCount = preferences.getInt("childHitCount", 0);
							if(hitCount > 100 || hitCount < 0){
								hitCount = 0;
							}
							preferences.putInt("childHitCount", hitCount + 1);
						} catch (Exception e) {
							preferences.putInt("childHitCount", 1);
							e.printStackTrace();
						}

						RadioSettings.setChannelProgramName(context, "");

						Handler handler = MainActivity.handlerRef.get();
						if (handler != null) {
							try {
								RadioSettings.RadioPrefs preferences1 = RadioSettings.getStore(context);
								int hitCount = preferences1.getInt("childHitCount", 0);
								// Message 999 is sent at 7 and at every count above 7: counts 1 to
								// 6 send nothing, while 7, 8 and 101 all send.
								if (hitCount % 7 == 0 || hitCount > 7 || hitCount < 0) {
									handler.sendEmptyMessage(999);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						BaseChannel channel;
						if (channelType == ChannelType.RadioChannel) {
							channel = RadioHelper.getRadioChannel(context, channelID);
						} else {
							channel = FavoriteChannelDao.getFavoriteChannel(context, channelID);
						}

						if (channel == null) {
							return;
						}

						RadioSettings.savePlayInfo(context, "R", channel.getChannelMMS(), channel.getChannelName(), channel.getChannelType(), channel.getChannelID());
						RadioSettings.setRetryCount(context, 1);
						RadioSettings.setRetryFlag(context, true);
						// Delay 0, but still through postTask, so this replaces the stored task
						// reference and queues the start with no extra wait.
						NetworkChangeReceiver.startRadio(context, 0);

						String countryCode = RadioSettings.getCountryCode(context);
						BasePrefs preferencesEditor = RadioSettings.getStore(context);

						try {
							preferencesEditor.putString("PlayCountry", countryCode);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Wraps to 0 when the incremented count reaches Integer.MAX_VALUE.
						int playTimes = RadioSettings.getStore(context).getInt("playTimes", 0) + 1;
						if (playTimes == Integer.MAX_VALUE) {
							playTimes = 0;
						}

						RadioSettings.setPlayTimes(context, playTimes);
						int playTimesHint = RadioSettings.getStore(context).getInt("playTimesHint", 0);
						// Message 998 is posted one second later once more than 15 plays have been
						// counted and playTimesHint is 0 or 2.
						if (playTimes > 15 && (playTimesHint == 0 || playTimesHint == 2)) {
							Handler handler1 = MainActivity.handlerRef.get();
							if (handler1 != null) {
								handler1.sendEmptyMessageDelayed(998, 1000L);
							}
						}

						MainActivity.postMessage(8000);
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
				, 500);
	}

	public static void startSleep(final Context context){
		postTask(() -> {
			Intent serviceIntent = new Intent(context, RadioService.class);
			serviceIntent.setPackage(context.getPackageName());
			serviceIntent.setAction("radio.action.sleep");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(serviceIntent);
			} else {
				context.startService(serviceIntent);
			}
		}, 500);
	}

	/**
	 * The stopped-state check happens at call time, not when the delayed task runs.
	 */
	public static void postPlayCant(final Context context, int delay) {
		if(isStoppedState(context))
		{
			return;
		}

		postTask(() -> {
			notifyPlayCant(context);
		}, delay);
	}

	/**
	 * Exceptions from posting are only printed; a failure inside the delayed Runnable is not
	 * caught here.
	 */
	public static void startRadio(final Context context, int delay){
		try {
			postTask(() -> {
						Intent serviceIntent = new Intent(context, RadioService.class);
						serviceIntent.setPackage(context.getPackageName());
						serviceIntent.setAction("radio.action.start");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(serviceIntent);
						} else {
							context.startService(serviceIntent);
						}
					}
					, delay);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most commands here, this one is sent at once without postTask, so it neither waits
	 * nor cancels a pending task.
	 */
	public static void setOnlyWifi(final Context context) {
		try {
						Intent serviceIntent = new Intent(context, RadioService.class);
						serviceIntent.setPackage(context.getPackageName());
						serviceIntent.setAction("radio.action.onlywifi");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(serviceIntent);
						} else {
							context.startService(serviceIntent);
						}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Starts the service immediately; postPlayCant and reconnect wrap it in postTask.
	 */
	public static void notifyPlayCant(Context context){
		Intent serviceIntent = new Intent(context, RadioService.class);
		serviceIntent.setPackage(context.getPackageName());
		serviceIntent.setAction("radio.action.playcant");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			context.startForegroundService(serviceIntent);
		}
		else{
			context.startService(serviceIntent);
		}
	}

	/**
	 * Trace with callers starting the count at 1: stored 1 becomes 2 and retries, 2 becomes 3 and
	 * retries, then 3 becomes 4, which exceeds 3 and resets the count to 1 with a play-cant notice
	 * unless stopped. Each call increments and saves the count first, even when it then returns
	 * early because the stored reconnectionCount is 0.
	 */
	public static void reconnect(final Context context){
		try {
			int retryCount = RadioSettings.getRetryCount(context);
			retryCount += 1;
			RadioSettings.setRetryCount(context, retryCount);
			try {
				NetworkUtils.saveFallbackInfo(context);
				if(RadioSettings.getStore(context).getInt("reconnectionCount", 0) == 0){
					return;
				}

				if (retryCount <= 3 && canRetry(context)) {
					RadioSettings.setRetryFlag(context, true);
					System.out.println(Thread.currentThread().getName() + ">>Send retry " + retryCount);
					NetworkChangeReceiver.startRadio(context, 0);
				} else {
					RadioSettings.setRetryCount(context, 1);
					RadioSettings.setRetryFlag(context, true);
					if (isStoppedState(context) == false) {
						postTask(() -> notifyPlayCant(context), 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Skipped when stopped at call time; otherwise queued with no delay, still replacing any
	 * pending task.
	 */
	public static void notifyNetFail(final Context context){
		if(isStoppedState(context))
		{
			return;
		}
		postTask(() -> {
			Intent serviceIntent = new Intent(context, RadioService.class);
			serviceIntent.setPackage(context.getPackageName());
			serviceIntent.setAction("radio.action.netfail");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				context.startForegroundService(serviceIntent);
			}
			else{
				context.startService(serviceIntent);
			}
		}, 0);
	}

	public static void pausePhone(final Context context){
		postTask(() -> {
			Intent serviceIntent = new Intent(context, RadioService.class);
			serviceIntent.setPackage(context.getPackageName());
			serviceIntent.setAction("radio.action.pausephone");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				context.startForegroundService(serviceIntent);
			}
			else{
				context.startService(serviceIntent);
			}
		}, 500);
	}

	public static void pauseRadio(final Context context){
		postTask(() -> {
			Intent serviceIntent = new Intent(context, RadioService.class);
			serviceIntent.setPackage(context.getPackageName());
			serviceIntent.setAction("radio.action.pause");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				context.startForegroundService(serviceIntent);
			}
			else{
				context.startService(serviceIntent);
			}
		}, 500);
	}

	/**
	 * The alarm volume flag is set inside the delayed task, so if another postTask call replaces
	 * this one before it runs, neither the flag nor the start happens.
	 */
	public static void startWithInit(final Context context){
		postTask(() -> {
					try {
						Intent serviceIntent = new Intent(context, RadioService.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("initFlag", true);
						RadioSettings.setAlarmVolumeFlag(context, true);
						serviceIntent.putExtra("initFlags", bundle);
						serviceIntent.setPackage(context.getPackageName());
						serviceIntent.setAction("radio.action.start");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(serviceIntent);
						} else {
							context.startService(serviceIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				, 500);
	}

	/**
	 * Same as startWithInit, and also sets the alarm auto-recorder flag before starting.
	 */
	public static void startWithInitFlag(final Context context){
		postTask(() -> {
					try {
						Intent serviceIntent = new Intent(context, RadioService.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("initFlag", true);
						RadioSettings.setAlarmVolumeFlag(context, true);
						RadioSettings.setAlarmAutoRecorder(context, true);

						serviceIntent.putExtra("initFlags", bundle);
						serviceIntent.setPackage(context.getPackageName());
						serviceIntent.setAction("radio.action.start");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(serviceIntent);
						} else {
							context.startService(serviceIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				, 500);
	}

	public static void startRecorder(final Context context){
		postTask(() -> {
					Intent serviceIntent = new Intent(context, RadioService.class);
					serviceIntent.setPackage(context.getPackageName());
					serviceIntent.setAction("radio.action.startrecorder");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(serviceIntent);
					} else {
						context.startService(serviceIntent);
					}
				}
				, 500);
	}

	public static void stopRadio(final Context context){
		postTask(() -> {
					Intent serviceIntent = new Intent(context, RadioService.class);
					serviceIntent.setPackage(context.getPackageName());
					serviceIntent.setAction("radio.action.stop");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(serviceIntent);
					} else {
						context.startService(serviceIntent);
					}
				}
				, 500);
	}

	public static void stopRecorder(final Context context){
		postTask(() -> {
					Intent serviceIntent = new Intent(context, RadioService.class);
					serviceIntent.setPackage(context.getPackageName());
					serviceIntent.setAction("radio.action.stoprecorder");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(serviceIntent);
					} else {
						context.startService(serviceIntent);
					}
				}
				, 500);
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		String playState = "";
		appContext = context;
		try {
			playState = RadioSettings.getPlayState(context);
			System.out.println("---playState:" + playState);
			String playCType = RadioSettings.getPlayChannelType(context);
			if(playCType.equals("R")){
				return;
			}
			else if(playState.equals("P")){
				if(RadioSettings.getStore(context).getBoolean("onlyWiFi", false)){           //　開啟只用Wi-fi
					NetworkChangeReceiver.startRadio(context, 500);
					return;
				}
				NetworkUtils.saveFallbackInfo(context);     //跳頻道記錄
				return;
			}
			else if(playState.equals("C") || playState.equals("S") || playState.equals("A")){
				return;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

		// If the first block throws, playState may still be empty, and the steps below run with
		// that value.
		try {
			if (NetworkUtils.isNetworkAvailable(context)) {
				// States F, T and W restart only on the first connection event after the flag was
				// set; the flag is cleared here so later broadcasts do not restart again.
				if ((playState.equals("F") || playState.equals("T") || playState.equals("W")) && RadioSettings.isFirstConnection(context)) {
					RadioSettings.setFirstConnection(context, false);
					RadioSettings.setRetryCount(context, 1);
					RadioSettings.setRetryFlag(context, true);
					NetworkChangeReceiver.startRadio(context, 500);
					System.out.println("----------Session 01-------------");
				} else {
					if (playState.equals("P")) {
						if (RadioSettings.isFirstConnection(context)) {
							RadioSettings.setFirstConnection(context, false);
							RadioSettings.setRetryCount(context, 1);
							RadioSettings.setRetryFlag(context, true);
							NetworkChangeReceiver.startRadio(context, 500);
							System.out.println("----------Session 02-------------");
						}
					}
				}
				MainActivity.postMessage(997);
			}
			else{
				//　先檢查網絡是否真正連接
				if(RadioSettings.isFirstConnection(context) && playState.equals("P") && !NetworkUtils.isNetworkAvailable(context)){
					try {
						RadioSettings.setFirstConnection(context, false);
						RadioSettings.setPlayFirstConnection(context, false);
						new NetworkTestTask()
								.execute();
						System.out.println("----------Session 03-------------");
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stopped means state S or C; A and H are not included here, unlike in canRetry.
	 */
	public static boolean isStoppedState(Context context)
	{
		String playState = RadioSettings.getPlayState(context);
		if(playState.equals("S") || playState.equals("C"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Retries are blocked in states C, S, A and H; any other state, including an unknown one,
	 * allows them.
	 */
	public static boolean canRetry(Context context) {
		String playState = RadioSettings.getPlayState(context);
		if(playState.equals("C"))
		{
			return false;
		}
		else if(playState.equals("S"))
		{
			return false;
		}
		else if(playState.equals("A"))
		{
			return false;
		}
		else if(playState.equals("H"))
		{
			return false;
		}

		return true;
	}

	// Replaces any still pending task with the given one
	public static void postTask(final Runnable task, int delay)
	{
		// Only the last posted Runnable is tracked, so when the handler exists the previous one is
		// removed before posting. If the handler is missing, it is created on the calling thread's
		// Looper, which must exist for that first call. Removing a task that already ran does
		// nothing.
		try {
			if (RadioApplication.mainHandler != null && RadioApplication.delayedTask != null) {
				RadioApplication.mainHandler.removeCallbacks(RadioApplication.delayedTask);
			} else if (RadioApplication.mainHandler == null) {
				RadioApplication.mainHandler = new Handler(Looper.myLooper());
			}
			try {
				RadioApplication.delayedTask = task;
				RadioApplication.mainHandler.postDelayed(RadioApplication.delayedTask, delay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void cancelPlayback(final Context context){
		postTask(() -> {
					Intent serviceIntent = new Intent(context, RadioService.class);
					serviceIntent.setPackage(context.getPackageName());
					serviceIntent.setAction("radio.action.cancel");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(serviceIntent);
					} else {
						context.startService(serviceIntent);
					}
				}
				, 500);
	}

	/**
	 * Carries the int as the "data" extra and is queued with no delay.
	 */
	public static void changePosition(final Context context, int data){
		postTask(() -> {
			Intent serviceIntent = new Intent(context, RadioService.class);
			serviceIntent.setPackage(context.getPackageName());
			serviceIntent.setAction("radio.action.changeposition");
			serviceIntent.putExtra("data", data);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				context.startForegroundService(serviceIntent);
			}
			else{
				context.startService(serviceIntent);
			}
		}, 0);
	}
}
