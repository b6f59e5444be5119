/*
 * Plays stations end to end: each test launches the app to the main screen with User.mainScreen
 * against a StubServer on port 443, taps a station row in the channels list, then polls the play
 * state that RadioSettings keeps. runUntil is the only loop that moves the phone's clock during
 * waits, and it also records every change of the bar's text into barTexts, so states shown only
 * for a moment, such as buffering, can still be asserted after the fact. The @After step stops
 * playback before the server goes, because the service otherwise keeps reading the stream.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.prefs.RadioSettings;
import app.stream.ChannelExpandableAdapter;
import stubserver.StubServer;
import tw.com.privaza.macauradio.controller.RadioService;

/**
 * Playing a station from the app's start. The channels tab's Music group starts with Lotus Music
 * (MO002, type E: EDP, its address resolved by the server), News with Harbour Radio (MO001, type M:
 * EDP on the channel's own address).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStationTest {
	private StubServer server;
	private Phone phone;
	private MainActivity main;
	/**
	 * Consecutive distinct texts of the play state bar, filled only by runUntil; JUnit makes a new
	 * test instance per method, so each test starts with an empty list.
	 */
	private final List<String> barTexts = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// app statics a former test left
		MainActivity.pendingTabIndex = -1;
		ChannelExpandableAdapter.selectedGroup = -1;
		ChannelExpandableAdapter.selectedChild = -1;
		RadioService.mediaSession = null;
		RadioSettings.store = null;
		// The server must be listening before the launch, since the first start syncs with it.
		server = new StubServer(443);
		server.start();
		phone = new Phone();
		Activity activity = User.mainScreen(phone);
		main = (MainActivity) activity;
	}

	@After
	public void stop() {
		main.findViewById(R.id.buttonStop).performClick();
		// Gives the stop click a second of phone time to take effect before the server closes
		// under it.
		phone.run(1000);
		server.stop();
	}

	@Test
	public void tappedStationBuffersThenPlaysWithNotificationAndSession() {
		tapStation(0, 0);
		assertTrue(waitFor("P", 30000));
		// Passes only if a 50 ms sample in runUntil caught the bar while it read "Buffering…",
		// before the state reached "P".
		assertTrue(barTexts.contains("Buffering…"));
		assertEquals("Playing: Lotus Music", text(R.id.textview_playstate));
		// Accepts a text such as "bit:128k": digits between "bit:" and "k", with no spaces.
		assertTrue(text(R.id.textBirtrate).matches("bit:\\d+k"));
		assertEquals("Playing: Lotus Music-FM 101.2 (Pop)", notificationText());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, RadioService.mediaSession.getController().getPlaybackState().getState());
		// the sound goes on in real time
		long position = RadioService.exoPlayer.getCurrentPosition();
		phone.run(1500);
		// After 1500 ms of phone time the position must have moved by more than 1000 ms, so the
		// stream keeps playing rather than staying stuck at one point.
		assertTrue(RadioService.exoPlayer.getCurrentPosition() > position + 1000);
	}

	@Test
	public void barPausesAndResumes() throws Exception {
		tapStation(0, 0);
		assertTrue(waitFor("P", 30000));
		main.findViewById(R.id.buttonPause).performClick();
		// "A" is the state the pause button leads to here; the bar then reads "Paused".
		assertTrue(waitFor("A", 5000));
		// the player's check threads end with the pause
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof RadioService.PlayStateCheckThread || thread instanceof RadioService.BufferCheckThread) {
				thread.join(3000);
				assertFalse(thread.isAlive());
			}
		assertEquals("Paused: Lotus Music", text(R.id.textview_playstate));
		assertEquals(R.drawable.mediaplay, shadowOf(((ImageView) main.findViewById(R.id.buttonPause)).getDrawable()).getCreatedFromResId());
		// The pause releases the player and clears the static, so the resume below has to build a
		// new one.
		assertNull(RadioService.exoPlayer);
		assertEquals("Paused: Lotus Music-FM 101.2 (Pop)", notificationText());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, RadioService.mediaSession.getController().getPlaybackState().getState());
		main.findViewById(R.id.buttonPause).performClick();
		assertTrue(waitFor("P", 30000));
		assertEquals("Playing: Lotus Music", text(R.id.textview_playstate));
	}

	@Test
	public void deadStreamIsRetriedThenCannotPlay() {
		tapStation(1, 0);
		assertTrue(waitFor("P", 30000));
		// Stopping the server while the station plays makes the stream die and starts the retries.
		server.stop();
		// two reconnections, then the station is reported, which fails with the server gone
		String reportFailed = main.getString(R.string.play_fail_report_fail);
		// 60 s of wall time covers both reconnection attempts plus the report to the server, which
		// can only fail because the server is gone.
		assertTrue(runUntil(() -> reportFailed.equals(ShadowToast.getTextOfLatestToast()), 60000));
		assertEquals("T", RadioSettings.getPlayState(main));
		assertEquals("Harbour Radio:cannot play this station", text(R.id.textview_playstate));
		assertEquals("Harbour Radio:cannot play this station", notificationText());
		assertEquals("/2", text(R.id.textReconnectionCount));
		assertTrue(barTexts.contains("Buffering…"));
	}

	@Test
	public void onlyWifiSettingRefusesMobileData() {
		RadioSettings.getStore(main).putBoolean("onlyWiFi", true);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		tapStation(0, 0);
		assertTrue(waitFor("W", 5000));
		assertEquals("Playing only over Wi-Fi", text(R.id.textview_playstate));
		assertEquals("Playing only over Wi-Fi", notificationText());
		assertNull(RadioService.exoPlayer);
	}

	/** Taps a group of the channels tab, then one of its stations. */
	private void tapStation(int group, int child) {
		ExpandableListView list = main.findViewById(R.id.channelExpandableListView);
		// Clicks the group at flat position group, which assumes no earlier group is expanded;
		// tests only call this once, from a fresh start.
		list.performItemClick(list.getChildAt(group), group, list.getItemIdAtPosition(group));
		phone.run(300);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// getChildAt counts only visible rows, so the flat position is offset by the first visible
		// one; for example, flat 3 with first visible 1 gives child view 2.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
	}

	/** Runs the phone until the play state is state (and the bar was told), noting the bar's texts. */
	private boolean waitFor(String state, long millis) {
		return runUntil(() -> RadioSettings.getPlayState(main).equals(state), millis);
	}

	private boolean runUntil(BooleanSupplier done, long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			// The condition is read before the 50 ms run, so one more step runs after it holds and
			// the bar text recorded below has caught up with the state.
			boolean reached = done.getAsBoolean();
			phone.run(50);
			String shown = text(R.id.textview_playstate);
			// A text is added only when it differs from the last one, so "Buffering…",
			// "Buffering…", "Playing: …" is stored as two entries.
			if (barTexts.isEmpty() || !barTexts.get(barTexts.size() - 1).equals(shown))
				barTexts.add(shown);
			if (reached)
				return true;
		}
		return false;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String notificationText() {
		// Inflates the RemoteViews of the service's last foreground notification against the app,
		// to read the text the notification actually shows.
		View content = shadowOf(phone.service(RadioService.class)).getLastForegroundNotification().contentView.apply(phone.app, null);
		return ((TextView) content.findViewById(R.id.noti_text)).getText().toString();
	}
}
