/*
 * Checks RadioHelper's rules for the Alarm table against real SQLite under Robolectric: duplicate
 * detection by time and days, and the result codes of updateAlarm.
 */
package base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alarm.AlarmItem;

/** The Alarm table's rules that the alarm screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an unsaved alarm for MO001 in which only the time, the days and the create date vary;
	 * the caller sets alarmId from insertAlarm.
	 */
	private AlarmItem alarm(String hour, String minute, String week, long createDate) {
		AlarmItem item = new AlarmItem();
		item.hour = hour;
		item.minute = minute;
		item.week = week;
		item.channelId = "MO001";
		item.state = "true";
		item.wifiEnabled = "false";
		item.recorderEnabled = "false";
		item.playTimes = "30";
		item.volume = "5";
		item.createDate = createDate;
		return item;
	}

	/**
	 * Runs raw statements on the alarm database so a test can break the table on purpose.
	 */
	private void sql(String... statements) {
		SQLiteDatabase db = RadioHelper.openAlarmDatabase(app);
		for (String statement : statements)
			db.execSQL(statement);
		db.close();
	}

	@Test
	public void aDuplicateIsAnotherAlarmWithTheSameTimeAndDays() {
		// The same hour, minute and week string counts as a duplicate even with a different create
		// date; a different week string does not.
		AlarmItem saved = alarm("7", "30", "Week1Mon,Week3Wed", 1000L);
		saved.alarmId = (int) RadioHelper.insertAlarm(app, saved);
		assertTrue(RadioHelper.hasDuplicateAlarm(app, alarm("7", "30", "Week1Mon,Week3Wed", 2000L)));
		// the edit screen checks the alarm it edits, which must not clash with itself
		assertFalse(RadioHelper.hasDuplicateAlarm(app, saved));
		assertFalse(RadioHelper.hasDuplicateAlarm(app, alarm("7", "30", "Week1Mon", 2000L)));
	}

	@Test
	public void anUpdateKeepsTheCreateDateAndReportsConstraintAndOtherErrors() {
		// The edit carries createDate 0, yet the stored row keeps 1000 and takes hour 8. A trigger
		// that aborts every update makes updateAlarm return -7, and a table without the alarm
		// columns makes it return -1.
		AlarmItem edit = alarm("8", "0", "", 0L);
		edit.alarmId = (int) RadioHelper.insertAlarm(app, alarm("7", "30", "", 1000L));
		assertEquals(1, RadioHelper.updateAlarm(app, edit));
		AlarmItem stored = RadioHelper.getAlarm(app, edit.alarmId);
		assertEquals("8", stored.hour);
		assertEquals(1000L, stored.createDate);

		sql("create trigger locked before update on Alarm begin select raise(abort, 'locked'); end");
		assertEquals(-7, RadioHelper.updateAlarm(app, edit));
		sql("drop table Alarm", "create table Alarm(_id INTEGER primary key)");
		assertEquals(-1, RadioHelper.updateAlarm(app, edit));
	}
}
