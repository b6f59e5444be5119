/*
 * Tests the screen for suggesting a new channel by starting it directly, with no main screen
 * first. send types the name, stream address and email into the form and presses the menu's update
 * item. fill also waits until either the hint text changes or a new dialog appears. The StubServer
 * keeps each suggestion it accepts in server.suggestions, which is how the tests see what arrived.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import app.prefs.RadioSettings;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestionChannelActivityTest {
	private StubServer server;
	private Phone phone;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		RadioSettings.store = null;
		server = new StubServer(443);
		server.start();
		phone = new Phone();
		Intent intent = new Intent(phone.app, SuggestionChannelActivity.class);
		// Fails early if the activity is not declared in the manifest, rather than failing inside
		// phone.start.
		assertNotNull(phone.app.getPackageManager().resolveActivity(intent, 0));
		activity = phone.start(intent);
		phone.run(300);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Fills the form, sends it and waits for the hint or a dialog to answer. */
	private void fill(String name, String mms, String email) {
		// The hint and the dialog are captured before sending, so the wait can tell a new answer
		// from an old one.
		String before = hint();
		Dialog shown = ShadowDialog.getLatestDialog();
		send(name, mms, email);
		User.await(phone, () -> !hint().equals(before) || ShadowDialog.getLatestDialog() != shown, 5000);
	}

	private void send(String name, String mms, String email) {
		((EditText) activity.findViewById(R.id.editTextChannelName)).setText(name);
		((EditText) activity.findViewById(R.id.editTextChannelMMS)).setText(mms);
		((EditText) activity.findViewById(R.id.editTextUserEmail)).setText(email);
		shadowOf(activity).clickMenuItem(R.id.itemUpdate);
	}

	private String hint() {
		return ((TextView) activity.findViewById(R.id.textViewMessageHint)).getText().toString();
	}

	/** The form, sent with the menu's send item, arrives at the server; the success dialog closes the screen. */
	@Test
	public void aSuggestionArrivesAtTheServer() {
		((Spinner) activity.findViewById(R.id.spinnerCategory)).setSelection(1);
		phone.run(200);
		fill("New Wave-FM 90.1", "https://radio.example/newwave.mp3", "me@mail.example");
		assertEquals(1, server.suggestions.size());
		Map<String, String> sent = server.suggestions.get(0);
		assertEquals("MO", sent.get("CountryCode"));
		assertEquals("Music", sent.get("CategoryName"));
		assertEquals("New Wave-FM 90.1", sent.get("ChannelName"));
		// The key is spelled as the server records it.
		assertEquals("https://radio.example/newwave.mp3", sent.get("CahnnelMMS"));
		assertEquals("me@mail.example", sent.get("UPDEmail"));

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.update_success), shadowOf(dialog).getMessage().toString());
		// Pressing the dialog's negative button closes the screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(200);
		assertTrue(activity.isFinishing());
	}

	/** An empty name is answered by the screen's own check; a suggestion the server refuses shows update_fail. */
	@Test
	public void anEmptyNameIsNotSentAndARefusalIsShown() {
		fill("", "https://radio.example/newwave.mp3", "me@mail.example");
		// Only the screen's own check answers this; fill sees the hint change from empty to
		// data_incorrect.
		assertEquals(activity.getString(R.string.data_incorrect), hint());

		// the server refuses a suggestion without a stream address
		fill("New Wave-FM 90.1", "", "me@mail.example");
		assertEquals(activity.getString(R.string.update_fail), hint());
		// Neither of the two sends was stored, so the first was never sent and the second was
		// refused.
		assertTrue(server.suggestions.isEmpty());
	}

	/** A server that takes the request and does not answer leaves the screen free; the failed request shows update_fail. */
	@Test
	public void aSlowServerDoesNotHoldTheScreen() throws Exception {
		server.stop();
		// A bare socket on the loopback address and port 443 accepts connections, with a backlog
		// of 50, but never reads or answers them.
		try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			send("New Wave-FM 90.1", "https://radio.example/newwave.mp3", "me@mail.example");
			// send must return within 3 s, so the request cannot be made on the main thread.
			assertTrue(System.currentTimeMillis() - start < 3000);
			assertEquals("", hint());
		}
		// Once the try block closes the socket, the pending request fails and the hint shows
		// update_fail within 5 s.
		User.await(phone, () -> hint().length() > 0, 5000);
		assertEquals(activity.getString(R.string.update_fail), hint());
	}
}
