/*
 * Application subclass that prepares shared process-wide state before any activity runs: it
 * installs MultiDex, applies the app theme, keeps a static instance, and on API 24 or later
 * registers a NetworkMonitor as a connectivity callback. It then asks Google Play services to
 * update the security provider, checks that a TLSv1.2 context can be created, and passes the
 * instance to EncryToken. Its static toast helpers share a single currentToast, so showing a new
 * message first cancels the one before it.
 */
package tw.com.privaza.macauradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import app.alarm.NetworkMonitor;
import app.alarm.ThemeUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import tw.com.privaza.macauradio.controller.EncryToken;

public class RadioApplication extends MultiDexApplication {
    /**
     * Assigned in onCreate and read by other code as the process-wide application object.
     */
    public static RadioApplication instance = null;

    /**
     * Created in onCreate, which runs on the main thread, so it posts to the main looper.
     */
    public static Handler mainHandler;
    public static Runnable delayedTask;
    /**
     * The most recent toast from any helper, kept so that the next call can cancel it.
     */
    public static Toast currentToast;

    // 宣告 Monitor 實體
    public NetworkMonitor networkMonitor = null;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install(this) runs right after the base context is attached, before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // The theme is applied before super.onCreate, in the same order as the activity uses.
        ThemeUtils.applyAppTheme(this);
        super.onCreate();
        instance = this;

        mainHandler = new Handler(Looper.myLooper());
        // SDK 24+ 初始化網路監控器並註冊 Callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Registering only while the field is null avoids a second callback registration. The
            // registerNetworkCallback call requires NetworkMonitor to be a NetworkCallback built
            // with its own request.
            if (networkMonitor == null) {
                networkMonitor = new NetworkMonitor(getApplicationContext());

                ((ConnectivityManager) networkMonitor.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .registerNetworkCallback(networkMonitor.networkRequest, networkMonitor);
            }
        }

        // The provider update and the TLS check each fail independently, and every failure is only
        // logged, so startup continues in all cases.
        try {
            // 強制升級安全提供者
            ProviderInstaller.installIfNeeded(getApplicationContext());

            // 確認 TLSv1.2 可用
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source.
            context.init(null, null, null);
            context.createSSLEngine();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            // 裝置上找不到 Google Play Services
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        RadioApplication app = instance;
        if (app == null) {
            instance = new RadioApplication();
            app = instance;
        }
        // Receives the instance assigned earlier in onCreate.
        EncryToken.isInitialized(app);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * All five helpers follow the same pattern: cancel the previous toast when its view is null or
     * still showing, clear the reference, then create, store and show the new one.
     */
    public static void showShortToastRes(Context context, int resourceId) {
        try {
            String text = context.getString(resourceId);
            if (currentToast != null) {
                // getView can return null for plain text toasts, and in that case the previous
                // toast is cancelled without checking whether it is visible.
                if (currentToast.getView() == null || currentToast.getView().isShown()) {
                    currentToast.cancel();
                }
                currentToast = null;
            }
            currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showLongToastRes(Context context, int resourceId) {
        try {
            String text = context.getString(resourceId);
            if (currentToast != null) {
                if (currentToast.getView() == null || currentToast.getView().isShown()) {
                    currentToast.cancel();
                }
                currentToast = null;
            }
            currentToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from showLongToastRes only by centering the toast on screen.
     */
    public static void showCenteredToastRes(Context context, int resourceId) {
        try {
            String text = context.getString(resourceId);
            if (currentToast != null) {
                if (currentToast.getView() == null || currentToast.getView().isShown()) {
                    currentToast.cancel();
                }
                currentToast = null;
            }
            currentToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike showShortToastRes, this string variant also centers the toast.
     */
    public static void showShortToast(Context context, String text) {
        try {
            if (currentToast != null) {
                if (currentToast.getView() == null || currentToast.getView().isShown()) {
                    currentToast.cancel();
                }
                currentToast = null;
            }
            currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The string variant of showLongToastRes, and it is not centered.
     */
    public static void showLongToast(Context context, String text) {
        try {
            if (currentToast != null) {
                if (currentToast.getView() == null || currentToast.getView().isShown()) {
                    currentToast.cancel();
                }
                currentToast = null;
            }
            currentToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
