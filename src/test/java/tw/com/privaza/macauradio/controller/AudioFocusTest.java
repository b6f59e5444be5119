/*
 * Plays a station, then feeds audio focus changes to RadioService through phone.audioFocus and
 * checks the saved play state and the bar text. The stored "audiofocusLong" setting picks what a
 * full loss does.
 */
package tw.com.privaza.macauradio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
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

/** RadioService's audio focus listener, acting as the settings say. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {
	private StubServer server;
	private Phone phone;
	private MainActivity activity;

	@Before
	public void playStation() throws Exception {
		server = new StubServer(443);
		server.start();
		phone = new Phone();
		// Stored before the first start so the channel list includes the station tapped below.
		RadioSettings.getStore(phone.app).putString("countryCode", "TW,1");
		activity = User.mainScreen(phone);
		User.tapStation(activity, "Mountain Music");
		assertTrue(User.await(phone, () -> state().equals("P"), 20000));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A short loss pauses (default) and the gain resumes; a long loss with "stop" stops. */
	@Test
	public void focusLossActsPerSettingAndGainResumes() {
		phone.audioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(User.await(phone, () -> state().equals("H"), 5000));
		// The bar text is play_pause and audio_focus_lost joined with nothing between them.
		assertEquals(activity.getString(R.string.play_pause) + activity.getString(R.string.audio_focus_lost), bar());
		phone.audioFocus(AudioManager.AUDIOFOCUS_GAIN);
		// Regaining focus after a short loss restarts the stream, so it gets the same 20 s as the
		// first play.
		assertTrue(User.await(phone, () -> state().equals("P"), 20000));

		// Changed after playback has started, so the listener must read the setting at the moment
		// focus is lost.
		RadioSettings.getStore(phone.app).putString("audiofocusLong", "stop");
		phone.audioFocus(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(User.await(phone, () -> state().equals("S"), 5000));
	}

	private String state() {
		return RadioSettings.getPlayState(phone.app);
	}

	private String bar() {
		return ((TextView) activity.findViewById(R.id.textview_playstate)).getText().toString();
	}
}
