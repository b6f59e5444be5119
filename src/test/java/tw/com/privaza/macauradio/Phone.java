package tw.com.privaza.macauradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import app.prefs.RadioSettings;
import app.stream.ChannelExpandableAdapter;
import app.stream.FavoriteListAdapter;
import app.stream.ProgramListHelper;

import tw.com.privaza.macauradio.controller.RadioService;

/**
 * The host's part of a phone under Robolectric: launches the activities the app starts, runs the
 * services it starts and binds, and runs the main looper in step with real time. Its media codec
 * list has an MP3 decoder and its speaker plays in real time. It calls none of the app's own methods.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	public Activity current;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private int screens;
	private final Map<AudioTrack, Long> speakers = Collections.synchronizedMap(new WeakHashMap<>());

	public Phone() {
		newProcess();
		// a phone's screen is in touch mode: no view holds the focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		// one external storage, as on a phone: the public folders (Music ...) are in it
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// the system binds RadioService when an activity asks for it
		RadioService service = service(RadioService.class);
		IBinder binder = service.onBind(new Intent(app, RadioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), binder);
		// the media player opens the app's raw sound (one second of 8 kHz PCM)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.on_the_tip),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// a phone's MP3 decoder, as its media codec list offers it
		MediaFormat mp3 = new MediaFormat();
		mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder").setCapabilities(
				MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
		ShadowMediaCodec.addDecoder("c2.android.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 16384, new Mp3Codec()));
		// its speaker plays in real time: a write waits while more than 200 ms of sound is queued
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			long now = System.nanoTime();
			long end = Math.max(speakers.getOrDefault(track, now), now)
					+ data.length / format.getFrameSizeInBytes() * 1000000000L / format.getSampleRate();
			speakers.put(track, end);
			try {
				Thread.sleep(Math.max(0, (end - now) / 1000000L - 200));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * The phone's equalizer engine (robolectric.properties): five bands of -15..15 dB and ten presets;
	 * choosing a preset sets its band levels.
	 */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		private static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
		private static final short[][] LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100}, {0, 0, 0, 0, 0},
				{300, 0, 0, 200, -100}, {400, 100, 900, 300, 0}, {500, 300, 0, 100, 300}, {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200},
				{500, 300, -100, 300, 500}};

		private static ByteBuffer buffer(int size) {
			return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
		}

		@Override
		protected java.util.Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
			ByteBuffer param = key.duplicate().order(ByteOrder.nativeOrder());
			switch (param.getInt(0)) {
			case Equalizer.PARAM_LEVEL_RANGE:
				return java.util.Optional.of((ByteBuffer) buffer(4).putShort((short) -1500).putShort((short) 1500).rewind());
			case Equalizer.PARAM_GET_NUM_OF_PRESETS:
				return java.util.Optional.of((ByteBuffer) buffer(2).putShort((short) PRESETS.length).rewind());
			case Equalizer.PARAM_GET_PRESET_NAME:
				byte[] name = PRESETS[param.getInt(4)].getBytes();
				return java.util.Optional.of((ByteBuffer) buffer(name.length + 1).put(name).rewind());
			case Equalizer.PARAM_BAND_LEVEL:
				return java.util.Optional.of((ByteBuffer) buffer(2).rewind());
			case Equalizer.PARAM_CURRENT_PRESET:
				return java.util.Optional.of((ByteBuffer) buffer(2).putShort((short) -1).rewind()); // custom levels
			default:
				return super.getDefaultParameter(key);
			}
		}

		@Override
		protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
			ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
			if (key.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
				short[] levels = LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
				for (int band = 0; band < levels.length; band++)
					super.native_setParameter(8, buffer(8).putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array(), 2,
							buffer(2).putShort(levels[band]).array());
			}
			return super.native_setParameter(psize, param, vsize, value);
		}
	}

	/**
	 * Each test is a new app process on a phone; Robolectric keeps the app's classes loaded
	 * between tests, so their static caches are emptied here as a new process has them.
	 */
	private static void newProcess() {
		RadioSettings.store = null;
		ProgramListHelper.programIds = null;
		ChannelExpandableAdapter.groupTitles = new ArrayList<>();
		ChannelExpandableAdapter.childChannels = new ArrayList<>();
		ChannelExpandableAdapter.selectedGroup = ChannelExpandableAdapter.selectedChild = -1;
		FavoriteListAdapter.favoriteChannels = new ArrayList<>();
		FavoriteListAdapter.displayChannels = null;
		MainActivity.handlerRef = null;
		MainActivity.pendingRefresh = false;
		MainActivity.pendingTabIndex = -1;
		RadioApplication.mainHandler = null;
		RadioApplication.delayedTask = null;
		RadioApplication.currentToast = null;
	}

	/** The MP3 codec: each input buffer holds one MPEG audio frame; out comes its 16-bit PCM. */
	private static class Mp3Codec extends InputStream implements ShadowMediaCodec.CodecConfig.Codec {
		private ByteBuffer frame = ByteBuffer.allocate(0);
		private Bitstream bitstream;
		private Decoder decoder;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			// a layer III frame may use the bytes of the frames before it: one bitstream per stream
			bitstream = null;
			decoder = new Decoder();
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			frame = in;
			try {
				if (bitstream == null)
					bitstream = new Bitstream(this);
				Header header = bitstream.readFrame();
				if (header == null)
					return;
				SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				bitstream.closeFrame();
				out.order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < pcm.getBufferLength(); i++)
					out.putShort(pcm.getBuffer()[i]);
			} catch (Exception e) {
				// a damaged frame gives no sound
			}
		}

		@Override
		public int read() {
			return frame.hasRemaining() ? frame.get() & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (!frame.hasRemaining())
				return -1;
			int n = Math.min(len, frame.remaining());
			frame.get(b, off, n);
			return n;
		}
	}

	/** Taps the launcher icon. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens the intent's activity; a singleTop one already on top gets the intent instead (onNewIntent). */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (current != null && current.getClass() == type && !current.isFinishing()
					&& app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				opened.get(opened.size() - 1).newIntent(intent);
				return current;
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			current = controller.setup().get();
			opened.add(controller);
			return current;
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The system's part once activities have finished: destroys them; the one under them shows again. */
	public Activity closeFinished() {
		for (int i = opened.size() - 1; i >= 0; i--)
			if (opened.get(i).get().isFinishing())
				opened.remove(i).pause().stop().destroy();
		current = opened.isEmpty() ? null : opened.get(opened.size() - 1).get();
		run(200);
		return current;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Runs the main looper for about the given time; starts what the app asked for meanwhile. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null)
				deliver(started);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the app starts another activity, and opens it; null when none came. */
	public Activity follow(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			run(50);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() == null) {
				// an implicit intent opens one of the app's activities, else the system's (skipped)
				ResolveInfo found = app.getPackageManager().resolveActivity(next, 0);
				next = found == null || !app.getPackageName().equals(found.activityInfo.packageName) ? null
						: new Intent(next).setClassName(app, found.activityInfo.name);
			}
			if (next != null)
				return start(next);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(type).onStartCommand(intent, 0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The system's alarm clock: the earliest alarm the app set goes off now; false when none is set. */
	public boolean fireNextAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		if (next == null)
			return false;
		alarms.fireAlarm(next);
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** The system's document picker: answers the current activity's open or create request with this file. */
	public void pickDocument(File file) {
		Intent request = shadowOf(app).getNextStartedActivity();
		shadowOf(current).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file manager opening a file: the app's activity whose intent filter takes it. */
	public Activity open(Uri file) {
		Intent intent = new Intent(Intent.ACTION_VIEW, file);
		ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
		return start(intent.setClassName(app, found.activityInfo.name));
	}

	/** The touchscreen: a finger held on the view at (x, y) past the long-press time, moved by dy, lifted. */
	public void drag(View view, float x, float y, float dy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		run(ViewConfiguration.getLongPressTimeout() + 200);
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
			run(50);
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
		run(500);
	}

	/** Switches the phone to "wifi", "mobile" or "none" and tells the registered network callbacks. */
	public void network(String type) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network old = manager.getActiveNetwork();
		shadowOf(manager).clearAllNetworks();
		shadowOf(manager).setActiveNetworkInfo(null);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
			if (old != null)
				callback.onLost(old);
		if (type.equals("none"))
			return;
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
			callback.onAvailable(manager.getActiveNetwork());
	}

	/** Installs an app that handles the intent, such as an e-mail app for mailto:. */
	public void install(String packageName, Intent handled) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, info);
	}

	/** Presses a headset's media key: its down and up events go out as ordered MEDIA_BUTTON broadcasts. */
	public void mediaKey(int keyCode) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), null);
			run(50);
		}
	}

	/** Another app takes or gives back the audio focus: the system tells the last focus request's listener. */
	public void audioFocus(int change) {
		AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(manager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
		run(100);
	}

	/** Presses the phone's back key. */
	public void back() {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			current.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		run(100);
	}

	/** Saves the screen (and a dialog over it) to target/screens and returns its visible texts. */
	public List<String> screen() throws Exception {
		List<String> texts = new ArrayList<>();
		String name = current.getClass().getSimpleName();
		save(current.getWindow().getDecorView(), name, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			save(dialog.getWindow().getDecorView(), name + "-dialog", texts);
		return texts;
	}

	private void save(View view, String name, List<String> texts) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++screens, name)))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		collect(view, texts);
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The user's answer to a dialog: OK. */
	public void answerDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			if (ok != null)
				ok.performClick();
			run(200);
			String[] asked = shadowOf(current).getLastRequestedPermission() == null ? null
					: shadowOf(current).getLastRequestedPermission().requestedPermissions;
			if (asked != null) {
				shadowOf(app).grantPermissions(asked);
				int[] granted = new int[asked.length];
				current.onRequestPermissionsResult(
						shadowOf(current).getLastRequestedPermission().requestCode, asked, granted);
			}
		}
	}

	/** Taps the theme's radio button if it is not checked, then the done button. */
	public void chooseTheme(boolean night) {
		CompoundButton choice = current.findViewById(night ? R.id.radioButtonDark : R.id.radioButtonLight);
		if (!choice.isChecked()) {
			choice.performClick();
			return;
		}
		button(current.getWindow().getDecorView()).performClick();
	}

	private static Button button(View view) {
		if (view instanceof Button && !(view instanceof CompoundButton))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The system folder picker's answer to ACTION_OPEN_DOCUMENT_TREE: the chosen folder (under
	 * external storage) as a tree Uri of the storage documents provider, granted to keep.
	 */
	public Uri pickFolder(String folder) {
		Robolectric.setupContentProvider(StorageProvider.class, StorageProvider.AUTHORITY);
		ShadowActivity.IntentForResult asked = shadowOf(current).getNextStartedActivityForResult();
		if (asked == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction()))
			return null;
		Uri tree = DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, "primary:" + folder);
		shadowOf(current).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		return tree;
	}

	/** The system's storage documents provider over external storage (document "primary:" + path). */
	public static class StorageProvider extends ContentProvider {
		static final String AUTHORITY = "com.android.externalstorage.documents";

		private static File file(Uri uri) {
			String id = DocumentsContract.getDocumentId(uri);
			return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
		}

		/** A document, or a folder's children: the columns the caller asks for. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String id = DocumentsContract.getDocumentId(uri);
			File file = file(uri);
			boolean children = uri.getPath().endsWith("/children");
			File[] files = children ? file.listFiles() : new File[]{file};
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; files != null && i < files.length; i++)
				cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, children ? id + "/" + files[i].getName() : id)
						.add(Document.COLUMN_DISPLAY_NAME, files[i].getName()).add(Document.COLUMN_SIZE, files[i].length())
						.add(Document.COLUMN_LAST_MODIFIED, files[i].lastModified())
						.add(Document.COLUMN_MIME_TYPE, files[i].isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg");
			return cursor;
		}

		/** DocumentsContract's create, rename and delete of a document. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri = extras.getParcelable("uri");
			File file = file(uri);
			String id = DocumentsContract.getDocumentId(uri);
			String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
			Bundle out = new Bundle();
			try {
				if (method.equals("android:createDocument") && new File(file, name).createNewFile())
					out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id + "/" + name));
				else if (method.equals("android:renameDocument") && file.renameTo(new File(file.getParentFile(), name)))
					out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id.substring(0, id.lastIndexOf('/') + 1) + name));
				else if (method.equals("android:deleteDocument") && !file.delete())
					throw new IllegalStateException("not deleted: " + file);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
