/*
 * Click handler for AlarmSettingActivity's alarm on/off check box; it reaches the box through the
 * activity's public field and rewrites its label.
 */
package app.fragment;

import android.view.View;

import tw.com.privaza.macauradio.AlarmSettingActivity;
import tw.com.privaza.macauradio.R;

/**
 * Labels the alarm on/off box by its state.
 */
public class AlarmStateClickListener implements View.OnClickListener {
	
	public final AlarmSettingActivity activity;

	public AlarmStateClickListener(AlarmSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// By the time onClick runs the check box has already toggled, so isChecked gives the new
		// state.
		if (activity.alarmStateCheckBox.isChecked())
			activity.alarmStateCheckBox.setText(R.string.activity_alarm_state_on);
		else
			activity.alarmStateCheckBox.setText(R.string.activity_alarm_state_off);
	}

}
