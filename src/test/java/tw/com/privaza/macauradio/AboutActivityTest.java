/*
 * Drives AboutActivity from the main screen's drawer against a StubServer whose data offers a
 * higher app version. One test checks the loaded page, its WebView settings and the update
 * button's market link. The other picks a custom recording folder, checks that it is persisted and
 * listed in the recordings tab, then switches back to the default folder. Both tests reach the
 * main screen through ProgramInfoTest.startToMain and open About with openAbout.
 */
package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.prefs.RadioSettings;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private StubServer server;

	/** The stand-in server offers app version 2 (the app is 1). */
	@Before
	public void startServer() throws Exception {
		// The settings store is reset. The server's data is a copy of stations.json with
		// AppVersionCode 1 changed to 2, passed through the stub.data property, which is cleared
		// once the server is built.
		RadioSettings.store = null;
		File data = File.createTempFile("stations", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/server/stations.json").toPath()), StandardCharsets.UTF_8)
				.replace("\"AppVersionCode\": 1", "\"AppVersionCode\": 2").getBytes(StandardCharsets.UTF_8));
		System.setProperty("stub.data", data.getPath());
		server = new StubServer(443);
		System.clearProperty("stub.data");
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The drawer's "About" item. */
	private static AboutActivity openAbout(Phone phone, MainActivity main) {
		((NavigationView) main.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(R.id.nav_about, 0);
		// follow waits up to 5000 for the activity the drawer item starts; any other activity
		// fails the cast.
		return (AboutActivity) phone.follow(5000);
	}

	@Test
	public void aboutShowsThePageAndTheNewVersionButton() throws Exception {
		Phone phone = new Phone();
		MainActivity main = ProgramInfoTest.startToMain(phone);
		AboutActivity about = openAbout(phone, main);
		phone.run(300);
		// The page is the server's About.aspx over https, and mixed content is never allowed.
		// Because the server's version is higher, the update button is visible and its click
		// starts a market intent for the app's package.
		assertEquals("https://localhost/About.aspx", shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) about.findViewById(R.id.webView)).getSettings().getMixedContentMode());
		View update = about.findViewById(R.id.buttonUpdateVer);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		Intent market = shadowOf(about).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=tw.com.privaza.macauradio"), market.getData());
	}

	@Test
	public void pickedRecordingFolderIsListedInTheRecordingsTab() throws Exception {
		// A 417-byte file named like a recording is put in Radio under external storage before the
		// app starts, so it can only be found through the picked folder.
		File folder = new File(Environment.getExternalStorageDirectory(), "Radio");
		folder.mkdirs();
		Files.write(new File(folder, "Harbour Radio_20240601120000_64.mp3").toPath(), new byte[417]);
		Phone phone = new Phone();
		MainActivity main = ProgramInfoTest.startToMain(phone);
		AboutActivity about = openAbout(phone, main);
		about.findViewById(R.id.button_Custom).performClick();
		Uri tree = phone.pickFolder("Radio");
		phone.run(300);
		// Picking the folder persists a URI permission for the tree, saves it as the custom
		// recorder path and shows the tree URI with the custom short title.
		assertEquals(tree, about.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertEquals(tree.toString(), RadioSettings.getCustomRecorderPath(about));
		assertEquals("content://com.android.externalstorage.documents/tree/primary:Radio",
				((TextView) about.findViewById(R.id.textViewRecordingLocation)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.textViewRecordingTitle)).getText().toString().endsWith("(" + about.getString(R.string.custom_path_shorttitle) + ")"));

		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
		// Tab index 2 holds the recordings list, which must show only this one file, by name.
		phone.run(500);
		ListView files = main.findViewById(R.id.listView_filelist);
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("Harbour Radio_20240601120000_64.mp3", files.getAdapter().getItem(0).toString());

		// back to the default folder: the grant is given back
		about.findViewById(R.id.buttonDefault).performClick();
		// Default gives the persisted grant back, and the location becomes the recorder folder
		// under Music with the default short title.
		assertTrue(about.getContentResolver().getPersistedUriPermissions().isEmpty());
		assertTrue(((TextView) about.findViewById(R.id.textViewRecordingLocation)).getText().toString().endsWith("/Music/" + about.getString(R.string.recorder_folder)));
		assertTrue(((TextView) about.findViewById(R.id.textViewRecordingTitle)).getText().toString().endsWith("(" + about.getString(R.string.default_path_shorttitle) + ")"));
	}
}
