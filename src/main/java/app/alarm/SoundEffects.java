/*
 * Attaches reverb, bass boost and equalizer effects to an audio session according to saved
 * RadioSettings, holding them in static fields shared by both methods. initializeEffects first
 * checks the equalizer switch: when it is off, it calls releaseEffects and stops. When it is on,
 * it creates each missing effect, applies its settings and enables it, each effect in its own try
 * so one failure does not stop the others. releaseEffects disables and releases each effect and
 * always nulls its field, so the next initializeEffects builds fresh instances.
 */
package app.alarm;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;

import app.prefs.RadioSettings;

/**
 * 作用：安卓手机音频输出达到预定效果。目前仅支持设置混响（PresetReverb）、重低音（BassBoost）、均衡器（Equalizer）。
 */
public class SoundEffects
{
    /**
     * A non-null field means the effect is live and will be reused, not rebuilt, by
     * initializeEffects.
     */
    public static PresetReverb presetReverb;
    public static BassBoost bassBoost;
    public static Equalizer equalizer;

    public static void initializeEffects(Context ctx, int sessionId)
    {
        boolean currState = RadioSettings.isEqualizerOn(ctx);

        if (!currState)
        {
            System.out.println("Equalizer state is disabled");
            releaseEffects();
            return;
        }
        else
        {
            System.out.println("Equalizer state is enabled");
        }

        try
        {
            // An existing instance is kept, so sessionId only takes effect when the field is null;
            // releaseEffects has to run first to move the effects to another session.
            if (null == presetReverb)
                presetReverb = new PresetReverb(0, sessionId);
            //0~6 - None, Small Room, Medium Room, Large Room, Medium Hall, Large Hall, Plate
            presetReverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
            presetReverb.setEnabled(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Bass Boost相关控制
        try
        {
            if (null == bassBoost)
                bassBoost = new BassBoost(0, sessionId);
            short nStrength = RadioSettings.getBassBoostStrength(ctx);
            bassBoost.setStrength(nStrength);
            System.out.println("--baseeBoost: " + bassBoost.getRoundedStrength());
            bassBoost.setEnabled(true);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Equalizer相关控制
        try
        {
            if (null == equalizer)
                equalizer = new Equalizer(0, sessionId);
            short curPresetValue = RadioSettings.getEqualizerPresetValue(ctx);
            short valSetting60Hz;
            short valSetting230Hz;
            short valSetting910Hz;
            short valSetting3600Hz;
            short valSetting14kHz;

            short nElements = equalizer.getNumberOfPresets();
            // A stored preset index inside the device's preset range selects that preset; any
            // value outside that range falls back to the five saved seek bar values.
            if (curPresetValue >= 0 && curPresetValue < nElements)
            {
                equalizer.usePreset(curPresetValue);
                // Preset band levels in millibels are turned into the seek bar scale by dividing
                // by 100 and adding 15. Integer division truncates, so 650 gives 21 and -650 gives
                // 9.
                valSetting60Hz = (short) ((equalizer.getBandLevel((short) 0) / 100) + 15);//0->15, 600->21, 1200->27
                valSetting230Hz = (short) ((equalizer.getBandLevel((short) 1) / 100) + 15);
                valSetting910Hz = (short) ((equalizer.getBandLevel((short) 2) / 100) + 15);
                valSetting3600Hz = (short) ((equalizer.getBandLevel((short) 3) / 100) + 15);
                valSetting14kHz = (short) ((equalizer.getBandLevel((short) 4) / 100) + 15);
            }
            else
            {
                valSetting60Hz = RadioSettings.getSeekBar60Value(ctx);
                valSetting230Hz = RadioSettings.getSeekBar230Value(ctx);
                valSetting910Hz = RadioSettings.getSeekBar910Value(ctx);
                valSetting3600Hz = RadioSettings.getSeekBar3600Value(ctx);
                valSetting14kHz = RadioSettings.getSeekBar14000Value(ctx);
            }

            // Converts back with (v - 15) * 100, so 21 becomes 600 and 10 becomes -500. A preset
            // level of 650 is therefore applied as 600.
            short curBand60Hz = (short) (((valSetting60Hz * 1) - 15) * 100);
            short curBand230Hz = (short) (((valSetting230Hz * 1) - 15) * 100);
            short curBand910Hz = (short) (((valSetting910Hz * 1) - 15) * 100);
            short curBand3600Hz = (short) (((valSetting3600Hz * 1) - 15) * 100);
            short curBand14kHz = (short) (((valSetting14kHz * 1) - 15) * 100);
            System.out.printf("EqualizerTool: %d , %d , %d , %d , %d , %d%n", equalizer.getCurrentPreset(), curBand60Hz,
                    curBand230Hz, curBand910Hz, curBand3600Hz, curBand14kHz);
            // Bands 0 to 4 are set by index. If the device rejects one of them, setBandLevel
            // throws, the catch runs, and setEnabled below is skipped.
            equalizer.setBandLevel((short) 0, curBand60Hz);
            equalizer.setBandLevel((short) 1, curBand230Hz);
            equalizer.setBandLevel((short) 2, curBand910Hz);
            equalizer.setBandLevel((short) 3, curBand3600Hz);
            equalizer.setBandLevel((short) 4, curBand14kHz);
            equalizer.setEnabled(true);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        System.out.println("initializeEqualizer");
    }

    public static void releaseEffects()
    {
        try
        {
            if (null != presetReverb)
            {
                presetReverb.setEnabled(false);
                presetReverb.release();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // Nulled in finally so that even a failed release lets the next initializeEffects
            // create a new instance.
            presetReverb = null;
        }

        try
        {
            if (null != bassBoost)
            {
                bassBoost.setEnabled(false);
                bassBoost.release();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            bassBoost = null;
        }

        try
        {
            if (null != equalizer)
            {
                equalizer.setEnabled(false);
                equalizer.release();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            equalizer = null;
        }

        System.out.println("releaseEqualizer");
    }
}
