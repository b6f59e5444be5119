package tw.com.privaza.macauradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private int screens;

	public Phone() {
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		// one external storage, as on a phone: the public folders (Music ...) are in it
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// the system binds RadioService when an activity asks for it
		RadioService service = service(RadioService.class);
		IBinder binder = service.onBind(new Intent(app, RadioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), binder);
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
