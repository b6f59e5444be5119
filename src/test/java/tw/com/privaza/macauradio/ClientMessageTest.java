/*
 * Checks that the server's client message appears in a dialog on the first start and not again
 * after a second start. RadioSettings.store is cleared first so no stored message id carries over
 * from another test.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.RadioSettings;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClientMessageTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		RadioSettings.store = null;
		server = new StubServer(443);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static final String MESSAGE = "This is the stand-in radio server.\n\nIts stations play test tones.";

	/** How many dialogs showed the server's message. */
	private static int shown() {
		// Counts the shown dialogs whose message view holds exactly MESSAGE; dialogs without a
		// message view are skipped.
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = dialog.findViewById(android.R.id.message);
			if (text != null && MESSAGE.equals(text.getText().toString()))
				count++;
		}
		return count;
	}

	/** The server's message shows on the first start's main screen, and not again after a restart. */
	@Test
	public void serverMessageShowsOnce() throws Exception {
		Phone phone = new Phone();
		MainActivity main = ProgramInfoTest.startToMain(phone);
		assertEquals(1, shown());
		// The message's id, 1, is stored under ClientMessageID; on the second start the count
		// stays at 1.
		assertEquals(1, RadioSettings.getStore(main).getInt("ClientMessageID", 0));

		assertTrue(ProgramInfoTest.startToMain(phone) instanceof MainActivity);
		assertEquals(1, shown());
	}
}
