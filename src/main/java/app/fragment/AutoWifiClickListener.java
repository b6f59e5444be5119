/*
 * Click handler for AlarmSettingActivity's auto Wi-Fi check box; it reaches the box through the
 * activity's public field and rewrites its label.
 */
package app.fragment;

import android.view.View;

import tw.com.privaza.macauradio.AlarmSettingActivity;
import tw.com.privaza.macauradio.R;

/**
 * Labels the auto Wi-Fi box yes/no by its state.
 */
public class AutoWifiClickListener implements View.OnClickListener {
	
	public final AlarmSettingActivity activity;

	public AutoWifiClickListener(AlarmSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// By the time onClick runs the check box has already toggled, so isChecked gives the new
		// state.
		if (activity.autoWifiCheckBox.isChecked())
			activity.autoWifiCheckBox.setText(R.string.confirm_yes);
		else
			activity.autoWifiCheckBox.setText(R.string.confirm_no);
	}

}
