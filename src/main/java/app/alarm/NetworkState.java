/*
 * Holds the last code set by NetworkUtils.getNetworkStatus: -1, 1, 2 or 3.
 */
package app.alarm;

public class NetworkState {

    public static int currentNetworkType = 0;

}
