/*
 * Shows the settings screen built from the normal_settings_pref XML and copies each changed
 * setting from the default SharedPreferences into the app's own store from RadioSettings.getStore,
 * so other code reads values there rather than from the preference widgets. The activity registers
 * itself as a change listener in onCreate and unregisters in onDestroy, so values are copied only
 * while this screen exists. Several keys also call NetworkChangeReceiver.startRadio when the
 * stored play state matches. A theme change relaunches the app from WelcomeActivity.
 */
package tw.com.privaza.macauradio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import lib.core.prefs.BasePrefs;

import app.prefs.RadioSettings;

import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;

public class RadioSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 畫面旋轉時執行
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme value 1 selects the night style; 0 or any other value falls back to the light
		// style. setTheme has to run before super.onCreate and before the preferences are
		// inflated, otherwise the views are built with the old theme.
		int theme = RadioSettings.getCurrentTheme(this);
		if (theme != 1) {
			setTheme(R.style.AppThemeSettingsLight);
		} else {
			setTheme(R.style.AppThemeSettingsNight);
		}

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.normal_settings_pref);

		// The listener is registered on the application-context default preferences, the same
		// store the preference widgets write to, so every widget change reaches
		// onSharedPreferenceChanged.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate, so a destroyed instance no longer receives
		// changes and cannot call finish or startActivity.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		try {
			// A preference without a key returns null here. The equals call then throws, the catch
			// logs it, and the click still goes to super below.
			String key = preference.getKey();
			// The about entry closes this screen, and super still processes the click afterwards.
			if (key.equals("aboutIntent")) {
				this.finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (super.onPreferenceTreeClick(preferenceScreen, preference));
	}

	public static boolean isAutoReplayChannel(Context context) {
		// Reads the default preferences directly instead of the RadioSettings store that the
		// listener below writes; an unset key reads as false.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoReplayChannel = sharedPreferences.getBoolean("autoReplayChannel", false);
		return autoReplayChannel;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		System.out.println("SettingActivity: " + key);
		// The theme list preference stores its value as a string, so it is parsed before it goes
		// to RadioSettings; "1" becomes 1, which selects the night style on the next creation. A
		// value that fails to parse is logged and nothing is restarted.
		if (key.equals("currentTheme")) {
			try {
				RadioSettings.setCurrentTheme(this, Integer.parseInt(sharedPreferences.getString(key, "0")));

				// CLEAR_TASK together with NEW_TASK discards every activity in the task, so all
				// screens are recreated with the new theme; finish then closes this one.
				Intent intent = new Intent(RadioSettingsActivity.this, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (key.equals("alarmClockAction")) {
			// Each boolean default is used only if the key is missing when read. The value is
			// copied under the same key into the store.
			boolean alarmClockAction = sharedPreferences.getBoolean(key, true);
			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			editor.put("alarmClockAction", alarmClockAction);
		} else if (key.equals("hardwareDecode")) {
			boolean hardwareDecode = sharedPreferences.getBoolean(key, true);
			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			editor.put("hardwareDecode", hardwareDecode);

			// Playback is restarted through NetworkChangeReceiver.startRadio with the argument
			// 500, and only when the stored play state is "P".
			String playState = RadioSettings.getPlayState(getApplicationContext());
			if (playState.equals("P")) {
				NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
			}

		} else if (key.equals("onlyWiFi")) {
			boolean onlyWiFi = sharedPreferences.getBoolean(key, false);
			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			editor.put("onlyWiFi", onlyWiFi);

			String playState = RadioSettings.getPlayState(getApplicationContext());
			// Unlike the other keys that restart playback, this one also restarts when the stored
			// play state is "W".
			if (playState.equals("P") || playState.equals("W")) {
				NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
			}
		} else if (key.equals("lockedScreenBackground")) {
			boolean lockedScreenBackground = sharedPreferences.getBoolean(key, true);
			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			editor.put("lockedScreenBackground", lockedScreenBackground);

			String playState = RadioSettings.getPlayState(getApplicationContext());
			if (playState.equals("P")) {
				NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
			}

		} else if (key.equals("recorderBitrate")) {
			try {
				// The bitrate comes from a string list and is stored as an int. For example, "128"
				// is stored as 128, and an unparsable value stores 64 from the catch.
				String recorderBitrate = sharedPreferences.getString(key, "64");
				Context applicationContext = getApplicationContext();
				int recorderBitrateValue = Integer.parseInt(recorderBitrate);
				RadioSettings.getStore(applicationContext).put("recorderBitrate", recorderBitrateValue);
			} catch (Exception ex) {
				RadioSettings.getStore(getApplicationContext()).put("recorderBitrate", 64);
			}

		} else if (key.equals("tStarTelecom")) {
			boolean tStarTelecom = sharedPreferences.getBoolean(key, true);
			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			editor.put("tStarTelecom", tStarTelecom);

			String playState = RadioSettings.getPlayState(getApplicationContext());
			if (playState.equals("P")) {
				NetworkChangeReceiver.startRadio(getApplicationContext(), 500);
			}
		} else if (key.equals("wifi_buffer")) {
			try {
				// The preference key wifi_buffer is stored under a different key, wifiBufferSize.
				// Any parse failure stores 5; for example, "abc" throws NumberFormatException and
				// 5 is written.
				int wifiBufferSize = Integer.parseInt(sharedPreferences.getString(key, "5"));
				RadioSettings.getStore(getApplicationContext()).put("wifiBufferSize", wifiBufferSize);
			} catch (Exception ex) {
				RadioSettings.getStore(getApplicationContext()).put("wifiBufferSize", 5);
			}
		} else if (key.equals("mobile_buffer")) {
			try {
				// Same pattern as the Wi-Fi buffer: the value is stored as mobileBufferSize and
				// falls back to 5.
				int mobileBufferSize = Integer.parseInt(sharedPreferences.getString(key, "5"));
				RadioSettings.getStore(getApplicationContext()).put("mobileBufferSize", mobileBufferSize);
			} catch (Exception ex) {
				RadioSettings.getStore(getApplicationContext()).put("mobileBufferSize", 5);
			}
		} else if (key.equals("wifiLock")) {
			boolean useWifiLock = sharedPreferences.getBoolean(key, true);

			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				editor.put("wifiLock", useWifiLock);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals("alarmBell")) {
			boolean useAlarmBell = sharedPreferences.getBoolean(key, true);

			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				editor.put("alarmBell", useAlarmBell);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals("pluginHeadset")) {
			// String choices are copied unchanged. The defaults quit, pause, pause and mute in
			// this and the following branches apply only when the key is absent.
			String onPluginHeadset = sharedPreferences.getString(key, "quit");

			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				editor.put("pluginHeadset", onPluginHeadset);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals("audiofocusLong")) {
			String onAudioFocusLong = sharedPreferences.getString(key, "pause");

			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				editor.put("audiofocusLong", onAudioFocusLong);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals("audiofocusShortly")) {
			String onAudioFocusShortly = sharedPreferences.getString(key, "pause");

			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				editor.put("audiofocusShortly", onAudioFocusShortly);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (key.equals("audioFocusIntermittent")) {
			String onAudioFocusIntermittent = sharedPreferences.getString(key, "mute");

			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				editor.put("audioFocusIntermittent", onAudioFocusIntermittent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
