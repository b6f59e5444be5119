/*
 * Checks the program information for MO001, the first station of the News group: the current
 * program shown on the bar, the program list page opened from the station's icon, and what both
 * show once the server is down. startToMain brings up the main screen and dismisses the server's
 * message, newsRow scrolls a News row into view and returns its view, and play taps that row, then
 * polls until the saved play state is "P". Each test builds its own Phone, and @Before clears the
 * statics the app keeps between tests.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.RadioSettings;
import app.stream.ChannelExpandableAdapter;
import app.stream.ProgramListHelper;
import stubserver.StubServer;
import tw.com.privaza.macauradio.controller.RadioService;

@RunWith(RobolectricTestRunner.class)
public class ProgramInfoTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		RadioSettings.store = null;
		// Clearing the static program ids makes each test fetch the program data from the server
		// again.
		ProgramListHelper.programIds = null;
		ChannelExpandableAdapter.selectedGroup = ChannelExpandableAdapter.selectedChild = -1;
		server = new StubServer(443);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A first start (day theme, storage granted) up to the main screen; the server's message answered. */
	static MainActivity startToMain(Phone phone) {
		Activity activity = User.mainScreen(phone);
		// The message dialog arrives from the server only after the main screen shows, so a second
		// of phone time must pass before answerDialog.
		phone.run(1000);
		phone.answerDialog();
		return (MainActivity) activity;
	}

	/** The row of the News group's first station (MO001, with a program list). */
	private static View newsRow(Phone phone, MainActivity main, int child) {
		ExpandableListView list = main.findViewById(R.id.channelExpandableListView);
		list.expandGroup(1);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child));
		// Scrolls the child row to the top so it is among the list's child views; otherwise
		// getChildAt would return null or the wrong row.
		list.setSelectionFromTop(flat, 0);
		phone.run(300);
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** Plays MO001 from its row until the bar says it plays. */
	private static RadioService play(Phone phone, MainActivity main) {
		ExpandableListView list = main.findViewById(R.id.channelExpandableListView);
		View row = newsRow(phone, main, 0);
		list.performItemClick(row, list.getPositionForView(row), 0);
		// Polls for at most 40 × 500 ms, or 20 s of phone time; the two asserts after the loop
		// report a timeout.
		for (int i = 0; i < 40 && !"P".equals(RadioSettings.getPlayState(main)); i++)
			phone.run(500);
		assertEquals("MO001", RadioSettings.getPlayChannelId(main));
		assertEquals("P", RadioSettings.getPlayState(main));
		return phone.service(RadioService.class);
	}

	@Test
	public void programTextShowsOnTheBarAndRefreshesOnTap() throws Exception {
		Phone phone = new Phone();
		MainActivity main = startToMain(phone);
		RadioService service = play(phone, main);
		// the service's call when recording starts: text to the bar, program name kept
		RadioService.requestStatusAsync(main.getApplicationContext(), service.clientMessenger, true);
		phone.run(1500);
		TextView program = main.findViewById(R.id.textview_currentProgram);
		assertEquals(View.VISIBLE, program.getVisibility());
		// The text is one of the four program names, then a newline, then a range such as
		// "06:00-09:00"; which name depends on the clock.
		assertTrue(program.getText().toString(), program.getText().toString().matches("(Night News|Morning News|Noon Report|Evening News)\n\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
		assertEquals("Tone 440 Hz", ((TextView) main.findViewById(R.id.textSongName)).getText().toString());
		// The stored name is the bar text with its newline turned into a space, then the song
		// title.
		assertEquals(program.getText().toString().replace("\n", " ") + " Tone 440 Hz", RadioSettings.getStore(main).getString("channelProgramName", ""));

		String shown = program.getText().toString();
		program.setText("");
		// Tapping the emptied program text must fetch it again and restore the same value.
		program.performClick();
		phone.run(1500);
		assertEquals(shown, program.getText().toString());
	}

	@Test
	public void programIconOpensTheServersProgramList() throws Exception {
		Phone phone = new Phone();
		MainActivity main = startToMain(phone);
		View icon = newsRow(phone, main, 0).findViewById(R.id.imagebuttonProgList);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		// follow waits up to 5 s for the next activity, which must be the web page built from the
		// program list.
		Activity page = phone.follow(5000);
		assertTrue(page instanceof WebViewActivity);
		String html = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Harbour Radio-FM 98.0</h3>") && html.contains("<td>06:00</td><td>Morning News</td>"));
	}

	@Test
	public void serverDownLeavesTheBarEmptyAndOpensABlankProgramPage() throws Exception {
		Phone phone = new Phone();
		MainActivity main = startToMain(phone);
		play(phone, main);
		TextView program = main.findViewById(R.id.textview_currentProgram);
		// the program fetched when play started has come before the server goes down
		for (int i = 0; i < 25 && program.getText().length() == 0; i++)
			phone.run(200);
		program.setText("");
		server.stop();
		program.performClick();
		phone.run(1500);
		assertEquals("", program.getText().toString());

		newsRow(phone, main, 0).findViewById(R.id.imagebuttonProgList).performClick();
		Activity page = phone.follow(5000);
		assertTrue(page instanceof WebViewActivity);
		// With the server gone, the page still opens but loads empty HTML.
		assertEquals("", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
	}
}
