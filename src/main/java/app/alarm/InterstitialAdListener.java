/*
 * Reacts to interstitial ad events. It shows a toast when the user leaves through an ad, loads the
 * shared RadioHelper ad again when one closes, and shows the ad as soon as it has loaded.
 */
package app.alarm;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import base.util.RadioHelper;

import lib.core.prefs.BasePrefs;

import app.prefs.RadioSettings;

import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.RadioApplication;

public final class InterstitialAdListener extends AdListener {

    public final Context context;

    public InterstitialAdListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onAdLeftApplication() {
        //用戶點擊了Ad，並且已進入其他應用程序時調用
        RadioApplication.showShortToastRes(context, R.string.ad_stay_time);
    }

    @Override
    public void onAdClosed() {
        //當Ad已關閉時調用
        RadioHelper.loadAd(RadioHelper.interstitialAd);
    }

    @Override
    public void onAdLoaded() {
        //當一個Ad已成功加載時調用
        InterstitialAd interstitialAd = RadioHelper.interstitialAd;
        // An ad that is absent or not yet loaded is neither shown nor counted; after showing,
        // childHitCount is reset to 0.
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return;
        }
        RadioHelper.interstitialAd.show();
        BasePrefs editor = RadioSettings.getStore(context);
        try {
            editor.putInt("childHitCount", 0);
        }catch (Exception e){
            editor.putInt("childHitCount", 1);
            e.printStackTrace();
        }
    }
}
