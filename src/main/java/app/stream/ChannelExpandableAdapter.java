/*
 * Feeds an expandable list with one group per channel category and one child row per radio
 * channel. refreshChannelData fills the static groupTitles and childChannels lists in matching
 * order: categories first, then each category's channels from the database. It also loads the set
 * of channel ids that have a program list. getChildView renders each row: it splits the channel
 * name into title, category and bracketed note, and marks favorites by looking them up in
 * FavoriteListAdapter.favoriteChannels. It also shows a program-list icon for ids in the loaded
 * set. The star and icon listeners write favorites through FavoriteChannelDao and start
 * ProgramListFetcher threads.
 */
package app.stream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.util.RadioHelper;

import app.fragment.BaseFragment;
import app.alarm.SelectState;
import app.alarm.FavoriteChannelDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.RadioApplication;
import tw.com.privaza.macauradio.controller.BaseChannel;
import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.RadioChannel;

public class ChannelExpandableAdapter extends BaseExpandableListAdapter {
    public Context context=null;
    /**
     * Static, so every adapter instance shares the same titles. Index i here belongs with index i
     * of childChannels.
     */
    public static ArrayList<String> groupTitles=new ArrayList<>();
    /**
     * One channel list per entry of groupTitles, added in the same order. If loading stops
     * part-way, this list is shorter than groupTitles.
     */
    public static ArrayList<List<RadioChannel>> childChannels=new ArrayList<>();
    /**
     * This is the static set held by ProgramListHelper. ProgramListHelper.clearProgramIds refills
     * it in place, which also changes what this adapter sees.
     */
    public HashSet<String> programListIds=null;
    /**
     * Overwritten by every getChildView call. It holds the channel of the row bound last, not of
     * any fixed row.
     */
    public RadioChannel tempChannel=null;
    public static int selectedGroup=-1;
    public static int selectedChild=-1;

