package tw.com.privaza.macauradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.privaza.macauradio.controller.RadioService;

/**
 * The host's part of a phone under Robolectric: launches the activities the app starts, runs the
 * services it starts and binds, and runs the main looper in step with real time. It calls none of
 * the app's own methods.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	public Activity current;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int screens;

	public Phone() {
		// a phone's screen is in touch mode: no view holds the focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		// the system binds RadioService when an activity asks for it
		RadioService service = service(RadioService.class);
		IBinder binder = service.onBind(new Intent(app, RadioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), binder);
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

	/** Pulls the headset plug: the system says the audio is becoming noisy. */
	public void unplugHeadset() {
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		run(100);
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
}
