/*
 * Reacts to a network becoming available or being lost by starting short-lived threads. After a
 * delay, these threads run NetworkChangeReceiver with the monitor's context, and for a new network
 * they also post message 997 to MainActivity. Every thread locks networkRequest and sleeps while
 * holding it. Their work therefore runs one thread at a time, even across separate callbacks, in
 * whatever order the threads take the lock.
 */
package app.alarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    //監聽網路狀態

    public final NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build();
    public final Context context;
    public NetworkMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void onAvailable(Network network) {
        try {
            Thread receiverThread = new Thread() {
                @Override
                public void run() {
                    synchronized (networkRequest) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A null intent is passed, so the receiver gets only the context.
                        new NetworkChangeReceiver().onReceive(context, null);
                    }
                }
            };
            receiverThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the message thread starts even if starting the receiver thread
            // threw.
            Thread notifyThread = new Thread() {
                @Override
                public void run() {
                    synchronized (networkRequest) {
                        try {
                            // This delay is shorter than the receiver thread's, but the shared
                            // lock keeps it from running in the middle of a receiver run already
                            // underway.
                            Thread.sleep(750);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MainActivity.postMessage(997);
                    }
                }
            };
            notifyThread.start();
        }
    }
    @Override
    public void onLost(Network network) {
        try {
            Thread receiverThread = new Thread() {
                @Override
                public void run() {
                    synchronized (networkRequest) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new NetworkChangeReceiver().onReceive(context, null);
                    }
                }
            };
            receiverThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
