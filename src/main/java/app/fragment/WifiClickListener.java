/*
 * Click handler for AlarmSettingNewActivity's auto Wi-Fi check box; it reaches the box through the
 * activity's public field and rewrites its label.
 */
package app.fragment;

import android.view.View;

import tw.com.privaza.macauradio.AlarmSettingNewActivity;
import tw.com.privaza.macauradio.R;

/**
 * Labels the new alarm's auto Wi-Fi box yes/no by its state.
 */
public class WifiClickListener implements View.OnClickListener {
	
	public final AlarmSettingNewActivity activity;

	public WifiClickListener(AlarmSettingNewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// By the time onClick runs the check box has already toggled, so isChecked gives the new
		// state.
		if (activity.checkBoxNeedWifi.isChecked())
			activity.checkBoxNeedWifi.setText(R.string.confirm_yes);
		else
			activity.checkBoxNeedWifi.setText(R.string.confirm_no);
	}

}
