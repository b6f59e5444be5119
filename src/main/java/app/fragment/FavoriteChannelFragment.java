/*
 * Shows the favorite channels in a draggable list backed by a FavoriteListAdapter, whose channel
 * lists are static and shared. onCreate builds the adapter, and onCreateView hands the host
 * context to the list as its callback. onViewCreated restores the saved lists, rebuilds the map
 * from channel id to position and attaches the adapter. onResume reloads the favorites each time.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.stream.FavoriteListAdapter;
import app.stream.ProgramListHelper;

import java.util.ArrayList;
import java.util.HashSet;

import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.DynamicListView;

public class FavoriteChannelFragment extends BaseFragment {

	public FavoriteListAdapter favoriteAdapter = null;
	public DynamicListView dragListView = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drap_favorite_channel, container, false);
		try{
			dragListView = (DynamicListView) view.findViewById(R.id.draplistview);
			// The host context must implement MyCallback, and otherwise the cast throws and is
			// only logged, leaving the list without a callback.
			dragListView.setCallback((MyCallback) requireContext());	
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("DrapFavoriteChannelFragment onCreateView");
		return view;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		favoriteAdapter = new FavoriteListAdapter(requireContext());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		try{
			// Saves the adapter's static lists, its id set and position map, and the country name
			// and code arrays held by ProgramListHelper.
			outState.putSerializable("favoriteChannels", FavoriteListAdapter.favoriteChannels);
			outState.putSerializable("channelProgramList", favoriteAdapter.programIds);
			outState.putSerializable("mObjects", FavoriteListAdapter.displayChannels);
			outState.putSerializable("mIdMap", favoriteAdapter.channelPositions);
			outState.putStringArray("countrysName", ProgramListHelper.countryNames);
			outState.putStringArray("countrysCode", ProgramListHelper.countryCodes);
			System.out.println("onSaveInstanceState-DrapFavoriteChannelFragment");
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try{
			if(favoriteAdapter == null)
				favoriteAdapter = new FavoriteListAdapter(requireContext());
			
			favoriteAdapter.refreshFavoriteData();
			favoriteAdapter.notifyDataSetChanged();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try{
			// Restore the data saved in onSaveInstanceState()
			if (savedInstanceState != null) {
				if(favoriteAdapter == null)
					favoriteAdapter = new FavoriteListAdapter(requireContext());
				try{
					FavoriteListAdapter.favoriteChannels = (ArrayList<FavoriteChannel>)savedInstanceState.getSerializable("favoriteChannels");
					
					favoriteAdapter.programIds = (HashSet<String>)savedInstanceState.getSerializable("channelProgramList");
					// The displayed list is set to the same list object as the favorites rather
					// than to the saved display list.
					FavoriteListAdapter.displayChannels = FavoriteListAdapter.favoriteChannels;
					
					ProgramListHelper.countryCodes = savedInstanceState.getStringArray("countrysCode");
					ProgramListHelper.countryNames = savedInstanceState.getStringArray("countrysName");
				}catch(Exception ex){
					ex.printStackTrace();
				}
				System.out.println("-------------savedInstanceState DrapFavoriteChannelFragment");
	        }
			try{
				// No favorites after the restore means a fresh adapter reloads them from scratch.
				if(FavoriteListAdapter.favoriteChannels == null || 
						(FavoriteListAdapter.favoriteChannels != null && FavoriteListAdapter.favoriteChannels.size() == 0)){
					favoriteAdapter = new FavoriteListAdapter(requireContext());
					favoriteAdapter.refreshFavoriteData();
				}else{
					// Rebuild the channel id to position map
					try{
						// Positions are rebuilt from the order of the favorites rather than read
						// back from saved state. Favorites A then B give A at 0 and B at 1, and a
						// repeated id keeps its last index.
						if(favoriteAdapter.channelPositions != null){
							favoriteAdapter.channelPositions.clear();
							for (int i = 0; i < FavoriteListAdapter.favoriteChannels.size(); i++) {
								favoriteAdapter.channelPositions.put(FavoriteListAdapter.favoriteChannels.get(i).getChannelID(), i);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				dragListView.setAdapter(favoriteAdapter);				
			}catch(NullPointerException e){
				// A null met above, such as a missing adapter, is answered with a fresh adapter
				// that is reloaded and attached.
				favoriteAdapter = new FavoriteListAdapter(requireContext());
				favoriteAdapter.refreshFavoriteData();
				dragListView.setAdapter(favoriteAdapter);
				e.printStackTrace();
			}
			// Single choice lets only one favorite row be checked at a time.
			dragListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	

}
