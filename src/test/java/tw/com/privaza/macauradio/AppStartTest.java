/*
 * Walks a fresh install from launch to the main screen, answering each dialog and choosing the
 * night theme on the way. It then checks the three tabs and their titles, and that a second launch
 * goes straight to the main screen. A StubServer on port 443 runs for each test.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.RadioSettings;
import app.stream.ChannelSyncThread;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(443);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A fresh install: splash, theme choice (night), storage prompt, first sync, main screen; then a restart. */
	@Test
	public void firstStartReachesTheMainScreenWithThreeTabs() throws Exception {
		Phone phone = new Phone();
		Activity activity = phone.launch();
		// Allows at most six steps, so a start that loops fails the assertion below instead of
		// hanging; each step runs the looper 300 ms, answers any dialog, picks night on the theme
		// screen and follows to the next activity.
		for (int step = 0; !(activity instanceof MainActivity) && step < 6; step++) {
			phone.run(300);
			phone.answerDialog();
			if (activity instanceof ChoiceThemeActivity)
				phone.chooseTheme(true);
			activity = phone.follow(20000);
		}
		assertTrue(activity instanceof MainActivity);
		// 1 is the theme value stored for the night choice.
		assertEquals(1, RadioSettings.getCurrentTheme(activity));
		TabLayout tabs = activity.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		int[] titles = {R.string.all_Channels, R.string.favorites_title, R.string.activity_main_recorder_title};
		for (int i = 0; i < 3; i++)
			assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.mainPager)).getAdapter().getCount());

		// a later start takes the quick path (server reachable: checkUpdates) straight to the main screen
		phone.launch();
		assertTrue(phone.follow(20000) instanceof MainActivity);
		// the splash screen's sync threads have ended
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof ChannelSyncThread) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
	}
}
