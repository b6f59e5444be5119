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

/**
 * Posts the current channel id and a token to the service and passes the returned program text on
 * to a Handler or a Messenger. It always returns null.
 */
public class ProgramFetchTask extends AsyncTask<ProgramFetchTask.TaskParams, Integer, String> {

	public static class TaskParams {
		/**
		 * Field a is the context and b decides whether the program name is stored. c or d is the
		 * receiver. Each constructor sets only one of c and d.
		 */
		public TaskParams(Context a, Handler c, boolean b) {this.a = a; this.c = c; this.b = b;}
		public TaskParams(Context a, Messenger c, boolean b) {this.a = a; this.d = c; this.b = b;}
		public Context a;
		public boolean b;
		public Handler c;
		public Messenger d;
	}
    public String doInBackground(TaskParams... param) {
    	HttpsURLConnection urlConnection = null;
    	BufferedSource json = null;
    	try {
        	String channelId = RadioSettings.getPlayChannelId(param[0].a);
        	String msg;
    		String strUrl = param[0].a.getResources().getString(R.string.radioserviceServer);
    		strUrl += "getCurrentProgramV2.aspx";
    		URL url = new URL(strUrl);
    		String azureToken = ChannelSyncThread.buildToken(param[0].a);
    		Uri.Builder builder = new Uri.Builder()
               .appendQueryParameter("channelID", channelId)
               .appendQueryParameter("azureToken", azureToken);
    		
    		urlConnection = (HttpsURLConnection) url.openConnection();
    		urlConnection.setConnectTimeout(8000);
    		urlConnection.setReadTimeout(12000);
            
            String query = builder.build().getEncodedQuery();
            // The form-encoded query is sent as the POST body, so Content-Length must match these
            // bytes.
            byte[] data = query.getBytes();
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            OutputStream os = urlConnection.getOutputStream();
            os.write(data);
            os.flush();
            // A status other than 200 ends the task with no message and no change to settings.
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK)
				return null;
            
            try {
            	json = Okio.buffer(Okio.source(urlConnection.getInputStream()));
            	msg = json.readUtf8();
        	} catch (Exception ex) {
				ex.printStackTrace();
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
            // "Fail" also marks a read or parse error, and that clears the stored program name.
            if (msg.equals("Fail")) {
    			RadioSettings.setChannelProgramName(param[0].a, "");
    		} else {
    		    Message nmsg = new Message();
    		    // The receiver recognizes the program text by what code 110 and the "program"
    		    // bundle key.
    		    nmsg.what = 110;
    		    Bundle bundle = new Bundle();
    		    bundle.putString("program", msg);
    		    nmsg.setData(bundle);
    	    	int hasMain = RadioSettings.getHasMain(param[0].a);
    		    // The Handler wins. The Messenger is used only when getHasMain is 20, 30 or 40.
    		    if (param[0].c != null)
    		    	param[0].c.sendMessage(nmsg);
    		    else if ((hasMain == 30 || hasMain == 20 || hasMain == 40)&& param[0].d != null) {
    		        try {
    		        	param[0].d.send(nmsg);
    		        } catch (RemoteException e) {
    		            e.printStackTrace();
    		        } catch (Exception e) {
    		            e.printStackTrace();
    		        }
    		    }
            	// The name is stored only when b is set and no name is saved yet, with "<br/>"
            	// tags turned into spaces.
            	if (param[0].b && RadioSettings.getStore(param[0].a).getString("channelProgramName", "").length() == 0)
            		RadioSettings.setChannelProgramName(param[0].a, msg.replace("<br/>", " "));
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
