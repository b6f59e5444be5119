/*
 * Builds one alarm from a form and stores it. onCreate wires hourPicker to the hour (0–23) and
 * minutePicker to the minute (0–59), seven weekday checkboxes tagged with alarmCategory entries, the
 * state, Wi‑Fi and recorder checkboxes, play-time and volume seek bars, and a spinner over the
 * stored favorite channels. Weekday toggles keep selectedWeek and the repeat description in step.
 * The save menu item packs the form into an AlarmItem, rejects duplicates, then cancels and
 * re-registers alarms through AlarmSettingActivity before closing. selectedWeek, weekChoiceFlag
 * and the favorites list are carried across recreation in the instance-state bundle.
 */
package tw.com.privaza.macauradio;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import base.util.RadioHelper;

import app.fragment.NewAlarmPlayTimeSeekListener;
import app.fragment.NewAlarmVolumeSeekListener;
import app.fragment.StateClickListener;
import app.fragment.WifiClickListener;
import app.fragment.RecorderClickListener;
import app.alarm.FavoriteChannelDao;
import app.alarm.ThemeUtils;
import app.alarm.AlarmItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

import tw.com.privaza.macauradio.controller.BaseChannel;
import tw.com.privaza.macauradio.controller.FavoriteChannel;

public class AlarmSettingNewActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener,
		NumberPicker.Formatter, NumberPicker.OnScrollListener, CompoundButton.OnCheckedChangeListener {
	public NumberPicker hourPicker;
	public NumberPicker minutePicker;

	/**
	 * Entries 0 to 6 serve as the Monday-to-Sunday checkbox tags. They are what selectedWeek
	 * holds, and onCheckedChanged looks for them in the description text.
	 */
	public String[] alarmCategory = null;

	public CheckBox checkBoxState = null;
	public CheckBox checkBoxNeedWifi = null;
	public CheckBox checkBoxNeedRec = null;

	public CheckBox checkBoxMon;
	public CheckBox checkBoxTue;
	public CheckBox checkBoxWed;
	public CheckBox checkBoxThu;
	public CheckBox checkBoxFri;
	public CheckBox checkBoxSat;
	public CheckBox checkBoxSun;

	public TextView textViewPlayTime;
	public SeekBar seekBarPlayTime;

	public TextView textViewVolume;
	public SeekBar seekBarVolume;

	public TextView textViewDesc;

	public Spinner spinnerStation;

	public Calendar calendar = Calendar.getInstance();

	public boolean weekChoiceFlag = false;

	public ArrayList<FavoriteChannel> favoriteChannels = null;
	/**
	 * A TreeSet keeps the tags unique and sorted by string order, not weekday order. Its
	 * toString() becomes the stored week value.
	 */
	public TreeSet<String> selectedWeek = new TreeSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyActivityTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alarm_setting_new);

		alarmCategory = getResources().getStringArray(R.array.alarmCategory);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeAsUpIndicator(null);

		hourPicker = (NumberPicker) findViewById(R.id.monthNumberPicker);
		hourPicker.setFormatter(this);
		hourPicker.setOnValueChangedListener(this);
		hourPicker.setOnScrollListener(this);
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		// Both pickers start at the current hour and minute of the calendar taken when the
		// activity was created.
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		hourPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 禁止弹出软键盘

		minutePicker = (NumberPicker) findViewById(R.id.dayNnumberPicker);
		minutePicker.setFormatter(this);
		minutePicker.setOnValueChangedListener(this);
		minutePicker.setOnScrollListener(this);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 禁止弹出软键盘

		checkBoxState = (CheckBox) findViewById(R.id.alarm_checkbox_state);
		textViewDesc = (TextView) findViewById(R.id.textViewRepeatDesc);
		checkBoxState.setOnClickListener(new StateClickListener(this));

		checkBoxNeedWifi = (CheckBox) findViewById(R.id.auto_wifi_checkBox);
		checkBoxNeedWifi.setOnClickListener(new WifiClickListener(this));

		checkBoxNeedRec = (CheckBox) findViewById(R.id.auto_recorder_checkBox);
		checkBoxNeedRec.setOnClickListener(new RecorderClickListener(this));

		checkBoxMon = (CheckBox) findViewById(R.id.checkBoxMon);
		checkBoxTue = (CheckBox) findViewById(R.id.checkBoxTue);
		checkBoxWed = (CheckBox) findViewById(R.id.checkBoxWed);
		checkBoxThu = (CheckBox) findViewById(R.id.checkBoxThu);
		checkBoxFri = (CheckBox) findViewById(R.id.checkBoxFri);
		checkBoxSat = (CheckBox) findViewById(R.id.checkBoxSat);
		checkBoxSun = (CheckBox) findViewById(R.id.checkBoxSun);

		checkBoxMon.setOnCheckedChangeListener(this);
		// onCheckedChanged reads this tag to add it to or remove it from selectedWeek, so every
		// weekday box needs one.
		checkBoxMon.setTag(alarmCategory[0]);

		checkBoxTue.setOnCheckedChangeListener(this);
		checkBoxTue.setTag(alarmCategory[1]);

		checkBoxWed.setOnCheckedChangeListener(this);
		checkBoxWed.setTag(alarmCategory[2]);

		checkBoxThu.setOnCheckedChangeListener(this);
		checkBoxThu.setTag(alarmCategory[3]);

		checkBoxFri.setOnCheckedChangeListener(this);
		checkBoxFri.setTag(alarmCategory[4]);

		checkBoxSat.setOnCheckedChangeListener(this);
		checkBoxSat.setTag(alarmCategory[5]);

		checkBoxSun.setOnCheckedChangeListener(this);
		checkBoxSun.setTag(alarmCategory[6]);

		textViewPlayTime = (TextView) findViewById(R.id.textViewPlayTime);
		seekBarPlayTime = (SeekBar) findViewById(R.id.seekBarPlayTime);

		seekBarPlayTime
				.setOnSeekBarChangeListener(new NewAlarmPlayTimeSeekListener(this));

		textViewVolume = (TextView) findViewById(R.id.textViewVolume);
		seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);

		// Only index 1 of the returned array is used, as the volume seek bar's maximum.
		int[] audioConfig = RadioHelper.getSystemVolume(getApplicationContext());
		seekBarVolume.setMax(audioConfig[1]);
		seekBarVolume.setOnSeekBarChangeListener(new NewAlarmVolumeSeekListener(this));

		try {
			spinnerStation = (Spinner) findViewById(R.id.spinnerStation);
			favoriteChannels = FavoriteChannelDao.getAllFavorites(getApplicationContext());
			// With no favorites the spinner gets no adapter and the screen closes after the alert.
			// An exception here is only printed, which can leave favoriteChannels null; the
			// save handler checks for that.
			if (favoriteChannels.size() > 0) {
				spinnerStation.setAdapter(new ChannelListAdapter());
			} else {
				// show alert message
				RadioApplication
						.showCenteredToastRes(getApplicationContext(), R.string.activity_alarm_must_favoritechannel);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_alarm_setting_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.alarmSave:
			// Covers both an empty favorites list and a failed load in onCreate, so
			// getSelectedItem below always has a list behind it.
			if (favoriteChannels == null
					|| favoriteChannels.size() == 0) {
				return super.onOptionsItemSelected(item);
			} else {
				FavoriteChannel channel = (FavoriteChannel) spinnerStation
						.getSelectedItem();

				int hour = hourPicker.getValue();
				int minute = minutePicker.getValue();

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());

				// update calendar
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);

				// The order here matches the AlarmItem assignments below. Hour 7 and minute 5 are
				// stored as "7" and "5", with no zero padding. A set printing as "[x, y]" is
				// stored as "x,y", and an empty set gives "". Play time and volume come from the
				// text views, not the seek bars.
				String[] alarmData = new String[] {
						String.valueOf(hour),
						String.valueOf(minute),
						String.valueOf(selectedWeek.toString()
								.replace("[", "").replace("]", "")
								.replace(" ", "")), channel.getChannelID(),
						String.valueOf(checkBoxState.isChecked()),
						String.valueOf(checkBoxNeedWifi.isChecked()),
						String.valueOf(checkBoxNeedRec.isChecked()),
						String.valueOf(textViewPlayTime.getText().toString()
								.trim()),
						String.valueOf(textViewVolume.getText().toString()
								.trim()), };

				for (String s : alarmData) {
					System.out.println("save alarmData:" + s);
				}

				long currentTime = System.currentTimeMillis();

				AlarmItem alarmItem = new AlarmItem();
				alarmItem.hour = alarmData[0];
				alarmItem.minute = alarmData[1];
				alarmItem.week = alarmData[2];
				alarmItem.channelId = alarmData[3];
				alarmItem.state = alarmData[4];
				alarmItem.wifiEnabled = alarmData[5];
				alarmItem.recorderEnabled = alarmData[6];
				alarmItem.playTimes = alarmData[7];
				alarmItem.volume = alarmData[8];
				alarmItem.createDate = currentTime;

				// 重複檢查
				boolean rep = RadioHelper.hasDuplicateAlarm(getApplicationContext(), alarmItem);

				if (rep == true) {
					RadioApplication.showLongToastRes(getApplicationContext(),
							R.string.alarm_duplicate);
					return super.onOptionsItemSelected(item);
				}

				// All alarms are cancelled before the insert and registered again afterwards, so
				// the scheduled set is rebuilt from the stored list including the new item.
				AlarmSettingActivity.cancelAllAlarms(getApplicationContext(), alarmCategory);
				long idx = RadioHelper.insertAlarm(getApplicationContext(), alarmItem);

				// The values -7, -1 and 0 are treated as a failed insert. Because alarms were
				// already cancelled above, they are registered again before returning, and the
				// screen stays open.
				if (idx == -7 || idx == -1 || idx == 0) {
					// alarm duplicate
					RadioApplication.showLongToastRes(getApplicationContext(),
							R.string.alarm_duplicate);
					AlarmSettingActivity.scheduleNextAlarm(getApplicationContext(), alarmCategory);
					return super.onOptionsItemSelected(item);
				} else {
					// An unchecked state box still stores the alarm but skips registering it on
					// its own. The full scheduleNextAlarm call below still runs.
					if (checkBoxState.isChecked() == false) {
						RadioApplication.showShortToastRes(getApplicationContext(),
								R.string.activity_alarm_alarm_remove_all);
					} else {
						// currentTime is the same value stored as createDate, which links this
						// registration to the saved item.
						AlarmSettingActivity.showNextAlarmTime(getApplicationContext(),
								alarmCategory, currentTime);
					}
				}

				AlarmSettingActivity.scheduleNextAlarm(getApplicationContext(), alarmCategory);
				finish();
				MainActivity.postMessage(2000);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void btnDurationClick(View view) {
		// If the label is not a number, the exception is printed and currentTime stays 0. An
		// increment then sets progress to 1.
		int currentTime = 0;
		try {
			currentTime = Integer.valueOf(textViewPlayTime.getText()
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (view.getId()) {
		case R.id.button15:
			seekBarPlayTime.setProgress(15);
			break;
		case R.id.button30:
			seekBarPlayTime.setProgress(30);
			break;
		case R.id.button45:
			seekBarPlayTime.setProgress(45);
			break;
		case R.id.button60:
			seekBarPlayTime.setProgress(60);
			break;
		case R.id.buttonDecrement:
			currentTime--;
			seekBarPlayTime.setProgress(currentTime);
			break;
		case R.id.buttonIncrement:
			currentTime++;
			seekBarPlayTime.setProgress(currentTime);
			break;
		}
		// The label is read back from the seek bar instead of from currentTime, so it shows the
		// value after SeekBar clamping. For example, decrementing at 0 asks for -1, progress stays
		// 0, and the label shows "0".
		textViewPlayTime.setText(seekBarPlayTime.getProgress() + "");
	}

	/**
	 * 
	 * @Description: 为了滚动显示时候的统一，使2显示为02
	 */
	@Override
	public String format(int value) {
		// Turns 7 into "07" and leaves 23 as "23", so both pickers always show two digits.
		String tmpStr = String.valueOf(value);
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		// 空实现

	}

	/**
	 * 
	 * @Description: 时间变化时记录日志
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		
		Log.i("tag", "oldValue:" + oldVal + "   ; newValue: " + newVal);
	}

	/**
	 * Backs the station spinner directly with favoriteChannels. Positions double as item ids,
	 * and getSelectedItem in the save handler returns the FavoriteChannel at the chosen position.
	 */
	public class ChannelListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return favoriteChannels.size();
		}

		@Override
		public Object getItem(int id) {
			return favoriteChannels.get(id);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a fresh one is inflated from the two-line
			// platform layout.
			if (convertView == null) {
				convertView = View.inflate(getApplication(),
						android.R.layout.simple_list_item_2, null);
			}

			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			TextView tv2 = (TextView) convertView
					.findViewById(android.R.id.text2);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				tv.setTextAppearance(getApplicationContext(),
						android.R.style.TextAppearance_Material_Large);
				tv2.setTextAppearance(getApplicationContext(),
						android.R.style.TextAppearance_Material_Small);

			} else {
				tv.setTextAppearance(getApplicationContext(),
						android.R.style.TextAppearance_Holo_Large);
				tv2.setTextAppearance(getApplicationContext(),
						android.R.style.TextAppearance_Holo_Small);
			}

			try {
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme = getTheme();

				// first attribute
				theme.resolveAttribute(R.attr.grouptitlecolorattr, typedValue,
						true);
				int textColor1 = typedValue.data;
				// second attribute
				theme.resolveAttribute(R.attr.groupsubtitlecolorattr,
						typedValue, true);
				int textColor2 = typedValue.data;

				tv.setTextColor(textColor1);
				tv2.setTextColor(textColor2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				BaseChannel item = favoriteChannels.get(position);
				// A name "A-B" shows "A" over "B", "A" shows "A" over an empty line, and "A-B-C"
				// shows "A" over "B".
				String[] splitStr  = item.getChannelName().split("-");
				tv.setText(splitStr[0]);
				tv2.setText(splitStr.length>1?splitStr[1]:"");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the favorites list and the weekday set as Serializable values;
		// onRestoreInstanceState reads them back under the same keys.
		outState.putSerializable("ffavoriteChannelsav", favoriteChannels);
		outState.putBoolean("weekChoiceFlag", weekChoiceFlag);
		outState.putSerializable("selectedWeek", selectedWeek);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		favoriteChannels = (ArrayList<FavoriteChannel>) savedInstanceState
				.getSerializable("ffavoriteChannelsav");
		weekChoiceFlag = savedInstanceState.getBoolean("weekChoiceFlag");
		// This replaces the set built in the field initializer, so later toggles act on the
		// restored set.
		selectedWeek = (TreeSet<String>) savedInstanceState
				.getSerializable("selectedWeek");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The set is updated before the scan below, so the description always reflects the box
		// that just changed.
		if (isChecked) {
			selectedWeek.add(buttonView.getTag().toString());
		} else {
			selectedWeek.remove(buttonView.getTag().toString());
		}

		// Stays true only when none of the seven weekday boxes is checked, in which case the
		// play-once text is shown.
		boolean oneTime = true;

		for (View view : new CheckBox[] { checkBoxMon, checkBoxTue,
				checkBoxWed, checkBoxThu, checkBoxFri, checkBoxSat,
				checkBoxSun }) {
			if (view instanceof CheckBox) {
				boolean state = ((CheckBox) view).isChecked();
				if (state) {
					oneTime = false;
					break;
				}
			}
		}

		if (oneTime) {
			textViewDesc.setText(R.string.activity_alarm_alarm_playonce_desc);
		} else {
			// Unlike the stored value, the ", " separators are kept here. Each tag found in the
			// text is then replaced, as a substring, with its localized day name.
			String alarmText = selectedWeek.toString().replace("[", "")
					.replace("]", "");
			Resources resources = getResources();
			if (alarmText.contains(alarmCategory[0])) {
				alarmText = alarmText.replace(alarmCategory[0],
						resources.getString(R.string.activity_alarm_mon));
			}

			if (alarmText.contains(alarmCategory[1])) {
				alarmText = alarmText.replace(alarmCategory[1],
						resources.getString(R.string.activity_alarm_tue));
			}

			if (alarmText.contains(alarmCategory[2])) {
				alarmText = alarmText.replace(alarmCategory[2],
						resources.getString(R.string.activity_alarm_wed));
			}

			if (alarmText.contains(alarmCategory[3])) {
				alarmText = alarmText.replace(alarmCategory[3],
						resources.getString(R.string.activity_alarm_thu));
			}

			if (alarmText.contains(alarmCategory[4])) {
				alarmText = alarmText.replace(alarmCategory[4],
						resources.getString(R.string.activity_alarm_fri));
			}

			if (alarmText.contains(alarmCategory[5])) {
				alarmText = alarmText.replace(alarmCategory[5],
						resources.getString(R.string.activity_alarm_sat));
			}
			if (alarmText.contains(alarmCategory[6])) {
				alarmText = alarmText.replace(alarmCategory[6],
						resources.getString(R.string.activity_alarm_sun));
			}

			// Result is part1, the day names and part2, joined by single spaces.
			String easyViewInfo = String.format("%s %s %s", resources
					.getString(R.string.activity_alarm_alarm_everyweek_part1),
					alarmText,
					resources
							.getString(R.string.activity_alarm_alarm_everyweek_part2));
			textViewDesc.setText(easyViewInfo);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// From Android P onward the Wi‑Fi option is always cleared and relabeled with confirm_no
		// each time the screen resumes. Earlier versions just keep the box enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			checkBoxNeedWifi.setChecked(false);
			checkBoxNeedWifi.setText(R.string.confirm_no);
		} else {
			checkBoxNeedWifi.setEnabled(true);
		}
	}

}
