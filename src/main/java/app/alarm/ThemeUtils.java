/*
 * Picks styles from the stored theme setting: value 1 selects the night theme for the application
 * or an activity, and any other value the day theme.
 */
package app.alarm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.prefs.RadioSettings;

import tw.com.privaza.macauradio.R;

public class ThemeUtils {

    public static void applyAppTheme(Application app){
        if(RadioSettings.getCurrentTheme(app) != 1){
            app.setTheme(R.style.AppTheme);
        }else{
            app.setTheme(R.style.AppThemeNight);
        }
    }

    public static void applyActivityTheme(Activity activity){
        if(RadioSettings.getCurrentTheme(activity) != 1){
            activity.setTheme(R.style.AppTheme);
        }else{
            activity.setTheme(R.style.AppThemeNight);
        }
    }

    public static int getDialogTheme(Context context){
        int currentapiVersion = Build.VERSION.SDK_INT;
        int theme = RadioSettings.getCurrentTheme(context);
        // Here only 0 gives the day dialog. Any other value gives a night dialog style, with a
        // separate style at KitKat and below.
        if(theme == 0)
            return R.style.ThemeCustomDialog;
        else if(currentapiVersion > Build.VERSION_CODES.KITKAT)
            return R.style.ThemeCustomDialogNight;
        else
            return R.style.ThemeCustomDialogNight16;
    }

}
