/*
 * Implements the channel search screen: each change to the search text sends the keyword, the
 * first country code and a built token to a SOAP search service on a background task. The task
 * parses the JSON array reply into RadioChannel objects and hands them back through a
 * weak-reference handler, which swaps them into the shared channels list and refreshes the
 * adapter. Tapping a row, or receiving a suggestion intent carrying a channel id, selects that
 * channel in the main channel tree, saves the play info, starts playback and closes the screen.
 * The star on each row toggles the favorite through FavoriteChannelDao and marks favoriteChanged,
 * so MainActivity is notified when the screen is destroyed. The search view only exists after
 * onCreateOptionsMenu runs, so intent handling is started from there rather than from onCreate.
 */
package tw.com.privaza.macauradio;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import lib.core.prefs.BasePrefs;

import app.alarm.FavoriteChannelDao;
import app.alarm.ThemeUtils;
import app.stream.ChannelExpandableAdapter;
import app.stream.ChannelSyncThread;
import app.stream.FavoriteListAdapter;
import app.prefs.RadioSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;
import tw.com.privaza.macauradio.controller.RadioChannel;

/**
 * 全域搜尋頻道的畫面。
 */
public class GlobalSearchActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    /**
     * Shown only while the query has at least one character; hidden when the query is empty.
     */
    public ListView channelListView = null;
    /**
     * Holds the current search results. ChannelAdapter reads this field on every call, so
     * assigning a new list (from the handler or on restore) plus a notifyDataSetChanged is enough
     * to redraw. List positions double as indexes here for clicks.
     */
    public ArrayList<RadioChannel> channels = new ArrayList<>();
    public ChannelAdapter adapter;
    public SearchView searchView = null;
    /**
     * A SearchResultHandler created in onCreate on the main thread, so the results it delivers are
     * applied on the UI thread.
     */
    public Handler handler;
    /**
     * Set by any star tap and read in onDestroy to decide whether MainActivity is notified.
     */
    public boolean favoriteChanged = false;

    /**
     * Parallel arrays kept as statics: index i of countryCodes pairs with index i of countryNames,
     * and lookupCountryName relies on that pairing.
     */
    public static String[] countryNames;
    public static String[] countryCodes;

    /**
     * Runs on every keystroke and also when setQuery is called. Each non-empty text starts its own
     * search task, so the list shows whichever reply reaches the handler last.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        System.out.println("onQueryTextChange: " + s);
        searchView.setQueryHint(s);
        boolean useServer = true;
        // A null or empty text hides the list, restores the hint and skips the server call.
        if (s != null && s.length() >= 1) {
            channelListView.setVisibility(View.VISIBLE);
        } else {
            channelListView.setVisibility(View.GONE);
            // cleared text shows the search hint again
            searchView.setQueryHint(getString(R.string.search_hint));
            useServer = false;
        }
        if (useServer) {
            // Single and double quotes are stripped before saving and sending, so "Rock 'n' Roll"
            // is searched as "Rock n Roll".
            String keyword = s.replace("'", "");
            keyword = keyword.replace("\"", "");
            RadioSettings.setGlobalSearchKeyword(getApplicationContext(), keyword);
            try {
                Cipher cipher1 = Cipher.getInstance("AES/CBC/PKCS5Padding");
                String actionOpen = getString(R.string.navigation_drawer_open);
                String actionClose = getString(R.string.navigation_drawer_close);
                String token = ChannelSyncThread.buildToken(getApplicationContext());
                String countryCode = RadioSettings.getCountryCode(getApplicationContext());
                // Only the first of a comma-separated setting is used, for example "MO,HK" becomes
                // "MO".
                countryCode = countryCode.split(",")[0];
                // Arguments are passed in the order countryCode, keyword, token, which
                // doInBackground reads back as ss[0], ss[1] and ss[2].
                ChannelSearchTask task = new ChannelSearchTask(handler, getString(R.string.radioserviceHost));
                task.execute(countryCode, keyword, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * No search is started here, because the search already ran on text change. Submitting only
     * hides the keyboard by dropping focus and saves the text as typed, with any quotes kept.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        System.out.println("onQueryTextSubmit: " + s);
        try {
            searchView.clearFocus();
            RadioSettings.setGlobalSearchKeyword(getApplicationContext(), s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * An ACTION_SEARCH intent either carries a typed query, which is run like a text change, or
     * carries a suggestion's data in EXTRA_DATA_KEY, which is taken as a channel id and selected
     * directly.
     */
    public final void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                query = query.replace("'", "");
                onQueryTextChange(query);
            } else {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String cid = bundle.getString(SearchManager.EXTRA_DATA_KEY);
                    if (cid != null) {
                        selectChannelById(cid);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        channelListView = (ListView) findViewById(R.id.channelListView);

        Resources res = getResources();
        // The arrays are loaded on every create, and onRestoreInstanceState may then overwrite
        // them with the saved copies.
        countryNames = res.getStringArray(R.array.countrysName);
        countryCodes = res.getStringArray(R.array.countrysCode);

        // 設定 ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setHomeAsUpIndicator(null);

        // The adapter is attached before any search can run, because handleSearchIntent only runs
        // later, from onCreateOptionsMenu.
        adapter = new ChannelAdapter(getApplicationContext());
        channelListView.setAdapter(adapter);
        channelListView.setOnItemClickListener(this);

        // The handler is created last. Its first message cannot arrive before a task is started
        // from onQueryTextChange.
        handler = new SearchResultHandler(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_results, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);

        // Both callbacks return true, so the search action view is allowed to expand and collapse
        // normally.
        MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        };

        searchItem.setOnActionExpandListener(expandListener);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Linking the searchable configuration of this component means searches and suggestions
        // launched from the view come back as intents that handleSearchIntent reads.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        // 設定鍵盤右下角的按鈕為 "Done" (完成)
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // 清除按鈕：清空輸入與已儲存的搜尋關鍵字
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        // The handler clears the edit field, the query without submitting, and the saved keyword.
        // The empty setQuery also fires onQueryTextChange(""), which hides the list.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText et = findViewById(R.id.search_src_text);
                    et.setText("");
                    searchView.setQuery("", false);
                    RadioSettings.setGlobalSearchKeyword(getApplicationContext(), "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // 處理搜尋 Intent (here, once the search view, list, adapter and handler exist)
        handleSearchIntent(getIntent());

        // The action view is expanded first and the saved keyword is put back afterwards, so the
        // restored text lands in a visible field. Passing true submits it, which calls
        // onQueryTextSubmit and saves it again.
        searchItem.expandActionView();
        try {
            String q = RadioSettings.getStore(getApplicationContext())
                    .getString("globalSearchKeyword", null);
            if (q != null && q.trim().length() > 0) {
                // Submitting the restored keyword also fires onQueryTextChange, so reopening the
                // screen reruns the server search for the last keyword.
                searchView.setQuery(q, true);
            } else {
                searchView.setQueryHint(getApplicationContext().getString(R.string.search_hint));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // MainActivity is notified only when a star was tapped during this screen's lifetime.
            if (favoriteChanged) {
                MainActivity.postMessage(8002);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View arg1, int position,
                            long arg3) {

        try {
            // The position indexes channels directly, the same list getView draws from, so row and
            // channel line up.
            RadioChannel channel = channels.get(position);
            String cid = channel.getChannelID();
            selectChannelById(cid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is stored so that getIntent returns this latest one if the options menu is
        // built again.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    // 處理返回按鈕的點擊
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // Up finishes this screen instead of navigating to a parent activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        // The keys mirror those written in onSaveInstanceState. The list replaces the field the
        // adapter reads.
        channels = (ArrayList<RadioChannel>) state.getSerializable("channelsTmp");
        countryCodes = state.getStringArray("countrysCode");
        countryNames = state.getStringArray("countrysName");
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // The results list is saved with putSerializable, and the country arrays are saved beside
        // it under the matching keys.
        out.putSerializable("channelsTmp", channels);
        out.putStringArray("countrysName", countryNames);
        out.putStringArray("countrysCode", countryCodes);
        super.onSaveInstanceState(out);
    }

    /**
     * Works in two independent steps. First it marks the channel's group and child position in
     * ChannelExpandableAdapter and flags MainActivity to refresh. Then, only if the channel is
     * among the current results, it saves the play info, starts playback and closes this screen. A
     * channel that is missing from the results leaves the screen open.
     */
    public final void selectChannelById(String cid) {
        System.out.println("findAndFinish: " + cid);
        RadioChannel cTmp = RadioChannel.getChannelObj(cid);

        // The tree is searched only when both static lists are non-null and non-empty.
        if (ChannelExpandableAdapter.groupTitles != null && ChannelExpandableAdapter.groupTitles.size() > 0
                && ChannelExpandableAdapter.childChannels != null && ChannelExpandableAdapter.childChannels.size() > 0) {

            int idxG = -1;
            int idxC = -1;
            // idxG counts groups visited, and indexOf compares by equals. A hit in group 2 at
            // child 5 ends the loop with idxG = 2 and idxC = 5.
            for (List<RadioChannel> item : ChannelExpandableAdapter.childChannels) {
                idxG++;
                idxC = item.indexOf(cTmp);
                if (idxC != -1) {
                    break;
                }
            }
            // With no hit, idxG ends on the last group index but idxC stays -1, so checking both
            // prevents a false selection.
            if (idxG != -1 && idxC != -1) {
                Context ctx = getApplicationContext();
                String cc = RadioSettings.getCountryCode(ctx);
                BasePrefs pe = RadioSettings.getStore(ctx);
                try {
                    pe.putString("PlayCountry", cc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ChannelExpandableAdapter.selectedGroup = idxG;
                ChannelExpandableAdapter.selectedChild = idxC;
                System.out.println(idxG + "," + idxC);
                try {
                    MainActivity.pendingRefresh = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // The channel object from getChannelObj is matched in the results by equals, and the
            // matched result is used for the play info.
            int idx = channels.indexOf(cTmp);
            if (idx >= 0) {
                RadioChannel c = channels.get(idx);
                Context ctx = getApplicationContext();
                RadioSettings.savePlayInfo(ctx,
                        "R",
                        c.getChannelMMS(),
                        c.getChannelName(),
                        c.getChannelType(),
                        c.getChannelID());
                // The recorder file name is cleared and the retry and reconnection counters are
                // reset before playback, so the new channel starts from a fresh retry state.
                RadioSettings.setRecorderFileName(ctx, null);
                RadioSettings.setRetryFlag(ctx, true);
                RadioSettings.setReconnectionCount(ctx, 0);
                RadioSettings.setRetryCount(ctx, 1);
                NetworkChangeReceiver.startRadio(ctx, 500);
                // The results are emptied before finishing, so a saved state would carry no stale
                // list.
                channels.clear();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the codes array linearly and returns the name at the same index. With codes
     * {"MO","HK"}, names {"Macau","Hong Kong"} and code "HK", it returns "Hong Kong". An unknown
     * code, or an exception such as a null array, falls back to returning the code itself.
     */
    public static String lookupCountryName(String[] codes, String[] names, String code) {
        try {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i].equals(code)) {
                    return names[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Caches one row's child views, and is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        public TextView countryNameView;
        public TextView titleView;
        public TextView subTitleView;
        public TextView categoryView;
        public ImageView favoriteView;

        public ViewHolder(View v) {
            countryNameView = (TextView) v.findViewById(R.id.textviewCountryName);
            titleView = (TextView) v.findViewById(R.id.textviewTitle);
            subTitleView = (TextView) v.findViewById(R.id.textviewSubTitle);
            categoryView = (TextView) v.findViewById(R.id.textviewCategoryName);
            favoriteView = (ImageView) v.findViewById(R.id.imageFavorite);
        }
    }

    /**
     * Tag attached to each row's star image. onClick reads position to fetch the channel and reads
     * state ("selected" or "unselected") to decide whether to add or remove.
     */
    public static class ChannelTag {
        public int position;
        public String channelId;
        public String state;

        public ChannelTag(int position, String channelId, String state) {
            this.position = position;
            this.channelId = channelId;
            this.state = state;
        }
    }

    /**
     * Declared static and holding only the handler, so the task keeps no direct reference to the
     * activity.
     */
    public static class ChannelSearchTask extends AsyncTask<String, String, String> {
        public Handler handler;
        public String host;

        public ChannelSearchTask(Handler handler, String host) {
            this.handler = handler;
            this.host = host;
        }

        @Override
        public String doInBackground(String... ss) {
            String countryCode = ss[0];
            String keyword = ss[1];
            String token = ss[2];
            String result = null;
            try {
                String nameSpace = "http://radio-service.example/";
                String methodName = "SearchByAnyNameWithMMS";
                SoapObject request = new SoapObject(nameSpace,
                        methodName);
                request.addProperty("countryCode", countryCode);
                request.addProperty("anyChannelName", keyword);
                request.addProperty("azureToken", token);
                // ksoap2 reads this constructor argument as the SOAP envelope version, and 2 * 60
                // gives 120.
                int timeout = 2 * 60;
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(timeout);
                // Turns on ksoap2's .NET-style encoding for the request parameters.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                String path = "MobileRadioService/RadioSearchService.asmx";
                int port = 443;

                String serverUrl = "http://radio-service.example/SearchByAnyNameWithMMS";
                // The last argument is the transport timeout in milliseconds: 3 * 5000 = 15000.
                HttpsTransportSE ht = new HttpsTransportSE(host, port, path, 3 * 5000);
                ht.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                ht.call(serverUrl, envelope);
                // The service is expected to answer with a single primitive, whose string form is
                // the JSON text.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                result = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread. A null result from a failed call, a malformed array, or any
         * object missing one of the six keys throws here. The exception is caught and no message
         * is sent, so the list keeps its previous contents.
         */
        @Override
        public void onPostExecute(String result) {
            ArrayList<RadioChannel> channelList = new ArrayList<RadioChannel>();
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    RadioChannel channel = new RadioChannel();
                    channel.setCountryCode(jobj.getString("CountryCode"));
                    channel.setCategoryName(jobj.getString("CategoryName"));
                    channel.setChannelID(jobj.getString("ChannelID"));
                    channel.setChannelName(jobj.getString("ChannelName"));
                    channel.setChannelMMS(jobj.getString("ChannelMMS"));
                    // The channel type is taken from the ChannelTypeV2 field.
                    channel.setChannelType(jobj.getString("ChannelTypeV2"));
                    channelList.add(channel);
                }
                // what = 200 is the only value SearchResultHandler acts on.
                Message msg = new Message();
                msg.what = 200;
                msg.obj = channelList;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive.
     */
    public static class SearchResultHandler extends Handler {
        public WeakReference<GlobalSearchActivity> activityRef;

        public SearchResultHandler(GlobalSearchActivity activity) {
            activityRef = new WeakReference<GlobalSearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            GlobalSearchActivity activity = activityRef.get();
            // If the activity has already been collected, the results are dropped.
            if (activity == null) {
                return;
            }
            try {
                int what = message.what;
                if (what == 200) {
                    // The whole list reference is replaced rather than merged, so each reply fully
                    // replaces the earlier results.
                    activity.channels = (ArrayList<RadioChannel>) message.obj;
                    activity.adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Declared as an inner class so that it reads the activity's channels, countryCodes and
     * favoriteChanged directly. It is also the click listener for every row's star.
     */
    public class ChannelAdapter extends BaseAdapter implements android.view.View.OnClickListener {
        public Context context;
        public LayoutInflater inflater;

        public ChannelAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list, which is possible after a restore, counts as zero rows.
            return channels != null ? channels.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return channels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Every field is reset on each bind, including the star image and tag, because recycled
         * rows still carry the values from their previous position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // A name is split on "-": "Radio One-News" shows title "Radio One" and subtitle
                // "News", while "Radio" leaves the subtitle empty. Only the first two parts are
                // shown.
                String[] cText = channels.get(position).getChannelName().split("-");
                holder.titleView.setText(cText[0]);
                if (cText.length >= 2) {
                    holder.subTitleView.setText(cText[1]);
                } else {
                    holder.subTitleView.setText("");
                }
                holder.countryNameView.setText(lookupCountryName(countryCodes, countryNames,
                        channels.get(position).getCountryCode()));
                holder.categoryView.setText(channels.get(position)
                        .getCategoryName());
                final String channelId = channels.get(position).getChannelID();

                holder.favoriteView.setOnClickListener(this);
                // The star is set to unselected first and switched to selected only if the channel
                // id is found in FavoriteListAdapter.favoriteChannels.
                holder.favoriteView.setImageResource(R.drawable.starunselected);
                holder.favoriteView.setTag(new ChannelTag(position, channelId, "unselected"));

                for (FavoriteChannel channel : FavoriteListAdapter.favoriteChannels) {
                    if (channel.getChannelID().equals(channelId)) {
                        holder.favoriteView.setImageResource(R.drawable.starselected);
                        holder.favoriteView.setTag(new ChannelTag(position, channelId, "selected"));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Toggles the favorite according to the state in the tag, then updates the image and tag
         * in place so that a second tap reverses the change without rebinding.
         */
        @Override
        public void onClick(View v) {
            final ImageView iv = (ImageView) v;
            final ChannelTag tag = (ChannelTag) iv.getTag();
            // The flag is set before the try block, so onDestroy still notifies MainActivity even
            // if the DAO call throws.
            favoriteChanged = true;
            try {
                String cid = tag.channelId;
                int position = tag.position;
                if (tag.state.equals("selected")) {
                    FavoriteChannelDao.removeFavorite(cid, context);
                    iv.setImageResource(R.drawable.starunselected);
                    iv.setTag(new ChannelTag(position, cid, "unselected"));
                } else {
                    // The stored FavoriteChannel is read back and appended to the shared static
                    // list, so later binds show the star selected.
                    RadioChannel channel = channels.get(position);
                    if (channel != null) {
                        FavoriteChannelDao.addRadioChannel(context, channel);
                        FavoriteChannel fc = FavoriteChannelDao.getFavoriteChannel(context, channel.getChannelID());
                        FavoriteListAdapter.favoriteChannels.add(fc);
                    }
                    iv.setImageResource(R.drawable.starselected);
                    iv.setTag(new ChannelTag(position, cid, "selected"));
                }
                try {
                    // MainActivity is notified right away on each tap, as well as once more in
                    // onDestroy.
                    MainActivity.postMessage(8002);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
