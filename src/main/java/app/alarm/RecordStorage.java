/*
 * Builds recording destinations. getRecordFolder and createRecordFile use a recorder folder under
 * the public Music directory, created as needed. For a custom path on KitKat Watch and later,
 * createSafRecordFile creates the file through the Storage Access Framework in the chosen tree.
 * Both creators store the new path or URI via RadioSettings.setRecorderFileName, and
 * clearSavedPath clears it.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import base.util.RadioHelper;

import app.prefs.RadioSettings;

import java.io.File;
import java.util.Calendar;

import tw.com.privaza.macauradio.R;

public class RecordStorage {

    public static int clientMessageId;
    public static int sdkVersion;
    public static String versionName;
    public static String timeZone;
    public static String clientMessage;
    public static String deviceUuid;
    public static String deviceCountry;
    public static String deviceLanguage;

    public static void clearSavedPath(Context context){
        RadioSettings.setRecorderFileName(context, null);
    }

    public static String getRecordFolder(Context context){
        // Path state 1 means the default Music folder. Any other value returns the stored custom
        // path, which createSafRecordFile reads as a tree URI string.
        if(RadioSettings.getRecorderPathState(context) == 1) {
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (!musicDir.exists()) musicDir.mkdir();
            File folder = new File(musicDir, context.getResources().getString(R.string.recorder_folder));
            if (!folder.exists()) folder.mkdir();
            return folder.getAbsolutePath();
        }else{
            return RadioSettings.getCustomRecorderPath(context);
        }
    }

    public static String createRecordFile(Context context){
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (!musicDir.exists()) musicDir.mkdir();
        File folder = new File(musicDir, context.getResources().getString(R.string.recorder_folder));
        if (!folder.exists()) folder.mkdir();
        // %<t reuses the same Calendar for each field, giving 14 digits in yyyyMMddHHmmss order.
        // Channel "Abc-1" at bitrate 64 yields "Abc_", then those digits, then "_64.mp3".
        String datePattern = "%tY%<tm%<td%<tH%<tM%<tS";
        String timeText = String.format(datePattern, Calendar.getInstance());
        int bitrate = RadioSettings.getRecorderBitrate(context);
        System.out.println(timeText);
        String suffix = "_" + timeText + "_" + bitrate + ".mp3";

        // Only the channel name text before its first '-' is used. This method always writes to
        // the Music folder, whatever the path state.
        File file = new File(folder, RadioSettings.getPlayChannelName(context).split("-")[0] + suffix);
        String filePath = file.getAbsolutePath();
        RadioSettings.setRecorderFileName(context, filePath);
        return filePath;
    }

    public static String createSafRecordFile(Context context){   //支持SAF的儲存路徑
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) return createRecordFile(context);
        if(RadioSettings.getRecorderPathState(context) == 1) return createRecordFile(context);
        String fpath = null;
        try {
            // The custom path is read as a document tree URI, and access to it is persisted before
            // a file is created in it.
            Uri recorderTreeUri = Uri.parse(RadioSettings.getCustomRecorderPath(context));
            RadioHelper.persistFolderAccess(context, recorderTreeUri);

            String datePattern = "%tY%<tm%<td%<tH%<tM%<tS";
            String timeText = String.format(datePattern, Calendar.getInstance());
            DocumentFile parent = DocumentFile.fromTreeUri(context, recorderTreeUri);
            String suffix = "_" + timeText + "_" + RadioSettings.getRecorderBitrate(context) + ".mp3";
            String newFileName = RadioSettings.getPlayChannelName(context).split("-")[0] + suffix;

            Uri uri = parent.createFile("audio/mp3", newFileName).getUri();
            fpath = uri.toString();
            RadioSettings.setRecorderFileName(context, fpath);

            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        }catch (Exception e){
            e.printStackTrace();
        }
        // Null when any step fails, such as an unreadable tree URI or a file that could not be
        // created.
        return fpath;
    }

}
