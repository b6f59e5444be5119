/*
 * Click handler for AlarmSettingActivity's auto recording check box; it reaches the box through
 * the activity's public field and rewrites its label.
 */
package app.fragment;

import android.view.View;

import tw.com.privaza.macauradio.AlarmSettingActivity;
import tw.com.privaza.macauradio.R;

/**
 * Labels the auto recording box yes/no by its state.
 */
public class AutoRecorderClickListener implements View.OnClickListener {
	
	public final AlarmSettingActivity activity;

	public AutoRecorderClickListener(AlarmSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// By the time onClick runs the check box has already toggled, so isChecked gives the new
		// state.
		if (activity.autoRecorderCheckBox.isChecked())
			activity.autoRecorderCheckBox.setText(R.string.confirm_yes);
		else
			activity.autoRecorderCheckBox.setText(R.string.confirm_no);
	}

}
