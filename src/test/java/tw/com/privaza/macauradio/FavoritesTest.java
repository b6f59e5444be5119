/*
 * Exercises favourites through the app's screens: starring stations in the channels tab, then
 * listing and dragging them in the favourites tab. It also covers backup and restore from the
 * drawer or by opening the file, a file that is not a backup, and a version 3 database. Each test
 * builds its own Phone and reaches the main screen through toMain. row finds a station by the
 * texts shown in the visible rows, opening the station's group first, and star taps that row's
 * button. The h800dp qualifier gives an 800dp-tall screen, and every lookup searches only visible
 * child views.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.alarm.FavoriteChannelDao;
import app.prefs.RadioSettings;
import app.stream.ChannelExpandableAdapter;
import app.stream.ProgramListHelper;
import stubserver.StubServer;
import tw.com.privaza.macauradio.controller.DynamicListView;
import tw.com.privaza.macauradio.controller.FavoriteChannel;

/** Favourites from the app's start: star, the favourites tab, drag order, backup and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FavoritesTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// the app keeps its preference store in a static; a new test has a new store
		RadioSettings.store = null;
		server = new StubServer(443);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stars three stations, plays one, drags the third to the top, restarts, removes them all. */
	@Test
	public void starredStationsAreListedReorderedAndRemoved() throws Exception {
		Phone phone = new Phone();
		MainActivity main = toMain(phone);
		ExpandableListView channels = main.findViewById(R.id.channelExpandableListView);
		star(phone, channels, "News", "Harbour Radio");
		star(phone, channels, "Music", "Lotus Music");
		star(phone, channels, "Music", "Old Town Hits");
		DynamicListView list = favouritesTab(phone, main);
		// The favourites list puts the newest star first: Old Town Hits, starred last, is on top.
		assertEquals(Arrays.asList("Old Town Hits", "Lotus Music", "Harbour Radio"), titles(list));
		// texts walks the row depth-first, so this checks both which texts the row shows and their
		// order.
		assertEquals(Arrays.asList("Lotus Music", "FM 101.2 (Pop)", "Macau", "Music"), texts(list.getChildAt(1)));

		// The tapped third row is Harbour Radio, id MO001, whose stored favourite position is 3,
		// counting from 1.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		// the station is asked for half a second after the tap; the service's start is taken, not run
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// getNextStartedService removes the intent from the shadow's queue, unlike
		// peekNextStartedService.
		Intent start = shadowOf(phone.app).getNextStartedService();
		assertEquals("radio.action.start", start.getAction());
		assertEquals("MO001", RadioSettings.getPlayChannelId(main));
		assertEquals(3, RadioSettings.getStore(main).getInt("favoritePosition", 0));

		View third = list.getChildAt(2);
		// held, then moved up to the list's top edge
		phone.drag(list, third.getWidth() / 2f, third.getTop() + third.getHeight() / 2f, -(third.getTop() + third.getHeight() / 2f));
		assertEquals(Arrays.asList("Harbour Radio", "Old Town Hits", "Lotus Music"), titles(list));
		// Save threads are matched by a class name starting with DynamicListView's, which covers
		// its nested classes; each gets 2 seconds, so the order is stored before the restart.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(DynamicListView.class.getName())) {
				thread.join(2000);
				assertFalse("the order's save thread ends", thread.isAlive());
			}

		// the user leaves the app, the system ends it, the user starts it again
		main.finish();
		phone.closeFinished();
		main = toMain(phone);
		list = favouritesTab(phone, main);
		assertEquals(Arrays.asList("Harbour Radio", "Old Town Hits", "Lotus Music"), titles(list));
		// the playing station's row is highlighted
		assertEquals(main.getColor(R.color.colorPrimary), ((ColorDrawable) list.getChildAt(0).findViewById(R.id.channelListItemLayout).getBackground()).getColor());
		assertNull(list.getChildAt(1).findViewById(R.id.channelListItemLayout).getBackground());

		channels = main.findViewById(R.id.channelExpandableListView);
		View star = row(phone, channels, "Music", "Lotus Music").findViewById(R.id.imagebuttonFavorite);
		// While a station is a favourite, its star's tag holds the selected state.
		assertEquals(ProgramListHelper.selectedState, ((ChannelExpandableAdapter.ChannelTag) star.getTag()).selectState);
		// Each tap removes the favourite in row 0, and the next one moves up into row 0 after the
		// 200 ms refresh, so three taps empty the list.
		for (int i = 0; i < 3; i++) {
			list.getChildAt(0).findViewById(R.id.imagebuttonFavorite).performClick();
			phone.run(200);
		}
		assertEquals(0, list.getChildCount());
		assertEquals(0, FavoriteChannelDao.countFavorites(main));
		// the channels tab was refreshed too
		star = row(phone, channels, "Music", "Lotus Music").findViewById(R.id.imagebuttonFavorite);
		assertEquals(ProgramListHelper.unselectedState, ((ChannelExpandableAdapter.ChannelTag) star.getTag()).selectState);
	}

	/** Backs up from the drawer; the file restores from the drawer and when opened with the app. */
	@Test
	public void backedUpFavouritesComeBackFromTheDrawerAndFromTheFile() throws Exception {
		Phone phone = new Phone();
		MainActivity main = toMain(phone);
		ExpandableListView channels = main.findViewById(R.id.channelExpandableListView);
		star(phone, channels, "News", "Harbour Radio");
		star(phone, channels, "Music", "Lotus Music");
		// The backup goes to the public Downloads folder under the app's backup file name.
		File file = new File(downloads(), main.getString(R.string.backupFileName));
		NavigationView drawer = main.findViewById(R.id.shitstuff);

		drawer.getMenu().performIdentifierAction(R.id.nav_backup_favorites, 0);
		phone.pickDocument(file);
		assertTrue(dialogMessage().startsWith(main.getString(R.string.backup_success)));
		// The id MO001 must not appear as plain text in the file, although the restore below
		// brings that station back.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("MO001"));

		removeAll(main);
		drawer.getMenu().performIdentifierAction(R.id.nav_restore_favorites, 0);
		phone.pickDocument(file);
		assertEquals(main.getString(R.string.restore_success), dialogMessage());
		// One second of looper time lets the restore finish before the favourites are read.
		phone.run(1000);
		assertEquals(new HashSet<>(Arrays.asList("MO001", "MO002")), ids(main));
		assertEquals(2, favouritesTab(phone, main).getChildCount());

		// opened with the app (a copy, named as a second backup is), the file adds only the station that is not a favourite
		FavoriteChannelDao.removeFavorite("MO001", main);
		// The copy is named as a second saved file would be; opening it with phone.open starts
		// RestoreBackupFileActivity.
		File copy = new File(downloads(), "RadioFavorites (1).rbk");
		Files.copy(file.toPath(), copy.toPath());
		Activity restore = phone.open(Uri.fromFile(copy));
		assertTrue(restore instanceof RestoreBackupFileActivity);
		// Only MO001 was missing, so the count goes from 1 back to 2, and its stream address is
		// the one in the file.
		assertEquals(main.getString(R.string.restore_success_restart), dialogMessage());
		assertEquals(new HashSet<>(Arrays.asList("MO001", "MO002")), ids(main));
		assertEquals(2, FavoriteChannelDao.countFavorites(main));
		assertEquals("https://localhost/stream/MO001.mp3", FavoriteChannelDao.getFavoriteChannel(main, "MO001").getChannelMMS());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button of the restore dialog leads back to WelcomeActivity.
		assertTrue(phone.follow(2000) instanceof WelcomeActivity);
	}

	/** Plain records in a file are not a backup: the restore says so and adds nothing. */
	@Test
	public void aFileThatIsNotABackupRestoresNothing() throws Exception {
		Phone phone = new Phone();
		File file = new File(downloads(), "plain.rbk");
		// A single comma-separated record ending in U+FF5C, written as plain UTF-8; the restore
		// must report failure and add no favourite.
		Files.write(file.toPath(), "MO,News,MO001,Harbour Radio-FM 98.0,https://localhost/stream/MO001.mp3,M\uff5c".getBytes(StandardCharsets.UTF_8));
		phone.open(Uri.fromFile(file));
		assertTrue(dialogMessage().startsWith(phone.app.getString(R.string.restore_fail)));
		assertEquals(0, FavoriteChannelDao.countFavorites(phone.app));
	}

	/** A database left by version 3 of the app, whose favourites have no LST_Update, still takes a star. */
	@Test
	public void aVersionThreeDatabaseIsUpgraded() throws Exception {
		Phone phone = new Phone();
		// The database is created at version 3 with the two tables before the app first opens it,
		// so the app meets an older version and must still store a star.
		File file = phone.app.getDatabasePath("radioChannel.db3");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table RadioChannel(_id INTEGER primary key AUTOINCREMENT,CountryCode nvarchar(10),CategoryName nvarchar(60),ChannelID nvarchar(30) unique,ChannelName nvarchar(255),ChannelMMS nvarchar(255),ChannelType nvarchar(1))");
		old.execSQL("create table FavoriteChannel(CountryCode nvarchar(10),CategoryName nvarchar(60),ChannelID nvarchar(30) primary key,ChannelName nvarchar(255),ChannelMMS nvarchar(255),ChannelType nvarchar(1))");
		old.setVersion(3);
		old.close();
		MainActivity main = toMain(phone);
		star(phone, main.findViewById(R.id.channelExpandableListView), "News", "Harbour Radio");
		assertEquals(Arrays.asList("Harbour Radio"), titles(favouritesTab(phone, main)));
	}

	/**
	 * 300 ms of looper time after User.mainScreen lets the main screen's lists fill before they
	 * are searched.
	 */
	private static MainActivity toMain(Phone phone) throws Exception {
		Activity activity = User.mainScreen(phone);
		phone.run(300);
		return (MainActivity) activity;
	}

	/**
	 * mkdirs creates the folder if it is absent; its result is ignored when the folder already
	 * exists.
	 */
	private static File downloads() {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		return downloads;
	}

	/**
	 * Tab 1 is the favourites tab; its list is looked up by the draplistview id after 300 ms.
	 */
	private static DynamicListView favouritesTab(Phone phone, MainActivity main) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
		phone.run(300);
		return main.findViewById(R.id.draplistview);
	}

	/** The user's tap on a station's star in the channels tab. */
	private static void star(Phone phone, ExpandableListView channels, String group, String name) {
		row(phone, channels, group, name).findViewById(R.id.imagebuttonFavorite).performClick();
		phone.run(200);
	}

	/** Scrolls to the top, opens the group unless it is open, and finds the station's row. */
	private static View row(Phone phone, ExpandableListView channels, String group, String name) {
		// Selecting position 0 scrolls to the top, so the group headers are among the visible
		// children searched below.
		channels.setSelection(0);
		phone.run(100);
		for (int i = 0; i < channels.getChildCount(); i++) {
			// Child index i is an offset from the first visible flat position; the packed position
			// tells group headers from station rows.
			long position = channels.getExpandableListPosition(channels.getFirstVisiblePosition() + i);
			if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_GROUP
					&& texts(channels.getChildAt(i)).contains(group)
					&& !channels.isGroupExpanded(ExpandableListView.getPackedPositionGroup(position))) {
				// Only a collapsed group's header is clicked, since clicking an open group would
				// collapse it.
				channels.performItemClick(channels.getChildAt(i), channels.getFirstVisiblePosition() + i, 0);
				phone.run(200);
				break;
			}
		}
		// Only visible children are searched, so a station scrolled out of view is not found and
		// raises an AssertionError.
		for (int i = 0; i < channels.getChildCount(); i++)
			if (texts(channels.getChildAt(i)).contains(name))
				return channels.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/**
	 * Removes every favourite through the DAO, without touching the screens.
	 */
	private static void removeAll(MainActivity main) {
		for (FavoriteChannel favorite : FavoriteChannelDao.getAllFavorites(main))
			FavoriteChannelDao.removeFavorite(favorite.getChannelID(), main);
	}

	private static HashSet<String> ids(MainActivity main) {
		HashSet<String> ids = new HashSet<>();
		for (FavoriteChannel favorite : FavoriteChannelDao.getAllFavorites(main))
			ids.add(favorite.getChannelID());
		return ids;
	}

	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Reads the title view of each visible row, in display order.
	 */
	private static List<String> titles(ViewGroup list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textviewTitle)).getText().toString());
		return titles;
	}

	/**
	 * Collects the non-empty TextView texts depth-first, a parent before its children and children
	 * in index order.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
