/*
 * Screen for a five-band equalizer and a bass-boost level, with a switch that turns both on or
 * off. When SoundEffects holds an equalizer, the screen reads presets and band levels from it and
 * writes changes to it. Otherwise it builds a temporary MediaPlayer and Equalizer only to read the
 * device's preset names and levels, and releases them before returning. Band bars run 0..30 and
 * map to (progress - 15) * 100 millibels. The preset spinner lists the device presets in index
 * order, then "Custom", whose values come from the bar positions saved in RadioSettings.
 */
package tw.com.privaza.macauradio;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.prefs.RadioSettings;
import app.fragment.BassBoostSeekListener;
import app.alarm.SoundEffects;
import app.alarm.ThemeUtils;

import java.util.ArrayList;

import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;

/**
 * One instance listens to the switch, the five band bars and the preset spinner; the bass bar gets
 * its own BassBoostSeekListener instead.
 */
public class EqualizerActivity extends AppCompatActivity implements
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Preset names in index order with "Custom" appended, so a spinner position equals a preset
	 * index except for the last entry. Kept across recreation through the instance state.
	 */
	public ArrayList<String> presetNames = new ArrayList<String>();
	/**
	 * Both layouts are shown only while the switch is checked; INVISIBLE keeps their space in the
	 * layout.
	 */
	public LinearLayout bassBoostLayout = null;
	public LinearLayout equalizerLayout = null;

	public SwitchCompat equalizerSwitch = null;

	/**
	 * Band bars in equalizer band order 0..4; each gets range 0..30 in onCreate.
	 */
	public SeekBar seekBar60 = null;
	public SeekBar seekBar230 = null;
	public SeekBar seekBar910 = null;
	public SeekBar seekBar3600 = null;
	public SeekBar seekBar14000 = null;
	public SeekBar seekBarBass = null;

	public Spinner presetSpinner = null;

	/**
	 * Last chosen spinner position or stored preset; a stored -1 marks Custom, and onCreate treats
	 * any value outside 0..presetCount-1 as Custom.
	 */
	public short currentPreset = 0;
	/**
	 * Replaced by the device's preset count in onCreate; only saved and restored here.
	 */
	public short presetCount = 10;


	/**
	 * Persists the switch state and shows or hides the controls. It then releases the SoundEffects
	 * effects and, when the stored play state is "P", calls NetworkChangeReceiver.startRadio with
	 * 500.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			RadioSettings.getStore(this.getApplicationContext()).putBoolean("equalizerState", isChecked);

			if (isChecked) {
				this.bassBoostLayout.setVisibility(View.VISIBLE);
				this.equalizerLayout.setVisibility(View.VISIBLE);
			}
			else {
				this.bassBoostLayout.setVisibility(View.INVISIBLE);
				this.equalizerLayout.setVisibility(View.INVISIBLE);
			}
			SoundEffects.releaseEffects();

			if(RadioSettings.getPlayState(getApplicationContext()).equals("P")) {
				NetworkChangeReceiver.startRadio(this.getApplicationContext(), 500);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Theme is applied before super.onCreate and setContentView, so the inflated views already
		// use it.
		ThemeUtils.applyActivityTheme(this);

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_equalizer);

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		// A null indicator makes the action bar use the theme's default Up icon.
		actionBar.setHomeAsUpIndicator(null);

		bassBoostLayout = (LinearLayout) this.findViewById(R.id.bassBostLayout);
		equalizerLayout = (LinearLayout) this.findViewById(R.id.equalizerLayout);

		equalizerSwitch = (SwitchCompat) this.findViewById(R.id.equalizer_state);

		seekBar60 = (SeekBar) this.findViewById(R.id.seekBar60);
		seekBar230 = (SeekBar) this.findViewById(R.id.seekBar230);
		seekBar910 = (SeekBar) this.findViewById(R.id.seekBar910);
		seekBar3600 = (SeekBar) this.findViewById(R.id.seekBar3600);
		seekBar14000 = (SeekBar) this.findViewById(R.id.seekBar14000);

		seekBarBass = (SeekBar) this.findViewById(R.id.seekBarBass);

		presetSpinner = (Spinner) this.findViewById(R.id.equalizer_spinner);

		boolean isOn = RadioSettings.isEqualizerOn(this.getApplicationContext());

		try {
			// The checked state is set before the listener is attached at the end of this block,
			// so restoring it does not run onCheckedChanged, which would release effects and
			// restart playback.
			equalizerSwitch.setChecked(isOn);

			if (equalizerSwitch.isChecked()) {
				bassBoostLayout.setVisibility(View.VISIBLE);
				equalizerLayout.setVisibility(View.VISIBLE);
			}
			else {
				bassBoostLayout.setVisibility(View.INVISIBLE);
				equalizerLayout.setVisibility(View.INVISIBLE);
			}

			equalizerSwitch.setOnCheckedChangeListener(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Ten steps for the bass bar; the stored strength is divided by 100, so a stored 600
			// shows as progress 6.
			seekBarBass.setMax(10);

			short baseValue = RadioSettings.getBassBoostStrength(this.getApplicationContext());
			seekBarBass.setProgress(baseValue/100);
			System.out.println("baseValue: " + baseValue);

			seekBarBass.setOnSeekBarChangeListener(new BassBoostSeekListener(this));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Thirty steps centred on 15: progress 0 gives -1500, 15 gives 0 and 30 gives +1500
			// millibels, the exact range required below.
			seekBar60.setMax(30);
			seekBar230.setMax(30);
			seekBar910.setMax(30);
			seekBar3600.setMax(30);
			seekBar14000.setMax(30);

			// Listeners are attached before the progress is set further down. Those setProgress
			// calls therefore reach onProgressChanged with fromUser false and push the levels into
			// the shared equalizer when one exists.
			seekBar60.setOnSeekBarChangeListener(this);
			seekBar230.setOnSeekBarChangeListener(this);
			seekBar910.setOnSeekBarChangeListener(this);
			seekBar3600.setOnSeekBarChangeListener(this);
			seekBar14000.setOnSeekBarChangeListener(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Equalizer equalizer;

		MediaPlayer mp = null;

		try {
			if (SoundEffects.equalizer != null) {
				equalizer = SoundEffects.equalizer;
				System.out.println("have EqualizerTool.equalizer");
			}
			else {
				// The player exists only to supply an audio session id for an Equalizer at
				// priority 0; the pair is released in the finally block below.
				mp = MediaPlayer.create(this.getApplicationContext(), R.raw.on_the_tip);
				equalizer = new Equalizer(0, mp.getAudioSessionId());
				System.out.println("not have EqualizerTool.equalizer");
			}
		}
		catch (Exception e) {
			// On failure the player is released, the message is shown and the screen closes.
			if (mp != null) mp.release();
			RadioApplication.showLongToast(this.getApplicationContext(), e.getMessage());
			e.printStackTrace();
			this.finish();
			return;
		}

		short[] limits = equalizer.getBandLevelRange();
		short numBans = equalizer.getNumberOfBands();

		System.out.println("lr0: " + limits[0]);
		System.out.println("lr1: " + limits[1]);
		System.out.println("numBans: " + numBans);

		try {
			// The bar scale and the band indices 0..4 are fixed, so any other range or band count
			// closes the screen. The finally block still runs on this return.
			if (limits[0] != -1500 || limits[1] != 1500 || numBans != 5) {
				finish();
				return;
			}

			presetNames.clear();
			for (short preset = 0; preset < equalizer.getNumberOfPresets(); preset++) {
				presetNames.add(equalizer.getPresetName(preset));
			}
			// The spinner's last position always selects Custom.
			presetNames.add("Custom");

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					EqualizerActivity.this, android.R.layout.simple_list_item_1, presetNames);
			adapter
			.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			presetSpinner.setAdapter(adapter);

			currentPreset = RadioSettings.getEqualizerPresetValue(this.getApplicationContext());

			System.out.println("equalizerPrset: " + currentPreset);

			presetCount = equalizer.getNumberOfPresets();

			// Equalizer
			short band60Value;
			short band230Value;
			short band910Value;
			short band3600Value;
			short band14000Value;

			//	设置预设场景
			if (currentPreset >= 0 && currentPreset < equalizer.getNumberOfPresets()) {
				equalizer.usePreset(currentPreset);

				// Millibels to bar position: a level of 300 gives 3 + 15 = 18, and -600 gives 9.
				// Integer division truncates toward zero, so -250 gives -2 + 15 = 13.
				band60Value = (short) (equalizer.getBandLevel((short) 0) / 100 + 15);
				band230Value = (short) (equalizer.getBandLevel((short) 1) / 100 + 15);
				band910Value = (short) (equalizer.getBandLevel((short) 2) / 100 + 15);
				band3600Value = (short) (equalizer.getBandLevel((short) 3) / 100 + 15);
				band14000Value = (short) (equalizer.getBandLevel((short) 4) / 100 + 15);
				presetSpinner.setSelection(currentPreset);
			}
			else {

				//	记住设置值
				band60Value = RadioSettings.getSeekBar60Value(this.getApplicationContext());
				band230Value = RadioSettings.getSeekBar230Value(this.getApplicationContext());
				band910Value = RadioSettings.getSeekBar910Value(this.getApplicationContext());
				band3600Value = RadioSettings.getSeekBar3600Value(this.getApplicationContext());
				band14000Value = RadioSettings.getSeekBar14000Value(this.getApplicationContext());
				presetSpinner.setSelection(presetNames.size() - 1);
			}

			seekBar60.setProgress(band60Value);
			seekBar230.setProgress(band230Value);
			seekBar910.setProgress(band910Value);
			seekBar3600.setProgress(band3600Value);
			seekBar14000.setProgress(band14000Value);

			System.out.printf("EqualizerActivity: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), band60Value, band230Value, band910Value, band3600Value, band14000Value);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Only the temporary equalizer and player are released; the shared equalizer stays
			// owned by SoundEffects.
			if(SoundEffects.equalizer == null) {
				equalizer.release();
				mp.release();
			}
		}

		// Attached only once the adapter and the initial selection are in place.
		presetSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Resolves an equalizer the same way onCreate does. A preset entry is applied and its index
	 * stored; Custom stores -1 and reloads the saved bar positions. Then all five bars are moved
	 * to the new values.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		System.out.println("position: " + position);

		Equalizer equalizer;

		MediaPlayer mp = null;

		try {
			if (SoundEffects.equalizer != null) {
				equalizer = SoundEffects.equalizer;
			}
			else {
				mp = MediaPlayer.create(this.getApplicationContext(), R.raw.on_the_tip);
				equalizer = new Equalizer(0, mp.getAudioSessionId());
			}
		}
		catch (Exception e) {
			if (mp != null) mp.release();
			e.printStackTrace();
			return;
		}

		try {
			String equalizerName = presetNames.get(position);

			System.out.println("equalizerName: " + equalizerName);

			// Valid as a preset index because the names were added in index order.
			currentPreset = (short) position;

			// Equalizer
			short band60Value;
			short band230Value;
			short band910Value;
			short band3600Value;
			short band14000Value;

			//	自定义
			if (equalizerName.toLowerCase().equals("custom")) {

				RadioSettings.setEqualizerPresetValue(this.getApplicationContext(), (short)-1);

				band60Value = RadioSettings.getSeekBar60Value(this.getApplicationContext());
				band230Value = RadioSettings.getSeekBar230Value(this.getApplicationContext());
				band910Value = RadioSettings.getSeekBar910Value(this.getApplicationContext());
				band3600Value = RadioSettings.getSeekBar3600Value(this.getApplicationContext());
				band14000Value = RadioSettings.getSeekBar14000Value(this.getApplicationContext());
			}
			else {
				equalizer.usePreset(currentPreset);

				RadioSettings.setEqualizerPresetValue(this.getApplicationContext(), currentPreset);

				band60Value = (short) (equalizer.getBandLevel((short) 0) / 100 + 15);
				band230Value = (short) (equalizer.getBandLevel((short) 1) / 100 + 15);
				band910Value = (short) (equalizer.getBandLevel((short) 2) / 100 + 15);
				band3600Value = (short) (equalizer.getBandLevel((short) 3) / 100 + 15);
				band14000Value = (short) (equalizer.getBandLevel((short) 4) / 100 + 15);
			}

			//	先重置进度,因为SeekBar有优化,直接设置相同值不会调用changeListener
			this.seekBar60.setOnSeekBarChangeListener(null);
			this.seekBar230.setOnSeekBarChangeListener(null);
			this.seekBar910.setOnSeekBarChangeListener(null);
			this.seekBar3600.setOnSeekBarChangeListener(null);
			this.seekBar14000.setOnSeekBarChangeListener(null);

			// Each bar ends the reset away from its new value, so the final call below changes it.
			this.seekBar60.setProgress(0);
			// For a target of 30 the bar goes 0, 0, then 30; for a target of 0 it goes 0, 30, then
			// 0. Either way the final call is a real change.
			this.seekBar60.setProgress(band60Value == 30 ? 0 : 30);
			this.seekBar230.setProgress(0);
			this.seekBar230.setProgress(band230Value == 30 ? 0 : 30);
			this.seekBar910.setProgress(0);
			this.seekBar910.setProgress(band910Value == 30 ? 0 : 30);
			this.seekBar3600.setProgress(0);
			this.seekBar3600.setProgress(band3600Value == 30 ? 0 : 30);
			this.seekBar14000.setProgress(0);
			this.seekBar14000.setProgress(band14000Value == 30 ? 0 : 30);

			// Reattached before the final values so each setProgress below reaches
			// onProgressChanged with fromUser false. That applies the band level without
			// persisting it or switching the spinner to Custom.
			this.seekBar60.setOnSeekBarChangeListener(this);
			this.seekBar230.setOnSeekBarChangeListener(this);
			this.seekBar910.setOnSeekBarChangeListener(this);
			this.seekBar3600.setOnSeekBarChangeListener(this);
			this.seekBar14000.setOnSeekBarChangeListener(this);

			seekBar60.setProgress(band60Value);
			seekBar230.setProgress(band230Value);
			seekBar910.setProgress(band910Value);
			seekBar3600.setProgress(band3600Value);
			seekBar14000.setProgress(band14000Value);

			System.out.printf("EqualizerActivity: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), band60Value, band230Value, band910Value, band3600Value, band14000Value);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Same ownership rule as in onCreate: only the temporary objects are released.
			if(SoundEffects.equalizer == null) {
				equalizer.release();
				mp.release();
			}
		}

		return;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// There is no break, so after finish the item still goes to the superclass, whose
			// result is returned.
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressChanged(SeekBar v, int realPosition, boolean fromUser) {

		// Bar position to millibels: 18 becomes 3, then 300; 0 becomes -1500.
		int position = realPosition * 1 - 15;
		final short value = (short) (position * 100);

		System.out.println("value: " + value);

		// A user drag saves all five current positions, not only the moved bar, and selects
		// Custom. When that changes the selection, onItemSelected stores -1 and reapplies the
		// saved positions.
		if (fromUser) {
			try {
				final short band60Value = (short) seekBar60.getProgress();
				RadioSettings.getStore(this).putShort("seekBar60Value", band60Value);

				final short band230Value = (short) seekBar230.getProgress();
				RadioSettings.getStore(this).putShort("seekBar230Value", band230Value);

				final short band910Value = (short) seekBar910.getProgress();
				RadioSettings.getStore(this).putShort("seekBar910Value", band910Value);

				final short band3600Value = (short) seekBar3600.getProgress();
				RadioSettings.getStore(this).putShort("seekBar3600Value", band3600Value);

				final short band14000Value = (short) seekBar14000.getProgress();
				RadioSettings.getStore(this).putShort("seekBar14000Value", band14000Value);

				presetSpinner.setSelection(presetNames.size() - 1);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// The level is written only to the shared equalizer; without one, a drag just saves
			// the positions.
			switch (v.getId()) {
			case R.id.seekBar60:
				if (SoundEffects.equalizer != null) {
					SoundEffects.equalizer.setBandLevel((short) 0, value);
				}

				break;
			case R.id.seekBar230:

				if (SoundEffects.equalizer != null) {
					SoundEffects.equalizer.setBandLevel((short) 1, value);
				}
				break;
			case R.id.seekBar910:
				if (SoundEffects.equalizer != null) {
					SoundEffects.equalizer.setBandLevel((short) 2, value);
				}
				break;
			case R.id.seekBar3600:

				if (SoundEffects.equalizer != null) {
					SoundEffects.equalizer.setBandLevel((short) 3, value);
				}
				break;
			case R.id.seekBar14000:

				if (SoundEffects.equalizer != null) {
					SoundEffects.equalizer.setBandLevel((short) 4, value);
				}
				break;
			default:
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Runs after onCreate, so these values replace the ones onCreate computed; the keys match
	 * onSaveInstanceState.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		try {
			this.presetNames = (ArrayList<String>) savedInstanceState.getSerializable("equalizerNames");
			this.currentPreset = savedInstanceState.getShort("currentEqualizerPrset");
			this.presetCount = savedInstanceState.getShort("numsEqualizerPrset");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		super.onRestoreInstanceState(savedInstanceState);
		return;
	}

	/**
	 * Stores the preset list, current preset and count under the keys read back in
	 * onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		try {
			savedInstanceState.putSerializable("equalizerNames", this.presetNames);
			savedInstanceState.putShort("currentEqualizerPrset", this.currentPreset);
			savedInstanceState.putShort("numsEqualizerPrset", this.presetCount);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		super.onSaveInstanceState(savedInstanceState);
		return;
	}

	/**
	 * Nothing to do at drag start or end; all band handling happens in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar v) {
		return;
	}

	@Override
	public void onStopTrackingTouch(SeekBar v) {
		return;
	}

}
