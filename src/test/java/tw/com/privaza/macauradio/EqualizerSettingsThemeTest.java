package tw.com.privaza.macauradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.alarm.SoundEffects;
import app.prefs.RadioSettings;
import stubserver.StubServer;
import tw.com.privaza.macauradio.controller.RadioChannel;
import tw.com.privaza.macauradio.controller.RadioService;

@RunWith(RobolectricTestRunner.class)
public class EqualizerSettingsThemeTest {
	private StubServer server;
	private Phone phone;

	@Before
	public void start() throws Exception {
		// app statics outlive Robolectric's reset between tests (and threads of the last test may still use them)
		RadioSettings.store = new RadioSettings.RadioPrefs(RuntimeEnvironment.getApplication());
		SoundEffects.presetReverb = null;
		SoundEffects.bassBoost = null;
		SoundEffects.equalizer = null;
		server = new StubServer(443);
		server.start();
		phone = new Phone();
	}

	@After
	public void stop() {
		// the notification's stop ends the radio's threads, which would reach into the next test
		phone.service(RadioService.class).onStartCommand(new Intent(phone.app, RadioService.class).setAction("radio.action.stop"), 0, 1);
		server.stop();
		RadioSettings.store = null; // the next test's app makes its own
	}

	/** Playing: the equalizer's switch, preset, band and bass act on the session's effects, and come back on reopening. */
	@Test
	public void equalizerActsOnThePlayingSessionAndKeepsItsValues() throws Exception {
		MainActivity main = startApp();
		playTaiwanMusic(main);
		Activity screen = open(main, R.id.nav_equalizer);
		assertTrue(screen instanceof EqualizerVitamioActivity);
		((CompoundButton) screen.findViewById(R.id.equalizer_state)).performClick();
		for (int i = 0; i < 20 && SoundEffects.equalizer == null; i++)
			phone.run(500);
		assertLevels(300, 0, 0, 0, 300); // the radio restarted with the stored preset 0, "Normal"
		Spinner presets = screen.findViewById(R.id.equalizer_spinner);
		presets.setSelection(2);
		phone.run(300);
		assertEquals("Dance", presets.getSelectedItem());
		assertLevels(600, 0, 200, 400, 100);
		press(screen.findViewById(R.id.seekBar230));
		press(screen.findViewById(R.id.seekBarBass));
		phone.run(300);
		assertEquals("Custom", presets.getSelectedItem());
		assertLevels(600, 200, 200, 400, 100);
		assertEquals(100, SoundEffects.bassBoost.getRoundedStrength());

		screen.onBackPressed();
		phone.closeFinished();
		screen = open(main, R.id.nav_equalizer);
		assertTrue(((CompoundButton) screen.findViewById(R.id.equalizer_state)).isChecked());
		assertEquals("Custom", ((Spinner) screen.findViewById(R.id.equalizer_spinner)).getSelectedItem());
		assertEquals(21, ((SeekBar) screen.findViewById(R.id.seekBar60)).getProgress());
		assertEquals(17, ((SeekBar) screen.findViewById(R.id.seekBar230)).getProgress());
		assertEquals(1, ((SeekBar) screen.findViewById(R.id.seekBarBass)).getProgress());

		// 60 Hz moved to its top, a preset, then Custom again: the top level applies
		SeekBar bar60 = screen.findViewById(R.id.seekBar60);
		for (int i = 0; i < 15 && bar60.getProgress() < 30; i++)
			press(bar60);
		presets = screen.findViewById(R.id.equalizer_spinner);
		presets.setSelection(2);
		phone.run(300);
		presets.setSelection(presets.getCount() - 1);
		phone.run(300);
		assertLevels(1500, 200, 200, 400, 100);
	}

	/** After quitting (state C) the drawer opens EqualizerActivity; what it stores plays on the next station. */
	@Test
	public void storedEqualizerValuesApplyOnTheNextPlay() throws Exception {
		MainActivity main = startApp();
		playTaiwanMusic(main);
		phone.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); // headset default: quit
		phone.run(1500);
		assertEquals("C", RadioSettings.getPlayState(main));
		Activity screen = open(main, R.id.nav_equalizer);
		assertTrue(screen instanceof EqualizerActivity);
		((CompoundButton) screen.findViewById(R.id.equalizer_state)).performClick();
		press(screen.findViewById(R.id.seekBar60));
		press(screen.findViewById(R.id.seekBarBass));
		phone.run(300);
		assertEquals("Custom", ((Spinner) screen.findViewById(R.id.equalizer_spinner)).getSelectedItem());
		screen.onBackPressed();
		phone.closeFinished();

