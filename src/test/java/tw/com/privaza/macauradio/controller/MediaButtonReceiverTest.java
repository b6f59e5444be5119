/*
 * Adds three stations as favourites from the main screen, with HTTPS streams served by a
 * StubServer on port 443. It plays the favourite at row 0, then presses headset keys through
 * Phone.mediaKey. After each step it polls RadioSettings for the play state letter and the channel
 * id. MediaButtonReceiver's static press counter is zeroed before each test so that presses from
 * an earlier test don't count here.
 */
package tw.com.privaza.macauradio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.RadioSettings;
import stubserver.StubServer;
import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.Phone;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.User;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(443);
		server.start();
		MediaButtonReceiver.pressCount = 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Three favourites, the first playing: the headset's next key plays the second; play/pause pauses and plays. */
	@Test
	public void nextKeyPlaysTheNextFavourite() {
		Phone phone = new Phone();
		// TW,1 selects the station list that holds the three named stations.
		RadioSettings.getStore(phone.app).putString("countryCode", "TW,1");
		MainActivity activity = User.mainScreen(phone);
		for (String name : new String[] {"Island News", "Night Talk", "Mountain Music"}) {
			User.stationRow(activity, name).findViewById(R.id.imagebuttonFavorite).performClick();
			// Lets each favourite be saved before the next click, so the list order follows the
			// clicks.
			phone.run(50);
		}
		User.tapFavourite(activity, 0); // the newest first: Mountain Music, Night Talk, Island News
		assertTrue(User.await(phone, () -> RadioSettings.getPlayState(phone.app).equals("P"), 20000));
		assertEquals("TW002", RadioSettings.getPlayChannelId(phone.app));

		// Row 0 is Mountain Music (TW002), and the next favourite in the list is Night Talk, which
		// the test expects as TW003.
		phone.mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(User.await(phone, () -> RadioSettings.getPlayChannelId(phone.app).equals("TW003")
				&& RadioSettings.getPlayState(phone.app).equals("P"), 20000));

		phone.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// A is the state expected after one play/pause press; a second press must bring back P on
		// the same station.
		assertTrue(User.await(phone, () -> RadioSettings.getPlayState(phone.app).equals("A"), 5000));
		phone.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(User.await(phone, () -> RadioSettings.getPlayState(phone.app).equals("P"), 20000));
	}
}
