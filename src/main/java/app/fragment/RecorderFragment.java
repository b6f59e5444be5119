/*
 * Lists saved recordings, plays one when it is tapped, and offers delete, share and rename through
 * a long-press context menu. The adapter holds the file list plus either a folder or a storage
 * tree URI; a stored path state of 1 selects plain File access on the folder, and any other value
 * selects DocumentFile access through the tree URI. onCreate builds the adapter and a Handler,
 * onViewCreated restores and attaches the list, onResume reloads it, and onSaveInstanceState
 * stores items and location. Delete and rename ask the Handler to show a progress dialog, do their
 * work 200 ms later, and then ask it to dismiss the dialog.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.alarm.ThemeUtils;
import app.stream.RecordingListAdapter;
import app.prefs.RadioSettings;

import base.util.RadioHelper;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import tw.com.privaza.macauradio.R;
import tw.com.privaza.macauradio.RadioApplication;
import tw.com.privaza.macauradio.controller.NetworkChangeReceiver;

public class RecorderFragment extends BaseFragment
  implements AdapterView.OnItemClickListener
{
  /**
   * Assigned in onCreateView and used by onViewCreated, which runs after it.
   */
  public ListView listView = null;
  /**
   * Owns the rows and the folder or tree URI that every file operation here resolves names
   * against.
   */
  public RecordingListAdapter adapter = null;
  /**
   * Rebuilt on each context-menu selection, so the Handler's show and dismiss messages act on the
   * dialog of the latest action.
   */
  public ProgressDialog progressDialog = null;
  /**
   * Created on the looper of onCreate's thread, so delayed file work and dialog changes run in
   * order on that thread.
   */
  public Handler handler = null;
  /**
   * Set by the delete action from File.delete or DocumentFile.delete, and read right after to
   * decide whether the row is removed.
   */
  public boolean deleted = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_recorder, container, false);
    try
    {
      this.listView = (ListView)view.findViewById(R.id.listView_filelist);
      this.listView.setOnItemClickListener(this);
      // Lets the list filter rows by typed text.
      this.listView.setTextFilterEnabled(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A retained instance keeps the adapter and Handler when the activity is recreated, which is
    // why onViewCreated and onResume only build a new adapter when none exists or it has no items.
    setRetainInstance(true);
    adapter = new RecordingListAdapter(requireContext());

    handler = new Handler(Looper.myLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        // Message 100 shows the progress dialog and 101 dismisses it; these codes are separate
        // from the context-menu item ids that reuse 101.
        switch (msg.what)
        {
        case 100:
          progressDialog.show();
          break;
        case 101:
          progressDialog.dismiss();
          break;
        }
      }
    };
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The keys fileList, path and uriPath are read back in onViewCreated; folder and treeUri are
    // written only when set, so a restore may yield null for either.
    outState.putSerializable("fileList", adapter.items);
    if (adapter.folder != null)
      outState.putSerializable("path", adapter.folder);

    if (adapter.treeUri != null)
      outState.putParcelable("uriPath", adapter.treeUri);
    System.out.println("onSaveInstanceState-RecorderFragment");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Recording names carry the channel id before the first underscore, so a name like
    // ch1_0930.mp3 gives parts[0] "ch1" for the title lookup and for the saved play info.
    String fileName = adapter.items.get(position).fileName;
    try
    {
      String[] parts = fileName.split("_");
      // Saved position, duration, recorder flag and reconnection count are all reset before
      // playback, so the new item starts from zero and not from a previous stream's state.
      RadioSettings.setMpRecPosition(requireContext(), 0L);
      RadioSettings.getStore(requireContext()).putInt("mpDuration", 0);
      RadioSettings.setRecorderOn(requireContext(), false);
      RadioSettings.setReconnectionCount(requireContext(), 0);

      String title = RadioHelper.getChannelTitle(requireContext(), parts[0]);

      // Path state 1 stores an absolute File path for the player; otherwise only the bare name is
      // stored.
      if (RadioSettings.getRecorderPathState(requireContext()) == 1)
      {
        File temp = new File(adapter.folder, fileName);
        // The appended musical note is added to the channel title to form the stored title.
        RadioSettings.savePlayInfo(requireContext(), "R", temp.getAbsolutePath(), title + "\u266A", "R", parts[0]);
      }
      else
      {
        RadioSettings.savePlayInfo(requireContext(), "R", fileName, title + "\u266A", "R", parts[0]);
      }

      try
      {
        // A pending delayed task is removed so it cannot run against the new play info; if no main
        // Handler exists yet, one is created on this thread for later posts.
        if (RadioApplication.mainHandler != null && RadioApplication.delayedTask != null)
          RadioApplication.mainHandler.removeCallbacks(RadioApplication.delayedTask);
        else if (RadioApplication.mainHandler == null)
          RadioApplication.mainHandler = new Handler(Looper.myLooper());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // Playback is started with a 500 ms delay after the play info above has been saved.
      NetworkChangeReceiver.startRadio(requireContext(), 500);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    try
    {
      if (adapter == null)
        adapter = new RecordingListAdapter(requireContext());
      // Reloading on every resume picks up recordings added, renamed or deleted while the fragment
      // was hidden.
      adapter.loadRecordings();
      adapter.notifyDataSetChanged();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    try
    {
      // A saved bundle replaces the adapter's items and location with the stored ones; a failed
      // cast only logs and leaves the fields as they were.
      if (savedInstanceState != null)
      {
        if (adapter == null)
          adapter = new RecordingListAdapter(requireContext());
        try
        {
          adapter.items = (ArrayList)savedInstanceState.getSerializable("fileList");
          adapter.folder = (File)savedInstanceState.getSerializable("path");
          adapter.treeUri = (Uri)savedInstanceState.getParcelable("uriPath");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        System.out.println("-------------savedInstanceState RecorderFragment");
      }
      try
      {
        // An empty or missing list is treated as not loaded, so a fresh adapter is built and
        // loaded before it is attached.
        if (adapter.items == null || adapter.items.size() == 0)
        {
          adapter = new RecordingListAdapter(requireContext());
          adapter.loadRecordings();
        }
        listView.setAdapter(adapter);
      }
      catch (NullPointerException e)
      {
        // Fallback when the null checks above still hit a null: a new adapter is loaded and
        // attached anyway.
        adapter = new RecordingListAdapter(requireContext());
        adapter.loadRecordings();
        listView.setAdapter(adapter);
        e.printStackTrace();
      }

      listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
      {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
          // Item ids 101, 102 and 103 must match the cases in onContextItemSelected: delete, share
          // and rename.
          menu.add(0, 101, 1, R.string.recorder_delete_title);
          menu.add(0, 102, 2, R.string.share_music_file_title);
          menu.add(0, 103, 3, R.string.rename_context_recorder);
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Menus not raised by a list row leave this fragment and return false so other handlers may
    // take the selection.
    if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo))
      return false;

    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    final int theme = ThemeUtils.getDialogTheme(requireContext());
    // The dialog is only built here and shown later through Handler message 100 from the delete or
    // rename confirm button.
    progressDialog = new ProgressDialog(requireContext(), theme);
    progressDialog.setTitle(R.string.app_name);
    progressDialog.setIcon(R.mipmap.ic_launcher);
    progressDialog.setMessage(getString(R.string.dialog_please_wait));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    switch (item.getItemId())
    {
    case 101:
      // While recording, the recorder's stored name is URL-decoded and compared by suffix: if it
      // ends with the selected row's name, that file is being written now, so a hint is shown and
      // nothing is deleted.
      boolean recording = RadioSettings.isRecorderOn(requireContext());
      if (recording)
      {
        String fName = adapter.items.get(info.position).fileName;
        String filename = RadioSettings.getRecorderFileName(requireContext());
        try
        {
          filename = URLDecoder.decode(filename, "UTF-8");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        System.out.println("org: " + fName);
        System.out.println("rec: " + filename);

        if (filename.endsWith(fName))
        {
          RadioApplication.showLongToastRes(requireContext(), R.string.after_rename_hint);
          return true;
        }
      }

      new AlertDialog.Builder(requireContext(), theme).setCancelable(false).setIcon(R.mipmap.ic_launcher).setTitle(getString(R.string.app_name))
          .setMessage(R.string.alarm_delete_message).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          }).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Message 100 shows the spinner first, and the 200 ms delay lets it appear before
              // the file work runs on the same looper.
              handler.sendEmptyMessage(100);
              handler.postDelayed(new Runnable()
              {
                @Override
                public void run()
                {
                  try
                  {
                    File temp;
                    // In folder mode the path is scanned so the media store learns of the file
                    // before it is deleted.
                    if (RadioSettings.getRecorderPathState(requireContext()) == 1)
                    {
                      temp = new File(adapter.folder, adapter.items.get(info.position).fileName);
                      MediaScannerConnection.scanFile(requireContext(), new String[] { temp.getAbsolutePath() },
                          null, null);
                      deleted = temp.delete();
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                      // The persisted read and write grant on the tree must exist before
                      // DocumentFile can find and delete a child; a missing grant or a null lookup
                      // throws and is caught below.
                      requireContext().getContentResolver().takePersistableUriPermission(
                          adapter.treeUri,
                          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                      DocumentFile file = DocumentFile.fromTreeUri(requireContext(), adapter.treeUri);
                      DocumentFile f = file.findFile(adapter.items.get(info.position).fileName);
                      deleted = f.delete();
                    }
                    else
                    {
                      // the finally block still dismisses the progress dialog
                      return;
                    }

                    // The saved playback position is reset, and the row removed, only when the
                    // delete succeeded.
                    if (deleted)
                    {
                      System.out.println("delete: " + deleted);
                      RadioSettings.setMpRecPosition(requireContext(), 0L);
                      adapter.items.remove(info.position);
                      adapter.notifyDataSetChanged();
                    }
                  }
                  catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                  finally
                  {
                    // Dismissal is posted as message 101 from finally, so the spinner closes after
                    // a success, a failure or the early return.
                    handler.post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        handler.sendEmptyMessage(101);
                      }
                    });
                  }
                }
              }, 200);
            }
          }).show();
      break;
    case 102:
      {
        Uri contentUri = null;
        try
        {
          // The share URI follows the storage mode: a File-based URI for the folder, or the
          // document URI found by name inside the tree.
          if (RadioSettings.getRecorderPathState(requireContext()) == 1)
          {
            // From Android N on, a FileProvider content URI is built with the authority
            // "tw.com.privaza.macauradio.provider". Earlier versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
              File fw = new File(adapter.folder, adapter.items.get(info.position).fileName);
              contentUri = FileProvider.getUriForFile(getContext(),
                  "tw.com.privaza.macauradio.provider", fw);
            }
            else
              contentUri = Uri.fromFile(new File(adapter.folder, adapter.items.get(info.position).fileName));
          }
          else
          {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(requireContext(), adapter.treeUri);
            DocumentFile fw = pickedDir.findFile(adapter.items.get(info.position).fileName);
            contentUri = fw.getUri();
          }

          // The chooser lets the user pick the target app; any failure, including a row that no
          // longer exists in the tree, falls to the catch and shows the share-failed toast.
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("audio/mp3");
          intent.putExtra(Intent.EXTRA_STREAM, contentUri);
          startActivity(Intent.createChooser(intent, requireContext().getString(R.string.share_title)));
        }
        catch (Exception e)
        {
          RadioApplication.showCenteredToastRes(requireContext(), R.string.share_recorder_fail_hint);
          e.printStackTrace();
        }
      }
      break;
    case 103:
      // Same guard as delete: the file currently being recorded cannot be renamed.
      boolean on = RadioSettings.isRecorderOn(requireContext());
      if (on)
      {
        String fileName = adapter.items.get(info.position).fileName;
        String filename = RadioSettings.getRecorderFileName(requireContext());
        try
        {
          filename = URLDecoder.decode(filename, "UTF-8");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        System.out.println("org: " + fileName);
        System.out.println("rec: " + filename);

        if (filename.endsWith(fileName))
        {
          RadioApplication.showLongToastRes(requireContext(), R.string.after_rename_hint);
          return true;
        }
      }

      final EditText text = new EditText(requireContext());
      try
      {
        String temp = adapter.items.get(info.position).fileName;
        try
        {
          // The edit box is prefilled with the part before the first underscore, with any .mp3
          // removed, so ch1_0930.mp3 shows "ch1" and song.mp3 shows "song".
          temp = temp.split("_")[0];
          temp = temp.replace(".mp3", "");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        text.setText(temp);
        // The whole prefilled text is selected, so typing replaces it.
        text.setSelection(0, temp.length());
        text.setMaxLines(1);
        text.setSingleLine();
        text.setSingleLine(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      new AlertDialog.Builder(requireContext(), theme).setCancelable(false).setIcon(R.mipmap.ic_launcher).setTitle(getString(R.string.app_name))
          .setMessage(R.string.rename_dialog_message).setView(text).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              handler.sendEmptyMessage(100);
              handler.postDelayed(new Runnable()
              {
                @Override
                public void run()
                {
                  // Hyphens and underscores are stripped, so " my-show_2 " becomes "myshow2"; with
                  // no underscore, playback's split takes the whole new name as its first part.
                  String newFileName = text.getText().toString().trim().replace("-", "").replace("_", "")
                      .trim();
                  System.out.println("newFileName: " + newFileName);
                  try
                  {
                    // an empty name would make a hidden ".mp3" that the list never shows
                    if (newFileName.isEmpty())
                      return;
                    boolean renamed = false;
                    DocumentFile docFile;
                    // Both storage modes append .mp3 to the cleaned name, so the result stays an
                    // mp3 in the same folder or tree.
                    if (RadioSettings.getRecorderPathState(requireContext()) == 1)
                    {
                      File temp = new File(adapter.folder, adapter.items.get(info.position).fileName);
                      File target = new File(adapter.folder, newFileName + ".mp3");
                      // A name that another recording already has is refused, so no file is
                      // replaced.
                      renamed = !target.exists() && temp.renameTo(target);
                      // Both paths are scanned: the old one leaves the media store, the new one
                      // joins it.
                      MediaScannerConnection.scanFile(requireContext(), new String[] { temp.getAbsolutePath(), target.getAbsolutePath() }, null, null);
                    }
                    else
                    {
                      DocumentFile pickedDir = DocumentFile.fromTreeUri(requireContext(), adapter.treeUri);
                      docFile = pickedDir.findFile(adapter.items.get(info.position).fileName);
                      // DocumentFile.renameTo may change the document's URI, so the row's stored
                      // URI is taken again from the renamed file.
                      renamed = docFile.renameTo(newFileName + ".mp3");
                      adapter.items.get(info.position).fileUri = docFile.getUri(); // update uri
                    }

                    // The list is reloaded from storage whether or not the rename succeeded, so
                    // rows match the files on disk.
                    if (adapter != null)
                    {
                      adapter.loadRecordings();
                      adapter.notifyDataSetChanged();
                    }

                    // Only a successful rename shows a toast; a failed one just leaves the
                    // reloaded list unchanged.
                    if (renamed)
                      RadioApplication.showShortToastRes(requireContext(), R.string.update_success);
                  }
                  catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                  finally
                  {
                    // Unlike delete, the dismiss message is sent directly, since this runs on the
                    // Handler's own looper.
                    handler.sendEmptyMessage(101);
                  }
                }
              }, 200);
            }
          }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          }).show();
      break;
    }
    // Every path that does not return true earlier reports the selection as not consumed.
    return false;
  }
}
