package tw.com.privaza.macauradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.alarm.SimpleAdListener;
import app.prefs.RadioSettings;
import base.util.RadioHelper;
import lib.core.prefs.BasePrefs;
import stubserver.StubServer;

/** The main screen's drawer and menu items, its prompts and its ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
	private StubServer server;
	private Phone phone;

	@Before
	public void startPhone() throws Exception {
		server = new StubServer(443);
		server.start();
		phone = new Phone();
		RadioSettings.getStore(phone.app).putString("countryCode", "TW,1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** After 15 plays the next play asks for a rating: "later", "never" and "go" are each stored. */
	@Test
	public void rateDialogStoresEachAnswer() {
		MainActivity activity = User.mainScreen(phone);
		lastStarted();
		BasePrefs store = RadioSettings.getStore(phone.app);
		int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
		int[][] hintAndPlays = {{2, 7}, {1, 0}, {3, 16}};
		for (int i = 0; i < 3; i++) {
			store.putInt("playTimesHint", 0);
			store.putInt("playTimes", 15);
			User.tapStation(activity, "Mountain Music");
			assertTrue(User.await(phone, () -> dialog(R.string.rate_message) != null, 10000));
			dialog(R.string.rate_message).getButton(buttons[i]).performClick();
			phone.run(100);
			assertEquals(hintAndPlays[i][0], store.getInt("playTimesHint", 0));
			assertEquals(hintAndPlays[i][1], store.getInt("playTimes", 0));
		}
		assertEquals("market://details?id=" + phone.app.getPackageName(), lastStarted().getDataString());
		assertTrue(store.getLong("adTime", 0) > 0);
	}

	/** Share sends a chooser with the app's link; the suggestion needs an e-mail app, then mails the device details. */
	@Test
	public void shareAndSuggestionSendTheirIntents() {
		MainActivity activity = User.mainScreen(phone);
		Menu drawer = ((NavigationView) activity.findViewById(R.id.shitstuff)).getMenu();
		lastStarted();
		drawer.performIdentifierAction(R.id.nav_shared_radio, 0);
		Intent chooser = lastStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.share_linked) + "\r\n\r\n" + activity.getString(R.string.play_market_url)
				+ phone.app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

		drawer.performIdentifierAction(R.id.nav_station_suggestion, 0);
		assertNull(lastStarted());
		phone.install("mail.example", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
		drawer.performIdentifierAction(R.id.nav_station_suggestion, 0);
		Intent mail = lastStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] {"suggestions@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Device: " + Build.MANUFACTURER + " " + Build.MODEL));
		assertTrue(text, text.contains("App Version: " + activity.getString(R.string.app_name) + " 1.0(1)"));
	}

	/** In power-save mode the alert replaces the battery prompt and "never" is stored; the drawer item opens the settings. */
	@Test
	public void powerSaveAlertAndBatteryItem() {
		shadowOf((PowerManager) phone.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
		MainActivity activity = User.mainScreen(phone);
		phone.run(300);
		assertNull(dialog(R.string.battery_optimiz_hint));
		dialog(R.string.power_saving_mode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(100);
		assertFalse(RadioSettings.getStore(phone.app).getBoolean("powerSaveAlert", true));

		Menu drawer = ((NavigationView) activity.findViewById(R.id.shitstuff)).getMenu();
		lastStarted();
		assertTrue(drawer.findItem(R.id.nav_battery_optimiz).isVisible());
		drawer.performIdentifierAction(R.id.nav_battery_optimiz, 0);
		dialog(R.string.battery_optimiz_hint).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(100);
		assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, lastStarted().getAction());
	}

	/** Quit while playing asks first; OK cancels the radio (state C) and closes the screen. */
	@Test
	public void quitWhilePlayingAsksThenCancels() {
		MainActivity activity = User.mainScreen(phone);
		User.tapStation(activity, "Mountain Music");
		assertTrue(User.await(phone, () -> RadioSettings.getPlayState(phone.app).equals("P"), 20000));
		shadowOf(activity).clickMenuItem(R.id.menu_item_close);
		assertFalse(activity.isFinishing());
		dialog(R.string.quit_confirm_msg).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(100);
		assertTrue(activity.isFinishing());
		assertTrue(User.await(phone, () -> RadioSettings.getPlayState(phone.app).equals("C"), 5000));
	}

	/** Back with the drawer open closes the drawer and leaves the screen open. */
	@Test
	public void backClosesTheDrawerAndStays() throws Exception {
		MainActivity activity = User.mainScreen(phone);
		DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
		drawer.openDrawer(Gravity.START, false);
		phone.back();
		for (int frame = 0; frame < 10 && drawer.isDrawerOpen(Gravity.START); frame++) {
			phone.run(100);
			phone.screen(); // the drawer slides shut as the screen is drawn
		}
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertFalse(activity.isFinishing());
	}

	/** The banner and the interstitial run on the real ads SDK, which fills nothing here: no ad shows, nothing breaks. */
	@Test
	public void adsLoadWithoutFillAndTheScreenKeepsWorking() {
		MainActivity activity = User.mainScreen(phone);
		LinearLayout banner = activity.findViewById(R.id.adviewLayout);
		AdView adView = (AdView) banner.getChildAt(0);
		assertEquals(activity.getString(R.string.adViewUnitId), adView.getAdUnitId());
		assertTrue(RadioHelper.interstitialAd.getAdListener() instanceof SimpleAdListener);

		RadioSettings.getStore(phone.app).putInt("childHitCount", 6);
		User.tapStation(activity, "Mountain Music"); // the 7th play asks for the interstitial (999)
		assertTrue(User.await(phone, () -> RadioSettings.getPlayState(phone.app).equals("P"), 20000));
		assertFalse(RadioHelper.interstitialAd.isLoaded());
		assertEquals(7, RadioSettings.getStore(phone.app).getInt("childHitCount", 0));

		phone.network("wifi"); // a network change rebuilds the banner (997)
		assertTrue(User.await(phone, () -> banner.getChildAt(0) != adView, 5000));
		assertNotNull(banner.getChildAt(0));
	}

	/** The showing alert dialog with this message, or null. */
	private AlertDialog dialog(int message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& phone.app.getString(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return (AlertDialog) dialog;
		return null;
	}

	/** The last activity the app asked to start, or null. */
	private Intent lastStarted() {
		Intent last = null;
		for (Intent next; (next = shadowOf(phone.app).getNextStartedActivity()) != null; )
			last = next;
		return last;
	}
}
