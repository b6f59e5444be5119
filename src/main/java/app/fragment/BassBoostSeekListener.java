/*
 * Saves the bass boost slider position and applies it to the shared BassBoost effect, but only
 * when the user drags the slider.
 */
package app.fragment;

import android.media.audiofx.BassBoost;
import android.widget.SeekBar;

import app.alarm.SoundEffects;
import app.prefs.RadioSettings;

import tw.com.privaza.macauradio.EqualizerActivity;

public class BassBoostSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	public final EqualizerActivity activity;

	public BassBoostSeekListener(EqualizerActivity activity) {
		this.activity = activity;
		
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Each slider step is worth 100 strength units, so progress 10 gives a strength of 1000.
		short baseValue = (short)(progress * 100);
		// Progress set from code, such as restoring a saved position, skips both the store and the
		// effect.
		if (fromUser){
			RadioSettings.getStore(activity.getApplicationContext()).putInt("bassBoostStrengthValue", baseValue);
			
			BassBoost bassBoost = SoundEffects.bassBoost;
			// With no effect created yet, only the stored value changes.
			if (bassBoost != null) {
				bassBoost.setStrength(baseValue);
			}
			System.out.println("fromUser baseValue: "+ baseValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

}
