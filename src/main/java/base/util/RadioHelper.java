package base.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.alarm.AlarmItem;
import app.alarm.ChannelType;
import app.alarm.FavoriteChannelDao;
import app.alarm.InterstitialAdListener;
import app.alarm.SimpleAdListener;
import app.prefs.RadioSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.NoSuchElementException;

import tw.com.privaza.macauradio.AlarmSettingActivity;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;
import tw.com.privaza.macauradio.controller.RadioChannel;

/**
 * Shared helpers: the Alarm table, channel look-ups, system volume, favourite next/previous,
 * the recorder folder grant and the ads.
 */
public class RadioHelper {

	/** The shared interstitial ad; MainActivity shows it and drops it on destroy. */
	public static InterstitialAd interstitialAd;
	public static DisplayMetrics displayMetrics;
	public static int screenHeight;

	/**
	 * Opens radioChannel.db3 and makes sure the Alarm table exists; the caller closes it. The
	 * readers take the columns by position: _id, hour, minute, week, channelId, alarmState, wifi,
	 * recorder, playTimes, volume, createDate.
	 */
	public static SQLiteDatabase openAlarmDatabase(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("radioChannel.db3", Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists Alarm(_id INTEGER primary key AUTOINCREMENT,hour TEXT,minute TEXT,week TEXT,channelId TEXT,alarmState TEXT,wifi TEXT,recorder TEXT,playTimes TEXT,volume TEXT,createDate INTEGER)");
		return db;
	}

	public static ArrayList<AlarmItem> getAllAlarms(Context context) {
		return queryAlarms(context, "Select * from Alarm", null);
	}

	public static ArrayList<AlarmItem> getEnabledAlarms(Context context) {
		return queryAlarms(context, "Select * from Alarm where alarmState=?", new String[]{"true"});
	}

	/**
	 * Returns the alarm with this _id, or null when there is none.
	 */
	public static AlarmItem getAlarm(Context context, int alarmId) {
		ArrayList<AlarmItem> alarms = queryAlarms(context, "Select * from Alarm where _id=?", new String[]{String.valueOf(alarmId)});
		return alarms.size() > 0 ? alarms.get(0) : null;
	}

	/**
	 * Reads the rows in column order; on an error the rows read so far are returned.
	 */
	private static ArrayList<AlarmItem> queryAlarms(Context context, String sql, String[] args) {
		ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openAlarmDatabase(context);
			c = db.rawQuery(sql, args);
			while (c.moveToNext()) {
				AlarmItem item = new AlarmItem();
				item.alarmId = c.getInt(0);
				item.hour = c.getString(1);
				item.minute = c.getString(2);
				item.week = c.getString(3);
				item.channelId = c.getString(4);
				item.state = c.getString(5);
				item.wifiEnabled = c.getString(6);
				item.recorderEnabled = c.getString(7);
				item.playTimes = c.getString(8);
				item.volume = c.getString(9);
				item.createDate = c.getLong(10);
				alarms.add(item);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return alarms;
	}

	/**
	 * Adds a new alarm under a new _id. Returns the row id, -7 on a constraint error, -1 on any
	 * other error.
	 */
	public static long insertAlarm(Context context, AlarmItem item) {
		return insertAlarmValues(context, alarmValues(item));
	}

	/**
	 * Adds a backed-up alarm under its own _id.
	 */
	public static long restoreAlarm(Context context, AlarmItem item) {
		ContentValues values = alarmValues(item);
		values.put("_id", item.alarmId);
		return insertAlarmValues(context, values);
	}

	private static long insertAlarmValues(Context context, ContentValues values) {
		SQLiteDatabase db = null;
		try {
			db = openAlarmDatabase(context);
			return db.insertOrThrow("Alarm", null, values);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
			return -7;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Rewrites the alarm with item.alarmId. A createDate of 0 (the edit screen sets none) keeps
	 * the stored one. Returns the rows changed, -7 on a constraint error, -1 on any other error.
	 */
	public static int updateAlarm(Context context, AlarmItem item) {
		ContentValues values = alarmValues(item);
		if (item.createDate == 0) {
			values.remove("createDate");
		}
		SQLiteDatabase db = null;
		try {
			db = openAlarmDatabase(context);
			return db.update("Alarm", values, "_id=?", new String[]{String.valueOf(item.alarmId)});
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
			return -7;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private static ContentValues alarmValues(AlarmItem item) {
		ContentValues values = new ContentValues();
		values.put("hour", item.hour);
		values.put("minute", item.minute);
		values.put("week", item.week);
		values.put("channelId", item.channelId);
		values.put("alarmState", item.state);
		values.put("wifi", item.wifiEnabled);
		values.put("recorder", item.recorderEnabled);
		values.put("playTimes", item.playTimes);
		values.put("volume", item.volume);
		values.put("createDate", item.createDate);
		return values;
	}

	/**
	 * True when another alarm (_id other than item.alarmId) has the same hour, minute and week.
	 */
	public static boolean hasDuplicateAlarm(Context context, AlarmItem item) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openAlarmDatabase(context);
			c = db.rawQuery("select count(*) from Alarm where hour=? and minute=? and week=? and _id<>?",
					new String[]{item.hour, item.minute, item.week, String.valueOf(item.alarmId)});
			return c.moveToFirst() && c.getInt(0) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Day and time of the next firing of all enabled alarms, e.g. "Mon 07:30", with the same
	 * rules as AlarmSettingActivity.scheduleNextAlarm. Throws NoSuchElementException when no
	 * alarm is enabled; the drawer then hides its alarm row.
	 */
	public static String getNextAlarmText(Context context) {
		// Entries 0 to 6 are the day keys of Monday to Sunday.
		String[] categories = context.getResources().getStringArray(R.array.alarmCategory);
		long now = System.currentTimeMillis();
		Calendar next = null;
		for (AlarmItem item : getEnabledAlarms(context)) {
			int hour = Integer.parseInt(item.hour);
			int minute = Integer.parseInt(item.minute);
			boolean once = item.week == null || item.week.trim().length() == 0;
			for (int day = 0; day <= 7; day++) {
				Calendar cal = AlarmSettingActivity.calcAlarmCalendar(hour, minute, day);
				String key = categories[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7];
				if (cal.getTimeInMillis() > now && (once || Arrays.asList(item.week.split(",")).contains(key))) {
					if (next == null || cal.before(next)) {
						next = cal;
					}
					break;
				}
			}
		}
		if (next == null) {
			throw new NoSuchElementException("no enabled alarm");
		}
		return String.format("%ta %<tR", next);
	}

	/**
	 * {current, max} volume of the music stream.
	 */
	public static int[] getSystemVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return new int[]{audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)};
	}

	public static void setSystemVolume(Context context, int volume) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * The channel with this ChannelID in the RadioChannel table, or null.
	 */
	public static RadioChannel getRadioChannel(Context context, String channelId) {
		RadioChannel channel = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = FavoriteChannelDao.openReadableDatabase(context);
			c = db.rawQuery("select CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType from RadioChannel where ChannelID=?", new String[]{channelId});
			if (c.moveToFirst()) {
				channel = new RadioChannel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return channel;
	}

	public static boolean isRadioChannel(Context context, String channelId) {
		return getRadioChannel(context, channelId) != null;
	}

	/**
	 * Appends the category names of the RadioChannel table to categories.
	 */
	public static void loadCategories(Context context, ArrayList<String> categories) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = FavoriteChannelDao.openReadableDatabase(context);
			c = db.rawQuery("select distinct CategoryName from RadioChannel", null);
			while (c.moveToNext()) {
				categories.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * The channels of one category, in table order; db stays open.
	 */
	public static ArrayList<RadioChannel> getChannelsByCategory(SQLiteDatabase db, String category) {
		ArrayList<RadioChannel> channels = new ArrayList<RadioChannel>();
		Cursor c = null;
		try {
			c = db.rawQuery("select CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType from RadioChannel where CategoryName=? order by _id", new String[]{category});
			while (c.moveToNext()) {
				channels.add(new RadioChannel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return channels;
	}

	/**
	 * Title of a recording from its file-name prefix, which RecordStorage makes from the channel
	 * name before "-"; the prefix is that title.
	 */
	public static String getChannelTitle(Context context, String prefix) {
		return prefix;
	}

	/**
	 * Keeps read and write access to the chosen recorder folder across restarts.
	 */
	public static void persistFolderAccess(Context context, Uri uri) {
		try {
			context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called at TRIM_MEMORY_COMPLETE. The app keeps no image cache, so there is nothing to free.
	 */
	public static void clearImageCache(Context context) {
	}

	/**
	 * Called when a recording starts; nothing in the app reads a recording count.
	 */
	public static void addRecorderCount(Context context, String channelId, String channelName) {
	}

	public static void playNextChannel(Context context) {
		playFavorite(context, 1);
	}

	public static void playPreviousChannel(Context context) {
		playFavorite(context, -1);
	}

	/**
	 * Plays the favourite step places from "favoritePosition" (1-based, as the favourites list
	 * stores it), wrapping round at either end.
	 */
	private static void playFavorite(Context context, int step) {
		int count = FavoriteChannelDao.countFavorites(context);
		if (count == 0) {
			return;
		}
		int position = RadioSettings.getStore(context).getInt("favoritePosition", 0) + step;
		if (position > count) {
			position = 1;
		} else if (position < 1) {
			position = count;
		}
		FavoriteChannel channel = FavoriteChannelDao.getFavoriteAt(context, position);
		if (channel == null) {
			return;
		}
		RadioSettings.setFavoritePosition(context, position);
		NetworkChangeReceiver.playChannel(context, channel.getChannelID(), ChannelType.FavoriteChannel);
	}

	/**
	 * Creates the shared interstitial, shown as soon as it has loaded.
	 */
	public static void loadInterstitialAd(Context context) {
		createInterstitialAd(context, new InterstitialAdListener(context));
	}

	/**
	 * Creates and loads the shared interstitial at start; MainActivity shows it later.
	 */
	public static void prepareInterstitialAd(Context context) {
		createInterstitialAd(context, new SimpleAdListener(context));
	}

	private static void createInterstitialAd(Context context, AdListener listener) {
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(context.getString(R.string.adViewUnitId));
		interstitialAd.setAdListener(listener);
		loadAd(interstitialAd);
	}

	public static void loadAd(InterstitialAd ad) {
		if (ad != null) {
			ad.loadAd(new AdRequest.Builder().build());
		}
	}

	public static void loadAd(AdView adView) {
		if (adView != null) {
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

}
