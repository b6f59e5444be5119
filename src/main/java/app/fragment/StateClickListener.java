/*
 * Click handler for AlarmSettingNewActivity's on/off check box; it reaches the box through the
 * activity's public field and rewrites its label.
 */
package app.fragment;

import android.view.View;

import tw.com.privaza.macauradio.AlarmSettingNewActivity;
import tw.com.privaza.macauradio.R;

/**
 * Labels the new alarm's on/off box by its state.
 */
public class StateClickListener implements View.OnClickListener {
	
	public final AlarmSettingNewActivity activity;

	public StateClickListener(AlarmSettingNewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// By the time onClick runs the check box has already toggled, so isChecked gives the new
		// state.
		if (activity.checkBoxState.isChecked())
			activity.checkBoxState.setText(R.string.activity_alarm_state_on);
		else
			activity.checkBoxState.setText(R.string.activity_alarm_state_off);
	}

}
