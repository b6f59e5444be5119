/*
 * Checks host names by passing every verify call to the platform's default HttpsURLConnection
 * verifier, captured once when the class loads.
 */
package app.alarm;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import tw.com.privaza.macauradio.R;

public class RadioHostnameVerifier implements HostnameVerifier {
	
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	public Context context = null;
	
	public RadioHostnameVerifier(Context context){
		this.context = context;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
