/*
 * Starts Mountain Music on Wi-Fi in setUp, with HTTPS streams from a StubServer on port 443. Each
 * test then switches Phone's network and checks three values on the main screen: the play state
 * letter, the status bar text and the reconnection counter. The three helpers read those values
 * fresh on each call, so User.await can poll them until they change or its time runs out.
 */
package tw.com.privaza.macauradio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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

/** NetworkMonitor (registered by RadioApplication) and NetworkChangeReceiver while a station plays. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
	private StubServer server;
	private Phone phone;
	private MainActivity activity;

	@Before
	public void playStationOnWifi() throws Exception {
		server = new StubServer(443);
		server.start();
		phone = new Phone();
		// Wi-Fi is set before the app starts, so playback begins on it.
		phone.network("wifi");
		RadioSettings.getStore(phone.app).putString("countryCode", "TW,1");
		activity = User.mainScreen(phone);
		User.tapStation(activity, "Mountain Music");
		assertTrue(User.await(phone, () -> state().equals("P"), 20000));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The network goes while playing: the retry finds none (F, 901); when it is back the station plays again. */
	@Test
	public void lostNetworkFailsAndReconnectsWhenItIsBack() throws Exception {
		phone.network("none");
		server.stop(); // without a network the stream breaks
		// network_unavailabl appears when the retry finds no network, and the state becomes F.
		assertTrue(User.await(phone, () -> bar().equals(activity.getString(R.string.network_unavailabl)), 20000));
		assertEquals("F", state());
		// "/1" shows one reconnection attempt so far.
		assertEquals("/1", reconnections());

		// A new StubServer on the same port serves the stream again before Wi-Fi returns.
		server = new StubServer(443);
		server.start();
		phone.network("wifi");
		assertTrue(User.await(phone, () -> state().equals("P"), 20000));
		// When playback resumes, the bar shows play_current followed by the station name.
		assertEquals(activity.getString(R.string.play_current) + "Mountain Music", bar());
		// Resuming does not add to the count, which stays at /1.
		assertEquals("/1", reconnections());
	}

	/** With only Wi-Fi on, mobile data refuses play (W, 900); Wi-Fi resumes it. */
	@Test
	public void onlyWifiRefusesMobileDataAndResumesOnWifi() {
		// onlyWiFi is set while the station is already playing on Wi-Fi, so the later switch to
		// mobile data is what triggers the refusal.
		RadioSettings.getStore(phone.app).putBoolean("onlyWiFi", true);
		phone.network("mobile");
		assertTrue(User.await(phone, () -> bar().equals(activity.getString(R.string.only_wifi_hitmsg)), 20000));
		assertEquals("W", state());

		phone.network("wifi");
		assertTrue(User.await(phone, () -> state().equals("P"), 20000));
	}

	private String state() {
		return RadioSettings.getPlayState(phone.app);
	}

	private String bar() {
		return ((TextView) activity.findViewById(R.id.textview_playstate)).getText().toString();
	}

	private String reconnections() {
		return ((TextView) activity.findViewById(R.id.textReconnectionCount)).getText().toString();
	}
}
