/*
 * Handles the bass boost slider on the Vitamio equalizer screen the same way as the other
 * listener: a user drag is scaled, stored under the same preference key and applied to the shared
 * effect.
 */
package app.fragment;

import android.media.audiofx.BassBoost;
import android.widget.SeekBar;

import app.alarm.SoundEffects;
import app.prefs.RadioSettings;

import tw.com.privaza.macauradio.EqualizerVitamioActivity;

public class BassBoostVitamioSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	public final EqualizerVitamioActivity activity;

	public BassBoostVitamioSeekListener(EqualizerVitamioActivity activity) {
		this.activity = activity;
		
	}


	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Progress 5 becomes a strength of 500.
		short baseValue = (short)(progress * 100);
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
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
