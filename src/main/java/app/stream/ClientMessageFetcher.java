/*
 * Background thread that asks the radio service for a client message newer than the last one seen.
 * It sends the stored ClientMessageID and the first of the comma-separated country codes, then
 * reads the whole reply. If a message came back, it stores the serial and text in RecordStorage
 * and saves the serial so the next request starts from it. It then notifies the handler. Any
 * failure is printed, and the thread interrupts itself.
 */
package app.stream;

import android.content.Context;
import android.os.Handler;

import okio.Okio;

import app.alarm.RecordStorage;
import app.prefs.RadioSettings;

import okio.BufferedSource;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.privaza.macauradio.R;

public class ClientMessageFetcher extends Thread{
    public Context context=null;
    public Handler handler=null;

    public ClientMessageFetcher(Context context, Handler handler){
        this.context=context;
        this.handler=handler;
    }
    @Override
    public void run() {
        String strURL;
        String countryCode= RadioSettings.getCountryCode(context);
        // Example: with a stored id of 0 and country codes "MO,HK", the query ends in
        // MessageID=0&CountryCode=MO.
        strURL=context.getResources().getString(R.string.radioserviceServer)+"ToClientMessage.aspx?MessageID="+
        RadioSettings.getStore(context).getInt("ClientMessageID", 0)+"&CountryCode="+countryCode.split(",")[0];
        try{
            URL radioUrl=new URL(strURL);
            URLConnection connection=radioUrl.openConnection();
            // Connect timeout is 8 s and read timeout is 12 s. A timeout throws into the inner
            // catch.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            BufferedSource reader=null;
            try
            {
                reader=Okio.buffer(Okio.source(connection.getInputStream()));
                String strJSON=reader.readUtf8();
                // The server answers with this plain string when there is nothing new. Returning
                // here still runs the finally block that closes the reader.
                if(strJSON.equals("NoClientMessage")){
                    return;
                }
                JSONArray jsonArray;
                JSONObject jsonObject;

                jsonArray=new JSONArray(strJSON);
                // Only the first element of the array is used.
                jsonObject=jsonArray.getJSONObject(0);
                RecordStorage.clientMessageId=jsonObject.getInt("SERIAL");
                RecordStorage.clientMessage=jsonObject.getString("Context");
                // These two values are read and discarded. getString still throws if either key is
                // missing, which stops processing before the serial is saved or the handler is
                // told.
                jsonObject.getString("CountryCode");
                jsonObject.getString("LST_UPD");
                // Saving the serial makes the next request send it as MessageID.
                RadioSettings.getStore(context).putInt("ClientMessageID", RecordStorage.clientMessageId);
                if(handler!=null){
                    // tell the handler that a new client message is available
                    handler.sendEmptyMessage(950);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Interrupts only this fetcher thread, which ends right after.
                Thread.currentThread().interrupt();
            }
            finally{
                if(reader!=null)
                {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
