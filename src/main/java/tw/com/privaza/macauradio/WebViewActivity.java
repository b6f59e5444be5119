package tw.com.privaza.macauradio;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.alarm.ThemeUtils;

/**
 * Shows a channel's program list (ProgramListFetcher). The "url" extra is the body of
 * getChannelProgramList.aspx: a web address is loaded, anything else is shown as HTML.
 */
public class WebViewActivity extends AppCompatActivity {

	public WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.webView);
		// Links open inside this WebView rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		String page = getIntent().getStringExtra("url");
		if (URLUtil.isNetworkUrl(page.trim())) {
			webView.loadUrl(page.trim());
		} else {
			webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
