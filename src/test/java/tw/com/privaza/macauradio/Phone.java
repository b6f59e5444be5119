package tw.com.privaza.macauradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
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
	private final Map<AudioTrack, Long> speakers = Collections.synchronizedMap(new WeakHashMap<>());
	private int screens;

	public Phone() {
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		// the system binds RadioService when an activity asks for it
		RadioService service = service(RadioService.class);
		IBinder binder = service.onBind(new Intent(app, RadioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), binder);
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

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			current = controller.setup().get();
			return current;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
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
}
