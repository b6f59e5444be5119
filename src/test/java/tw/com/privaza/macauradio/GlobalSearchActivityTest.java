/*
 * Drives the station search screen under Robolectric against a local stub server, with Phone
 * running the main looper in real time and opening the activities the app starts. setUp empties
 * static state that the loaded classes keep between tests, then starts the server, and tearDown
 * stops it. Each test types into the search box and reads the laid-out result rows. It then taps
 * stars and rows and checks the stored keyword, the favourites store, the started service and the
 * play channel id.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.alarm.FavoriteChannelDao;
import app.prefs.RadioSettings;
import app.stream.FavoriteListAdapter;
import stubserver.StubServer;
import tw.com.privaza.macauradio.controller.EncryToken;
import tw.com.privaza.macauradio.controller.FavoriteChannel;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {
	private StubServer server;
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		// These statics outlive a test while the classes stay loaded, so they are cleared here to
		// keep an earlier test's store or handlers out of this one.
		RadioSettings.store = null;
		RadioApplication.mainHandler = null;
		RadioApplication.delayedTask = null;
		MainActivity.handlerRef = null;
		FavoriteListAdapter.favoriteChannels = new ArrayList<>();
		// A fresh server on port 443 for each test; tearDown stops it so the next test can bind
		// the same port.
		server = new StubServer(443);
		server.start();
		phone = new Phone();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types one character at a time, as the keyboard does, and waits for the answers. */
	private void type(Activity search, String keys) {
		EditText text = search.findViewById(R.id.search_src_text);
		// Appending one key at a time with 100 ms between lets the screen see each partial text,
		// so "f'm" arrives as "f", "f'" and "f'm"; the closing 1000 ms lets the last answer
		// arrive.
		for (char key : keys.toCharArray()) {
			text.append(String.valueOf(key));
			phone.run(100);
		}
		phone.run(1000);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// Reads only the rows laid out as child views, not the adapter's count, so the titles are
		// those on screen.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textviewTitle)).getText().toString());
		return titles;
	}

	/**
	 * From the app's start: the toolbar's search lists the current country's matches (quotes
	 * stripped, keyword kept); stars add and remove favourites; a tap plays and closes the screen,
	 * and MainActivity's favourites follow.
	 */
	@Test
	public void searchFromTheToolbarStarsAndPlaysAStation() throws Exception {
		Activity activity = User.mainScreen(phone);
		assertTrue(activity instanceof MainActivity);
		shadowOf(activity).clickMenuItem(R.id.menu_item_search);
		// Waits up to 2 s for the activity that the menu item asked to start, and opens it.
		Activity search = phone.follow(2000);
		assertTrue(search instanceof GlobalSearchActivity);
		phone.run(300);

		// "FM" names two stations of each country; the current one is Macau
		type(search, "f'm");
		ListView list = search.findViewById(R.id.channelListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(List.of("Harbour Radio", "Lotus Music"), titles(list));
		// The typed "f'm" is kept with its quote removed, as "fm".
		assertEquals("fm", RadioSettings.getStore(search).getString("globalSearchKeyword", null));

		View harbourStar = list.getChildAt(0).findViewById(R.id.imageFavorite);
		harbourStar.performClick();
		phone.run(200);
		assertNotNull(FavoriteChannelDao.getFavoriteChannel(search, "MO001"));
		// A second tap on the same star removes the favourite the first tap added.
		harbourStar.performClick();
		phone.run(200);
		assertNull(FavoriteChannelDao.getFavoriteChannel(search, "MO001"));
		list.getChildAt(1).findViewById(R.id.imageFavorite).performClick();
		phone.run(200);
		assertNotNull(FavoriteChannelDao.getFavoriteChannel(search, "MO002"));

		shadowOf(list).performItemClick(1);
		// Advances the looper's clock by 600 ms without waiting in real time, so the delayed play
		// and finish can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent started = shadowOf(phone.app).peekNextStartedService();
		assertEquals("radio.action.start", started.getAction());
		assertEquals("MO002", RadioSettings.getPlayChannelId(search));
		assertTrue(search.isFinishing());

		// Destroys the finishing search screen so MainActivity resumes; its favourites must then
		// hold MO002 and not MO001.
		assertTrue(phone.closeFinished() instanceof MainActivity);
		List<String> favorites = new ArrayList<>();
		for (FavoriteChannel channel : FavoriteListAdapter.favoriteChannels)
			favorites.add(channel.getChannelID());
		assertTrue(favorites.contains("MO002"));
		assertFalse(favorites.contains("MO001"));
		assertEquals("fm", RadioSettings.getStore(search).getString("globalSearchKeyword", null));
	}

	/** Empty text hides the list and sends nothing; a search the server refuses (bad token) keeps the rows. */
	@Test
	public void emptyTextAndARefusedSearchLeaveTheRows() throws Exception {
		// Sets the current country to Macau so the search runs as in the first test.
		RadioSettings.getStore(phone.app).putString("countryCode", "MO,0");
		Activity search = phone.start(new Intent(phone.app, GlobalSearchActivity.class));
		phone.run(300);
		type(search, "fm");
		ListView list = search.findViewById(R.id.channelListView);
		assertEquals(2, list.getAdapter().getCount());

		((EditText) search.findViewById(R.id.search_src_text)).setText("");
		// Gives the emptied text a full second; the row count stays at the 2 from "fm".
		phone.run(1000);
		assertEquals(View.GONE, list.getVisibility());
		// an empty keyword sent would have listed all four Macau stations
		assertEquals(2, list.getAdapter().getCount());

		String token = EncryToken.token;
		// The server refuses this token; the finally block restores the real one so later tests
		// are unaffected.
		EncryToken.token = "not-the-server-token";
		try {
			type(search, "Lotus");
		} finally {
			EncryToken.token = token;
		}
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
	}

	/** A SEARCH intent: its query is searched; a channel id in its search data plays that result. */
	@Test
	public void searchIntentsSearchAndPlay() throws Exception {
		RadioSettings.getStore(phone.app).putString("countryCode", "TW,1");
		Intent query = new Intent(Intent.ACTION_SEARCH).setClass(phone.app, GlobalSearchActivity.class);
		// "Mus'ic" is searched as "Music", matching only one Taiwan station.
		Activity search = phone.start(query.putExtra(SearchManager.QUERY, "Mus'ic"));
		phone.run(1500);
		assertEquals(List.of("Mountain Music"), titles((ListView) search.findViewById(R.id.channelListView)));

		Intent pick = new Intent(Intent.ACTION_SEARCH).setClass(phone.app, GlobalSearchActivity.class);
		// Phone.start returns the same instance only when a singleTop activity on top gets the
		// intent through onNewIntent.
		assertTrue(phone.start(pick.putExtra(SearchManager.EXTRA_DATA_KEY, "TW002")) == search);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("radio.action.start", shadowOf(phone.app).peekNextStartedService().getAction());
		assertEquals("TW002", RadioSettings.getPlayChannelId(search));
		assertTrue(search.isFinishing());
	}
}
