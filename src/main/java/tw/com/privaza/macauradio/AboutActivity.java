/*
 * Shows an about page from the radio service server in a WebView and lets the user choose where
 * recordings are saved. The page is picked by device country or language on each resume, and any
 * download it starts is handed to DownloadManager; a broadcast receiver registered in onCreate and
 * unregistered in onDestroy shows a toast when downloads complete. The default and custom path
 * buttons write state 1 or 2 to the settings store, post message 8003 to MainActivity, and call
 * refreshLocationText to relabel the title. The update button appears only when the stored
 * "appVerHint" is 2, and opens the store page for this package.
 */
package tw.com.privaza.macauradio;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import base.util.RadioHelper;

import app.alarm.ThemeUtils;
import app.alarm.RecordStorage;
import app.prefs.RadioSettings;
import lib.core.prefs.BasePrefs;

public class AboutActivity extends AppCompatActivity {

	// about html
	public WebView webView = null;
	public TextView recordingTitleText;
	public TextView recordingLocationText;
	public LinearLayout customPathLayout = null;
	public RelativeLayout rootLayout = null;
	/**
	 * Created and registered in onCreate; onDestroy unregisters it only when it is non-null.
	 */
	public DownloadCompleteReceiver downloadReceiver;

	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration)
	{
		int sdk = android.os.Build.VERSION.SDK_INT;
		// Applies only from API 21 up to API 24, because N_MR1 is API 25. Clearing the night mask
		// leaves the override with no night value, so those versions get the light look without
		// touching the device setting.
		if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP && sdk < android.os.Build.VERSION_CODES.N_MR1) {
			// Override uiMode setting to light mode in current app option. (not
			// affect to device setting).
			overrideConfiguration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;

		}
		super.applyOverrideConfiguration(overrideConfiguration);

	}

	/**
	 * Handles both path buttons by view id: "default" drops the custom folder, and "custom" opens
	 * the system folder picker.
	 */
	public void button_path_click(View view)
	{
		int rid = view.getId();
		switch (rid) {
		case R.id.buttonDefault:
			// Releases the persisted grant on the stored custom URI so it is not kept after
			// leaving custom mode. A missing grant or a bad stored value only prints a stack
			// trace.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // api
				try {
					Uri fileuri = Uri.parse(RadioSettings.getCustomRecorderPath(getApplicationContext()));
					getContentResolver().releasePersistableUriPermission(fileuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// clear old custom path
			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				// State 1 is what refreshLocationText reads as the default path. The old custom
				// URI string is left in the store.
				editor.putInt("recorderPathState", 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Unlike onCreate, this text is not URL-decoded before it is shown.
			recordingLocationText.setText(RecordStorage.getRecordFolder(this));

			MainActivity.postMessage(8003);

			refreshLocationText();
			break;
		case R.id.button_Custom:

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// The document tree picker needs API 21, so older devices do nothing.
				return;
			}

			Intent customPath = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// 288 is the request code that onActivityResult checks for.
			startActivityForResult(customPath, 288);

			break;

		}
	}

	@Override
	public AssetManager getAssets()
	{
		return getResources().getAssets();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		// A cancelled picker returns early and leaves the stored state and text unchanged.
		if (resultCode != RESULT_OK) { // RESULT_OK = -1;
			return;
		}

		if (requestCode == 288) {

			RadioApplication.showLongToastRes(this, R.string.custom_path_hint_message);

			Uri uri = data.getData();

			// Keeps the folder grant across restarts; the default button releases it again.
			RadioHelper.persistFolderAccess(getApplicationContext(), uri);

			System.out.println(uri.getPath());
			System.out.println(uri.getEncodedPath());
			System.out.println(uri.toString());

			// save custom path status
			String str_uri = uri.toString();
			BasePrefs editor = RadioSettings.getStore(getApplicationContext());
			try {
				// State 2 makes refreshLocationText show the custom short title.
				editor.putInt("recorderPathState", 2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// save custom path
			editor = RadioSettings.getStore(getApplicationContext());
			try {
				// Saves the encoded URI string under this exact key.
				editor.putString("curstomRecorderPath", str_uri);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Decoding is for display only; the stored value stays encoded. For example, "%3A"
				// becomes ":", "%2F" becomes "/", and a "+" becomes a space.
				str_uri = java.net.URLDecoder.decode(str_uri, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			recordingLocationText.setText(str_uri);

			MainActivity.postMessage(8003);

			refreshLocationText();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so the views inflated below pick it up.
		ThemeUtils.applyActivityTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		ActionBar actionbar = getSupportActionBar();
		// Assumes the activity theme provides an action bar; a null here would throw.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionbar.setDisplayHomeAsUpEnabled(true);

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setHomeAsUpIndicator(null);

		// create download complete receive
		downloadReceiver = new DownloadCompleteReceiver();
		registerReceiver(downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));

		// create about html
		rootLayout = (RelativeLayout) this.findViewById(R.id.rootLayout);

		webView = (WebView) findViewById(R.id.webView);

		// set js to web
		WebSettings webSettings = webView.getSettings();

		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Never allowing mixed content means an https page will not load any http images or
			// scripts.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setDisplayZoomControls(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadsImagesAutomatically(true);

		webSettings.setDefaultTextEncodingName("UTF-8");

		webSettings.setAllowContentAccess(true);

		// set web view client
		webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView web, String url)
			{
				// Every link opens in this same WebView and returning true keeps it out of an
				// external browser, so the back key can walk this history.
				web.loadUrl(url);

				return true;
			}

		});

		// set download callback
		webView.setDownloadListener(new DownloadListener()
		{

			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				try {
					RadioApplication.showShortToastRes(getApplicationContext(), R.string.please_wait);

					// Builds a DownloadManager request for the clicked link; any failure only
					// prints a stack trace, and the user still sees the wait toast.
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.allowScanningByMediaScanner();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						request.setAllowedOverMetered(true);
					}
					request.setVisibleInDownloadsUi(false);
					request.setAllowedOverRoaming(true);

					request.setMimeType(mimeType);
					// Passes the WebView's cookies and user agent, so downloads that need the
					// page's session behave as they did in the page.
					request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
					request.addRequestHeader("User-Agent", userAgent);
					request.setDescription(getString(R.string.please_wait));
					// The file name is guessed from the URL, content disposition and MIME type,
					// and the file goes into the public Downloads folder.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					dm.enqueue(request);
					System.out.println("--------begin download");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button updateButton = (Button) findViewById(R.id.buttonUpdateVer);
		BasePrefs prefs = RadioSettings.getStore(getApplicationContext());

		// A missing value reads as 0, which hides the button; only 2 shows it.
		int ver_hint = prefs.getInt("appVerHint", 0);

		if (ver_hint == 2) {
			updateButton.setVisibility(View.VISIBLE);
		} else {
			updateButton.setVisibility(View.GONE);
		}

		recordingTitleText = (TextView) findViewById(R.id.textViewRecordingTitle);
		recordingLocationText = (TextView) findViewById(R.id.textViewRecordingLocation);

		String scanpath = RecordStorage.getRecordFolder(this);
		try {
			// Decoded so an encoded URI is shown readably, just as after choosing a folder.
			scanpath = java.net.URLDecoder.decode(scanpath, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		recordingLocationText.setText(scanpath);

		customPathLayout = (LinearLayout) findViewById(R.id.customPathLayout);

		// Below API 21 the custom path section stays as the layout defines it, and the title is
		// not refreshed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			customPathLayout.setVisibility(View.VISIBLE);
			refreshLocationText();
		}

	}

	@Override
	public void onDestroy()
	{
		if (webView != null) {
			try {
				// Loads a blank page and clears history before removing the view from its parent
				// and destroying it. The field is then set to null so nothing touches the
				// destroyed view.
				webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				webView.clearHistory();
				rootLayout.removeView(webView);
				webView.destroy();
				webView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			if (downloadReceiver != null) {
				this.unregisterReceiver(downloadReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through the page history. With no history left, the activity finishes,
		// and the key is still passed to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack() == true) {
					webView.goBack();
					return true;
				}
				finish();
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		try {
			// A null country or language would throw here and be caught, leaving the previous page
			// in place.
			String deviceCountry = RecordStorage.deviceCountry;

			String loadhtmlpath = "";
			// The page is picked in order: a "TW" device country gets the TW page, then a "zh"
			// language gets the CN page, and anything else gets the default page. It reloads on
			// every resume.
			if (deviceCountry.contains("TW")) {
				loadhtmlpath = getResources().getString(R.string.radioserviceServer) + "AboutTW.aspx";
			} else if (RecordStorage.deviceLanguage.contains("zh")) {
				loadhtmlpath = getResources().getString(R.string.radioserviceServer) + "AboutCN.aspx";
			} else {
				loadhtmlpath = getResources().getString(R.string.radioserviceServer) + "About.aspx";
			}

			// try reload html
			webView.loadUrl(loadhtmlpath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a two-line title: the location label, a line break, then the short title in
	 * parentheses. State 1 gives, for example, "Location" plus "(Default)"; any other state gives
	 * the custom title.
	 */
	public final void refreshLocationText()
	{
		String lbtext = getString(R.string.record_file_location);
		// set path state text
		String pathtext;
		if (RadioSettings.getRecorderPathState(getApplicationContext()) == 1) {
			pathtext = String.format("%s%n(%s)", lbtext, getString(R.string.default_path_shorttitle));
		} else {
			pathtext = String.format("%s%n(%s)", lbtext, getString(R.string.custom_path_shorttitle));
		}

		recordingTitleText.setText(pathtext);
	}

	public class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context cx, Intent itt)
		{
			// Shows the done toast for every completion broadcast received, whatever download id
			// it carries.
			long cur = itt.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			RadioApplication.showShortToastRes(cx, R.string.done);
		}
	}

	public void verUpdate_click(View view)
	{
		// The store link is the market prefix string followed by this app's package name.
		Uri uri = Uri.parse(getString(R.string.play_market_content) + getApplicationContext().getPackageName());
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

}
