/*
 * Backs the draggable favorites list. refreshFavoriteData reloads the favorites from
 * FavoriteChannelDao into the static favoriteChannels list and points displayChannels at the same
 * list. It also records each channel's load-time index by id and loads the program-list ids and
 * the country code and name arrays. getView renders each row with a selected star, a title and
 * subtitle split from the name, the country and the category. The star's listener deletes the
 * favorite and reloads. The program icon starts a ProgramListFetcher. swapItems reorders rows
 * during drags, while getItemId keeps returning the load-time indexes.
 */
package app.stream;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fragment.BaseFragment;
import app.alarm.SelectState;
import app.alarm.FavoriteChannelDao;
import app.prefs.RadioSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import tw.com.privaza.macauradio.GlobalSearchActivity;
import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.RadioApplication;
import tw.com.privaza.macauradio.controller.BaseChannel;
import tw.com.privaza.macauradio.controller.DynamicListView;
import tw.com.privaza.macauradio.controller.FavoriteChannel;

public class FavoriteListAdapter extends BaseAdapter implements DynamicListView.SwappableAdapter{
    public Context context=null;
    /**
     * Static and shared: ChannelExpandableAdapter reads it to mark favorites and appends to it
     * when a star is selected. refreshFavoriteData replaces this object, so anyone holding the old
     * reference keeps an emptied list.
     */
    public static ArrayList<FavoriteChannel> favoriteChannels=new ArrayList<>();
    /**
     * Null until refreshFavoriteData runs. After that it is the same list object as
     * favoriteChannels, so swaps made through it show up in getView and getCount.
     */
    public static ArrayList<FavoriteChannel> displayChannels=null;
    public HashSet<String> programIds=null;
    /**
     * Maps a channel id to its index at the last refresh. swapItems does not touch it, which keeps
     * getItemId fixed for a channel while rows are dragged.
     */
    public HashMap<String,Integer> channelPositions=new HashMap<>();
    /**
     * Every row here is a favorite, so a click on the star always means removal.
     */
    public View.OnClickListener removeClickListener=
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        ImageView favoriteButton=(ImageView)v;
                        FavoriteTag tag=(FavoriteTag) favoriteButton.getTag();
                        favoriteButton.setImageResource(R.drawable.starunselected);
                        tag.selectState=ProgramListHelper.unselectedState;
                        Context context=FavoriteListAdapter.this.context;
                        boolean showSortedList=false;
                        try{
                            // A failed preference read leaves this false, which skips the
                            // in-memory removal below.
                            showSortedList= RadioSettings.getStore(context).getBoolean("favoriteChannels", false);
                        }
                        catch (Exception ex){
                        }
                        if(showSortedList){
                            // Removes every entry with the clicked id, not just the first.
                            // Iterator.remove avoids a ConcurrentModificationException during the
                            // loop.
                            Iterator<FavoriteChannel> itChannel=favoriteChannels.iterator();
                            while (itChannel.hasNext()){
                                 if(itChannel.next().getChannelID().equals(tag.channelId)){
                                     itChannel.remove();
                                 }
                            }
                        }
                        // The stored favorite is deleted whatever the preference says.
                        // refreshFavoriteData then rebuilds favoriteChannels from storage before
                        // the view is notified, and MainActivity gets message code 1.
                        FavoriteChannelDao.removeFavorite(tag.channelId,FavoriteListAdapter.this.context);
                        FavoriteListAdapter.this.refreshFavoriteData();
                        FavoriteListAdapter.this.notifyDataSetChanged();
                        MainActivity.postMessage(1);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            };

    /**
     * The icon's tag is the channel id, which getView sets only when the icon is made visible.
     */
    public View.OnClickListener programClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    RadioApplication.showShortToast(context, context.getString(R.string.please_wait));
                    Object tagChannelId=v.getTag();
                    ProgramListFetcher programListFetcher=new ProgramListFetcher(FavoriteListAdapter.this.context, tagChannelId.toString());
                    programListFetcher.start();
                }
            };

    public FavoriteListAdapter(Context context)
    {
        this.context=context;
    }

    /**
     * Requires that refreshFavoriteData has run, since displayChannels starts null. Example:
     * swapping 0 and 2 in [A, B, C] gives [C, B, A], yet getItemId(0) still returns 2, which is
     * C's load-time index.
     */
    public void swapItems(int positionOne, int positionTwo) {
        Collections.swap(displayChannels, positionOne, positionTwo);
        notifyDataSetChanged();
    }
    public void refreshFavoriteData(){
        try{
            if(context==null){
                System.out.println("------refreshDrapFavoriteDataItems mContext is null");
                return;
            }
            favoriteChannels.clear();
            // The old list is cleared before the new one is assigned. That empties it for anyone
            // still holding it, including the previous displayChannels alias.
            favoriteChannels=FavoriteChannelDao.getAllFavoritesSummary(context);
            programIds= ProgramListHelper.loadProgramIds(context);
            displayChannels=favoriteChannels;
            channelPositions.clear();
            // If two entries share an id, the later index wins.
            for(int i=0;i<favoriteChannels.size();i++){
                channelPositions.put(favoriteChannels.get(i).getChannelID(),i);
            }
            Resources res=context.getResources();
            // Each array is loaded only while its static is null, then reused by getView for the
            // country-name lookup.
            if(ProgramListHelper.countryNames==null)
                ProgramListHelper.countryNames=res.getStringArray(R.array.countrysName);
            if(ProgramListHelper.countryCodes==null)
                ProgramListHelper.countryCodes=res.getStringArray(R.array.countrysCode);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public int getCount() {
        if(favoriteChannels!=null){
            if(favoriteChannels.size()>0){
                return  favoriteChannels.size();
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return favoriteChannels.get(position).getChannelID();
    }

    @Override
    public long getItemId(int position) {
        // getItem returns the channel id, which is the key looked up in channelPositions. A
        // position outside the map's size, a missing key or any exception yields -1.
        try{
            if(channelPositions==null)
                return -1;
            if(channelPositions.size()==0)
                return -1;
            if(position<0 || position>=channelPositions.size())
                return -1;
            return channelPositions.get(getItem(position));
        }
        catch (Exception ex){

        }
        return -1;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FavoriteViewHolder holder=null;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView=infalInflater.inflate(R.layout.dynamiclistview_item,new LinearLayout(context));
            holder=new FavoriteViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (FavoriteViewHolder) convertView.getTag();
        }
        // Reads favoriteChannels, which after a swap is the reordered list because displayChannels
        // points to the same object.
        BaseChannel tempChannel=favoriteChannels.get(position);
        if(tempChannel==null){
            return convertView;
        }

        // Every row is a favorite, so the star is always selected. The tag carries the id for
        // removeClickListener.
        holder.favoriteButton.setTag(new FavoriteTag(tempChannel.getChannelID(),ProgramListHelper.selectedState));
        holder.favoriteButton.setImageResource(R.drawable.starselected);
        try{
            // Hidden by default because recycled rows keep the old visibility. It is shown and
            // tagged only for ids in programIds.
            holder.programListIcon.setVisibility(View.INVISIBLE);
            if(programIds!=null){
                if(programIds.size()>0){
                    if(programIds.contains(tempChannel.getChannelID().trim())){
                        holder.programListIcon.setVisibility(View.VISIBLE);
                        holder.programListIcon.setTag(tempChannel.getChannelID());
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        try{
            // The full name is shown first and is replaced by the part before the first dash when
            // there is one. For example, "Alpha-News" with type "C" shows "Alpha" with the
            // subtitle "News.". Unlike the channel list, bracketed text is not split off.
            holder.titleView.setText(tempChannel.getChannelName());
            holder.subtitleView.setText("");
            if(tempChannel.getChannelName()!=null){
                int findIndex=tempChannel.getChannelName().indexOf("-");
                String[] items=tempChannel.getChannelName().split("-");
                if(findIndex>=0 && items.length>1){

                    String proCategory=tempChannel.getChannelType();
                    holder.titleView.setText(items[0]);
                    holder.subtitleView.setText(String.format("%s%s",items[1],proCategory.equals("C") ? ".":""));
                }
                else{
                    String proCategory=tempChannel.getChannelType();
                    holder.subtitleView.setText(proCategory.equals("C") ? ".":"");
                }
            }
            // Looks the channel's country code up in the code and name arrays that
            // refreshFavoriteData loaded.
            holder.countryView.setText(GlobalSearchActivity.lookupCountryName(ProgramListHelper.countryCodes,ProgramListHelper.countryNames,tempChannel.getCountryCode()));
            holder.categoryView.setText(tempChannel.getCategoryName());

        }
        catch (Exception ex){
            // Only the title is replaced on failure. The other fields keep whatever was set before
            // the exception.
            holder.titleView.setText(convertView.getResources().getString(R.string.no_channel_display));
        }
        holder.favoriteButton.setOnClickListener(removeClickListener);
        holder.programListIcon.setOnClickListener(programClickListener);
        BaseFragment.bindChannelItem(context,holder.itemLayout,tempChannel.getChannelID());
        return convertView;
    }
    @Override
    public boolean hasStableIds(){
        // Ids are reported stable only below API level 20 (KITKAT_WATCH).
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Reloads from storage and then redraws, in that order, so the list never draws from a
     * half-built state.
     */
    public void refreshData()
    {
        refreshFavoriteData();
        notifyDataSetChanged();
    }

    public static class FavoriteViewHolder{
        public TextView titleView;
        public TextView subtitleView;
        public TextView countryView;
        public TextView categoryView;

        public ImageView favoriteButton;
        public ImageView programListIcon;
        public LinearLayout itemLayout;
        public FavoriteViewHolder(View row)
        {
            programListIcon= (ImageView)row.findViewById(R.id.imagebuttonProgList);
            favoriteButton = (ImageView)row.findViewById(R.id.imagebuttonFavorite);
            titleView = (TextView)row.findViewById(R.id.textviewTitle);
            subtitleView = (TextView)row.findViewById(R.id.textviewSubTitle);
            countryView = (TextView)row.findViewById(R.id.textviewCountryName);
            categoryView = (TextView)row.findViewById(R.id.textviewCategoryName);
            itemLayout=(LinearLayout)row.findViewById(R.id.channelListItemLayout);
        }
    }

    /**
     * Tag stored on each star button. The remove listener reads channelId and sets selectState to
     * unselected.
     */
    public static class FavoriteTag{
        public SelectState selectState;
        public String channelId;
        public FavoriteTag(String channelId, SelectState selectState){
            this.channelId=channelId;
            this.selectState=selectState;
        }
    }
}
