/*
 * Lets the user choose a light theme (index 0) or a dark theme (index 1). The radio group starts
 * from RadioSettings.getCurrentTheme. Tapping a button stores the index at once and opens a new
 * instance of this screen. The done button stores the index again, copies it into default shared
 * preferences, and restarts the app from WelcomeActivity in a cleared task.
 */
package tw.com.privaza.macauradio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.alarm.ThemeUtils;
import app.prefs.RadioSettings;

public class ChoiceThemeActivity extends AppCompatActivity {

	public RadioGroup themeGroup = null;

	public RadioButton lightRadioButton;

	public RadioButton darkRadioButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyActivityTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choice_theme);
		themeGroup = (RadioGroup) findViewById(R.id.radioGroupTheme);
		lightRadioButton = (RadioButton) findViewById(R.id.radioButtonLight);
		darkRadioButton = (RadioButton) findViewById(R.id.radioButtonDark);

		int currentTheme = RadioSettings.getCurrentTheme(this);
		// Only 0 selects light; any other stored index shows dark as checked.
		if (currentTheme == 0) {
			lightRadioButton.setChecked(true);
		} else {
			darkRadioButton.setChecked(true);
		}
	}

	public void radioButtonClick(View view) {
		switch (view.getId()) {
		case R.id.radioButtonLight:
			RadioSettings.setCurrentTheme(this, 0);
			break;
		case R.id.radioButtonDark:
			RadioSettings.setCurrentTheme(this, 1);
			break;
		}
		// The new instance runs ThemeUtils.applyActivityTheme in onCreate after the index was
		// stored.
		Intent intent = new Intent(this, ChoiceThemeActivity.class);
		startActivity(intent);
		// the new instance takes this one's place
		finish();
	}

	public void btn_done_click(View view) {
		try {
			String currentTheme;
			// Anything other than the dark button, including no selection, stores index 0.
			if (themeGroup.getCheckedRadioButtonId() == R.id.radioButtonDark) {
				currentTheme = String.valueOf(1);
				RadioSettings.setCurrentTheme(this, 1);
			} else {
				currentTheme = String.valueOf(0);
				RadioSettings.setCurrentTheme(this, 0);
			}

			try {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("currentTheme", currentTheme);
				editor.apply();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Resets the firstChannelUpdate flag to false before the restart.
			RadioSettings.getStore(getApplicationContext()).putBoolean("firstChannelUpdate",
					false);

			Intent intent = new Intent();
			intent.setClass(this, WelcomeActivity.class);
			// CLEAR_TASK with NEW_TASK drops every activity in the current task, so all screens
			// are recreated under the chosen theme.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
