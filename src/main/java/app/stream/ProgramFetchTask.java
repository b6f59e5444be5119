/*
 * Fetches the current program text for the channel saved in RadioSettings by posting a form to the
 * radio service, then hands the text to a Handler or Messenger as message 110, with the body under
 * "program". The background method does all the work and returns null on every path, so callers
 * get the result only through that message and through the program name stored in RadioSettings. A
 * read failure clears the stored name instead of sending a message. A non-200 reply does neither.
 */
package app.stream;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import okio.Okio;

import app.prefs.RadioSettings;

import okio.BufferedSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import tw.com.privaza.macauradio.R;

public class ProgramFetchTask extends AsyncTask<ProgramFetchTask.TaskParams, Integer, String> {

	/**
	 * Holds the inputs for one run, and only param[0] is read. storeName decides whether a reply
	 * may be saved as the channel's program name.
	 */
	public static class TaskParams {
		/**
		 * The handler or the messenger is the receiver. Each constructor sets only one of them.
		 */
		public TaskParams(Context context, Handler handler, boolean storeName) {this.context = context; this.handler = handler; this.storeName = storeName;}
		public TaskParams(Context context, Messenger messenger, boolean storeName) {this.context = context; this.messenger = messenger; this.storeName = storeName;}
		public Context context;
		public boolean storeName;
		public Handler handler;
		public Messenger messenger;
	}
    /**
     * Runs on the task's worker thread. Exceptions are caught and printed, and the finally block
     * disconnects the connection on every path, including the early return on a non-200 reply.
     */
    public String doInBackground(TaskParams... param) {
    	HttpsURLConnection urlConnection = null;
    	BufferedSource json = null;
    	try {
        	String channelId = RadioSettings.getPlayChannelId(param[0].context);
        	String msg;
    		String strUrl = param[0].context.getResources().getString(R.string.radioserviceServer);
    		strUrl += "getCurrentProgramV2.aspx";
    		URL url = new URL(strUrl);
    		String azureToken = ChannelSyncThread.buildToken(param[0].context);
    		Uri.Builder builder = new Uri.Builder()
               .appendQueryParameter("channelID", channelId)
               .appendQueryParameter("azureToken", azureToken);
    		
    		urlConnection = (HttpsURLConnection) url.openConnection();
    		// Connecting may take up to 8 s and each read up to 12 s before a timeout exception,
    		// which the outer catch turns into a null result with no message sent.
    		urlConnection.setConnectTimeout(8000);
    		urlConnection.setReadTimeout(12000);
            
            String query = builder.build().getEncodedQuery();
            // The encoded query is plain ASCII, so its byte count matches the Content-Length
            // header. The body has to be written before getResponseCode reads the reply.
            byte[] data = query.getBytes();
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            OutputStream os = urlConnection.getOutputStream();
            os.write(data);
            os.flush();
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK)
				return null;
            
            try {
            	json = Okio.buffer(Okio.source(urlConnection.getInputStream()));
            	msg = json.readUtf8();
        	} catch (Exception ex) {
				ex.printStackTrace();
        		// A read error becomes the "Fail" sentinel. A body that reads exactly "Fail" is
        		// handled the same way below.
        		msg = "Fail";
        	} finally {
				if (json != null)
					try {
						json.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        	}
            System.out.println("current Program task>>" + msg);
            if (msg.equals("Fail")) {
    			RadioSettings.setChannelProgramName(param[0].context, "");
    		} else {
    		    Message nmsg = new Message();
    		    nmsg.what = 110;
    		    Bundle bundle = new Bundle();
    		    bundle.putString("program", msg);
    		    nmsg.setData(bundle);
    	    	int hasMain = RadioSettings.getHasMain(param[0].context);
    		    // The Handler wins when both are set. The Messenger is used only when getHasMain
    		    // returns 20, 30 or 40; otherwise the message is dropped.
    		    if (param[0].handler != null)
    		    	param[0].handler.sendMessage(nmsg);
    		    else if ((hasMain == 30 || hasMain == 20 || hasMain == 40)&& param[0].messenger != null) {
    		        try {
    		        	param[0].messenger.send(nmsg);
    		        } catch (RemoteException e) {
    		            e.printStackTrace();
    		        } catch (Exception e) {
    		            e.printStackTrace();
    		        }
    		    }
            	// The name is stored only when storeName is set and no name is saved yet, with
            	// "<br/>" tags turned into spaces.
            	if (param[0].storeName && RadioSettings.getStore(param[0].context).getString("channelProgramName", "").length() == 0)
            		RadioSettings.setChannelProgramName(param[0].context, msg.replace("<br/>", " "));
    		}
            return null;
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        } finally {
        	if (urlConnection != null)
        		urlConnection.disconnect();
        }
    }
}
