package app.alarm;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import base.util.RadioHelper;

import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.RadioApplication;

/**
 * Shows a toast when the user leaves through an ad, and hands control to RadioHelper.loadAd when it closes.
 */
public final class SimpleAdListener extends AdListener {

    public final Context context;

    public SimpleAdListener(Context context) {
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

}
