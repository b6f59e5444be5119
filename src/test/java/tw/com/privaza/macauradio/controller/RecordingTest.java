/*
 * Runs the app under Robolectric with streams from a StubServer. toMain passes Welcome with preset
 * preferences and granted storage, and play taps a station in the channels tab. The record button
 * then writes an MP3, which the recordings tab lists and which recordings and longPress reach.
 * decode reads each file back with JLayer and returns its length and the left channel's
 * zero-crossing rate, so the right station's tone can be recognised. await polls the phone in 200
 * ms steps. setUp clears the statics of RadioSettings, RadioService, ProgramListHelper,
 * ChannelExpandableAdapter and MainActivity, which would otherwise carry over between tests.
 */
package tw.com.privaza.macauradio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.fragment.RecorderFragment;
import app.prefs.RadioSettings;
import app.stream.ChannelExpandableAdapter;
import app.stream.ProgramListHelper;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import stubserver.StubServer;
import tw.com.privaza.macauradio.AboutActivity;
import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.Phone;
import tw.com.privaza.macauradio.R;

/** Recording what plays to MP3 and the recordings tab, on the stand-in server's MDP station TW002 (784 Hz). */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * Station name, then a 14-digit timestamp that the list shows as a date and time, then the 64
	 * kbps bit rate.
	 */
	private static final String NAME = "Mountain Music_\\d{14}_64\\.mp3";
	private StubServer server;
	private Phone phone;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Statics survive from one test to the next in the same Robolectric sandbox, so each one
		// the app keeps is cleared before the phone starts.
		RadioSettings.store = null;
		RadioService.mdpPlayer = null;
		ProgramListHelper.programIds = null;
		ChannelExpandableAdapter.groupTitles.clear();
		ChannelExpandableAdapter.childChannels.clear();
		ChannelExpandableAdapter.selectedGroup = ChannelExpandableAdapter.selectedChild = -1;
		MainActivity.pendingTabIndex = -1;
		server = new StubServer(443);
		server.start();
		phone = new Phone();
	}

	@After
	public void tearDown() {
		// Releases any player left by a playback test before its stream's server stops.
		if (RadioService.mdpPlayer != null)
			RadioService.mdpPlayer.release();
		RadioService.mdpPlayer = null;
		server.stop();
	}

	/** Play, record about six seconds from the bar's button, list it, play it back and drag the seek bar back. */
	@Test
	public void recordListAndPlayBack() throws Exception {
		startAndPlay();
		ImageView record = main.findViewById(R.id.buttonRecord);
		// The button's drawable resource shows the recorder state: mediarecord_start when idle and
		// mediarecord_stop while recording.
		assertEquals(R.drawable.mediarecord_start, shadowOf(record.getDrawable()).getCreatedFromResId());
		record.performClick();
		await(() -> RadioSettings.isRecorderOn(main));
		// Timing starts once the recorder is on, so recorded is close to the length the file
		// should have.
		long started = System.currentTimeMillis();
		await(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.mediarecord_stop);
		phone.run(6000);
		record.performClick();
		await(() -> !RadioSettings.isRecorderOn(main));
		long recorded = System.currentTimeMillis() - started;
		assertEquals(main.getString(R.string.recorder_stop), ShadowToast.getTextOfLatestToast());
		await(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.mediarecord_start);

		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), main.getString(R.string.recorder_folder)).listFiles();
		assertEquals(1, files.length);
		File file = files[0];
		assertTrue(file.getName(), file.getName().matches(NAME));
		// The finished file must have been passed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
		double[] audio = decode(new FileInputStream(file));
		// The decoded length must be within 1.5 s of the wall-clock time between start and stop.
		assertTrue(audio[0] + " ms of " + recorded, Math.abs(audio[0] - recorded) < 1500);
		// A sine tone crosses zero twice per cycle, so 784 Hz gives about 1568 crossings per
		// second, with 80 of slack.
		assertEquals(2 * 784, audio[1], 80);

		// the tab: title, date from the name, length and size, bitrate (the file has no bitrate tag here)
		ListView list = recordings();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		String n = file.getName();
		// The name starts with the 15 characters of "Mountain Music_"; after them, characters
		// 15-18 are the year, 19-20 the month, 21-22 the day, 23-24 the hour and 25-26 the minute.
		String date = n.substring(15, 19) + "-" + n.substring(19, 21) + "-" + n.substring(21, 23) + " " + n.substring(23, 25) + ":" + n.substring(25, 27);
		assertEquals("Mountain Music", text(row, R.id.textviewTitle));
		// The subtitle is that date, then a length under ten seconds as 00:00:0x, then a two-digit
		// size in K.
		assertTrue(text(row, R.id.textviewSubTitle), text(row, R.id.textviewSubTitle).matches(date + " \\(00:00:0\\d - \\d\\dK\\)"));
		assertEquals("64k", text(row, R.id.textviewBitrate));

		list.performItemClick(row, 0, 0);
		// Channel type R means a recording is playing rather than a station; P means it plays.
		await(() -> "R".equals(RadioSettings.getPlayChannelType(main)) && "P".equals(RadioSettings.getPlayState(main)));
		assertEquals(file.getAbsolutePath(), RadioSettings.getPlayChannel(main));
		SeekBar bar = main.findViewById(R.id.seekBarPlayer);
		// Waits until playback is past 3.5 s, so that a drag to 1 s is clearly a move backwards.
		await(() -> bar.getMax() > 0 && RadioService.mdpPlayer.getCurrentPosition() >= 3500);
		// The bar's maximum is the file's length in seconds at 64 kbps, bytes × 8 / 64000: a
		// 48000-byte file gives 6.
		assertEquals((int) (file.length() * 8 / 64000), bar.getMax());
		long before = RadioService.mdpPlayer.getCurrentPosition();
		// Drags to step 1, which should seek to about 1000 ms.
		drag(bar, 1);
		phone.run(400);
		long after = RadioService.mdpPlayer.getCurrentPosition();
		assertTrue(before + " ms, then " + after, after >= 1000 && after < before);
		// the end of the recording stops the player
		await(() -> "S".equals(RadioSettings.getPlayState(main)));
	}

	/** TW001 plays on ExoPlayer: its recording comes through the app's PCM tap (AudioTrackSub). */
	@Test
	public void exoPlayerStationRecordsThroughThePcmTap() throws Exception {
		toMain();
		// Group 1's first station is TW001 (Island News), the ExoPlayer station.
		play(1, "TW001");
		ImageView record = main.findViewById(R.id.buttonRecord);
		record.performClick();
		await(() -> RadioSettings.isRecorderOn(main));
		// Four seconds of play; the length check below accepts anything over 2.5 s.
		phone.run(4000);
		record.performClick();
		await(() -> !RadioSettings.isRecorderOn(main));
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), main.getString(R.string.recorder_folder)).listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("Island News_\\d{14}_64\\.mp3"));
		double[] audio = decode(new FileInputStream(files[0]));
		assertTrue(audio[0] + " ms", audio[0] > 2500);
		// 698 Hz gives about 1396 zero crossings per second.
		assertEquals(2 * 698, audio[1], 80);
	}

	/** While recording: the file being recorded can't be deleted; another asks first; then rename and share the recording. */
	@Test
	public void longPressMenuRefusesToDeleteTheFileBeingRecorded() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "RadioRecorder");
		folder.mkdirs();
		// Two earlier recordings of 417 bytes; their timestamps, 45 s apart, fix their order in
		// the list.
		File older = new File(folder, "Harbour Radio_20240601120005_64.mp3");
		Files.write(older.toPath(), new byte[417]);
		Files.write(new File(folder, "City Talk_20240601120050_64.mp3").toPath(), new byte[417]);
		startAndPlay();
		ListView list = recordings();
		main.findViewById(R.id.buttonRecord).performClick();
		// Three rows appear once the running recording is listed, newest first: the running
		// recording at row 0, City Talk at row 1 and the older Harbour Radio at row 2.
		await(() -> list.getAdapter().getCount() == 3);
		String recording = list.getAdapter().getItem(0).toString();
		assertTrue(recording, recording.matches(NAME));
		assertEquals("City Talk_20240601120050_64.mp3", list.getAdapter().getItem(1).toString());

		// Deleting the running recording only shows after_rename_hint: no confirmation opens, the
		// context menu stays the latest dialog, and the file remains.
		Dialog menu = longPress(list, 0, R.string.recorder_delete_title);
		assertEquals(main.getString(R.string.after_rename_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(menu, ShadowDialog.getLatestDialog());
		assertTrue(new File(folder, recording).exists());

		// Row 2 is the older file, and its deletion first asks with alarm_delete_message.
		longPress(list, 2, R.string.recorder_delete_title);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.alarm_delete_message), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !older.exists());
		assertEquals(2, list.getAdapter().getCount());

		main.findViewById(R.id.buttonRecord).performClick();
		await(() -> !RadioSettings.isRecorderOn(main));
		longPress(list, 0, R.string.rename_context_recorder);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = editText(rename.getWindow().getDecorView());
		// The rename box offers the title without the timestamp and the bit rate.
		assertEquals("Mountain Music", name.getText().toString());
		name.setText("Night-Show_2");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The hyphen and underscore are dropped, so "Night-Show_2" becomes NightShow2.mp3 and
		// replaces the recording's old name.
		await(() -> new File(folder, "NightShow2.mp3").exists());
		assertEquals(main.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder, recording).exists());

		assertEquals("NightShow2.mp3", list.getAdapter().getItem(0).toString());
		longPress(list, 0, R.string.share_music_file_title);
		Intent send = shared();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The file is shared through the app's content provider by its new name, not by a file
		// path.
		assertEquals(Uri.parse("content://tw.com.privaza.macauradio.provider/recordings/NightShow2.mp3"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// the name of another recording is not taken: both files stay
		longPress(list, 1, R.string.rename_context_recorder);
		rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 1 (City Talk) is given the name row 0 already has; the rename has no effect and both
		// rows stay.
		editText(rename.getWindow().getDecorView()).setText("NightShow2");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(1000);
		assertTrue(new File(folder, "City Talk_20240601120050_64.mp3").exists());
		assertEquals(2, list.getAdapter().getCount());

		// nor an empty one, which would hide the file
		longPress(list, 0, R.string.rename_context_recorder);
		rename = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(rename.getWindow().getDecorView()).setText("");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(1000);
		assertEquals("NightShow2.mp3", list.getAdapter().getItem(0).toString());
	}

	/** A folder picked in About: the recording goes there as a document, is listed, shared by its document Uri and plays back. */
	@Test
	public void recordingIntoAPickedFolder() throws Exception {
		// The folder under external storage that the document picker will choose.
		File folder = new File(Environment.getExternalStorageDirectory(), "Radio");
		folder.mkdirs();
		toMain();
		((NavigationView) main.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(R.id.nav_about, 0);
		// follow waits up to 5 s for the next activity, here About.
		AboutActivity about = (AboutActivity) phone.follow(5000);
		about.findViewById(R.id.button_Custom).performClick();
		// Picks Radio in the document picker and keeps the tree Uri it returns for the check of
		// the shared Uri.
		Uri tree = phone.pickFolder("Radio");
		phone.run(300);
		// Group 0's first station is TW002.
		play(0, "TW002");
		main.findViewById(R.id.buttonRecord).performClick();
		await(() -> RadioSettings.isRecorderOn(main));
		phone.run(2000);
		main.findViewById(R.id.buttonRecord).performClick();
		await(() -> !RadioSettings.isRecorderOn(main));

		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches(NAME));
		assertEquals(2 * 784, decode(new FileInputStream(files[0]))[1], 80);
		String[] music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "RadioRecorder").list();
		// Once a folder is picked, nothing is written to the default Music/RadioRecorder folder.
		assertTrue(music == null || music.length == 0);

		ListView list = recordings();
		assertEquals(1, list.getAdapter().getCount());
		longPress(list, 0, R.string.share_music_file_title);
		Uri document = shared().getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared Uri is the document's own Uri inside the tree, with the id primary:Radio/
		// followed by the file name.
		assertEquals(android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Radio/" + files[0].getName()), document);

		list.performItemClick(list.getChildAt(0), 0, 0);
		await(() -> "R".equals(RadioSettings.getPlayChannelType(main)) && "P".equals(RadioSettings.getPlayState(main)));
		// With a picked folder, the playing channel is stored as the file name alone, not the
		// absolute path used for the default folder.
		assertEquals(files[0].getName(), RadioSettings.getPlayChannel(main));
		assertTrue(RadioService.mdpPlayer.getDuration() > 1000);

		// the user leaves the app: the tab's saved list is serialized, as a phone's Parcel does
		Bundle state = new Bundle();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof RecorderFragment)
				fragment.onSaveInstanceState(state);
		// writeObject throws NotSerializableException if the saved list or any item in it is not
		// Serializable, which fails the test.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(state.getSerializable("fileList"));
	}

	// A later start (theme chosen, storage granted) with Taiwan's stations, through Welcome to the main screen
	private void toMain() {
		// These two flags say the channel list has already been updated.
		RadioSettings.getStore(phone.app).putBoolean("firstChannelUpdate", false);
		phone.app.getSharedPreferences("ChannelSettting", 0).edit().putBoolean("channelUpdate", true).commit();
		RadioSettings.getStore(phone.app).putString("countryCode", "TW,1");
		// Storage permissions are granted up front, so no permission request interrupts the start.
		shadowOf(phone.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		phone.launch();
		// Waits up to 20 s for the activity that follows Welcome, which must be MainActivity.
		Activity activity = phone.follow(20000);
		assertTrue(activity instanceof MainActivity);
		main = (MainActivity) activity;
		phone.run(1000);
	}

	/** Taps the first station of a group in the channels tab and waits until it plays. */
	private void play(int group, String id) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
		ExpandableListView list = main.findViewById(R.id.channelExpandableListView);
		list.expandGroup(group);
		phone.run(300);
		// The flat position counts group headers and expanded children together.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
		// getChildAt indexes only the visible rows, so the flat position is made relative to the
		// first visible one.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		await(() -> "P".equals(RadioSettings.getPlayState(main)));
		assertEquals(id, RadioSettings.getPlayChannelId(main));
	}

	/** TW002, the Music group's station (the Vitamio player). */
	private void startAndPlay() {
		toMain();
		play(0, "TW002");
	}

	private ListView recordings() {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
		phone.run(500);
		return main.findViewById(R.id.listView_filelist);
	}

	/** Runs the phone until the condition holds (at most 30 s). */
	private void await(BooleanSupplier condition) {
		// 150 rounds of 200 ms give the 30 s limit, and the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			phone.run(200);
		assertTrue(condition.getAsBoolean());
	}

	/** Long-presses a row of the list and picks an item of the context menu; returns the menu. */
	private Dialog longPress(ListView list, int position, int item) {
		// Rows are addressed by visible index, as in play; performLongClick returns false when
		// nothing handled the press, which fails the test.
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((android.app.AlertDialog) menu).getListView();
		int index = 0;
		// Looks for the menu item whose text equals the string resource; if no item matches, the
		// loop runs past the end and throws.
		while (!items.getItemAtPosition(index).toString().equals(main.getString(item)))
			index++;
		items.performItemClick(items.getChildAt(index), index, index);
		phone.run(300);
		return menu;
	}

	/** What the share chooser was asked to send. */
	private Intent shared() {
		Intent next = shadowOf(phone.app).getNextStartedActivity();
		// Skips other started activities until it reaches the share chooser, whose EXTRA_INTENT
		// holds the ACTION_SEND intent.
		while (!Intent.ACTION_CHOOSER.equals(next.getAction()))
			next = shadowOf(phone.app).getNextStartedActivity();
		return next.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The user's finger: down, move and up on the seek bar at the given progress. */
	private static void drag(SeekBar bar, int progress) {
		// Places the touch 0.4 of a step past the wanted progress within the padded track: with a
		// 1000 px track, no padding and max 10, progress 1 gives x = 140.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (progress + 0.4f) / bar.getMax();
		long now = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static EditText editText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		// Searches the dialog's views depth first for the first EditText and returns null when
		// there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Decodes an MP3 with JLayer: its length in ms and the left channel's zero crossings per second. */
	static double[] decode(InputStream in) throws Exception {
		Bitstream bits = new Bitstream(new BufferedInputStream(in));
		Decoder decoder = new Decoder();
		double ms = 0;
		long crossings = 0;
		short last = 0;
		for (Header frame; (frame = bits.readFrame()) != null; bits.closeFrame()) {
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(frame, bits);
			short[] samples = out.getBuffer();
			// Steps by the channel count, so only the left channel's samples are read.
			for (int i = 0; i < out.getBufferLength(); i += out.getChannelCount()) {
				// A change of sign between consecutive samples counts as one crossing; the first
				// sample is compared with a starting value of 0.
				if ((samples[i] >= 0) != (last >= 0))
					crossings++;
				last = samples[i];
			}
			// The total length is the sum of each frame's duration.
			ms += frame.ms_per_frame();
		}
		in.close();
		// Gives crossings per second: 1568 crossings over 1000 ms give 1568.
		return new double[]{ms, crossings * 1000 / ms};
	}
}
