/*
 * Stores a set of channel IDs in a private SQLite file whose one table has ChannelID as its only
 * column and primary key. openDatabase makes sure the table exists and returns an open handle that
 * the caller must close. insertChannel and deleteAllChannels write through a handle they are
 * given, while loadChannels opens, reads and closes its own. Most errors are printed rather than
 * thrown.
 */
package app.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

public class ChannelDatabase {

    public final static String CHANNEL_PROGRAM_TABLE_NAME = "ChannelProgram";
    public static SQLiteDatabase openDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("radioChannel.db3", Context.MODE_PRIVATE, null);
            // The table is created on a separate handle that the finally block closes, and a
            // failure here is only printed.
            db.execSQL("create table if not exists "+CHANNEL_PROGRAM_TABLE_NAME+"(ChannelID nvarchar(30) primary key)");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // A second, fresh handle is returned and left open for the caller to close.
        return context.openOrCreateDatabase("radioChannel.db3",Context.MODE_PRIVATE,null);
    }
    public static void insertChannel(SQLiteDatabase db, String channelID) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("ChannelID", channelID);
            // Because ChannelID is the primary key, inserting an ID that is already stored adds no
            // row.
            db.insert(CHANNEL_PROGRAM_TABLE_NAME, "", cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void deleteAllChannels(SQLiteDatabase db) {
        try {
            // Removes every row but keeps the table, so later inserts need no new openDatabase
            // call.
            db.execSQL("delete from "+CHANNEL_PROGRAM_TABLE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds stored IDs to channelIds without clearing it first; on any error the set keeps whatever
     * was already read.
     */
    public static void loadChannels(Context context, HashSet<String> channelIds) {
        SQLiteDatabase db = null;
        Cursor cr = null;
        try {
            db = openDatabase(context);
            cr = db.rawQuery("select * from " + CHANNEL_PROGRAM_TABLE_NAME , null);
            while(cr.moveToNext()) {
                // Column 0 is ChannelID, the table's only column.
                channelIds.add(cr.getString(0));
            }
        } catch(Exception exc) {
            exc.printStackTrace();
        } finally {
            if (cr != null && (!cr.isClosed())) {
                cr.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
