package lib.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store, kept in the SharedPreferences file given by name. Writes use
 * commit(), so a read right after a write sees the new value. The put methods write, the get
 * methods read with a default.
 */
public class BasePrefs {

	public final SharedPreferences preferences;

	public BasePrefs(Context context, String name, int version) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	// Stored as an int; the short getters of RadioSettings read it back with getInt.
	public void putShort(String key, short value) {
		putInt(key, value);
	}

	public void put(String key, String value) {
		putString(key, value);
	}

	public void put(String key, int value) {
		putInt(key, value);
	}

	public void put(String key, long value) {
		putLong(key, value);
	}

	public void put(String key, boolean value) {
		putBoolean(key, value);
	}

	public int get(String key, int defValue) {
		return getInt(key, defValue);
	}

	public boolean get(String key, boolean defValue) {
		return getBoolean(key, defValue);
	}

}
