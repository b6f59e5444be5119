package app.fragment;

import android.widget.SeekBar;

import tw.com.privaza.macauradio.AlarmSettingActivity;

/**
 * Shows the volume bar's level in its text.
 */
public class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	public final AlarmSettingActivity activity;

	public VolumeSeekListener(AlarmSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Saving reads the text, so it follows every change of the bar.
		activity.volumeText.setText("" + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

}
