/*
 * Sends ACTION_BOOT_COMPLETED to the app under Robolectric and checks which alarm AlarmManager
 * holds. setUp gives it a fresh settings store and one favourite channel, MO001. insert writes
 * alarms for that channel through RadioHelper, and nextArmed reads the earliest scheduled
 * PendingIntent. The test compares that intent's category and trigger time, to the minute, with
 * the expected alarm, first at boot and again after the first alarm has fired.
 */
package tw.com.privaza.macauradio.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import app.alarm.AlarmItem;
import app.alarm.FavoriteChannelDao;
import app.prefs.RadioSettings;
import base.util.RadioHelper;
import tw.com.privaza.macauradio.Phone;
import tw.com.privaza.macauradio.R;

/** Which alarm is armed at boot and after one goes off. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	private Phone phone;

	@Before
	public void setUp() {
		// RadioSettings keeps its store in a static field, which would otherwise carry an earlier
		// test's settings into this one; tearDown clears it again.
		RadioSettings.store = null;
		phone = new Phone();
		// The alarms refer to MO001, so the channel is saved as a favourite before any alarm is
		// inserted.
		FavoriteChannelDao.addRadioChannel(phone.app, new RadioChannel("MO", "News", "MO001", "Harbour Radio-FM 98.0", "https://localhost/stream/MO001.mp3", "M"));
	}

	@After
	public void tearDown() {
		RadioSettings.store = null;
	}

	/**
	 * Takes the hour and minute of time, so the alarm is set to that wall-clock minute; returns
	 * the new row's id, which the test casts to int for getAlarm.
	 */
	private long insert(Calendar time, String week, long createDate) {
		AlarmItem item = new AlarmItem();
		item.hour = String.valueOf(time.get(Calendar.HOUR_OF_DAY));
		item.minute = String.valueOf(time.get(Calendar.MINUTE));
		item.week = week;
		item.channelId = "MO001";
		item.state = "true";
		item.wifiEnabled = "false";
		item.recorderEnabled = "false";
		item.playTimes = "0";
		item.volume = "5";
		item.createDate = createDate;
		return RadioHelper.insertAlarm(phone.app, item);
	}

	private String nextArmed() {
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) phone.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		Intent intent = shadowOf(next.operation).getSavedIntent();
		// Gives the first category, then the trigger day as %tF and the time as %tR, so seconds
		// never take part in the comparison.
		return String.format("%s %tF %<tR", intent.getCategories().iterator().next(), next.getTriggerAtMs());
	}

	@Test
	public void bootArmsTheEarliestAlarmAndAOneTimeAlarmIsOffBeforeTheNextIsArmed() {
		Calendar once = Calendar.getInstance();
		once.add(Calendar.HOUR_OF_DAY, 1);
		Calendar weekly = (Calendar) once.clone();
		weekly.add(Calendar.DAY_OF_MONTH, 2);
		// Maps Calendar's DAY_OF_WEEK onto the label array as if it starts on Monday: MONDAY (2)
		// gives (2+5)%7 = 0, and SUNDAY (1) gives 6.
		String day = phone.app.getResources().getStringArray(R.array.alarmCategory)[(weekly.get(Calendar.DAY_OF_WEEK) + 5) % 7];
		// The one-time alarm, with an empty week, is an hour ahead and the weekly one is two days
		// later, so the one-time alarm is the earliest.
		int onceId = (int) insert(once, "", 1000L);
		insert(weekly, day, 2000L);

		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The category is "once" plus createDate for the one-time alarm, and the day label plus
		// createDate for the weekly one.
		assertEquals(String.format("once1000 %tF %<tR", once), nextArmed());

		phone.fireNextAlarm();
		// Firing the one-time alarm sets its state to "false", and the weekly alarm becomes the
		// next one armed.
		assertEquals("false", RadioHelper.getAlarm(phone.app, onceId).state);
		assertEquals(String.format("%s2000 %tF %<tR", day, weekly), nextArmed());
	}
}
