/*
 * Creates and upgrades the SQLite database radioChannel.db3 at version 6. The channel list is kept
 * in RadioChannel and saved favorites in FavoriteChannel.
 */
package app.stream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class RadioChannelDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "radioChannel.db3";
	private static final int DATABASE_VERSION = 6;
	
	public RadioChannelDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + "RadioChannel" + "(_id INTEGER primary key AUTOINCREMENT,CountryCode nvarchar(10),CategoryName nvarchar(60),ChannelID nvarchar(30) unique,ChannelName nvarchar(255),ChannelMMS nvarchar(255),ChannelType nvarchar(1))");
		db.execSQL("create index categoryNameIdx on "+ "RadioChannel" + "(CategoryName)");
		// ChannelID is unique through both the column constraint and this named index. onUpgrade
		// creates the same index for databases from version 5 or older.
		db.execSQL("create unique index channelIdUIdx on "+ "RadioChannel" + "(ChannelID)");		
		// FavoriteChannel keys rows by ChannelID with no autoincrement id, so each channel can be
		// stored as a favorite only once.
		db.execSQL("create table " + "FavoriteChannel" + "(CountryCode nvarchar(10),CategoryName nvarchar(60),ChannelID nvarchar(30) primary key,ChannelName nvarchar(255),ChannelMMS nvarchar(255),ChannelType nvarchar(1),LST_Update datetime default '2015-04-01 23:56')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade from version 3 or older adds LST_Update. The error is swallowed, so a column
		// that already exists does not abort the upgrade.
		if (oldVersion <= 3) {
			try {
				db.execSQL("alter table "+"FavoriteChannel"+" add column LST_Update datetime default '2015-04-01 23:56'");
			} catch (SQLiteException e) {}
		}
		if (oldVersion <= 5) {
			// "if not exists" lets this run on databases that already have the index. Building it
			// needs the existing RadioChannel rows to have distinct ChannelID values.
			db.execSQL("create unique index if not exists channelIdUIdx on "+ "RadioChannel" + "(ChannelID)");
		}
	}

}
