package app.fragment;

import android.widget.SeekBar;

import tw.com.privaza.macauradio.AlarmSettingNewActivity;

/**
 * Shows the new alarm's volume bar level in its text.
 */
public class NewAlarmVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	public final AlarmSettingNewActivity activity;

	public NewAlarmVolumeSeekListener(AlarmSettingNewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Saving reads the text, so it follows every change of the bar.
		activity.textViewVolume.setText("" + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

}
