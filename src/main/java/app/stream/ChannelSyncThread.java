/*
 * Keeps the local RadioChannel table, the favourites and the program-list ids in step with the
 * channel directory server, and resolves stream URLs for playback. Every request goes through
 * post, which adds a fresh token, opens the connection with open and reads the body with read. The
 * sync paths compare server dates from fetchVersion with check dates kept in settings, rewrite the
 * tables, then store new dates. Progress reaches the screen as what codes on the optional handler
 * or as MainActivity.postMessage codes, and the static stream helpers pass their results on
 * through StreamConfig and RadioService fields.
 */
package app.stream;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import app.alarm.ChannelDatabase;
import app.alarm.FavoriteChannelDao;
import app.alarm.NetworkUtils;
import app.alarm.RadioHostnameVerifier;
import app.alarm.StreamConfig;
import app.alarm.PlatformTrustManager;
import app.prefs.RadioSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.controller.ClientStreamInfoTemp;
import tw.com.privaza.macauradio.controller.EncryToken;
import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.RadioService;

/**
 * Talks to the channel directory under R.string.radioserviceServer. run() is the full sync of the
 * country in the "countryCode" setting; it tells the handler 201/202 (wait on/off), 501 (no
 * network), 502 (update failed) and always ends with 400, so the splash screen goes on.
 */
public class ChannelSyncThread extends Thread {

    public Context context;
    /**
     * May be null; send then drops every message, so the sync still runs without a screen
     * listening.
     */
    public Handler handler;

