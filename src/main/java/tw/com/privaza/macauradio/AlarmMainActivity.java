/*
 * Lists the saved alarms, opens one for editing on tap, deletes it after a long-press
 * confirmation, and flips its on/off state from a row control. A button opens a screen for a new
 * alarm. loadAlarms reads every Alarm row into alarmItems and sorts it. setupListView binds a
 * fresh AlarmAdapter to that shared list, and both run on every onResume so changes made in other
 * screens show on return. The list is also carried across recreation under the "alarmItems" Bundle
 * key. After a delete or a state change, AlarmSettingActivity's cancel and schedule methods run so
 * scheduled alarms follow the table.
 */
package tw.com.privaza.macauradio;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import base.util.RadioHelper;

import app.alarm.FavoriteChannelDao;
import app.alarm.ThemeUtils;
import app.alarm.AlarmItem;
import app.prefs.RadioSettings;

import java.util.ArrayList;
import java.util.Collections;

import tw.com.privaza.macauradio.controller.BaseChannel;

public class AlarmMainActivity extends AppCompatActivity {
	/**
	 * Used by the row click handler inside AlarmAdapter. loadAlarms swaps in a new list object,
	 * and the adapter reads alarmItems through the field, so a later notifyDataSetChanged shows
	 * the new rows.
	 */
	public static void reloadAlarms(AlarmMainActivity instance) {
		instance.loadAlarms();
	}

	public ListView alarmListView = null;
	/**
	 * Shared by the adapter, both list listeners and state saving; positions in it are the list
	 * positions on screen.
	 */
	public ArrayList<AlarmItem> alarmItems = null;
	public AlarmAdapter adapter = null;

	/**
	 * Takes a View to match the click-handler signature and starts AlarmSettingNewActivity with no
	 * extras, unlike row taps, which pass "_id".
	 */
	public void fab_insert(View view) {
		startActivity(new Intent(AlarmMainActivity.this, AlarmSettingNewActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks it up.
		ThemeUtils.applyActivityTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_main);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true); // Actionbar Back
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeAsUpIndicator(null); // remove drawer icon

		alarmListView = (ListView) findViewById(R.id.listViewAlarm);

		// On recreation the list comes from the Bundle instead of a query, but onResume still runs
		// loadAlarms, so the restored copy only lasts until then.
		if (savedInstanceState != null) {
			alarmItems = (ArrayList<AlarmItem>) savedInstanceState.getSerializable("alarmItems");
		} else {
			loadAlarms();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// respond to menu item action bar back
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads the same key that onSaveInstanceState writes, before super restores the views.
		alarmItems = (ArrayList<AlarmItem>) savedInstanceState.getSerializable("alarmItems");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Alarms refer to a favorite channel by channelId, so with no favorites a toast is
			// shown and the screen closes. Errors from the lookup are only printed and leave the
			// screen open, and loading below still runs after finish().
			if (FavoriteChannelDao.getAllFavorites(getApplicationContext()).size() == 0) {
				RadioApplication.showCenteredToastRes(getApplication(), R.string.activity_alarm_must_favoritechannel);
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		loadAlarms();
		setupListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("alarmItems", alarmItems);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Columns are read by position: 0 is the int id, 1 to 9 are strings in the order assigned
	 * below, and 10 is the long createDate, so this depends on the table's column order. A read
	 * error ends the loop but keeps the rows read so far, and the finally block closes cursor and
	 * database either way.
	 */
	public final void loadAlarms() {
		alarmItems = new ArrayList<AlarmItem>();
		SQLiteDatabase db = RadioHelper.openAlarmDatabase(getApplicationContext());
		Cursor c = db.rawQuery("Select * from Alarm", null);
		try {
			while (c.moveToNext()) {
				AlarmItem item = new AlarmItem();
				item.alarmId = c.getInt(0);
				item.hour = c.getString(1);
				item.minute = c.getString(2);
				item.week = c.getString(3);
				item.channelId = c.getString(4);
				item.state = c.getString(5);
				item.wifiEnabled = c.getString(6);
				item.recorderEnabled = c.getString(7);
				item.playTimes = c.getString(8);
				item.volume = c.getString(9);
				item.createDate = c.getLong(10);

				alarmItems.add(item);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null && c.isClosed() == false) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
		}

		// Relies on AlarmItem's own ordering, and the click handlers index by position into this
		// sorted order.
		Collections.sort(alarmItems);
	}

	public final void setupListView() {
		adapter = new AlarmAdapter();
		alarmListView.setAdapter(adapter);
		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent(AlarmMainActivity.this, AlarmSettingActivity.class);
				// Position i indexes alarmItems directly because the adapter shows that list in
				// the same order.
				intent.putExtra("_id", alarmItems.get(i).alarmId);
				startActivity(intent);
			}
		});
		alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				int currentTheme = ThemeUtils.getDialogTheme(AlarmMainActivity.this);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AlarmMainActivity.this, currentTheme);
				dialogBuilder.setTitle(R.string.app_name);
				dialogBuilder.setIcon(R.drawable.question);
				AlarmItem item = alarmItems.get(position);
				// Hour and minute are parsed to ints for zero padding, e.g. "7" and "5" give
				// "07:05". Non-numeric text throws NumberFormatException.
				dialogBuilder.setMessage(String.format("%02d:%02d%n%n%s", Integer.parseInt(item.hour), Integer.parseInt(item.minute), getResources().getString(R.string.alarm_delete_message)));
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons share this listener, so only the positive button does
						// anything. The item is fetched again by position when the button is
						// clicked.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							AlarmItem alarmItem = alarmItems.get(position);
							alarmItems.remove(alarmItem);

