/*
 * Shows an equalizer screen with an on/off switch, a bass boost slider, five band sliders and a
 * preset spinner, and keeps their values in RadioSettings. Band levels go to the shared
 * SoundEffects.equalizer when it exists. Otherwise a short-lived Equalizer on a throwaway
 * MediaPlayer session is used only to read preset names and levels, then released. onCreate wires
 * the views, checks the device equalizer shape, fills the spinner and restores the saved preset or
 * custom values. onItemSelected loads a preset or the custom values into the sliders, and
 * onProgressChanged turns slider positions into band levels; for user drags it also saves them and
 * switches to Custom. Toggling the switch saves the state, releases effects and restarts playback
 * if it was playing.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.prefs.RadioSettings;
import app.fragment.BassBoostVitamioSeekListener;
import app.alarm.SoundEffects;
import app.alarm.ThemeUtils;

import java.util.ArrayList;

import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;

/**
 * The activity is its own listener for the five band SeekBars, the preset Spinner and the
 * equalizer switch; the bass SeekBar gets a separate BassBoostVitamioSeekListener.
 */
public class EqualizerVitamioActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Spinner entries hold the device's preset names in preset index order, then "Custom" last, so
     * any position below the preset count is also a preset index.
     */
    public ArrayList<String> equalizerNames = new ArrayList<String>();
    public LinearLayout bassBoostLayout = null;
    public LinearLayout equalizerLayout = null;
    public SwitchCompat equalizerSwitch = null;
    public SeekBar band60SeekBar = null;
    public SeekBar band230SeekBar = null;
    public SeekBar band910SeekBar = null;
    public SeekBar band3600SeekBar = null;
    public SeekBar band14000SeekBar = null;
    public SeekBar bassSeekBar = null;
    public Spinner presetSpinner = null;
    /**
     * Holds the spinner position last chosen; for Custom this is the preset count, not the -1
     * written to RadioSettings.
     */
    public short currentPreset = 0;
    /**
     * Starts at 10 until onCreate reads the real preset count from the equalizer; it is saved and
     * restored with the instance state.
     */
    public short presetCount = 10;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass; no view is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 開關按鈕改變時
        try {
            // The new switch state is saved first, so it is kept even if a later step throws into
            // the catch below.
            RadioSettings.getStore(this.getApplicationContext()).putBoolean("equalizerState", isChecked);

            if (isChecked) {
                bassBoostLayout.setVisibility(View.VISIBLE);
                equalizerLayout.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the hidden panels' space, so the layout does
                // not reflow when toggled.
                bassBoostLayout.setVisibility(View.INVISIBLE);
                equalizerLayout.setVisibility(View.INVISIBLE);
            }
            // equalizer
            SoundEffects.releaseEffects();

            // 重新啟動電台
            if (RadioSettings.getPlayState(this.getApplicationContext()).equals("P")) {
                // Restarts only when the stored play state is "P"; the 500 is passed straight to
                // startRadio.
                NetworkChangeReceiver.startRadio(this.getApplicationContext(), 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeUtils.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        bassBoostLayout = (LinearLayout) findViewById(R.id.bassBostLayout);
        equalizerLayout = (LinearLayout) findViewById(R.id.equalizerLayout);
        equalizerSwitch = (SwitchCompat) findViewById(R.id.equalizer_state);
        band60SeekBar = (SeekBar) findViewById(R.id.seekBar60);
        band230SeekBar = (SeekBar) findViewById(R.id.seekBar230);
        band910SeekBar = (SeekBar) findViewById(R.id.seekBar910);
        band3600SeekBar = (SeekBar) findViewById(R.id.seekBar3600);
        band14000SeekBar = (SeekBar) findViewById(R.id.seekBar14000);
        bassSeekBar = (SeekBar) findViewById(R.id.seekBarBass);

        presetSpinner = (Spinner) findViewById(R.id.equalizer_spinner);

        // The stored switch state decides both the switch position and whether the slider panels
        // are shown.
        boolean isChecked = RadioSettings.isEqualizerOn(this.getApplicationContext());

        try {
            // 目前狀態
            equalizerSwitch.setChecked(isChecked);

            // view是否顯示
            if (equalizerSwitch.isChecked()) {
                bassBoostLayout.setVisibility(View.VISIBLE);
                equalizerLayout.setVisibility(View.VISIBLE);
            } else {
                bassBoostLayout.setVisibility(View.INVISIBLE);
                equalizerLayout.setVisibility(View.INVISIBLE);
            }
            // The listener is attached only after setChecked, so restoring the state here does not
            // run onCheckedChanged, which would release effects and restart the radio.
            equalizerSwitch.setOnCheckedChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bass boost
        try {
            // The bass slider spans 0..10, one step per 100 of stored strength: 700 shows at 7,
            // and integer division drops remainders, so 750 also shows 7.
            int maxValue = 10;
            bassSeekBar.setMax(maxValue);
            short baseValue = RadioSettings.getBassBoostStrength(this.getApplicationContext());
            int uiValue = baseValue / 100;
            bassSeekBar.setProgress(uiValue);
            System.out.println("baseValue: " + baseValue);

            bassSeekBar.setOnSeekBarChangeListener(new BassBoostVitamioSeekListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // equalizer
        try {
            // Band sliders span 0..30, and onProgressChanged maps them to (progress − 15) × 100,
            // i.e. −1500..1500 millibels with 15 as flat.
            band60SeekBar.setMax(30);
            band230SeekBar.setMax(30);
            band910SeekBar.setMax(30);
            band3600SeekBar.setMax(30);
            band14000SeekBar.setMax(30);

            band60SeekBar.setOnSeekBarChangeListener(this);
            band230SeekBar.setOnSeekBarChangeListener(this);
            band910SeekBar.setOnSeekBarChangeListener(this);
            band3600SeekBar.setOnSeekBarChangeListener(this);
            band14000SeekBar.setOnSeekBarChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Equalizer equalizer = null;
        MediaPlayer mediaPlayer = null;
        try {
            // Uses the shared equalizer when one is active. Otherwise a MediaPlayer on a bundled
            // sound supplies an audio session for a temporary Equalizer at priority 0, used only
            // to read presets and levels.
            if (SoundEffects.equalizer != null) {
                equalizer = SoundEffects.equalizer;
                System.out.println("have EqualizerTool.equalizer");
            } else {
                mediaPlayer = MediaPlayer.create(EqualizerVitamioActivity.this.getApplicationContext(),
                        R.raw.on_the_tip);
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                System.out.println("not have EqualizerTool.equalizer");
            }
        } catch (Exception e) {
            // The screen cannot work without an equalizer, so the error message is shown and the
            // activity closes.
            if (mediaPlayer != null) mediaPlayer.release();
            RadioApplication.showLongToast(this.getApplicationContext(), e.getMessage());
            e.printStackTrace();
            finish();
            return;
        }

        short[] lr = equalizer.getBandLevelRange();
        short numBans = equalizer.getNumberOfBands();
        System.out.println("lr0: " + lr[0]);
        System.out.println("lr1: " + lr[1]);
        System.out.println("numBans: " + numBans);
        // Only an equalizer with exactly five bands and a −1500..1500 range fits the five sliders
        // and the 0..30 mapping; anything else closes the screen.
        try {
            // 有效的情況
            if (lr[0] == -1500 && lr[1] == 1500 && numBans == 5) {
            } else {
                // 無效情況
                finish();
                return;
            }

            // preset
            equalizerNames.clear();
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                equalizerNames.add(equalizer.getPresetName(i));
            }
            // Custom is appended after the presets, so its position equals the preset count.
            equalizerNames.add("Custom");

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, equalizerNames);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            presetSpinner.setAdapter(spinnerArrayAdapter);

            // A stored -1 (written by onItemSelected for Custom), or any other value outside
            // 0..count−1, takes the custom branch below.
            short equalizerPrset = RadioSettings.getEqualizerPresetValue(this.getApplicationContext());
            currentPreset = equalizerPrset;

            System.out.println("equalizerPrset: " + equalizerPrset);

            // 目前設定
            short b0, b1, b2, b3, b4;
            presetCount = equalizer.getNumberOfPresets();
            if (equalizerPrset >= 0 && equalizerPrset < equalizer.getNumberOfPresets()) {
                // 已儲存過
                equalizer.usePreset(equalizerPrset);
                // Converts millibels back to slider units: a level of 300 gives 300/100+15 = 18,
                // and −250 gives −2+15 = 13 because integer division truncates toward zero.
                b0 = (short) (equalizer.getBandLevel((short) 0) / 100 + 15);
                b1 = (short) (equalizer.getBandLevel((short) 1) / 100 + 15);
                b2 = (short) (equalizer.getBandLevel((short) 2) / 100 + 15);
                b3 = (short) (equalizer.getBandLevel((short) 3) / 100 + 15);
                b4 = (short) (equalizer.getBandLevel((short) 4) / 100 + 15);

                presetSpinner.setSelection(equalizerPrset);
            } else {
                // 沒有儲存預設，使用自訂的值
                b0 = RadioSettings.getSeekBar60Value(this.getApplicationContext());
                // Custom values are stored as slider positions 0..30, not millibels, so they go
                // straight to setProgress.
                b1 = RadioSettings.getSeekBar230Value(this.getApplicationContext());
                b2 = RadioSettings.getSeekBar910Value(this.getApplicationContext());
                b3 = RadioSettings.getSeekBar3600Value(this.getApplicationContext());
                b4 = RadioSettings.getSeekBar14000Value(this.getApplicationContext());

                presetSpinner.setSelection(equalizerNames.size() - 1);
            }

            // The band listeners are already attached, so these calls run onProgressChanged with
            // fromUser false, which pushes each level to the shared equalizer if there is one.
            band60SeekBar.setProgress(b0);
            band230SeekBar.setProgress(b1);
            band910SeekBar.setProgress(b2);
            band3600SeekBar.setProgress(b3);
            band14000SeekBar.setProgress(b4);
            System.out.printf("EqualizerVitamioActivity: %d , %d , %d , %d , %d , %d%n",
                    equalizer.getCurrentPreset(), b0, b1, b2, b3, b4);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The temporary equalizer and player made above are released here; a shared equalizer
            // is left in place.
            if (SoundEffects.equalizer == null) {
                equalizer.release();
                mediaPlayer.release();
            }
        }

        // The spinner listener is attached only after the initial setSelection calls above.
        presetSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        System.out.println("position: " + position);

        Equalizer equalizer = null;
        MediaPlayer mediaPlayer = null;
        try {
            if (SoundEffects.equalizer != null) {
                equalizer = SoundEffects.equalizer;
            } else {
                mediaPlayer = MediaPlayer.create(EqualizerVitamioActivity.this.getApplicationContext(),
                        R.raw.on_the_tip);
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            }
        } catch (Exception e) {
            if (mediaPlayer != null) mediaPlayer.release();
            e.printStackTrace();
            // If no equalizer can be made, the selection is ignored, and the sliders and stored
            // preset stay unchanged.
            return;
        }

        try {
            String eqName = equalizerNames.get(position);
            System.out.println("equalizerName: " + eqName);

            short b0, b1, b2, b3, b4;
            currentPreset = (short) position;
            // Matched by name, ignoring case, against the entry appended in onCreate.
            if (eqName.toLowerCase().equals("custom")) {
                // -1 marks Custom in storage, so onCreate takes its custom branch next time.
                RadioSettings.setEqualizerPresetValue(this.getApplicationContext(), (short) -1);
                b0 = RadioSettings.getSeekBar60Value(this.getApplicationContext());
                b1 = RadioSettings.getSeekBar230Value(this.getApplicationContext());
                b2 = RadioSettings.getSeekBar910Value(this.getApplicationContext());
                b3 = RadioSettings.getSeekBar3600Value(this.getApplicationContext());
                b4 = RadioSettings.getSeekBar14000Value(this.getApplicationContext());
            } else {
                // On the shared equalizer, usePreset changes the live sound as well as giving the
                // preset's band levels to read back.
                equalizer.usePreset(currentPreset);
                RadioSettings.setEqualizerPresetValue(this.getApplicationContext(), currentPreset);
                b0 = (short) (equalizer.getBandLevel((short) 0) / 100 + 15);
                b1 = (short) (equalizer.getBandLevel((short) 1) / 100 + 15);
                b2 = (short) (equalizer.getBandLevel((short) 2) / 100 + 15);
                b3 = (short) (equalizer.getBandLevel((short) 3) / 100 + 15);
                b4 = (short) (equalizer.getBandLevel((short) 4) / 100 + 15);
            }

            // 解決滑動到末端無法再變化的問題
            band60SeekBar.setOnSeekBarChangeListener(null);
            band230SeekBar.setOnSeekBarChangeListener(null);
            band910SeekBar.setOnSeekBarChangeListener(null);
            band3600SeekBar.setOnSeekBarChangeListener(null);
            band14000SeekBar.setOnSeekBarChangeListener(null);

            // Each bar ends the reset away from its new value, so the final call below changes it.
            band60SeekBar.setProgress(0);
            band60SeekBar.setProgress(b0 == 30 ? 0 : 30);

            band230SeekBar.setProgress(0);
            band230SeekBar.setProgress(b1 == 30 ? 0 : 30);

            band910SeekBar.setProgress(0);
            band910SeekBar.setProgress(b2 == 30 ? 0 : 30);

            band3600SeekBar.setProgress(0);
            band3600SeekBar.setProgress(b3 == 30 ? 0 : 30);

            band14000SeekBar.setProgress(0);
            band14000SeekBar.setProgress(b4 == 30 ? 0 : 30);

            // With the listeners back, each final setProgress runs onProgressChanged with fromUser
            // false. The level reaches the shared equalizer, but nothing is saved and the spinner
            // stays on the chosen entry.
            band60SeekBar.setOnSeekBarChangeListener(this);
            band230SeekBar.setOnSeekBarChangeListener(this);
            band910SeekBar.setOnSeekBarChangeListener(this);
            band3600SeekBar.setOnSeekBarChangeListener(this);
            band14000SeekBar.setOnSeekBarChangeListener(this);

            band60SeekBar.setProgress(b0);
            band230SeekBar.setProgress(b1);
            band910SeekBar.setProgress(b2);
            band3600SeekBar.setProgress(b3);
            band14000SeekBar.setProgress(b4);
            System.out.printf("EqualizerVitamioActivity: %d , %d , %d , %d , %d , %d%n",
                    equalizer.getCurrentPreset(), b0, b1, b2, b3, b4);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Same release rule as in onCreate: only the temporary pair is freed.
            if (SoundEffects.equalizer == null) {
                equalizer.release();
                mediaPlayer.release();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 20 gives (20−15)×100 = 500 and progress 0 gives −1500; the value
        // applies only to the bar that fired.
        short value = (short) ((progress * 1 - 15) * 100);
        System.out.println("value: " + value);

        // 使用者調整時儲存自訂值並切換到Custom
        if (fromUser) {
            // All five positions are saved, not just the moved bar, so the stored custom set
            // matches the screen after any drag.
            try {
                short b0 = (short) band60SeekBar.getProgress();
                RadioSettings.getStore(this).putShort("seekBar60Value", b0);

                short b1 = (short) band230SeekBar.getProgress();
                RadioSettings.getStore(this).putShort("seekBar230Value", b1);

                short b2 = (short) band910SeekBar.getProgress();
                RadioSettings.getStore(this).putShort("seekBar910Value", b2);

                short b3 = (short) band3600SeekBar.getProgress();
                RadioSettings.getStore(this).putShort("seekBar3600Value", b3);

                short b4 = (short) band14000SeekBar.getProgress();
                RadioSettings.getStore(this).putShort("seekBar14000Value", b4);

                // Switching to Custom runs onItemSelected when the spinner reports the change.
                // That method stores -1 and reloads the positions just saved.
                presetSpinner.setSelection(equalizerNames.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 音效改變
        try {
            // The bar id picks band index 0..4, in the order checked in onCreate; with no shared
            // equalizer a move is only stored.
            switch (seekBar.getId()) {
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedIns) {
        try {
            // Reads back what onSaveInstanceState wrote under the same keys; a missing or mistyped
            // entry lands in the catch and leaves the fields as onCreate set them.
            equalizerNames = (ArrayList<String>) savedIns.getSerializable("equalizerNames");
            currentPreset = savedIns.getShort("currentEqualizerPrset");
            presetCount = savedIns.getShort("numsEqualizerPrset");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRestoreInstanceState(savedIns);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Only the list, spinner position and preset count are put in the bundle; slider
            // values live in RadioSettings.
            outState.putSerializable("equalizerNames", equalizerNames);
            outState.putShort("currentEqualizerPrset", currentPreset);
            outState.putShort("numsEqualizerPrset", presetCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    // activity home button點擊事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up button closes this screen rather than opening a parent activity.
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; close this activity
            finish();

        }

        return super.onOptionsItemSelected(item);
    }
}
