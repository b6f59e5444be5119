/*
 * Shows the radio channels as an expandable list of category groups. The list is backed by a
 * ChannelExpandableAdapter whose group titles, channels and selected positions are static and
 * shared. onCreate builds the adapter, and onCreateView wires the list's group and child click
 * handlers. onViewCreated restores saved state, reloads the data when no groups exist and calls
 * refreshChannelList to attach the adapter and reopen the last selection. A child click records
 * the selected group and child and starts playback, and a group click keeps one group open at a
 * time, tracked through MainActivity.pendingTabIndex.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import app.alarm.ChannelType;
import app.prefs.RadioSettings;
import app.stream.ChannelExpandableAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tw.com.privaza.macauradio.MainActivity;
import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.RadioApplication;
import tw.com.privaza.macauradio.controller.BaseChannel;
import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;
import tw.com.privaza.macauradio.controller.RadioChannel;

public class ChannelFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener {

	public ExpandableListView channelListView = null;

	public ChannelExpandableAdapter channelAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channel, container, false);
		try {
			channelListView = (ExpandableListView) view.findViewById(R.id.channelExpandableListView);
			channelListView.setTextFilterEnabled(true);
			// With the default indicator removed, the group row's own image view shows the open or
			// closed arrow, and onGroupClick swaps that image.
			channelListView.setGroupIndicator(null);
			channelListView.setOnGroupClickListener(this);
			channelListView.setOnChildClickListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("ChannelFragment onCreateView");
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance is retained across configuration changes, so the adapter made here
		// survives them.
		setRetainInstance(true);
		channelAdapter = new ChannelExpandableAdapter(requireContext());
	}

	
	@Override
	public void onSaveInstanceState(Bundle outstate){
		try{
			// The list data lives in static fields of the adapter, and it is written out so
			// onViewCreated can put it back when the fragment is rebuilt from saved state.
			outstate.putStringArrayList("categorys", ChannelExpandableAdapter.groupTitles);  
			outstate.putSerializable("channels", ChannelExpandableAdapter.childChannels);
			outstate.putSerializable("channelProgramList", channelAdapter.programListIds);
			
			outstate.putInt("groupPosition", ChannelExpandableAdapter.selectedGroup);
			outstate.putInt("childPosition", ChannelExpandableAdapter.selectedChild);
			System.out.println("onSaveInstanceState-ChannelFragment");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Attaches the adapter and restores the expanded group. With no group titles it only shows a
	 * toast and returns, and when isResume is false and data is present it returns without
	 * touching the list.
	 */
	public void refreshChannelList(boolean isResume){
		try{
			System.out.println("refreshChannelExpandableListView");
			
			if(ChannelExpandableAdapter.groupTitles == null || (ChannelExpandableAdapter.groupTitles != null && ChannelExpandableAdapter.groupTitles.size() == 0)){
				// A stored tokenInvalid flag selects the phone-time message instead of the generic
				// no-channel message.
				if(RadioSettings.getStore(requireContext()).getBoolean("tokenInvalid", false))
					RadioApplication.showLongToastRes(requireContext(), R.string.phone_time_incurr);
				else
					RadioApplication.showLongToastRes(requireContext(), R.string.no_channel_display);
				return;
			}else{
				if(!isResume)
					return;
			}

			if(channelListView != null && channelAdapter != null)
				channelListView.setAdapter(channelAdapter);
			// A single category is simply opened and selected, with no saved selection needed.
			if((ChannelExpandableAdapter.groupTitles != null && ChannelExpandableAdapter.groupTitles.size() == 1) || 
					(channelListView != null && channelListView.getCount() == 1)){
				if(channelListView != null){
					if(!channelListView.isGroupExpanded(0))
						channelListView.expandGroup(0);
					channelListView.setSelectedGroup(0);
				}
			}else{
				try{
					String playCountryCode = RadioSettings.getCountryCode(requireContext()); 
					String radioCountryCode = RadioSettings.getStore(requireContext()).getString("PlayCountry", null);
					// Restore the last selected channel only while the country is unchanged
					if(channelListView != null && ChannelExpandableAdapter.selectedGroup >= 0 &&
							ChannelExpandableAdapter.selectedChild >= 0 && playCountryCode.equals(radioCountryCode)){
						for (int i = 0; i < ChannelExpandableAdapter.groupTitles.size(); i++) {
							if(channelListView.isGroupExpanded(i))
								channelListView.collapseGroup(i);
						}
						channelListView.expandGroup(ChannelExpandableAdapter.selectedGroup, true);
						channelListView.setSelectedChild(ChannelExpandableAdapter.selectedGroup, ChannelExpandableAdapter.selectedChild, true);
					}else{
						System.out.println("-----------------");
						System.out.println(channelListView);
						System.out.println(ChannelExpandableAdapter.selectedGroup);
						System.out.println(ChannelExpandableAdapter.selectedChild);
						System.out.println(playCountryCode);
						System.out.println(radioCountryCode);
						System.out.println("-----------------");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		try{
			// The positions index the static childChannels lists directly, so they must match the
			// data the adapter is showing.
			BaseChannel channel = ChannelExpandableAdapter.childChannels.get(groupPosition).get(childPosition);
			// Closed channels are not played
			if(channel.getChannelName().contains("*Closed*"))
				return true;
			// The selection is stored before playback so that refreshChannelList and
			// onSaveInstanceState can restore it.
			ChannelExpandableAdapter.selectedGroup = groupPosition;
			ChannelExpandableAdapter.selectedChild = childPosition;
			NetworkChangeReceiver.playChannel(requireContext(), channel.getChannelID(), ChannelType.RadioChannel);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// The click is reported as handled on every path, even when the lookup or playback throws.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
		try{
			// Clicking the same group again toggles it
			if(MainActivity.pendingTabIndex == groupPosition){
				ImageView imgView = (ImageView) v.findViewById(R.id.imageViewGroup); 
				try{
					if(parent.isGroupExpanded(groupPosition)){
						parent.collapseGroup(groupPosition);
						imgView.setImageResource(R.drawable.group_down);
					}else{
						parent.expandGroup(groupPosition, true);
						imgView.setImageResource(R.drawable.group_up);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				return true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			// For a new group, every group is collapsed so that only the clicked one ends up open.
			for (int i= 0; i < ChannelExpandableAdapter.groupTitles.size(); i++) {
				parent.collapseGroup(i);
			}
			if(!parent.isGroupExpanded(groupPosition))
				parent.expandGroup(groupPosition);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			// Recording the group here is what sends the next click on it down the toggle path
			// above.
			MainActivity.pendingTabIndex = groupPosition;
			parent.setSelection(groupPosition);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		
		// Returning true stops the list's own expand and collapse handling, which would otherwise
		// undo the state set here.
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the flat position to a packed value and unpacks its type, group and child, and
        // only child rows are printed.
        long pos = channelListView.getExpandableListPosition(position);
        int itemType = ExpandableListView.getPackedPositionType(pos);
        int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
        int childPosition = ExpandableListView.getPackedPositionChild(pos);
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) 
        {
        	System.out.println(groupPosition+","+childPosition);
        }
		
		return true;
	}

	
	@Override
	public void onResume() {

		super.onResume();
		try{
			// The adapter can be null if this runs before onCreate() has created it.
			if(channelAdapter == null)
				channelAdapter = new ChannelExpandableAdapter(requireContext());
			
			// Reloads the channel data into the adapter's shared fields each time the fragment
			// resumes, then redraws the list.
			channelAdapter.refreshChannelData();
			channelAdapter.notifyDataSetChanged();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try{
			// Restore the data saved in onSaveInstanceState()
			if (savedInstanceState != null) {
				if(channelAdapter == null)
					channelAdapter = new ChannelExpandableAdapter(requireContext());
				try{
					// Writes back the static fields the adapter reads, so the shared state matches
					// what was saved.
					ChannelExpandableAdapter.groupTitles = savedInstanceState.getStringArrayList("categorys");
					ChannelExpandableAdapter.childChannels = (ArrayList<List<RadioChannel>>)savedInstanceState.getSerializable("channels");
					channelAdapter.programListIds = (HashSet<String>)savedInstanceState.getSerializable("channelProgramList");
					ChannelExpandableAdapter.selectedGroup = savedInstanceState.getInt("groupPosition");
					ChannelExpandableAdapter.selectedChild = savedInstanceState.getInt("childPosition");
				}catch(Exception ex){
					ex.printStackTrace();
				}
				System.out.println("-------------savedInstanceState ChannelFragment");
	        }
			try{
				// Empty or missing group titles mean nothing usable was restored, so a fresh
				// adapter reloads the data.
				if(ChannelExpandableAdapter.groupTitles == null || ChannelExpandableAdapter.groupTitles.size() == 0){
					channelAdapter = new ChannelExpandableAdapter(requireContext());
					channelAdapter.refreshChannelData();
				}
			}catch(NullPointerException e){
				// A null met during the check gets the same reload.
				channelAdapter = new ChannelExpandableAdapter(requireContext());
				channelAdapter.refreshChannelData();
				e.printStackTrace();
			}
			
			// Passing true makes the method attach the adapter whenever group titles exist, and
			// with none it shows the toast instead.
			refreshChannelList(true);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

}
