/*
 * Static facade over one lazily created key-value store: every getter and setter first obtains the
 * shared RadioPrefs through getStore, then reads or writes a single named key. Each getter passes
 * a fixed default to the store, so each read has a fallback value given in code. Some setters wrap
 * the write in try/catch and only print the stack trace; the others let exceptions reach the
 * caller. No method depends on another having been called first, because getStore creates the
 * store on demand.
 */
package app.prefs;

import android.content.Context;

import lib.core.prefs.BasePrefs;

public class RadioSettings {

	/**
	 * Shared by every method through getStore. It is created only when null, so an instance
	 * assigned here from elsewhere is used as it stands.
	 */
	public static RadioPrefs store;

	public static boolean isAlarmWakeupOn(Context context) {
		return getStore(context).getBoolean("alarmWakeupState", false);
	}

	public static boolean isEqualizerOn(Context context) {
		return getStore(context).getBoolean("equalizerState", false);
	}

	public static boolean isFirstConnection(Context context) {
		// The default here is true, unlike the other boolean flags in this class, whose defaults
		// are mostly false. setFirstConnection writes to the same key.
		return getStore(context).getBoolean("firstConnection", true);
	}

	public static boolean isHardwareDecodeOn(Context context) {
		return getStore(context).getBoolean("hardwareDecode", false);
	}

	public static boolean isRecorderOn(Context context) {
		return getStore(context).getBoolean("recorderState", false);
	}

