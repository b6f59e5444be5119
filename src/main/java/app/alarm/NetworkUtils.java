/*
 * Reads Android connectivity and Wi-Fi state and stores a summary in RadioSettings.
 * getNetworkStatus maps the connection to a code (1 Wi-Fi, 2 mobile, 3 other), writes that code to
 * NetworkState and returns a status text. saveNetworkInfo stores that text together with an SSID
 * marker. isNetworkAvailable writes a timestamp fallback to the same two keys when nothing is
 * connected, and enableWifi turns Wi-Fi on if it is off.
 */
package app.alarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import app.prefs.RadioSettings;

public class NetworkUtils {

    /**
     * Baseline code for getNetworkStatus: a detected type equal to it is reported as not
     * connected.
     */
    public static int networkType = 0;

    public static String getNetworkStatus(Context context) {
        int currentNetworkType = networkType;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Each network overwrites the result, so when several are connected the last one
                // in the array decides; a device on both Wi-Fi and mobile may report either.
                Network[] nets = cm.getAllNetworks();
                for (Network net : nets) {
                    NetworkInfo netInfo = cm.getNetworkInfo(net);
                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.isConnectedOrConnecting())
                        currentNetworkType = 2;    //Connected to Mobile Data Internet
                    else if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnectedOrConnecting())
                        currentNetworkType = 1;    //Connected to Wi-Fi
                    else if (netInfo != null && netInfo.isConnectedOrConnecting())
                        currentNetworkType = 3;
                }
            } else {
                // Before Lollipop only the active network is checked.
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                        currentNetworkType = 2;
                    else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        currentNetworkType = 1;
                    else
                        currentNetworkType = 3;
                }
            }
        }catch (Exception e){e.printStackTrace();}

        String networkStatus = "NotconnectedtoInternet";
        // NetworkState gets -1 unless a type other than the baseline was found. For example,
        // baseline 0 and a Wi-Fi connection give 1 and "WiFi Connected".
        NetworkState.currentNetworkType = -1;
        if (currentNetworkType != networkType){
            if (currentNetworkType == 1) {
                NetworkState.currentNetworkType = 1;
                networkStatus = "WiFi Connected";
            }else if (currentNetworkType == 2) {
                NetworkState.currentNetworkType = 2;
                networkStatus = "Mobile Connected";
            }else if (currentNetworkType == 3) {
                NetworkState.currentNetworkType = 3;
                networkStatus = "Other Connected";
            }
        }

        return  networkStatus;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A missing or disconnected active network also overwrites the stored status and SSID
            // with fallback values before returning false.
            if(info!=null  && info.isConnectedOrConnecting())
                return true;
            else
                saveFallbackInfo(context);
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    public static boolean isWifiEnabled(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Counts Wi-Fi as on while it is still enabling, not only when fully enabled.
            if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                System.out.println("WiFi is Enabled");
                return true;
            }
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    public static void saveNetworkInfo(Context context) {
        String networkStatus = getNetworkStatus(context);
        RadioSettings.getStore(context).putString("currentNetworkType", networkStatus);

        // The stored SSID is one of four values. It is the real SSID when Wi-Fi is connected and
        // the supplicant has completed, and CONN_SSID when another network is connected. It is
        // INIT_SSID when nothing is connected or the Wi-Fi details are incomplete, and
        // EXCEPTION_SSID when a lookup throws.
        String ssid = "INIT_SSID";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                if(info != null && !TextUtils.isEmpty(info.getSSID()) && info.getSupplicantState() == SupplicantState.COMPLETED)
                    ssid = info.getSSID();
                else
                    ssid = "INIT_SSID";
            }else {
                NetworkInfo netInfo2 = cm.getActiveNetworkInfo();
                if(netInfo2!=null  && netInfo2.isConnectedOrConnecting())
                    ssid = "CONN_SSID";
                else
                    ssid = "INIT_SSID";
            }
        }catch (Exception e){ssid = "EXCEPTION_SSID";e.printStackTrace();}

        RadioSettings.getStore(context).putString("currentWiFiSSID", ssid);
    }

    public static void saveFallbackInfo(Context context) {
        String timeS = String.valueOf(System.currentTimeMillis());
        // Keeps the last 8 digits of the current time in milliseconds, so a value ending in
        // 12345678 gives "12345678". Both keys get this same value, which matches none of the
        // status texts getNetworkStatus returns.
        String formatted = timeS.substring(timeS.length() - 8);

        RadioSettings.getStore(context).putString("currentNetworkType", formatted);
        RadioSettings.getStore(context).putString("currentWiFiSSID", formatted);
    }

    public static void enableWifi(Context context) {
        try{
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // setWifiEnabled is called only when Wi-Fi is off; failures are printed, not thrown.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }else{
                System.out.println("WiFi already enabled");
            }
        }catch(Exception e ){System.out.println("------WiFi auto enable fail+"+e.getMessage());e.printStackTrace();}
    }

}