		playTaiwanMusic(main);
		assertLevels(500, 0, 0, 0, 300); // "Normal" with 60 Hz two steps up
		assertEquals(100, SoundEffects.bassBoost.getRoundedStrength());
	}

	/** Settings: headset unplug set to "pause"; unplugging while playing pauses the radio. */
	@Test
	public void headsetSettingReachesTheService() throws Exception {
		MainActivity main = startApp();
		playTaiwanMusic(main);
		PreferenceActivity settings = (PreferenceActivity) open(main, R.id.nav_action_setting);
		choose(settings, "pluginHeadset", "pause");
		settings.onBackPressed();
		phone.closeFinished();
		phone.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		phone.run(1500);
		assertEquals("A", RadioSettings.getPlayState(main));
	}

	/** Settings: the dark theme restarts the app, and the screens and dialogs then use the night themes. */
	@Test
	public void darkThemeRestartsTheAppInTheNightTheme() throws Exception {
		MainActivity main = startApp();
		assertEquals(main.getColor(R.color.colorPrimary), color(main, R.attr.colorPrimary));
		PreferenceActivity settings = (PreferenceActivity) open(main, R.id.nav_action_setting);
		choose(settings, "currentTheme", "1");
		assertTrue(settings.isFinishing());
		Activity next = phone.follow(3000);
		assertTrue(next instanceof WelcomeActivity);
		main = (MainActivity) phone.follow(20000);
		int night = main.getColor(R.color.colorPrimaryNight);
		assertEquals(night, color(main, R.attr.colorPrimary));
		assertEquals(night, color(open(main, R.id.nav_equalizer), R.attr.colorPrimary));
		assertEquals(night, color(open(main, R.id.nav_action_setting), android.R.attr.colorPrimary));
		((NavigationView) main.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(R.id.nav_country, 0);
		AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getColor(R.color.colorAccentNight), color(countries.getContext(), R.attr.colorAccent));
	}

	/** From the launcher to the main screen, choosing the day theme on the way. */
	private MainActivity startApp() {
		Activity activity = User.mainScreen(phone);
		return (MainActivity) activity;
	}

	/** Taps a drawer item and returns the screen it opens. */
	private Activity open(MainActivity main, int item) {
		((NavigationView) main.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(item, 0);
		return phone.follow(3000);
	}

	/** Chooses Taiwan in the drawer's country dialog and taps its music station, which the Vitamio player plays. */
	private void playTaiwanMusic(MainActivity main) {
		ExpandableListView list = main.findViewById(R.id.channelExpandableListView);
		if (!RadioSettings.getCountryCode(main).startsWith("TW")) {
			((NavigationView) main.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(R.id.nav_country, 0);
			AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
			countries.getListView().performItemClick(countries.getListView().getChildAt(1), 1, 1);
			countries.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			phone.run(3000);
			list.expandGroup(0);
			phone.run(300);
		}
		assertEquals("TW002", ((RadioChannel) list.getExpandableListAdapter().getChild(0, 0)).getChannelID());
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		for (int i = 0; i < 20 && !RadioSettings.getPlayState(main).equals("P"); i++)
			phone.run(500);
		assertEquals("P", RadioSettings.getPlayState(main));
	}

	/** A key press on a seek bar: one step up, as the user moves it. */
	private static void press(SeekBar bar) {
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	/** Taps a list setting and the entry with the given value in its dialog. */
	private void choose(PreferenceActivity settings, String key, String value) {
		ListPreference preference = (ListPreference) settings.findPreference(key);
		ListView rows = settings.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) == preference)
				rows.performItemClick(null, i, i);
		phone.run(200);
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int index = preference.findIndexOfValue(value);
		entries.performItemClick(entries.getChildAt(index), index, index);
		phone.run(200);
	}

	private static void assertLevels(int... levels) {
		assertNotNull(SoundEffects.equalizer);
		for (short band = 0; band < levels.length; band++)
			assertEquals(levels[band], SoundEffects.equalizer.getBandLevel(band));
	}

	private static int color(android.content.Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
