/*
 * Checks whether a host name resolves by running the lookup on a worker thread and giving up after
 * one second.
 */
package app.alarm;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable {

    public String host;
    public InetAddress address;

    public HostResolver(String host) {
        this.host = host;
    }

    /**
     * Synchronized with getAddress, so the calling thread sees the address that the worker thread
     * stored.
     */
    public synchronized void setAddress(InetAddress address) {
        this.address = address;
    }

    @Override
    public void run() {
        try {
            setAddress(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
        }
    }

    public synchronized InetAddress getAddress() {
        return this.address;
    }

    // Resolves the host on a separate thread, waiting at most one second
    public static boolean hostResolvable(String host) {
        boolean resolvable = false;
        try {
            HostResolver resolver = new HostResolver(host);
            Thread t = new Thread(resolver);
            t.start();
            // If the lookup takes longer than the wait, the worker keeps running but its result is
            // ignored and false is returned.
            t.join(1000);

            if (resolver.getAddress() != null) {
                resolvable = true;
            }
        } catch (Exception e) {
        }

        return resolvable;
    }
}