	/**
	 * Expects at least five strings in the order state, channel, name, type, id. With fewer, the
	 * keys up to the last supplied one are written before the index error is caught. For example,
	 * three arguments store playState, playChannel and playChannelName, then info[3] throws and
	 * the error is printed. A null array fails on the first index and writes nothing.
	 */
	public static void savePlayInfo(Context context, String... info) {
		BasePrefs editor = getStore(context);
		try {
			editor.putString("playState", info[0]);
			editor.putString("playChannel", info[1]);
			editor.putString("playChannelName", info[2]);
			editor.putString("playChannelType", info[3]);
			editor.putString("playChannelID", info[4]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setSleepTime(Context context, long time) {
		BasePrefs editor = getStore(context);
		try {
			editor.putLong("sleepTime", time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setFavoriteChannels(Context context, boolean state) {
		getStore(context).putBoolean("favoriteChannels", state);
	}

	public static void setFirstConnection(Context context, boolean state) {
		getStore(context).putBoolean("firstConnection", state);
	}

	public static void setHasMain(Context context, int has) {
		BasePrefs editor = getStore(context);
		try {
			editor.putInt("hasMain", has);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setPlayTimes(Context context, int times) {
		BasePrefs editor = getStore(context);
		try {
			editor.putInt("playTimes", times);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setPlayTimesHint(Context context, int times) {
		BasePrefs editor = getStore(context);
		try {
			editor.putInt("playTimesHint", times);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getPlayChannelId(Context context) {
		return getStore(context).getString("playChannelID", "");
	}

	public static String getPlayChannelName(Context context) {
		return getStore(context).getString("playChannelName", "");
	}

	public static String getPlayChannelType(Context context) {
		return getStore(context).getString("playChannelType", "");
	}

	public static int getHasMain(Context context) {
		// The fallback is 60, not 0, when the key gives no stored value. setHasMain writes to the
		// same key.
		return getStore(context).getInt("hasMain", 60);
	}
	
	public static String getPlayState(Context context) {
		// "S" is the fallback and setPlayState writes this key. savePlayInfo writes it too, from
		// its first argument.
		return getStore(context).getString("playState", "S");
	}

	/**
	 * Lazily creates the shared settings store; any failure is swallowed and the current instance returned.
	 */
	public static RadioPrefs getStore(Context context) {
		try {
			if (store == null)
				store = new RadioPrefs(context);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Returning from finally yields the field as it stands after the attempt. If the
			// constructor threw, that value is whatever the field held before, here null.
			return store;
		}
	}
	
	public static String getCountryCode(Context context) {
	    return getStore(context).getString("countryCode", "");
	}

	public static int getBitrate(Context context) {
		return getStore(context).getInt("bitrate", 64);
	}

	public static String getPlayChannel(Context context) {
		return getStore(context).getString("playChannel", "");
	}

	public static int getRecorderBitrate(Context context) {
		return getStore(context).getInt("recorderBitrate", 64);
	}

	public static String getRecorderFileName(Context context) {
		// Unlike the other string getters, this one passes null as the fallback, so callers must
		// handle a null file name.
		return getStore(context).getString("recorderFileName", null);
	}

	public static int getRecorderPathState(Context context) {
		return getStore(context).getInt("recorderPathState", 1);
	}

	/**
	 * Both this method and setMpRecPosition are static synchronized, so they lock on the class and
	 * run one at a time relative to each other. No other method in the class takes that lock.
	 */
	public static synchronized long getMpRecPosition(Context context) {
		return getStore(context).getLong("mpRecPosition", 0L);
	}

	public static int getRetryCount(Context context) {
		return getStore(context).getInt("retryCount", 1);
	}

	public static short getSeekBar14000Value(Context context) {
		// The stored int is narrowed to short, so values outside -32768..32767 wrap. For example,
		// a stored 40000 becomes 40000 - 65536 = -25536. The other seekBar getters and
		// getBassBoostStrength narrow the same way.
		return (short) (getStore(context).getInt("seekBar14000Value", 0));
	}

	public static short getSeekBar230Value(Context context) {
		return (short) (getStore(context).getInt("seekBar230Value", 0));
	}

	public static short getSeekBar3600Value(Context context) {
		return (short) (getStore(context).getInt("seekBar3600Value", 0));
	}

	public static short getSeekBar60Value(Context context) {
		return (short) (getStore(context).getInt("seekBar60Value", 0));
	}

	public static short getSeekBar910Value(Context context) {
		return (short) (getStore(context).getInt("seekBar910Value", 0));
	}

	public static long getSleepTime(Context context) {
		return getStore(context).getLong("sleepTime", 0L);
	}

	public static boolean isAlarmClockAction(Context context) {
		return getStore(context).getBoolean("alarmClockAction", true);
	}

	public static boolean isAlarmVolumeFlag(Context context) {
		return getStore(context).getBoolean("alarmVolumeFlag", false);
	}
	
	public static void setFavoritePosition(Context context, int position) {
		getStore(context).putInt("favoritePosition", position);
	}
	
	public static void setReconnectionCount(Context context, int count) {
		getStore(context).putInt("reconnectionCount", count);
	}
	
	public static void setRetryCount(Context context, int retryCount) {
		getStore(context).putInt("retryCount", retryCount);
	}

	/**
	 * 录音文件名
	 */
	public static void setRecorderFileName(Context context, String filename) {
		BasePrefs editor = getStore(context);
		try {
			editor.putString("recorderFileName", filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 录音状态设置
	 */
	public static void setRecorderOn(Context context, boolean state) {
		BasePrefs editor = getStore(context);
		try {
			editor.putBoolean("recorderState", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setPlayState(Context context, String state) {
		BasePrefs editor = getStore(context);
		try {
			editor.putString("playState", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int getCurrentTheme(Context context) {
		return getStore(context).getInt("currentTheme", 0);
	}
	
	public static void setTokenInvalid(Context context, boolean token) {
		getStore(context).putBoolean("tokenInvalid", token);
	}
	
	public static void setCurrentAlarmVolume(Context context, int volume) {
		getStore(context).putInt("currentAlarmVolume", volume);
	}
	
	public static void setRetryFlag(Context context, boolean flag) {
		getStore(context).putBoolean("retryFlag", flag);
	}
	
	public static void setAudioFocusAction(Context context, String action) {
		getStore(context).putString("audioFocusAction", action);
	}
	
	public static void setPlayFirstConnection(Context context, boolean state) {
		// The key is spelled "playFirstConection", so it is separate from the "firstConnection"
		// key used by setFirstConnection and isFirstConnection.
		getStore(context).putBoolean("playFirstConection", state);
	}

    public static short getEqualizerPresetValue(Context context) {
        // The key spelling "equalizerPrsetValue" must match the one in setEqualizerPresetValue, or
        // the two stop sharing a value.
        return (short) (getStore(context).getInt("equalizerPrsetValue", 0));
    }
    
    public static void setChannelProgramName(Context context, String programName) {
        BasePrefs editor = getStore(context);
        try {
            editor.putString("channelProgramName", programName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public static void setAlarmVolumeFlag(Context context, boolean flag) {
		BasePrefs editor = getStore(context);
		try {
			editor.putBoolean("alarmVolumeFlag", flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setCurrentTheme(Context context, int theme) {
		getStore(context).putInt("currentTheme", theme);
	}
	
	public static String getCustomRecorderPath(Context context) {
		// Reads the key "curstomRecorderPath" and passes the empty string as its fallback.
		return getStore(context).getString("curstomRecorderPath", "");
	}
	
	public static synchronized void setMpRecPosition(Context context, long position) {
		getStore(context).putLong("mpRecPosition", position);
	}
	
	public static void setGlobalSearchKeyword(Context context, String action) {
		getStore(context).putString("globalSearchKeyword", action);
	}
	
	public static void setBitrate(Context context, int bitrate) {
		getStore(context).putInt("bitrate", bitrate);
	}
	
	public static void setEqualizerPresetValue(Context context, short value) {
		// The short is widened to int on write and narrowed again by getEqualizerPresetValue, so
		// any short value reads back unchanged.
		getStore(context).putInt("equalizerPrsetValue", value);
	}
	
	public static short getBassBoostStrength(Context context) {
		return (short) (getStore(context).getInt("bassBoostStrengthValue", 0));
	}
	
	public static void setAlarmAutoRecorder(Context context, boolean flag) {
		getStore(context).putBoolean("alarmAutoRecorder", flag);
	}
	
	/**
	 * Adds no behaviour of its own. It only fixes the constructor arguments passed to BasePrefs.
	 */
	public static class RadioPrefs extends BasePrefs {

		public RadioPrefs(Context context) {
			// The store name "RadioSettings" and the value 1 are passed to BasePrefs unchanged for
			// every instance.
			super(context, "RadioSettings", 1);
		}

	}

}
