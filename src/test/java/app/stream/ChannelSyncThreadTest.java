/*
 * Drives the channel directory under Robolectric. A StubServer on port 443 answers
 * ChannelSyncThread, and each test checks the result in two places: the ChannelID column of
 * RadioChannel in radioChannel.db3, read through ids, and the channels tab as the Phone shows it,
 * read through assertTab, row and assertRow. setUp resets the static state the screens share
 * before it starts a new server. Tests that reach the main screen after a first launch go through
 * toMain, which presets the settings and grants first. Drawer actions, dialog answers and list
 * clicks are each followed by a phone.run before the asserts read the database or the views.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import app.prefs.RadioSettings;
import stubserver.StubServer;
import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.Phone;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.User;

/** The channel directory: ChannelSyncThread against the stand-in server, shown in the channels tab. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSyncThreadTest {
	private StubServer server;
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		// Static fields live on across tests in the one JVM, so each of these is reset before
		// every test: the settings store, the program ids, the adapter's group and child lists,
		// its selected group and child (both set to -1) and the pending tab index.
		RadioSettings.store = null;
		ProgramListHelper.programIds = null;
		ChannelExpandableAdapter.groupTitles.clear();
		ChannelExpandableAdapter.childChannels.clear();
		ChannelExpandableAdapter.selectedGroup = ChannelExpandableAdapter.selectedChild = -1;
		MainActivity.pendingTabIndex = -1;
		// Each test gets a new server on port 443 and tearDown stops it; a test that replaces the
		// server stops this one first so the port is free.
		server = new StubServer(443);
		server.start();
		phone = new Phone();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Fresh install: Welcome's first sync fills RadioChannel with Macau's stations; the tab lists them by category. */
	@Test
	public void firstStartSyncsTheCountryIntoTheChannelsTab() throws Exception {
		Activity activity = User.mainScreen(phone);
		assertTrue(activity instanceof MainActivity);
		boolean progressShown = false;
		// Passes only if some ProgressDialog was shown and is no longer showing, so the sync's
		// progress dialog must have been opened and then dismissed.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			progressShown |= dialog instanceof ProgressDialog && !dialog.isShowing();
		assertTrue(progressShown);
		// ids is the sorted, comma-joined ChannelID list, so this asserts that exactly these four
		// rows exist.
		assertEquals("MO001,MO002,MO003,MO004", ids());
		// The group names and counts must stand next to each other on screen in this order: two
		// Music stations, one News and one Talk.
		assertTab("Music", "Channels: 2", "News", "Channels: 1", "Talk", "Channels: 1");

		ExpandableListView list = activity.findViewById(R.id.channelExpandableListView);
		// Clicking group 1 expands it and shows Harbour Radio as its first child; a second click
		// collapses it again.
		clickGroup(list, 1);
		assertTrue(list.isGroupExpanded(1));
		assertRow(row(list, 1, 0), "Harbour Radio", "FM 98.0", View.VISIBLE);
		clickGroup(list, 1);
		assertFalse(list.isGroupExpanded(1));
		clickGroup(list, 0);
		// The first row's frequency text keeps its trailing space, its content line is the genre
		// in parentheses and its program-list button is visible; the second row, marked Online,
		// has that button INVISIBLE.
		assertRow(row(list, 0, 0), "Lotus Music", "FM 101.2 ", View.VISIBLE);
		assertEquals("(Pop)", ((TextView) row(list, 0, 0).findViewById(R.id.textviewContent)).getText().toString());
		assertRow(row(list, 0, 1), "Old Town Hits", "Online", View.INVISIBLE);
	}

	/** Update keeps the played station's group open; the country dialog syncs Taiwan; with the server gone the update fails. */
	@Test
	public void drawerCountryAndUpdateStations() throws Exception {
		// Starts from Macau ("MO,0"), plays child 1 of group 0 and runs Update stations; that
		// group must still be expanded afterwards.
		Activity activity = toMain("MO,0");
		ExpandableListView list = activity.findViewById(R.id.channelExpandableListView);
		clickGroup(list, 0);
		list.performItemClick(row(list, 0, 1), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 1);
		phone.run(1000);
		drawer(activity, R.id.nav_update_station);
		assertTrue(list.isGroupExpanded(0));

		drawer(activity, R.id.nav_country);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second country and confirms with the negative button. The stored code becomes
		// "TW,1" and RadioChannel holds only Taiwan's three stations, so the Macau rows were
		// replaced.
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(1500);
		assertEquals("TW,1", RadioSettings.getCountryCode(activity));
		assertEquals("TW001,TW002,TW003", ids());
		assertTab("Music", "Channels: 1", "News", "Channels: 1", "Talk", "Channels: 1");

		// With the server stopped, Update stations shows update_fail and the Taiwan rows stay as
		// they were.
		server.stop();
		drawer(activity, R.id.nav_update_station);
		assertEquals(activity.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("TW001,TW002,TW003", ids());
	}

	/** A phone whose clock is an hour off: the server rejects the token and the tab asks to set the time. */
	@Test
	public void rejectedTokenShowsThePhoneTimeMessage() throws Exception {
		// Shifts the server's clock by 60 * 60 * 1000 = 3,600,000 ms, one hour. The token is
		// rejected, the toast is phone_time_incurr and no station is stored.
		server.clockOffsetMs = 60 * 60 * 1000;
		Activity activity = toMain("MO,0");
		assertEquals(activity.getString(R.string.phone_time_incurr), ShadowToast.getTextOfLatestToast());
		assertEquals("", ids());
	}

	/** A country the server has no stations for: an empty tab and its message. */
	@Test
	public void emptyCountryShowsNoStations() throws Exception {
		// The default server is stopped to free port 443. A temp copy of stations.json with every
		// "TW" replaced by "HK" is passed through the stub.data property, which is set only around
		// the constructor and cleared in finally so later servers do not see it.
		server.stop();
		File data = File.createTempFile("stations", ".json");
		data.deleteOnExit();
		String stations = new String(Files.readAllBytes(new File("stubs/server/stations.json").toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), stations.replace("\"TW\"", "\"HK\"").getBytes(StandardCharsets.UTF_8));
		System.setProperty("stub.data", data.getPath());
		try {
			server = new StubServer(443);
		} finally {
			System.clearProperty("stub.data");
		}
		server.start();
		// Taiwan now has no stations, so the toast is no_channel_display and RadioChannel stays
		// empty.
		Activity activity = toMain("TW,1");
		assertEquals(activity.getString(R.string.no_channel_display), ShadowToast.getTextOfLatestToast());
		assertEquals("", ids());
	}

	/** MainActivity's resume check: the server's list is newer than the last sync, so it asks; OK syncs. */
	@Test
	public void newerListOnResumeAsksAndSyncs() throws Exception {
		// Country Macau and a last check in 2000 make the server's list newer. MainActivity is
		// started directly, and the shown dialogs are searched for the one whose message is
		// channel_update_confirm_title.
		RadioSettings.getStore(phone.app).putString("countryCode", "MO,0");
		RadioSettings.getStore(phone.app).putString("channelCheckDate", "2000-01-01T00:00:00");
		Activity activity = phone.start(new Intent(phone.app, MainActivity.class));
		phone.run(1500);
		AlertDialog asked = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			if (message != null && message.getText().toString().equals(activity.getString(R.string.channel_update_confirm_title)))
				asked = (AlertDialog) dialog;
		}
		// Nothing is synced before the answer; after the negative button, Macau's four stations
		// appear. If no such dialog was shown, asked stays null and the click throws.
		assertEquals("", ids());
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(1500);
		assertEquals("MO001,MO002,MO003,MO004", ids());
		assertTab("Music", "Channels: 2", "News", "Channels: 1", "Talk", "Channels: 1");
	}

	// A later start (theme chosen, storage granted, first sync flag set) through Welcome to the main screen
	private Activity toMain(String country) {
		// firstChannelUpdate false and ChannelSettting's channelUpdate true mark the first sync as
		// done, and the storage permissions are granted before launch. follow waits up to 20000
		// for the next activity, which must be MainActivity.
		RadioSettings.getStore(phone.app).putBoolean("firstChannelUpdate", false);
		phone.app.getSharedPreferences("ChannelSettting", 0).edit().putBoolean("channelUpdate", true).commit();
		RadioSettings.getStore(phone.app).putString("countryCode", country);
		shadowOf(phone.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		phone.launch();
		Activity activity = phone.follow(20000);
		assertTrue(activity instanceof MainActivity);
		phone.run(1000);
		return activity;
	}

	/**
	 * Fires the navigation menu item as a tap would, then runs the phone for 1500 before the
	 * caller asserts.
	 */
	private void drawer(Activity activity, int item) {
		((NavigationView) activity.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(item, 0);
		phone.run(1500);
	}

	private void assertTab(String... groups) throws Exception {
		// indexOfSubList returns -1 unless the whole groups list appears in phone.screen() as one
		// unbroken run in this order, so a count paired with the wrong group fails.
		assertTrue(Collections.indexOfSubList(phone.screen(), Arrays.asList(groups)) >= 0);
	}

	private static void assertRow(View row, String title, String category, int programIcon) {
		assertEquals(title, ((TextView) row.findViewById(R.id.textviewTitle)).getText().toString());
		assertEquals(category, ((TextView) row.findViewById(R.id.textviewCategoryName)).getText().toString());
		assertEquals(programIcon, row.findViewById(R.id.imagebuttonProgList).getVisibility());
	}

	private String ids() {
		// Opens the database file directly with flags 0 (OPEN_READWRITE). group_concat over the
		// ordered subquery gives for example "MO001,MO002", and it is NULL on an empty table,
		// which is returned as "".
		SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app.getDatabasePath("radioChannel.db3").getPath(), null, 0);
		Cursor c = db.rawQuery("select group_concat(ChannelID) from (select ChannelID from RadioChannel order by ChannelID)", null);
		c.moveToFirst();
		String ids = c.isNull(0) ? "" : c.getString(0);
		c.close();
		db.close();
		return ids;
	}

	private void clickGroup(ExpandableListView list, int group) {
		// getChildAt takes an index among the views on screen, so the first visible position is
		// subtracted from the flat list position; row uses the same conversion.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
		phone.run(200);
	}

	private static View row(ExpandableListView list, int group, int child) {
		return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)) - list.getFirstVisiblePosition());
	}
}
