package app.fragment;

import android.widget.SeekBar;

import tw.com.privaza.macauradio.AlarmSettingActivity;

/**
 * Shows the play-time bar's minutes in its text.
 */
public class PlayTimeSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	public final AlarmSettingActivity activity;

	public PlayTimeSeekListener(AlarmSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Saving reads the text, so it follows every change of the bar.
		activity.playTimeText.setText("" + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

}
