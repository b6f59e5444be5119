/*
 * Drives three alarm flows through the app's screens under Robolectric: adding an alarm from the
 * drawer and letting it go off, setting the sleep timer, and backing alarms up and then restoring
 * them. Each test reaches the main screen with ProgramInfoTest.startToMain, using the Phone built
 * in start, while a StubServer listens on port 443. Scheduled alarms are read back from the shadow
 * AlarmManager and fired with phone.fireNextAlarm. After each firing the main looper is idled so
 * the receiver's work runs before the started service is checked.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import app.alarm.AlarmItem;
import app.alarm.FavoriteChannelDao;
import app.prefs.RadioSettings;
import app.stream.FavoriteListAdapter;
import base.util.RadioHelper;
import stubserver.StubServer;

/** The alarm, the sleep timer and the alarm backup, each from the app's start through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
	private StubServer server;
	private Phone phone;

	@Before
	public void start() throws Exception {
		// The static store and the static favourites list survive Robolectric's reset, so both are
		// cleared before the Phone is built; this gives the new application no favourites and a
		// fresh store.
		RadioSettings.store = null;
		FavoriteListAdapter.favoriteChannels.clear();
		server = new StubServer(443);
		server.start();
		phone = new Phone();
	}

	@After
	public void stop() {
		server.stop();
		// the store outlives the test's application
		RadioSettings.store = null;
	}

	/**
	 * Shadow of the application's AlarmManager, used to peek at the next alarm that a flow
	 * scheduled.
	 */
	private ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) phone.app.getSystemService(AlarmManager.class));
	}

	@Test
	public void anAlarmAddedFromTheDrawerStartsItsStationWhenItGoesOff() throws Exception {
		MainActivity main = ProgramInfoTest.startToMain(phone);
		// star the first station of the channel list
		ExpandableListView channels = main.findViewById(R.id.channelExpandableListView);
		channels.expandGroup(0);
		phone.run(200);
		View star = null;
		// Row 0 may be the group header, which has no star button, so the loop stops at the first
		// visible row that has one; it has no other bound.
		for (int i = 0; star == null; i++)
			star = channels.getChildAt(i).findViewById(R.id.imagebuttonFavorite);
		star.performClick();
		// The id of the only favourite, which the new alarm is later expected to carry as its
		// channel.
		String station = FavoriteChannelDao.getAllFavorites(main).get(0).getChannelID();

		main.navigationView.getMenu().performIdentifierAction(R.id.nav_alarm_play, 0);
		AlarmMainActivity list = (AlarmMainActivity) phone.follow(2000);
		ArrayList<View> add = new ArrayList<>();
		// The add button is found by its visible text across the whole decor view, not by an id.
		list.getWindow().getDecorView().findViewsWithText(add, list.getString(R.string.alarm_add), View.FIND_VIEWS_WITH_TEXT);
		add.get(0).performClick();
		AlarmSettingNewActivity form = (AlarmSettingNewActivity) phone.follow(2000);
		form.hourPicker.setValue(6);
		form.minutePicker.setValue(45);
		// Saving must finish the form; the values 6 and 45 set on the pickers become the trigger
		// time checked below.
		shadowOf(form).clickMenuItem(R.id.alarmSave);
		assertTrue(form.isFinishing());

		AlarmItem alarm = RadioHelper.getAllAlarms(phone.app).get(0);
		assertEquals(station, alarm.channelId);
		ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
		assertNotNull(next.getAlarmClockInfo());
		// %tR formats the trigger millis as 24-hour HH:mm in the default time zone, so hour 6 and
		// minute 45 give "06:45".
		assertEquals("06:45", String.format(Locale.US, "%tR", next.getTriggerAtMs()));

		assertTrue(phone.fireNextAlarm());
		// 500 ms of main-looper time lets the alarm's receiver start the service before the intent
		// is peeked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent start = shadowOf(phone.app).peekNextStartedService();
		assertEquals("radio.action.start", start.getAction());
		assertTrue(start.getBundleExtra("initFlags").getBoolean("initFlag"));
		assertEquals(station, RadioSettings.getPlayChannelId(phone.app));
		// With a single favourite the stored position is 1, so positions count from 1.
		assertEquals(1, RadioSettings.getStore(phone.app).getInt("favoritePosition", 0));
		// silent at first; the flag lets the service raise the volume
		assertEquals(0, RadioHelper.getSystemVolume(phone.app)[0]);
		assertTrue(RadioSettings.isAlarmVolumeFlag(phone.app));
		// Once the alarm has gone off, its stored state reads "false".
		assertEquals("false", RadioHelper.getAlarm(phone.app, alarm.alarmId).state);
	}

	@Test
	public void theSleepTimerSetInTheDrawerSendsTheSleepActionWhenDue() throws Exception {
		MainActivity main = ProgramInfoTest.startToMain(phone);
		main.navigationView.getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
		// The sleep dialog is the latest shown dialog; one tap on increment before OK puts the
		// trigger about 60000 ms ahead, and the check below allows 5000 ms of drift.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnIncrement).performClick();
		dialog.findViewById(R.id.sleep_btn_ok).performClick();
		phone.run(200);

		ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
		// The category "sleepOnce" on the pending intent marks the scheduled alarm as the sleep
		// timer's.
		assertTrue(shadowOf(next.operation).getSavedIntent().hasCategory("sleepOnce"));
		assertTrue(Math.abs(next.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
		main.drawerLayout.openDrawer(GravityCompat.START, false);
		phone.run(200);
		TextView shown = main.findViewById(R.id.textSleepTime);
		// The drawer's sleep label shows the trigger time as %tT, that is HH:mm:ss.
		assertEquals(String.format(Locale.US, "%tT", next.getTriggerAtMs()), shown.getText().toString());

		assertTrue(phone.fireNextAlarm());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("radio.action.sleep", shadowOf(phone.app).peekNextStartedService().getAction());
		phone.run(200);
		// After the sleep action runs, the play state reads "S" and the stored sleep time is back
		// to 0.
		assertEquals("S", RadioSettings.getPlayState(phone.app));
		assertEquals(0L, RadioSettings.getSleepTime(phone.app));
	}

	@Test
	public void alarmsBackedUpFromTheDrawerComeBackWithTheirStation() throws Exception {
		MainActivity main = ProgramInfoTest.startToMain(phone);
		// The alarm is written straight to the database instead of through the form; with
		// createDate 42, its scheduled intent's category is the week plus createDate, "Week2Tue" +
		// 42 = "Week2Tue42".
		AlarmItem alarm = new AlarmItem();
		alarm.hour = "7";
		alarm.minute = "5";
		alarm.week = "Week2Tue";
		alarm.channelId = "MO003";
		alarm.state = "true";
		alarm.wifiEnabled = "false";
		alarm.recorderEnabled = "false";
		alarm.playTimes = "30";
		alarm.volume = "5";
		alarm.createDate = 42L;
		alarm.alarmId = (int) RadioHelper.insertAlarm(phone.app, alarm);
		File file = new File(phone.app.getCacheDir(), "alarms.bak");
		main.navigationView.getMenu().performIdentifierAction(R.id.nav_backup_alarms, 0);
		// pickDocument answers the document picker with this file, and the backup must write a
		// non-empty file.
		phone.pickDocument(file);
		assertTrue(file.length() > 0);

		// Emptying the Alarm table directly means the alarm checked below can only have come back
		// from the file.
		SQLiteDatabase db = RadioHelper.openAlarmDatabase(phone.app);
		db.delete("Alarm", null, null);
		db.close();
		main.navigationView.getMenu().performIdentifierAction(R.id.nav_restore_alarms, 0);
		phone.pickDocument(file);
		phone.run(1000);
		// Comparing record strings checks that every field returns under the same id; the restore
		// also makes the alarm's station MO003 a favourite.
		assertEquals(alarm.toRecordString(), RadioHelper.getAlarm(phone.app, alarm.alarmId).toRecordString());
		assertNotNull(FavoriteChannelDao.getFavoriteChannel(phone.app, "MO003"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The restore dialog's negative button leads to the alarm list, and the restored alarm is
		// scheduled again.
		assertTrue(phone.follow(2000) instanceof AlarmMainActivity);
		assertTrue(shadowOf(alarmManager().peekNextScheduledAlarm().operation).getSavedIntent().hasCategory("Week2Tue42"));
	}
}
