/*
 * Supplies a TLS context whose server checks go to the platform's default X509 trust manager.
 * createSslContext installs one instance of this class. Each checkServerTrusted or
 * getAcceptedIssuers call builds the default manager anew through platformTrustManager.
 */
package app.alarm;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PlatformTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            platformTrustManager().checkServerTrusted(chain, authType);
        } catch (GeneralSecurityException e) {
            // A rejected chain surfaces as an unchecked IllegalArgumentException that wraps the
            // original exception.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (GeneralSecurityException e) {
            return new X509Certificate[0];
        }
    }

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted certificates.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    public static SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            final SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new PlatformTrustManager()}, new SecureRandom());
            sslContext = ssl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when TLS setup fails, so callers must check before use.
        return sslContext;
    }

}
