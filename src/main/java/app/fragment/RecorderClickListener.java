/*
 * Click handler for AlarmSettingNewActivity's auto recording check box; it reaches the box through
 * the activity's public field and rewrites its label.
 */
package app.fragment;

import android.view.View;

import tw.com.privaza.macauradio.AlarmSettingNewActivity;
import tw.com.privaza.macauradio.R;

/**
 * Labels the new alarm's auto recording box yes/no by its state.
 */
public class RecorderClickListener implements View.OnClickListener {
	
	public final AlarmSettingNewActivity activity;

	public RecorderClickListener(AlarmSettingNewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// By the time onClick runs the check box has already toggled, so isChecked gives the new
		// state.
		if (activity.checkBoxNeedRec.isChecked())
			activity.checkBoxNeedRec.setText(R.string.confirm_yes);
		else
			activity.checkBoxNeedRec.setText(R.string.confirm_no);
	}

}