    public ChannelSyncThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        syncChannels();
    }

    // run() is overridden by the callers' subclasses, so checkUpdates calls this instead
    private void syncChannels() {
        // 201 goes out before the network check, and 202 and 400 come after the try, so every
        // outcome closes the wait state and lets the caller move on.
        send(201, 0);
        try {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                send(501, 0);
            } else {
                // The setting can hold a comma list; only the first code is sent, so a value with
                // two codes asks only for the first one's channels.
                String countryCode = RadioSettings.getCountryCode(context).split(",")[0];
                String answer = post(context, "getChannelListV2.aspx", new Uri.Builder()
                        .appendQueryParameter("CountryCode", countryCode));
                // The channel tables are rewritten before the favourites are refreshed; an answer
                // that is not a JSON array throws JSONException here and leads to 502.
                saveChannels(new JSONArray(answer));
                refreshFavorites();
                // The date is stored only after both steps succeed, so after a failure the next
                // version check still finds the server's list newer and syncs again.
                RadioSettings.getStore(context).putString("channelCheckDate", utcNow());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(502, 0);
        }
        send(202, 0);
        send(400, 0);
    }

    /**
     * Welcome's quick path: a full sync when the server's list is newer than "channelCheckDate"
     * (ends with 400), else a favourites refresh when needed, then 302.
     */
    public void checkUpdates() {
        try {
            // If fetchVersion throws, the catch skips both checks and only 302 is sent.
            JSONObject version = fetchVersion(context);
            send(301, 10);
            // The dates are compared as strings; with fixed-width fields and the year first,
            // string order is time order. An empty stored date, as before the first sync, is lower
            // than any non-empty server date, so a sync follows.
            if (version.getString("ChannelUpdate").compareTo(RadioSettings.getStore(context).getString("channelCheckDate", "")) > 0) {
                syncChannels();
                // Returning here skips the second 301 and the 302; syncChannels has already sent
                // 400 instead.
                return;
            }
            if (version.getString("FavoriteUpdate").compareTo(RadioSettings.getStore(context).getString("favoriteCheckDate", "")) > 0) {
                // updateFavoriteChannels sends 402, so on this path the handler gets 402, then 301
                // with 14, then 302.
                updateFavoriteChannels();
            }
            send(301, 14);
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(302, 0);
    }

    /**
     * Posts 960 (ask to update the channels) when the server's list is newer than the last sync,
     * else refreshes the favourites when they are older than the server's.
     */
    public void checkChannelVersion() throws Exception {
        // Errors are thrown to the caller here; 960 only asks, and no channel sync starts from
        // this method.
        JSONObject version = fetchVersion(context);
        if (version.getString("ChannelUpdate").compareTo(RadioSettings.getStore(context).getString("channelCheckDate", "")) > 0) {
            send(960, 0);
        } else if (version.getString("FavoriteUpdate").compareTo(RadioSettings.getStore(context).getString("favoriteCheckDate", "")) > 0) {
            updateFavoriteChannels();
        }
    }

    public void updateFavoriteChannels() {
        try {
            refreshFavorites();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 402 is sent even when the refresh failed.
        send(402, 0);
    }

    /**
     * Makes sure the station of a restored alarm is a favourite, with the server's data.
     */
    public static void updateAlarmFavorites(Context context, String channelId) throws Exception {
        JSONArray channels = new JSONArray(post(context, "getChannelData.aspx", new Uri.Builder()
                .appendQueryParameter("ChannelIDs", channelId)));
        // An empty answer means the server has no such channel, so the favourites are left as they
        // are.
        if (channels.length() == 0) {
            return;
        }
        FavoriteChannel favorite = toFavorite(channels.getJSONObject(0));
        SQLiteDatabase db = FavoriteChannelDao.openWritableDatabase(context);
        ContentValues values = new ContentValues();
        // updateFavorite returning 0 means no favourite row has this id, so the insert branch adds
        // it; the same ContentValues is handed on.
        if (FavoriteChannelDao.updateFavorite(db, values, favorite) > 0) {
            db.close();
        } else {
            // insertFavorite closes db
            FavoriteChannelDao.insertFavorite(db, values, favorite);
        }
        // Message 2 goes to MainActivity after either branch.
        MainActivity.postMessage(2);
    }

    /**
     * The azureToken: EncryToken's token and the current UTC time, AES encrypted with its key and
     * IV, so the server can check that it is fresh. Empty when it can't be made.
     */
    public static String buildToken(Context context) {
        try {
            // Locale.US keeps the digits in ASCII whatever the device language; this form has a
            // space between date and time, unlike utcNow's 'T'.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String text = EncryToken.token + "|" + formatter.format(new Date());
            return new AesCipher().encrypt(text, EncryToken.ky1, EncryToken.iv1).trim();
        } catch (Exception e) {
            e.printStackTrace();
            // post still sends the form, with an empty azureToken.
            return "";
        }
    }

    /**
     * Reports the station that failed to play; MainActivity shows 3000 (sent) or 3001 (failed).
     */
    public static void reportFailPlay(final Context context) {
        // The request runs on its own thread because Android does not allow network calls on the
        // main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String answer = post(context, "ChannelFailReport.aspx", new Uri.Builder()
                            .appendQueryParameter("ChannelID", RadioSettings.getPlayChannelId(context))
                            .appendQueryParameter("ChannelName", RadioSettings.getPlayChannelName(context))
                            .appendQueryParameter("ChannelMMS", RadioSettings.getPlayChannel(context)));
                    // Any answer that contains "UpdateSuccess" counts as sent; an exception,
                    // including the one post throws for "tokenInvalid", gives 3001.
                    MainActivity.postMessage(answer.contains("UpdateSuccess") ? 3000 : 3001);
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.postMessage(3001);
                }
            }
        }.start();
    }

    /**
     * Loads the server's stream info of a channel into StreamConfig.
     */
    public static void resolveStreamUrl(Context context, String mms, String channelId, String type) throws Exception {
        JSONObject json = new JSONObject(post(context, "getChannelStreamInfo.aspx", new Uri.Builder()
                .appendQueryParameter("ChannelID", channelId)
                .appendQueryParameter("ChannelMMS", mms)
                .appendQueryParameter("ChannelType", type)));
        ClientStreamInfoTemp info = new ClientStreamInfoTemp();
        // Fields missing from the answer keep the given mms, null, or "none.domain", which makes
        // loadStreamUrl skip the page fetch.
        info.currentPlayMMS = json.optString("currentPlayMMS", mms);
        info.responseHeaderCookieName = json.optString("responseHeaderCookieName", null);
        info.responseHederCookiePattern = json.optString("responseHederCookiePattern", null);
        info.requestHeaderCookieName = json.optString("requestHeaderCookieName", null);
        info.requestUrl = json.optString("requestUrl", null);
        // Missing arrays become null through toList, and loadStreamUrl's null checks then skip
        // headers or replacements.
        info.requestHeaderKey = toList(json.optJSONArray("requestHeaderKey"));
        info.requestHeaderValue = toList(json.optJSONArray("requestHeaderValue"));
        info.domainName = json.optString("domainName", "none.domain");
        info.requestPattern = json.optString("requestPattern", null);
        info.requestIsClient = json.optString("requestIsClient", "S1");
        info.findKeyword = json.optString("findKeyword", null);
        info.replacePattern = toList(json.optJSONArray("replacePattern"));
        StreamConfig.load(info);
    }

    /**
     * For a stream behind a page (domainName other than "none.domain"): reads StreamConfig.requestUrl,
     * takes the stream URL after findKeyword by requestPattern into playUrl and the response cookie
     * into RadioService's cookie fields; then sends what to the handler.
     */
    public static void loadStreamUrl(final Context context, final Handler handler, final int what) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // For "none.domain" nothing is fetched and only the handler message goes out.
                    if (!"none.domain".equals(StreamConfig.domainName)) {
                        HttpsURLConnection connection = open(context, StreamConfig.requestUrl);
                        try {
                            if (StreamConfig.requestHeaderKeys != null && StreamConfig.requestHeaderValues != null) {
                                for (int i = 0; i < StreamConfig.requestHeaderKeys.size(); i++) {
                                    // Keys and values pair up by index: key i is sent with value
                                    // i.
                                    connection.setRequestProperty(StreamConfig.requestHeaderKeys.get(i), StreamConfig.requestHeaderValues.get(i));
                                }
                            }
                            String page = read(connection);
                            // Cutting the page at the first occurrence of findKeyword makes the
                            // pattern search start there; without the keyword the whole page is
                            // searched.
                            if (StreamConfig.findKeyword != null && page.contains(StreamConfig.findKeyword)) {
                                page = page.substring(page.indexOf(StreamConfig.findKeyword));
                            }
                            Matcher m;
                            if (StreamConfig.requestPattern != null) {
                                m = Pattern.compile(StreamConfig.requestPattern).matcher(page);
                                if (m.find()) {
                                    // With a pattern such as src="([^"]+)" group 1 is the URL
                                    // without the quotes; a pattern with no groups gives the whole
                                    // match.
                                    String url = m.group(m.groupCount() > 0 ? 1 : 0);
                                    if (StreamConfig.replacePattern != null) {
                                        for (String pattern : StreamConfig.replacePattern) {
                                            // Each replacePattern entry is a regular expression
                                            // whose matches are removed from the URL in list
                                            // order.
                                            url = url.replaceAll(pattern, "");
                                        }
                                    }
                                    // Without a match playUrl keeps its earlier value.
                                    StreamConfig.playUrl = url;
                                }
                            }
                            String cookie = StreamConfig.responseCookieName == null ? null : connection.getHeaderField(StreamConfig.responseCookieName);
                            if (cookie != null && StreamConfig.responseCookiePattern != null) {
                                m = Pattern.compile(StreamConfig.responseCookiePattern).matcher(cookie);
                                // groups (prefix)(value)(suffix); with fewer groups the last one, or the match, is the value
                                if (m.find()) {
                                    RadioService.useCookie = true;
                                    RadioService.cookiePrefix = m.groupCount() >= 2 ? m.group(1) : "";
                                    // With two groups, prefix is group 1, value is group 2 and
                                    // suffix is ""; with one group, prefix and suffix are "" and
                                    // group 1 is the value.
                                    RadioService.cookieMiddle = m.group(m.groupCount() >= 2 ? 2 : m.groupCount());
                                    RadioService.cookieSuffix = m.groupCount() >= 3 ? m.group(3) : "";
                                }
                            }
                        } finally {
                            // disconnect sits in finally so the connection is released even when
                            // reading or matching throws.
                            connection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is sent after both success and failure, so the caller always gets
                // what.
                handler.sendEmptyMessage(what);
            }
        }.start();
    }

    // Replaces the RadioChannel rows (the tab lists the whole table, so one country at a time) and
    // the ChannelProgram ids with the server's list
    private void saveChannels(JSONArray channels) throws JSONException {
        ArrayList<String> programIds = new ArrayList<>();
        SQLiteDatabase db = FavoriteChannelDao.openWritableDatabase(context);
        try {
            // Delete and inserts share one transaction; if a row throws, endTransaction runs
            // without setTransactionSuccessful and the old rows come back.
            db.beginTransaction();
            db.delete("RadioChannel", null, null);
            ContentValues values = new ContentValues();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject jobj = channels.getJSONObject(i);
                values.clear();
                values.put("CountryCode", jobj.getString("CountryCode"));
                values.put("CategoryName", jobj.getString("CategoryName"));
                values.put("ChannelID", jobj.getString("ChannelID"));
                values.put("ChannelName", jobj.getString("ChannelName"));
                values.put("ChannelMMS", jobj.getString("ChannelMMS"));
                // The table's ChannelType column takes the server's ChannelTypeV2 field.
                values.put("ChannelType", jobj.getString("ChannelTypeV2"));
                db.insert("RadioChannel", "", values);
                // optBoolean is false when the field is missing, so such channels get no
                // program-list id.
                if (jobj.optBoolean("HasProgramList")) {
                    programIds.add(jobj.getString("ChannelID"));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        // The program ids are written after the channel transaction has committed and are not
        // covered by it.
        SQLiteDatabase programDb = ChannelDatabase.openDatabase(context);
        try {
            ChannelDatabase.deleteAllChannels(programDb);
            for (String id : programIds) {
                ChannelDatabase.insertChannel(programDb, id);
            }
        } finally {
            programDb.close();
        }
        // The ids are stored joined by commas, e.g. "12,34", and an empty list stores "".
        RadioSettings.getStore(context).putString("ChannelProgramList", TextUtils.join(",", programIds));
        ProgramListHelper.clearProgramIds(context);
    }

    // Updates each favourite with the server's data; favourites the server no longer has are removed
    private void refreshFavorites() throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        FavoriteChannelDao.loadChannelIds(context, ids);
        // With no favourites no request is made, but the check date is still stored.
        if (ids.size() > 0) {
            JSONArray channels = new JSONArray(post(context, "getChannelData.aspx", new Uri.Builder()
                    .appendQueryParameter("ChannelIDs", TextUtils.join(",", ids))));
            SQLiteDatabase db = FavoriteChannelDao.openWritableDatabase(context);
            ContentValues values = new ContentValues();
            try {
                for (int i = 0; i < channels.length(); i++) {
                    FavoriteChannel favorite = toFavorite(channels.getJSONObject(i));
                    FavoriteChannelDao.updateFavorite(db, values, favorite);
                    // Every id the server returned is removed from the list; what is left is
                    // deleted below. With favourites A, B, C and an answer of A and C, only B is
                    // deleted.
                    ids.remove(favorite.getChannelID());
                }
                for (String id : ids) {
                    FavoriteChannelDao.deleteFavorite(db, values, id);
                }
            } finally {
                db.close();
            }
        }
        RadioSettings.getStore(context).putString("favoriteCheckDate", utcNow());
    }

    // The server's list dates; also sets "appVerHint" to 2 when the server has a newer app
    private static JSONObject fetchVersion(Context context) throws Exception {
        String countryCode = RadioSettings.getCountryCode(context).split(",")[0];
        JSONObject version = new JSONObject(post(context, "getChannelVersion.aspx", new Uri.Builder()
                .appendQueryParameter("CountryCode", countryCode)));
        // The running app's versionCode; a larger AppVersionCode from the server sets the hint to
        // 2, any other value to 0.
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        RadioSettings.getStore(context).putInt("appVerHint", version.getInt("AppVersionCode") > versionCode ? 2 : 0);
        return version;
    }

    private static FavoriteChannel toFavorite(JSONObject jobj) throws JSONException {
        FavoriteChannel channel = new FavoriteChannel();
        // getString throws JSONException on a missing field, which fails the whole refresh or
        // restore.
        channel.setCountryCode(jobj.getString("CountryCode"));
        channel.setCategoryName(jobj.getString("CategoryName"));
        channel.setChannelID(jobj.getString("ChannelID"));
        channel.setChannelName(jobj.getString("ChannelName"));
        channel.setChannelMMS(jobj.getString("ChannelMMS"));
        channel.setChannelType(jobj.getString("ChannelTypeV2"));
        return channel;
    }

    private static ArrayList<String> toList(JSONArray array) throws JSONException {
        // Returns null rather than an empty list, so callers can tell a missing array apart.
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    // Same form as the check dates WelcomeActivity stores
    private static String utcNow() {
        // Locale.US and UTC keep the text the same on every device, so string comparison with the
        // server's dates holds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    private void send(int what, int arg1) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0));
        }
    }

    private static HttpsURLConnection open(Context context, String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        SSLContext sslContext = PlatformTrustManager.createSslContext();
        // A null context leaves the connection's default socket factory in place.
        if (sslContext != null) {
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setHostnameVerifier(new RadioHostnameVerifier(context));
        // 8 seconds to connect and 12 to read, so a stalled server ends in an IOException instead
        // of a hung thread.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        return connection;
    }

    private static String read(HttpsURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            // Any status other than 200 throws, e.g. "HTTP 404", before the body is read.
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        BufferedSource source = Okio.buffer(Okio.source(connection.getInputStream()));
        try {
            // The whole body is read into one UTF-8 string, and the source is closed in finally.
            return source.readUtf8();
        } finally {
            source.close();
        }
    }

    /**
     * Posts the form with the azureToken to a page of the server and returns its answer. The
     * answer "tokenInvalid" sets the setting of that name and throws; any other clears it.
     */
    private static String post(Context context, String page, Uri.Builder form) throws IOException {
        // The token is added to the caller's builder last, so it is made just before the request
        // is sent.
        form.appendQueryParameter("azureToken", buildToken(context));
        HttpsURLConnection connection = open(context, context.getString(R.string.radioserviceServer) + page);
        try {
            // getEncodedQuery gives the form already URL-encoded as a=1&b=2, the body
            // form-urlencoded expects.
            byte[] data = form.build().getEncodedQuery().getBytes("UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The body is written and closed before read asks for the response code.
            OutputStream os = connection.getOutputStream();
            os.write(data);
            os.close();
            String answer = read(connection).trim();
            boolean tokenInvalid = answer.equals("tokenInvalid");
            // The setting is written on every answer, so one valid answer clears an earlier
            // "tokenInvalid".
            RadioSettings.setTokenInvalid(context, tokenInvalid);
            if (tokenInvalid) {
                throw new IOException(answer);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