							String[] alarmCategories = getResources().getStringArray(R.array.alarmCategory);
							// All repeating alarms for the category array are cancelled before the
							// row is deleted. scheduleNextAlarm runs only after the delete, so it
							// sees the table without this row.
							AlarmSettingActivity.cancelAllAlarms(getApplicationContext(), alarmCategories);

							long result = 0;
							SQLiteDatabase db = null;
							try {
								db = RadioHelper.openAlarmDatabase(getApplicationContext());
								result = db.delete("Alarm", "_id=?", new String[] {String.valueOf(alarmItem.alarmId)});
								// The result is the count of deleted rows and is only printed.
								System.out.println("alarm delete result:" + result);
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								if (db != null) {
									db.close();
								}
							}

							// Re-sorts and redraws. A new adapter is built only if none exists
							// yet.
							Collections.sort(alarmItems);
							if (adapter == null) {
								setupListView();
							} else {
								adapter.notifyDataSetChanged();
							}

							AlarmSettingActivity.scheduleNextAlarm(getApplicationContext(), alarmCategories);
						}
					}
				};
				dialogBuilder.setNegativeButton(android.R.string.no, listener);
				dialogBuilder.setPositiveButton(android.R.string.yes, listener);
				dialogBuilder.show();

				return true;
			}
		});
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		alarmItems = (ArrayList<AlarmItem>) savedInstanceState.getSerializable("alarmItems");
		super.onRestoreInstanceState(savedInstanceState, persistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		outState.putSerializable("alarmItems", alarmItems);
		super.onSaveInstanceState(outState, outPersistentState);
	}

	/**
	 * Every method reads the outer alarmItems field, so replacing that list and calling
	 * notifyDataSetChanged refreshes the rows. getItemId returns the position, not alarmId.
	 */
	public class AlarmAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return alarmItems.size();
		}

		@Override
		public Object getItem(int position) {
			return alarmItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View targetView = null;

			ViewHolder holder = null;
			// A row view is inflated only when none is recycled. Its child views are cached in a
			// ViewHolder tag so recycled rows skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				targetView = getLayoutInflater().inflate(R.layout.alarmlistview_item, null);
				holder.memo = (TextView) targetView.findViewById(R.id.textviewAlarmMemo);
				holder.time = (TextView) targetView.findViewById(R.id.textviewAlarmTime);
				holder.channelName = (TextView) targetView.findViewById(R.id.textviewChannelName);
				holder.repeat = (TextView) targetView.findViewById(R.id.textviewRepeat);
				holder.icon = (ImageView) targetView.findViewById(R.id.imageviewAlarm);
				holder.toggle = targetView.findViewById(R.id.switchAlarm);
				holder.stateLayout = targetView.findViewById(R.id.alarmStateLayout);
				targetView.setTag(holder);
			} else {
				targetView = convertView;
				holder = (ViewHolder) targetView.getTag();
			}
			AlarmItem item = alarmItems.get(position);
			// The listener is cleared so the setChecked calls below can't fire one left on a
			// recycled row.
			holder.toggle.setOnCheckedChangeListener(null);

			holder.memo.setText(R.string.alarm_listitem_title);
			holder.time.setText(String.format("%02d:%02d", Integer.parseInt(item.hour), Integer.parseInt(item.minute)));

			// The channel name comes from the favorites by channelId. A missing channel, or one
			// with no name, shows the favorite_remove_alarm_fail text instead.
			BaseChannel baseChannel = FavoriteChannelDao.getFavoriteChannel(getApplicationContext(), item.channelId);
			if (baseChannel == null || baseChannel.getChannelName() == null) {
				holder.channelName.setText(R.string.favorite_remove_alarm_fail);
			} else {
				holder.channelName.setText(baseChannel.getChannelName());
			}

			final String[] alarmCategories = getResources().getStringArray(R.array.alarmCategory);
			String weekDesc;
			// A null or blank week means a one-time alarm. Otherwise brackets are stripped, e.g.
			// "[K0, K2]" becomes "K0, K2". Each alarmCategory key, index 0 through 6 for Monday
			// through Sunday, is then replaced by its localized day name.
			if (item.week == null || item.week.trim().length() == 0) {
				holder.repeat.setText(R.string.activity_alarm_alarm_playonce_desc);
			} else {
				weekDesc = item.week.toString().replace("[", "").replace("]", "");

				// replace the stored day keys with localized day names
				Resources r = getResources();
				if (weekDesc.contains(alarmCategories[0])) {
					weekDesc = weekDesc.replace(alarmCategories[0], r.getString(R.string.activity_alarm_mon));
				}
				if (weekDesc.contains(alarmCategories[1])) {
					weekDesc = weekDesc.replace(alarmCategories[1], r.getString(R.string.activity_alarm_tue));
				}
				if (weekDesc.contains(alarmCategories[2])) {
					weekDesc = weekDesc.replace(alarmCategories[2], r.getString(R.string.activity_alarm_wed));
				}
				if (weekDesc.contains(alarmCategories[3])) {
					weekDesc = weekDesc.replace(alarmCategories[3], r.getString(R.string.activity_alarm_thu));
				}
				if (weekDesc.contains(alarmCategories[4])) {
					weekDesc = weekDesc.replace(alarmCategories[4], r.getString(R.string.activity_alarm_fri));
				}
				if (weekDesc.contains(alarmCategories[5])) {
					weekDesc = weekDesc.replace(alarmCategories[5], r.getString(R.string.activity_alarm_sat));
				}
				if (weekDesc.contains(alarmCategories[6])) {
					weekDesc = weekDesc.replace(alarmCategories[6], r.getString(R.string.activity_alarm_sun));
				}

				// The day list sits between two fixed phrases with single spaces, e.g. "part1 Mon,
				// Wed part2".
				weekDesc = String.format("%s %s %s", r.getString(R.string.activity_alarm_alarm_everyweek_part1), weekDesc, r.getString(R.string.activity_alarm_alarm_everyweek_part2));
				holder.repeat.setText(weekDesc);
			}

			// Boolean.parseBoolean is true only for "true" (any case), so null or any other stored
			// text shows as disabled.
			if (!Boolean.parseBoolean(item.state)) {
				int currentTheme = RadioSettings.getCurrentTheme(getApplicationContext());
				int color_id = R.color.alarm_disable_textcolor;
				// Theme 0 uses the day colors and any other value the night colors. Disabled rows
				// use one color for all text, while enabled rows give the time its own color.
				if (currentTheme == 0) {
					color_id = R.color.alarm_disable_textcolor;
				} else {
					color_id = R.color.alarm_disable_textcolor_night;
				}
				int textColor = getResources().getColor(color_id);

				holder.memo.setTextColor(textColor);
				holder.channelName.setTextColor(textColor);
				holder.time.setTextColor(textColor);
				holder.repeat.setTextColor(textColor);
				holder.icon.setImageResource(R.drawable.alarm_disable);
				holder.toggle.setChecked(false);
				// The tag carries the id and category array so the click handler can work from the
				// switch alone, without the row position.
				AlarmTag tag = new AlarmTag(item.alarmId, alarmCategories);
				holder.toggle.setTag(tag);
			} else {
				int currentTheme = RadioSettings.getCurrentTheme(getApplicationContext());
				int text_color_id = R.color.alarm_enabled_textcolor;
				int time_color_id = R.color.colorPrimary;
				if (currentTheme == 0) {
					text_color_id = R.color.alarm_enabled_textcolor;
					time_color_id = R.color.colorPrimary;
				} else {
					text_color_id = R.color.alarm_enabled_textcolor_night;
					time_color_id = R.color.colorAccentNight;
				}
				int textColor = getResources().getColor(text_color_id);
				int timeColor = getResources().getColor(time_color_id);

				holder.memo.setTextColor(textColor);
				holder.channelName.setTextColor(textColor);
				holder.time.setTextColor(timeColor);
				holder.repeat.setTextColor(textColor);
				holder.icon.setImageResource(R.drawable.alarm_enable);
				holder.toggle.setChecked(true);
				AlarmTag tag = new AlarmTag(item.alarmId, alarmCategories);
				holder.toggle.setTag(tag);
			}

			// The click is on the whole state layout, which must contain switchAlarm. The switch
			// is not flipped here; the new state is the opposite of isChecked, and the switch only
			// changes when the list is reloaded and redrawn.
			holder.stateLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View layoutView) {
					SwitchCompat toggle = (SwitchCompat) layoutView.findViewById(R.id.switchAlarm);
					final AlarmTag alarmTag = (AlarmTag)toggle.getTag();
					final int alarmId = alarmTag.alarmId;
					final String[] alarmCategories = alarmTag.categories;
					boolean toggleFlag = toggle.isChecked();
					String alarmState = "true";
					if (toggleFlag) {
						alarmState = "false";
					} else {
						alarmState = "true";
					}
					int dbResult = 0;
					SQLiteDatabase db = null;
					try {
						db = RadioHelper.openAlarmDatabase(getApplicationContext());
						ContentValues values = new ContentValues();
						values.put("alarmState", alarmState);
						System.out.println("updateAlarmItemState _id:" + alarmId);
						String whereClause = "_id=?";
						String[] whereArgs = { String.valueOf(alarmId) };
						dbResult = db.update("Alarm", values, whereClause, whereArgs);
						System.out.println("alarm update state result:" + dbResult);
					} catch (SQLiteConstraintException e) {
						e.printStackTrace();
						dbResult = -7;
					} finally {
						if (db != null) {
							db.close();
						}
					}

					// A positive count means the row changed. The list is reloaded and redrawn,
					// then alarms are cancelled and rescheduled from the stored row.
					if (dbResult > 0) {
						reloadAlarms(AlarmMainActivity.this);
						if (adapter == null) {
							setupListView();
						} else {
							adapter.notifyDataSetChanged();
						}

						AlarmSettingActivity.cancelAllAlarms(getApplicationContext(), alarmCategories);
						System.out.println("update alarm state success a");

						AlarmItem lastItem = RadioHelper.getAlarm(getApplicationContext(), alarmId);
						// lastItem's state decides the toast, and its createDate is passed to
						// showNextAlarmTime before scheduleNextAlarm runs.
						if (!Boolean.parseBoolean(lastItem.state)) {
							RadioApplication.showShortToastRes(getApplicationContext(), R.string.activity_alarm_alarm_remove_all);
						}

						AlarmSettingActivity.showNextAlarmTime(getApplicationContext(), alarmCategories, lastItem.createDate);
						AlarmSettingActivity.scheduleNextAlarm(getApplicationContext(), alarmCategories);
						System.out.println("update alarm state success b");

					} else {
						System.out.println("update alarm state fail");
					}

				}
			});
			return targetView;
		}
	}

	/**
	 * Caches one row's child views. stateLayout's type means the alarmStateLayout element must be
	 * a TableLayout, or the assignment throws ClassCastException.
	 */
	public static class ViewHolder {
		public TextView memo;
		public TextView channelName;
		public TextView time;
		public TextView repeat;
		public ImageView icon;
		public SwitchCompat toggle;
		public TableLayout stateLayout;
	}

	/**
	 * An inner class, so each tag also holds a reference to the activity. It keeps the alarm id
	 * and category array that the state click handler needs.
	 */
	public class AlarmTag {
		public int alarmId;
		public String[] categories;
		public AlarmTag(int alarmId, String[] categories) {
			this.alarmId = alarmId;
			this.categories = categories;
		}
	}
}
