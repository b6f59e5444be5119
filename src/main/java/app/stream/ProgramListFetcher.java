/*
 * Downloads the program list for one channel on its own thread with a GET to the radio service. It
 * then posts 401 to MainActivity and opens WebViewActivity, passing the downloaded body as its
 * "url" extra.
 */
package app.stream;

import android.content.Context;
import android.content.Intent;

import okio.Okio;

import okio.BufferedSource;

import java.io.IOException;
import java.net.URL;

import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.WebViewActivity;

public class ProgramListFetcher extends Thread {

	public Context context = null;
	public String channelId = null;
	
	public ProgramListFetcher(Context context, String channelId) {
		this.context = context;
		this.channelId = channelId;
	}

	@Override
	public void run() {
		String msg;
		BufferedSource reader = null;
		String strUrl = context.getResources().getString(R.string.radioserviceServer);
		strUrl += "getChannelProgramList.aspx?ChannelID=";
		strUrl = strUrl + channelId + "&VerCode=3.0.0";
		URL url;
		try {
			url = new URL(strUrl);
			try {
				reader = Okio.buffer(Okio.source(url.openStream()));
				msg = reader.readUtf8();
			} catch(Exception e) {
				e.printStackTrace();
				// A failed read still posts 401 and opens WebViewActivity, with an empty "url"
				// extra.
				msg = "";
			} finally {
		        if (reader != null)
					try {
						reader.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
			}
			MainActivity.postMessage(401);
			Intent intent = new Intent();
			// FLAG_ACTIVITY_CLEAR_TOP brings a WebViewActivity already in the task to the top and
			// closes the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(context, WebViewActivity.class);
    		intent.putExtra("url", msg);
    		context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
