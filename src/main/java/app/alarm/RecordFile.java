package app.alarm;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A recording listed by name. Sorting is newest first, using the time in the file name or the
 * modified time.
 */
public class RecordFile implements Parcelable, Serializable, Comparable {

    public String fileName;
    public long length;
    public int iconId;
    // Uri is not Serializable; a list restored from saved state is reloaded on resume
    public transient Uri fileUri = null;
    public Calendar recordTime;

    public RecordFile(String fileName, long length, Integer iconId, long lastModified, Context context) {
        this.fileName = fileName;
        this.length = length;
        this.iconId = iconId;
        parseTime(lastModified);
    }

    public static void addRecordFile(ArrayList<RecordFile> list, String fileName, long length, Uri fileUri, Integer iconId, long lastModified, Context context) {
        // Only files ending in .mp3 are listed.
        if(fileName.endsWith(".mp3"))
            list.add(new RecordFile(fileName, length, fileUri, iconId, lastModified, context));
    }

    public RecordFile(String fileName, long length, Uri fileUri, Integer iconId, long lastModified, Context context) {
        this.fileName = fileName;
        this.length = length;
        this.fileUri = fileUri;
        this.iconId = iconId;
        parseTime(lastModified);
    }

    /**
     * Reads the time from the second "_" field when it has 12 or more digits (yyyyMMddHHmm[ss], with
     * the month stored 0-based). Any other form uses lastModified.
     */
    public void parseTime(long lastModified){
        try{
            recordTime = Calendar.getInstance();
            String times[] = fileName.split("_");
            if(times.length >= 2){
                String timeText = times[1].replace(".mp3","");
                if(timeText.length() >= 12){
                    int year = Integer.parseInt(timeText.substring(0,4));
                    int month = Integer.parseInt(timeText.substring(4,6)) - 1;
                    int date = Integer.parseInt(timeText.substring(6,8));
                    int hour = Integer.parseInt(timeText.substring(8,10));
                    int minute = Integer.parseInt(timeText.substring(10,12));
                    // the names RecordStorage makes also carry the seconds
                    int second = timeText.length() >= 14 ? Integer.parseInt(timeText.substring(12,14)) : 0;
                    recordTime.set(year, month, date, hour, minute, second);
                    recordTime.set(Calendar.MILLISECOND, 0);
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // the file name carries no usable time
        recordTime.setTimeInMillis(lastModified);
    }

    @Override
    public int compareTo(Object another) {
        RecordFile other = (RecordFile) another;
        // Negated so that sorting puts the newest recording first.
        return -this.recordTime.compareTo(other.recordTime);
    }

    @Override
    public String toString() {
        return this.fileName;
    }

    /**
     * The name, icon and record time are carried through a Parcel. length and fileUri stay at
     * their defaults.
     */
    private RecordFile(Parcel in) {
        fileName = in.readString();
        iconId = in.readInt();
        recordTime = Calendar.getInstance();
        recordTime.setTimeInMillis(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeInt(iconId);
        dest.writeLong(recordTime.getTimeInMillis());
    }

    public static final Creator<RecordFile> CREATOR = new Creator<RecordFile>(){
        @Override
        public RecordFile createFromParcel(Parcel in) {return new RecordFile(in);}
        @Override
        public RecordFile[] newArray(int size) {return new RecordFile[size];}
    };
}
