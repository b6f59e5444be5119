/*
 * Lets the user suggest a new or corrected channel and sends it to the radio service server.
 * onCreate sets up the form: two spinners fed from string arrays and three text fields. The
 * category spinner's position is kept in selectedCategoryIndex, which submitChannelSuggestion
 * reads when the update menu item is chosen. Submission validates the name and email on the UI
 * thread, builds a URL-encoded body and posts it over HTTPS on a new thread. The result comes back
 * through runOnUiThread as either a success dialog or a hint text.
 */
package tw.com.privaza.macauradio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.alarm.ThemeUtils;

import app.prefs.RadioSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * SuggestionChannelActivity
 *
 */
public class SuggestionChannelActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

	public Spinner countrySpinner;
	public Spinner categorySpinner;
	public String[] countryNames;
	/**
	 * categoryNames and categoryUpdateCodes are parallel arrays. The spinner shows the names, and
	 * the same position picks the code sent to the server, so both resources need the same order
	 * and length.
	 */
	public String[] categoryNames;
	public String[] categoryUpdateCodes;

	public EditText channelNameInput;
	public EditText channelMmsInput;
	public EditText userEmailInput;
	public TextView messageHintView;

	/**
	 * Starts at 0, matching the spinner's first entry, so a form submitted without touching the
	 * category sends the first update code.
	 */
	public int selectedCategoryIndex = 0;
	public ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// StrictMode logs any disk or network access on the main thread, which is why the POST
		// below runs on its own thread.
		StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(threadPolicy);

		// The theme is applied before super.onCreate so the window and layout inflate with it.
		ThemeUtils.applyActivityTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_suggestion);

		// 設置 Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Passing null restores the theme's default up indicator.
		actionBar.setHomeAsUpIndicator(null);

		int dialogTheme = ThemeUtils.getDialogTheme(this);
		progressDialog = new ProgressDialog(this, dialogTheme);

		progressDialog.setTitle(R.string.app_name);
		progressDialog.setIcon(R.mipmap.ic_launcher);
		progressDialog.setMessage(getResources().getString(R.string.please_wait));

		countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
		categorySpinner = (Spinner) findViewById(R.id.spinnerCategory);

		channelNameInput = (EditText) findViewById(R.id.editTextChannelName);
		channelMmsInput = (EditText) findViewById(R.id.editTextChannelMMS);
		userEmailInput = (EditText) findViewById(R.id.editTextUserEmail);

		// Material text appearance is available from Lollipop onward; older releases use Holo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			channelNameInput.setTextAppearance(this, android.R.style.TextAppearance_Material_Medium);
			channelMmsInput.setTextAppearance(this, android.R.style.TextAppearance_Material_Medium);
			userEmailInput.setTextAppearance(this, android.R.style.TextAppearance_Material_Medium);
		} else {
			channelNameInput.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
			channelMmsInput.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
			userEmailInput.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
		}

		messageHintView = (TextView) findViewById(R.id.textViewMessageHint);

		Resources res = getResources();
		countryNames = res.getStringArray(R.array.countrysName);

		categoryNames = res.getStringArray(R.array.categorysName);
		categoryUpdateCodes = res.getStringArray(R.array.categorysUpdate);

		// Application of the Array to the Spinner
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_itme, countryNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(spinnerArrayAdapter);
		// The starting country comes from an integer resource. The country spinner's selection is
		// never read, because the country code that is sent comes from a string resource.
		countrySpinner.setSelection(getResources().getInteger(R.integer.spinnerCountryItem));
		countrySpinner.setOnItemSelectedListener(this);

		spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_itme, categoryNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(spinnerArrayAdapter);
		categorySpinner.setOnItemSelectedListener(this);

		// Only theme 0 gets the normal hint colour; any other value uses the night colour.
		if (RadioSettings.getCurrentTheme(getApplicationContext()) == 0) {
			channelMmsInput.setHintTextColor(getResources().getColor(R.color.normal_other_text_color));
			userEmailInput.setHintTextColor(getResources().getColor(R.color.normal_other_text_color));
		} else {
			channelMmsInput.setHintTextColor(getResources().getColor(R.color.normal_other_text_color_night));
			userEmailInput.setHintTextColor(getResources().getColor(R.color.normal_other_text_color_night));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.activity_suggestionchannel_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.spinnerCountry) {
			// 國家選擇不需處理
		} else if (parent.getId() == R.id.spinnerCategory) {
			// This position indexes categoryNames, and through that categoryUpdateCodes in
			// submitChannelSuggestion.
			selectedCategoryIndex = position;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.itemUpdate:
				submitChannelSuggestion();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 提交頻道修正或新增建議
	 * 
	 */
	public void submitChannelSuggestion() {

		try {
			String countryCode = getResources().getString(R.string.countryCode);
			// Looked up by spinner position, so the update code is sent rather than the displayed
			// name.
			String categoryName = categoryUpdateCodes[selectedCategoryIndex];
			String channelName = channelNameInput.getText().toString().trim();
			String channelMMS = channelMmsInput.getText().toString().trim();

			// Only the name is required. The MMS field may be empty, in which case it is sent as
			// an empty value.
			if (channelName.length() < 1) {
				messageHintView.setText(R.string.data_incorrect);
				return;
			}

			String userEmail = userEmailInput.getText().toString().trim();
			if (userEmail == null || userEmail.length() < 7) {
				messageHintView.setText(R.string.email_empty_hint);
				return;
			}
			if (!userEmail.matches("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$")) {
				// 判斷電子信箱格式的正規表示式
				messageHintView.setText(R.string.email_empty_hint);
				return;
			}

			// HashMap gives no fixed order, so the parameter order in the body can vary and the
			// server has to read fields by name.
			Map<String, String> params = new HashMap<String, String>();
			params.put("CountryCode", countryCode);
			params.put("CategoryName", categoryName);
			params.put("ChannelName", channelName);
			params.put("CahnnelMMS", channelMMS);
			params.put("UPDEmail", userEmail);

			// 建立 POST 參數字串
			StringBuffer paramBuffer = new StringBuffer();
			// 開始循序取得Map內所有送來的參數
			if (!params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					try {
						// Values are URL-encoded as UTF-8, but keys are appended unchanged; for
						// example, the channel name "News FM" becomes ChannelName=News+FM&.
						paramBuffer.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
					} catch (UnsupportedEncodingException e) {
					}
				}
			}

			// Drops the trailing & left by the loop. The map holds five entries here, so the
			// buffer is never empty.
			paramBuffer.deleteCharAt(paramBuffer.length() - 1);
			System.out.println(paramBuffer.toString());

			// The request runs off the UI thread, and its outcome is shown back on the UI thread.
			final String postData = paramBuffer.toString();
			new Thread() {
				@Override
				public void run() {
					try {
						// The endpoint is the server base from resources plus the page name. If
						// the base does not open an HTTPS connection, the cast fails and the catch
						// shows update_fail.
						URL httpPostURL = new URL(getResources().getString(R.string.radioserviceServer) + "ChannelSuggestionInsert.aspx");
						HttpsURLConnection connection = (HttpsURLConnection) httpPostURL.openConnection();
						// Connecting may take up to 8 seconds and each read up to 12. A timeout
						// throws and ends as the failure hint.
						connection.setConnectTimeout(8000);
						connection.setReadTimeout(12000);

						// After encoding the body is ASCII, so the default-charset byte count
						// matches the Content-Length that is sent.
						byte[] mydata = postData.getBytes();
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestProperty("Content-Length", String.valueOf(mydata.length));
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.getOutputStream().write(mydata);

						// Only status 200 reads the body; any other status disconnects without
						// changing the screen.
						if (connection.getResponseCode() == 200) {
							InputStream inputStream = connection.getInputStream();

							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							byte[] bytes = new byte[512];
							try {
								int readLen = 0;
								// A read error partway through is logged, and whatever arrived so
								// far is still decoded and checked.
								while ((readLen = inputStream.read(bytes)) != -1) {
									byteArrayOutputStream.write(bytes, 0, readLen);  
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							inputStream.close();
							byte[] allData = byteArrayOutputStream.toByteArray();

							final String allDataString = new String(allData, "utf-8");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Success means the response contains UpdateSuccess anywhere
									// in its text. Everything else, including an empty body, shows
									// update_fail.
									if (allDataString.contains("UpdateSuccess")) {

										int dialogTheme = ThemeUtils.getDialogTheme(SuggestionChannelActivity.this);
										AlertDialog.Builder dialog = new AlertDialog.Builder(SuggestionChannelActivity.this, dialogTheme);
										// Back presses and outside taps cannot dismiss the dialog,
										// so the only way out is the button, which closes the
										// activity.
										dialog.setCancelable(false);
										dialog.setTitle(getResources().getString(R.string.app_name));
										dialog.setIcon(R.mipmap.ic_launcher);
										dialog.setMessage(R.string.update_success);
										dialog.setNegativeButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												SuggestionChannelActivity.this.finish();
											}
										});
										dialog.show();

									} else {
										messageHintView.setText(R.string.update_fail);
									}
								}
							});
						}
						connection.disconnect();

					} catch (Exception ex) {
						ex.printStackTrace();
						// a failed or timed-out request is shown as a failed update
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								messageHintView.setText(R.string.update_fail);
							}
						});
					}
				}
			}.start();

		} catch (Exception ex) {
			// Failures while reading the form or building the body are only logged, and the user
			// sees no message.
			ex.printStackTrace();

		}

	}

}