    /**
     * Toggles a row's star using the ChannelTag that getChildView put on the button, which carries
     * the channel id and current state. Selecting looks the channel up, stores it as a favorite
     * and appends it to the in-memory favorites list. Unselecting deletes the stored favorite.
     * Either way MainActivity gets message code 2, and any exception is only printed.
     */
    public View.OnClickListener favoriteClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        ImageView favoriteButton=(ImageView)v;
                        ChannelTag channeTag=(ChannelTag) favoriteButton.getTag();
                        final SelectState selectState=channeTag.selectState;
                        if(selectState.equals(ProgramListHelper.unselectedState)){
                            favoriteButton.setImageResource(R.drawable.starselected);
                            int groupIndex=channeTag.groupIndex;
                            // The tag is changed and set back so a second click on the same view
                            // sees the new state without a rebind.
                            channeTag.selectState=ProgramListHelper.selectedState;
                            favoriteButton.setTag(channeTag);
                            RadioChannel selectedChannel= RadioHelper.getRadioChannel(context, channeTag.channelId);
                            if(selectedChannel!=null){
                                FavoriteChannelDao.addRadioChannel(context, selectedChannel);
                                FavoriteChannel favoriteChannel= FavoriteChannelDao.getFavoriteChannel(context, selectedChannel.getChannelID());
                                // getChildView sets groupIndex to the group position, so rows
                                // bound there always pass this check.
                                if(groupIndex>=0){
                                    // Appending here lets the indexOf check in getChildView show
                                    // this channel's star as selected on later rebinds.
                                    FavoriteListAdapter.favoriteChannels.add(favoriteChannel);
                                }
                            }
                        }
                        else{
                            favoriteButton.setImageResource(R.drawable.starunselected);
                            channeTag.selectState=ProgramListHelper.unselectedState;
                            favoriteButton.setTag(channeTag);
                            FavoriteChannelDao.removeFavorite(channeTag.channelId,context);
                        }
                        MainActivity.postMessage(2);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            };

    /**
     * The tag holds the channel id and is set only when getChildView makes the icon visible. The
     * fetch runs on its own thread after a please-wait toast.
     */
    public View.OnClickListener programClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    RadioApplication.showShortToast(context, context.getString(R.string.please_wait));
                    Object tagChannelId=v.getTag();
                    ProgramListFetcher programListFetcher=new ProgramListFetcher(context, tagChannelId.toString());
                    programListFetcher.start();
                }
            };

    public ChannelExpandableAdapter(Context context)
    {
        this.context=context;
    }

    /**
     * Rebuilds the shared group and child lists. Nothing here calls notifyDataSetChanged, so the
     * list redraws with the new data only once that is called.
     */
    public void refreshChannelData(){
        try{
            // With no context nothing is loaded, and the previous lists stay as they were.
            if(context==null){
                System.out.println("------refreshChannelsDataItems mContext is null");
                return;
            }
            groupTitles.clear();
            // Titles are loaded first because each title is the key for its channel query below.
            RadioHelper.loadCategories(context, groupTitles);
            childChannels.clear();
            List<RadioChannel> channels;
            SQLiteDatabase database=null;
            try{
                database= FavoriteChannelDao.openWritableDatabase(context);
                // Appending in title order keeps childChannels.get(i) the list for
                // groupTitles.get(i). An exception part-way leaves the later groups with no list,
                // and getChildrenCount treats those as empty.
                for(String title:groupTitles){
                    channels= RadioHelper.getChannelsByCategory(database,title);
                    childChannels.add(channels);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            finally {
                // Closed in finally so a failed query still releases the database.
                if(database!=null)
                    database.close();
            }

            programListIds=ProgramListHelper.loadProgramIds(context);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException for a group that has no list.
        return childChannels.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position inside the group is the id, so rows in different groups share ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChannelViewHolder holder=null;
        // View-holder reuse: a new row is inflated once and its holder stored in the view's tag.
        // Recycled rows get the holder back from the tag instead of looking up their views again.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Because a non-null root is passed, inflate attaches the item layout to this new
            // LinearLayout and returns that wrapper. The holder finds its views inside it.
            convertView=infalInflater.inflate(R.layout.expandablelistview_item,new LinearLayout(context));
            holder=new ChannelViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ChannelViewHolder) convertView.getTag();
        }
        tempChannel=childChannels.get(groupPosition).get(childPosition);
        // A null entry returns the row unchanged, so a recycled row keeps what it showed before.
        if(tempChannel==null){
            System.out.println(context.getPackageName()+": tempChannel is null");
            return convertView;
        }

        try{
            // A recycled row keeps the previous channel's star, so the tag and image are reset to
            // unselected before the favorite check.
            holder.favoriteButton.setTag(new ChannelTag(tempChannel.getChannelID(),ProgramListHelper.unselectedState,groupPosition));
            holder.favoriteButton.setImageResource(R.drawable.starunselected);
            // indexOf is called with an object built from the channel id, so matching relies on
            // FavoriteChannel's equals. Any index of 0 or more counts as a favorite.
            int favIndex=FavoriteListAdapter.favoriteChannels.indexOf(FavoriteChannel.getChannelObj(tempChannel.getChannelID()));
            if(favIndex>=0){
                holder.favoriteButton.setTag(new ChannelTag(tempChannel.getChannelID(),ProgramListHelper.selectedState,groupPosition));
                holder.favoriteButton.setImageResource(R.drawable.starselected);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            // If the star can't be set, the row is returned without its text or listeners being
            // updated.
            return  convertView;
        }

        try{
            // Hidden by default for the same recycling reason. It is shown, and tagged with the
            // channel id for programClickListener, only when the trimmed id is in programListIds.
            holder.programListIcon.setVisibility(View.INVISIBLE);
            if(programListIds!=null){
                if(programListIds.size()>0){
                    if(programListIds.contains(tempChannel.getChannelID().trim())){
                        holder.programListIcon.setVisibility(View.VISIBLE);
                        holder.programListIcon.setTag(tempChannel.getChannelID());
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // The match is greedy: it runs from the first opening parenthesis to the last closing one.
        // Two bracketed parts, and the text between them, become one note.
        Pattern p = Pattern.compile("\\(.+\\)");
        try{
            // These defaults cover a null name and clear a recycled row's old text.
            holder.titleView.setText("UNKNOWN");
            holder.categoryView.setText("");
            holder.contentView.setText("");
            String channelName=tempChannel.getChannelName();
            if(channelName!=null){
                //extract the text in parentheses
                Matcher m = p.matcher(channelName);
                // Example: "Alpha-News (FM)" gives the note "(FM)" and leaves "Alpha-News " for
                // the dash split below.
                if (m.find()) {
                    String content = m.group();
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setText(content);
                    channelName=channelName.replace(content,"");
                }
                // For "Alpha-News " the split gives "Alpha" and "News ". The title becomes "Alpha"
                // and the category "News ", plus "." when the channel type is "C". Only the first
                // two dash parts are shown, so "A-B-C" drops "C".
                int findIndex=channelName.indexOf("-");
                String[] items=channelName.split("-");
                if(findIndex>=0 && items.length>1){
                    String proCategory=tempChannel.getChannelType();
                    holder.titleView.setText(items[0]);
                    holder.categoryView.setText(String.format("%s%s",items[1],proCategory.equals("C") ? ".":""));
                }
                else{
                    String proCategory=tempChannel.getChannelType();
                    // Reached with no dash, or with only a trailing one. For example,
                    // "Alpha-".split("-") yields just "Alpha", so the title is the name with its
                    // dashes removed.
                    holder.titleView.setText(channelName.replace("-",""));
                    holder.categoryView.setText(proCategory.equals("C") ? ".":"");
                }
            }
        }
        catch (Exception ex){
            // Reached, for example, when getChannelType returns null and equals is called on it.
            // The row then shows the no-channel text with the other fields cleared.
            holder.titleView.setText(convertView.getResources().getString(R.string.no_channel_display));
            holder.categoryView.setText("");
            holder.contentView.setText("");
            ex.printStackTrace();
        }
        // Listeners are reattached on every bind. At click time they read the channel id from the
        // tags set above, not from tempChannel.
        holder.favoriteButton.setOnClickListener(favoriteClickListener);
        holder.programListIcon.setOnClickListener(programClickListener);
        BaseFragment.bindChannelItem(context,holder.itemLayout,tempChannel.getChannelID());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Groups with no list, including those left out by a failed refresh, report zero rows
        // through the catch below.
        if(childChannels!=null){
            if(childChannels.size()>0){
                try{
                    return childChannels.get(groupPosition).size();
                }
                catch (IndexOutOfBoundsException ex){
                    // no child list for this group: it shows no rows
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Reports the number of titles, which is also the number of groups the list asks for.
        if(groupTitles!=null)
            return groupTitles.size();
        else
            return -1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        try{
            GroupViewHolder holder=null;
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.expandablelistview_group_item,
                        parent, false);
                holder=new GroupViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.titleView.setText(groupTitles.get(groupPosition));
            // The subtitle is the channel-count label, a space and the group's list size, for
            // example the label followed by " 12". A missing list throws, and the catch returns
            // the view as it stands.
            holder.subtitleView.setText(context.getResources().getString(R.string.channel_counts_title)+" "+childChannels.get(groupPosition).size());
            // The arrow image follows the group's expanded state and is set on every bind, because
            // recycled views keep the old image.
            if (isExpanded)
                holder.arrowView.setImageResource(R.drawable.group_up);
            else
                holder.arrowView.setImageResource(R.drawable.group_down);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class ChannelViewHolder{
        public TextView titleView;
        public TextView categoryView;
        public TextView contentView;
        public ImageView favoriteButton;
        public ImageView programListIcon;
        public LinearLayout itemLayout;
        public ChannelViewHolder(View row)
        {
            programListIcon= (ImageView)row.findViewById(R.id.imagebuttonProgList);
            favoriteButton = (ImageView)row.findViewById(R.id.imagebuttonFavorite);
            titleView = (TextView)row.findViewById(R.id.textviewTitle);
            categoryView = (TextView)row.findViewById(R.id.textviewCategoryName);
            contentView = (TextView)row.findViewById(R.id.textviewContent);
            itemLayout=(LinearLayout)row.findViewById(R.id.channelListItemLayout);
        }
    }

    public static class GroupViewHolder{
        public TextView titleView;
        public TextView subtitleView;
        public ImageView arrowView;
        public GroupViewHolder(View row)
        {
            titleView = (TextView)row.findViewById(R.id.textViewGroupTitle);
            subtitleView = (TextView)row.findViewById(R.id.textViewGroupSubtitle);
            arrowView = (ImageView)row.findViewById(R.id.imageViewGroup);
        }
    }

    /**
     * Tag stored on each star button. favoriteClickListener flips selectState in place, and
     * groupIndex holds the row's group position.
     */
    public static class ChannelTag{
        public String channelId;
        public SelectState selectState;
        public int groupIndex=-1;
        public ChannelTag(String channelId,SelectState selectState, int groupIndex){
            this.channelId=channelId;
            this.selectState=selectState;
            this.groupIndex=groupIndex;
        }
    }
}
