/*
 * Lists recorded .mp3 files for a ListView, taken either from a folder under the public Music
 * directory or from a user-picked document tree, depending on the recorder path state in
 * RadioSettings. loadRecordings fills items, folder and treeUri, and getView later reads those
 * fields to open each file with MediaMetadataRetriever, so loadRecordings has to run before rows
 * are drawn. Each row shows a channel title taken from the file name, the record time, the length,
 * the size and the bitrate. When the file has no duration tag, the length is estimated from the
 * size.
 */
package app.stream;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import base.util.RadioHelper;

import app.alarm.RecordFile;
import app.prefs.RadioSettings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

import tw.com.privaza.macauradio.R;

public class RecordingListAdapter extends BaseAdapter {
		
	/**
	 * Holds the rows in the order left by Collections.sort, and getView indexes it by position.
	 */
	public ArrayList<RecordFile> items = new ArrayList<RecordFile>();
	public File folder = null;
	public Uri treeUri = null;
	/**
	 * Set while loadRecordings runs. A second call during that time returns at once without
	 * touching items.
	 */
	public boolean loading = false;
	public Context context = null;
	public RecordingListAdapter(Context context) {
		this.context = context;
	}
	
	public void loadRecordings() {
		if (loading)
			return;
		loading = true;
		items.clear();

		FilenameFilter filter; 
		File list[];
		String foldername = context.getString(R.string.recorder_folder);
		// State 1 reads the Music folder through File APIs. Any other value reads the tree Uri
		// saved by getCustomRecorderPath.
		if (RadioSettings.getRecorderPathState(context) == 1) {
			try {
				folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
				folder = new File(folder, foldername);
				if (!folder.exists())
					folder.mkdir();
			} catch (SecurityException security) {
				System.out.println("unable to write on the sd card ");
	    	}    	
			
			try {
				if (folder.exists()) {
					filter = new FilenameFilter() {
				    	public boolean accept(File dir, String name) { 
				        	File f = new File(dir,name);
				        	// Keeps non-hidden entries whose names end in .mp3, directories
				        	// included.
				        	return (f.isFile() || f.isDirectory()) && !f.isHidden() && name.endsWith(".mp3");
				        } 
				    };
				    
					list = folder.listFiles(filter);
					for(int i=0; i < list.length; i++)
					{
						items.add(new RecordFile(list[i].getName(), list[i].length(), R.drawable.file_icon, list[i].lastModified(), context));
					}
				} else {
					System.out.println("path does not exist");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else {
			// The tree and document-id calls used below need API 21, so older devices keep an
			// empty list.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				return;
			Cursor child = null;
			try {
				treeUri = Uri.parse(RadioSettings.getCustomRecorderPath(context));
				ContentResolver resolver = context.getContentResolver();
				RadioHelper.persistFolderAccess(context, treeUri);
				Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
				    							DocumentsContract.getTreeDocumentId(treeUri));
			
				// The columns are read by index below in this order: name, size, document id, last
				// modified.
				child = resolver.query(childrenUri, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME, 
											DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_DOCUMENT_ID,
											DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null);
				while (child.moveToNext()) {
					// The document id is kept in fileUri, and getView joins it to treeUri to open
					// the file.
					RecordFile.addRecordFile(items, child.getString(0), child.getLong(1), Uri.parse(child.getString(2)), 
																R.drawable.file_icon, child.getLong(3), context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (child != null)
					child.close();
			}
		} 
		Collections.sort(items);
		loading = false;
	}

	@Override
	public int getCount() {
		if (items == null || items.size() <= 0)
			return 0;
		return items.size(); 
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The row id is the item's hashCode widened to long, and hasStableIds reports these ids as
	 * stable.
	 */
	@Override
	public long getItemId(int position) {
		return items.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder viewHolder;
        // A recycled row keeps its ViewHolder in the tag, so findViewById runs only once per
        // inflated view.
        if(convertView == null) {
        	vi = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
        			inflate(R.layout.recorderlistview_item, parent, false);
            viewHolder = new ViewHolder(vi);
            vi.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) vi.getTag();
        RecordFile item;
        try {
        	String channelname;
        	long duration = 0;
        	item = items.get(position);
			// fn[0] is the part of the file name before the first underscore. It is passed to getChannelTitle
			// to get the title shown.
			String fn[] = item.fileName.split("_");
			String bitrate = "64";
			if (RadioSettings.getRecorderPathState(context) == 1) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(folder + "/" +item.fileName);
					// The tag is in bits per second, so 128000 becomes "128". A missing tag makes
					// parseInt throw, which leaves bitrate null and duration 0 for the fallbacks
					// below.
					bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);//its return in bps
					bitrate = String.valueOf(Integer.parseInt(bitrate)/1000);
					String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if (strDuration != null)
						duration = Integer.parseInt(strDuration) /1000;
				}catch (SecurityException e) {
					RadioHelper.persistFolderAccess(context, treeUri);
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
			        retriever.release();
				}
			} else {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// The file is addressed as the tree Uri plus "/document/" and the encoded
					// document id stored by loadRecordings.
					Uri fileuri = Uri.parse(treeUri.toString() + "/document/" + Uri.encode(item.fileUri.toString()));
					retriever.setDataSource(context, fileuri);
					bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);//its return in bps
					bitrate = String.valueOf(Integer.parseInt(bitrate)/1000);
					String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if (strDuration != null)
						duration = Integer.parseInt(strDuration) /1000;
				}catch (SecurityException e) {
					RadioHelper.persistFolderAccess(context, treeUri);
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
			        retriever.release();
				}
			}

			channelname = RadioHelper.getChannelTitle(context, fn[0]);
			channelname = channelname.replace(".mp3", "");
			viewHolder.title.setText(channelname);

			if (bitrate == null) bitrate = "64"; // no bitrate tag
			// no duration in the metadata: estimate it from the file size and the bitrate
			if (duration <= 0) {
				// Each case divides kilobytes by the bitrate over 8, which is the kilobytes
				// written per second. At "128", 1600000 bytes gives 1600 / 16 = 100 s. Integer
				// division runs first, so Math.round changes nothing. The default divides by 8,
				// which matches 64 kbps.
				switch (bitrate) {
				case "32":
					duration = Math.round(item.length/1000/4);
					break;
				case "96":
					duration = Math.round(item.length/1000/12);
					break;
				case "128":
					duration = Math.round(item.length/1000/16);
					break;
				case "160":
					duration = Math.round(item.length/1000/20);
					break;
				case "192":
					duration = Math.round(item.length/1000/24);
					break;
				default:
					duration = Math.round(item.length/1000/8);
					break;
				}
			}
			// Splits seconds into hours, minutes and seconds. For example, 3725 s gives t = 62, so
			// h = 1, min = 2 and sec = 5.
			long t = duration / 60;
			long sec=Math.round(duration % 60); 
			long h = t/60;
			long min=Math.round(t%60); 
			long l = item.length / 1024;
			String dateinfo;
			// Files under 1 MiB are shown in K, larger ones in M with one decimal. For example,
			// 1572864 bytes gives 1536 K, shown as 1.5M.
			if (l < 1024)
				dateinfo = String.format("%tF %<tR (%02d:%02d:%02d - %,dK)", item.recordTime, h, min, sec, l);
			else
				dateinfo = String.format("%tF %<tR (%02d:%02d:%02d - %,.1fM)", item.recordTime, h, min, sec, l / 1024.0);

			viewHolder.subtitle.setText(dateinfo);
			// The bitrate is shown in kilobits with a "k" suffix, such as "128k".
			viewHolder.bitrate.setText(String.format("%sk", bitrate));
		} catch (Exception ex) {
			// Any failure here, including a position past the list, is printed, and the row is
			// returned with whatever text it held before.
			ex.printStackTrace();
		}
        
		return vi;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	public static class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public TextView bitrate;
		
		/**
		 * The three TextViews are looked up once from recorderlistview_item.
		 */
		public ViewHolder(View vi) {
			this.title = (TextView) vi.findViewById(R.id.textviewTitle);
			this.subtitle = (TextView) vi.findViewById(R.id.textviewSubTitle);
			this.bitrate = (TextView) vi.findViewById(R.id.textviewBitrate);
		}
	}
}
