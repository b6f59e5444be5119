/*
 * Lets the user edit one stored alarm and turns stored alarms into AlarmManager broadcasts to
 * TimerBroadcastReceiver. The editable parts are the time, repeat days, station, on/off state,
 * auto Wi-Fi, auto recording, play length and volume. onCreate reads the alarm named by the "_id"
 * extra into the widgets. Saving packs the widget state into an AlarmItem, cancels every pending
 * alarm broadcast, stores the item, toasts its next firing time through showNextAlarmTime, and
 * arms only the single earliest upcoming occurrence through scheduleNextAlarm. Repeat days travel
 * as a comma-joined string of names from R.array.alarmCategory, and each PendingIntent is told
 * apart by an intent category of "once" or a day name followed by the alarm's createDate, so set
 * and cancel calls must build matching intents. Static helpers also arm and cancel a one-shot
 * sleep timer.
 */
package tw.com.privaza.macauradio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.core.app.AlarmManagerCompat;

import base.util.RadioHelper;

import app.fragment.AlarmStateClickListener;
import app.fragment.AutoWifiClickListener;
import app.fragment.AutoRecorderClickListener;
import app.fragment.PlayTimeSeekListener;
import app.fragment.VolumeSeekListener;
import app.alarm.FavoriteChannelDao;
import app.alarm.ThemeUtils;
import app.alarm.AlarmItem;
import app.alarm.CalendarAlarm;
import app.prefs.RadioSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import tw.com.privaza.macauradio.controller.BaseChannel;
import tw.com.privaza.macauradio.controller.FavoriteChannel;
import tw.com.privaza.macauradio.controller.TimerBroadcastReceiver;

/**
 * The activity is its own listener for both NumberPickers (formatting, value and scroll events)
 * and for the seven weekday check boxes, whose checked changes keep selectedWeek in step.
 */
public class AlarmSettingActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter, NumberPicker.OnScrollListener,CompoundButton.OnCheckedChangeListener {
	
	public NumberPicker hourPicker;
	public NumberPicker minutePicker;
	public CheckBox alarmStateCheckBox=null;
	public CheckBox autoWifiCheckBox=null;
	public CheckBox autoRecorderCheckBox=null;
	public TextView repeatDescView;
	/**
	 * Filled from R.array.alarmCategory in onCreate. Entries 0 to 6 tag the Monday to Sunday boxes
	 * in that order, and these same strings are stored in an alarm's week field, so the array must
	 * hold at least seven items.
	 */
	public String[] categoryNames = null;
	
	public CheckBox monCheckBox;
	public CheckBox tueCheckBox;
	public CheckBox wedCheckBox;
	public CheckBox thuCheckBox;
	public CheckBox friCheckBox;
	public CheckBox satCheckBox;
	public CheckBox sunCheckBox;
	public TextView playTimeText;
	public SeekBar playTimeSeekBar;
	public TextView volumeText;
	public SeekBar volumeSeekBar;
	public Spinner stationSpinner;
	/**
	 * Captured when the activity object is created; it only seeds both pickers with the current
	 * hour and minute before a stored alarm overrides them.
	 */
	public Calendar calendar = Calendar.getInstance();
	public boolean weekChoiceFlag=false;
	/**
	 * Shared with ChannelAdapter, which reads it on every call; spinner positions are indexes into
	 * this list.
	 */
	public ArrayList<FavoriteChannel> favoriteChannels=null;
	/**
	 * Holds the raw category names of the checked weekday boxes, added and removed in
	 * onCheckedChanged. A TreeSet keeps one copy of each and iterates in String order, which fixes
	 * the order of names in the saved week string and in the repeat description.
	 */
	public TreeSet<String> selectedWeek = new TreeSet<String>();
	/**
	 * Row id of the alarm being edited, taken from the "_id" extra (0 when absent) and written
	 * back into the AlarmItem on save.
	 */
	public int alarmId=0;
	
	/**
	 * Wires every widget first and loads the stored alarm last. The load must follow the listener
	 * setup, because the setChecked calls on the weekday boxes are what fill selectedWeek.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView, so any theme it sets is in place when
		// the layout is inflated and when ChannelAdapter resolves theme attributes.
		ThemeUtils.applyActivityTheme(this);
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_alarm_setting);
		categoryNames = getResources().getStringArray(R.array.alarmCategory);
		ActionBar actionBar=this.getSupportActionBar(); 
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeAsUpIndicator(null);

		// The view ids say month and day, but this picker holds hours 0 to 23 and the next one
		// holds minutes 0 to 59; format pads both to two digits.
		hourPicker=(NumberPicker)findViewById(R.id.monthNumberPicker);//HOUR
		hourPicker.setFormatter(this); 
		hourPicker.setOnValueChangedListener(this); 
		hourPicker.setOnScrollListener(this); 
		hourPicker.setMaxValue(23); 
		hourPicker.setMinValue(0);
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		// FOCUS_BLOCK_DESCENDANTS keeps the picker's inner edit field from taking focus, so values
		// change by scrolling or tapping rather than by typing.
		hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		
		minutePicker=(NumberPicker)findViewById(R.id.dayNnumberPicker);//minutes
		minutePicker.setFormatter(this); 
		minutePicker.setOnValueChangedListener(this);  
		minutePicker.setOnScrollListener(this); 
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		alarmStateCheckBox = (CheckBox)this.findViewById(R.id.alarm_checkbox_state);
		repeatDescView = (TextView)this.findViewById(R.id.textViewRepeatDesc);
		alarmStateCheckBox.setOnClickListener(new AlarmStateClickListener(this));
		
		autoWifiCheckBox = (CheckBox)this.findViewById(R.id.auto_wifi_checkBox);
		autoWifiCheckBox.setOnClickListener(new AutoWifiClickListener(this));
		
		autoRecorderCheckBox = (CheckBox)this.findViewById(R.id.auto_recorder_checkBox);
		autoRecorderCheckBox.setOnClickListener(new AutoRecorderClickListener(this));
		
		monCheckBox = 	(CheckBox)this.findViewById(R.id.checkBoxMon);
		tueCheckBox = 	(CheckBox)this.findViewById(R.id.checkBoxTue);
		wedCheckBox = 	(CheckBox)this.findViewById(R.id.checkBoxWed);
		thuCheckBox = 	(CheckBox)this.findViewById(R.id.checkBoxThu);
		friCheckBox = 	(CheckBox)this.findViewById(R.id.checkBoxFri);
		satCheckBox = 	(CheckBox)this.findViewById(R.id.checkBoxSat);
		sunCheckBox = 	(CheckBox)this.findViewById(R.id.checkBoxSun);
		// Every weekday box shares onCheckedChanged. Its tag is the category name that
		// onCheckedChanged adds to or removes from selectedWeek, so setChecked calls made while
		// loading also fill the set.
		monCheckBox.setOnCheckedChangeListener(this); 
		monCheckBox.setTag(categoryNames[0]);
		tueCheckBox.setOnCheckedChangeListener(this); 
		tueCheckBox.setTag(categoryNames[1]);
		wedCheckBox.setOnCheckedChangeListener(this); 
		wedCheckBox.setTag(categoryNames[2]);
		thuCheckBox.setOnCheckedChangeListener(this); 
		thuCheckBox.setTag(categoryNames[3]);
		friCheckBox.setOnCheckedChangeListener(this); 
		friCheckBox.setTag(categoryNames[4]);
		satCheckBox.setOnCheckedChangeListener(this); 
		satCheckBox.setTag(categoryNames[5]);
		sunCheckBox.setOnCheckedChangeListener(this); 
		sunCheckBox.setTag(categoryNames[6]);
		
		// playTimeText and volumeText mirror the seek bars. Saving reads these text views, not the
		// bars, so anything that moves a bar must also update its text.
		playTimeText = (TextView)this.findViewById(R.id.textViewPlayTime);
		playTimeSeekBar = (SeekBar)this.findViewById(R.id.seekBarPlayTime);
		playTimeSeekBar.setOnSeekBarChangeListener(new PlayTimeSeekListener(this));
		
		volumeText = (TextView)this.findViewById(R.id.textViewVolume);
		volumeSeekBar = (SeekBar)this.findViewById(R.id.seekBarVolume);
		volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));

		// With no favourites the spinner gets no adapter and the activity finishes after a toast.
		// finish() only queues the close, so the rest of onCreate still runs. Any exception here
		// is printed and swallowed, and favoriteChannels stays null when the lookup throws.
		try{
			stationSpinner = (Spinner)this.findViewById(R.id.spinnerStation);
			favoriteChannels = FavoriteChannelDao.getAllFavorites(getApplicationContext());
			if(favoriteChannels.size()>0){
				stationSpinner.setAdapter(new ChannelAdapter());
			}else{
				RadioApplication.showCenteredToastRes(getApplication(),R.string.activity_alarm_must_favoritechannel);
				finish();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		Intent i = getIntent();
		alarmId = i.getIntExtra("_id", 0);
		
		// When getAlarm returns null for this id, the activity finishes without loading anything.
		// Otherwise the nine fields are copied into dataArray in the same index order that
		// onOptionsItemSelected uses when saving.
		AlarmItem alarmData = RadioHelper.getAlarm(getApplicationContext(),alarmId);
		if(alarmData!=null){
			String[] dataArray = new String[9];
			dataArray[0]=alarmData.hour;
			dataArray[1]=alarmData.minute;
			dataArray[2]=alarmData.week;
			dataArray[3]=alarmData.channelId;
			dataArray[4]=alarmData.state;
			dataArray[5]=alarmData.wifiEnabled;
			dataArray[6]=alarmData.recorderEnabled;
			dataArray[7]=alarmData.playTimes;
			dataArray[8]=alarmData.volume;
			
			for(String s : dataArray){
				System.out.println("load alarmData:"+s);
			}
			// Hour and minute are parsed as integers, so a non-numeric stored value throws
			// NumberFormatException out of onCreate.
			if(dataArray[0]!=""){
				int hour = Integer.parseInt(dataArray[0]);
				hourPicker.setValue(hour);
			}
			if(dataArray[1]!=""){
				int minute = Integer.parseInt(dataArray[1]);
				minutePicker.setValue(minute);
			}
			// Each comma-separated name is matched against the seven category names, and unknown
			// names are ignored. Checking a box fires onCheckedChanged, which adds the name to
			// selectedWeek. Example: "A,C", with A and C at indexes 0 and 2, checks Monday and
			// Wednesday.
			if(dataArray[2]!=null){
				String[] cys = dataArray[2].split(",");
				for(String s : cys){
					if(s.equals(categoryNames[0]))
						monCheckBox.setChecked(true);
					else if(s.equals(categoryNames[1]))
						tueCheckBox.setChecked(true);
					else if(s.equals(categoryNames[2]))
						wedCheckBox.setChecked(true);
					else if(s.equals(categoryNames[3]))
						thuCheckBox.setChecked(true);
					else if(s.equals(categoryNames[4]))
						friCheckBox.setChecked(true);
					else if(s.equals(categoryNames[5]))
						satCheckBox.setChecked(true);
					else if(s.equals(categoryNames[6]))
						sunCheckBox.setChecked(true);
				}
			}
			// Selection falls back to the first favourite, then moves to the entry whose channel
			// id equals the stored one. If several entries match, the last match wins; if none
			// matches, the first stays selected.
			if(dataArray[3]!=null){
				if(favoriteChannels.size()>0){
					stationSpinner.setSelection(0);
				}
				for(int i2=0;i2<favoriteChannels.size();i2++){

					if(favoriteChannels.get(i2).getChannelID().equals(dataArray[3])){
						stationSpinner.setSelection(i2);
					}
				}
			}
			// Each check box label is set from the parsed flag, so the on/off or yes/no wording
			// matches the ticked state. Boolean.parseBoolean gives false for anything other than
			// "true" in any letter case.
			if(dataArray[4]!=null){
				boolean alarmState = Boolean.parseBoolean(dataArray[4]); 
				if(alarmState)
					alarmStateCheckBox.setText(R.string.activity_alarm_state_on);
				else
					alarmStateCheckBox.setText(R.string.activity_alarm_state_off);
				alarmStateCheckBox.setChecked(alarmState);
			}
			if(dataArray[5]!=null){
				boolean isAutoWifi = Boolean.parseBoolean(dataArray[5]); 
				if(isAutoWifi)
					autoWifiCheckBox.setText(R.string.confirm_yes);
				else
					autoWifiCheckBox.setText(R.string.confirm_no);
				autoWifiCheckBox.setChecked(isAutoWifi);
			}
			if(dataArray[6]!=null){
				boolean isAutoRecorder = Boolean.parseBoolean(dataArray[6]); 
				if(isAutoRecorder)
					autoRecorderCheckBox.setText(R.string.confirm_yes);
				else
					autoRecorderCheckBox.setText(R.string.confirm_no);
				autoRecorderCheckBox.setChecked(isAutoRecorder);
			}
			if(dataArray[7]!=null){
				// Play time is shown both as the bar position and as text; the text is the value
				// that gets saved.
				int playTime = Integer.parseInt(dataArray[7]);
				playTimeSeekBar.setProgress(playTime);
				playTimeText.setText(""+playTime);
			}
			if(dataArray[8]!=null){
				// Two elements of the volume pair are used here. Element 0 replaces a stored volume
				// of -1, and element 1 becomes the bar's maximum. Example: a stored "-1" with
				// levelArray {5, 15} shows 5 on a 0 to 15 bar.
				int[] levelArray = RadioHelper.getSystemVolume(getApplicationContext());
				int volume  = Integer.parseInt(dataArray[8]);
				if(volume==-1){
					volume = levelArray[0];
				}
				volumeSeekBar.setProgress(volume);
				volumeText.setText(""+volume);
				volumeSeekBar.setMax(levelArray[1]);
			}
			// Runs once after all boxes are set, so the description reflects the loaded days even
			// when none were checked and therefore no check change fired.
			updateRepeatDesc();
		}else{
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); 
		// Inflates the menu that holds the alarmSave item handled below.
		inflater.inflate(R.menu.activity_alarm_setting_menu, menu); 
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch(id){
			case R.id.alarmSave:
				// Saving needs a selected station. When favourites are missing or empty, nothing
				// happens and the activity stays open.
				if(favoriteChannels!=null&&favoriteChannels.size()!=0){

					// getSelectedItem returns the FavoriteChannel at the spinner position, through
					// ChannelAdapter.getItem.
					BaseChannel favoriteChannel = (FavoriteChannel)stationSpinner.getSelectedItem();
					String[] dataArray = new String[9];
					int hour = hourPicker.getValue();
					int minute = minutePicker.getValue();
					Calendar calSettings = Calendar.getInstance();
					calSettings.setTimeInMillis(System.currentTimeMillis());
					calSettings.set(Calendar.HOUR_OF_DAY, hour);
					calSettings.set(Calendar.MINUTE, minute);
		
					dataArray[0]=String.valueOf(hour);
					dataArray[1]=String.valueOf(minute);
					// selectedWeek prints as "[a, b]", and dropping brackets and spaces gives
					// "a,b", the format that onCreate and scheduleNextAlarm split on commas. An
					// empty set yields an empty string, which marks a one-time alarm. Names that
					// contain spaces or commas would not round-trip.
					dataArray[2]=String.valueOf(selectedWeek.toString().replace("[", "").replace("]", "").replace(" ", ""));
		
					dataArray[3]=favoriteChannel.getChannelID();
					dataArray[4]=String.valueOf(alarmStateCheckBox.isChecked());
					dataArray[5]=String.valueOf(autoWifiCheckBox.isChecked());
					dataArray[6]=String.valueOf(autoRecorderCheckBox.isChecked());
					// Play time and volume come from the text views, which the seek listeners and
					// btnDurationClick keep in step; surrounding whitespace is trimmed.
					dataArray[7]=String.valueOf(playTimeText.getText().toString().trim());
					dataArray[8]=String.valueOf(volumeText.getText().toString().trim());
		
					for(String s : dataArray){
						System.out.println("save alarmData:"+s);
					}
					AlarmItem alarmData = new AlarmItem();
					alarmData.alarmId = alarmId;
					alarmData.hour = dataArray[0];
					alarmData.minute = dataArray[1];
					alarmData.week = dataArray[2];
					alarmData.channelId = dataArray[3];
					alarmData.state = dataArray[4];
					alarmData.wifiEnabled = dataArray[5];
					alarmData.recorderEnabled = dataArray[6];
					alarmData.playTimes = dataArray[7];
					alarmData.volume = dataArray[8];
					// When the duplicate check is true for the new item, the duplicate message is shown and
					// stored data and pending alarms are left untouched.
					if(RadioHelper.hasDuplicateAlarm(getApplicationContext(),alarmData)){
						RadioApplication.showLongToastRes(getApplicationContext(),R.string.alarm_duplicate);
					}else{
						// All pending alarm broadcasts are cancelled before the item is stored,
						// so every alarm listed by getAllAlarms is matched using the category and
						// createDate it had when it was armed.
						cancelAllAlarms(getApplicationContext(),categoryNames);
						int result = RadioHelper.updateAlarm(getApplicationContext(),alarmData);
						// Results -7 and -1 are treated as a duplicate. Since everything was just
						// cancelled, scheduleNextAlarm arms the earliest stored alarm again, and
						// the screen stays open.
						if(result==-7 || result==-1){
							RadioApplication.showLongToastRes(getApplicationContext(),R.string.alarm_duplicate);
							//Re-schedule existed alarms
							scheduleNextAlarm(getApplicationContext(),categoryNames);
						}else{
							if (!alarmStateCheckBox.isChecked()) {
								RadioApplication.showShortToastRes(getApplicationContext(),R.string.activity_alarm_alarm_remove_all);
							}
							// The item is read again by alarmId to get its createDate.
							// showNextAlarmTime uses that only to toast the next firing time,
							// and scheduleNextAlarm then does the actual arming across all alarms.
							AlarmItem sampleData = RadioHelper.getAlarm(getApplicationContext(),alarmId);
							if(sampleData!=null){
								showNextAlarmTime(getApplicationContext(),categoryNames,sampleData.createDate);
							}
							scheduleNextAlarm(getApplicationContext(),categoryNames);
							finish();	
							MainActivity.postMessage(2000);
						}
					}					
				}
				
				break;
			// The action bar's home button closes the screen without saving.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the same keys that onRestoreInstanceState reads.
		outState.putSerializable("ffavoriteChannelsav", favoriteChannels);
		outState.putBoolean("weekChoiceFlag", weekChoiceFlag);
		outState.putSerializable("selectedWeek", selectedWeek);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// super.onRestoreInstanceState restores the check boxes, which fires onCheckedChanged on
		// the current set; the saved set read here then replaces it.
		favoriteChannels = (ArrayList<FavoriteChannel>)savedInstanceState.getSerializable("ffavoriteChannelsav");
		weekChoiceFlag = savedInstanceState.getBoolean("weekChoiceFlag");
		selectedWeek = (TreeSet<String>)savedInstanceState.getSerializable("selectedWeek");
	}
	
	
	/**
	 * Spinner adapter over favoriteChannels; the position doubles as the item id.
	 */
	public class ChannelAdapter extends BaseAdapter{

		@Override
		public int getCount() {			
			return favoriteChannels.size();
		}

		@Override
		public Object getItem(int position) {
			return favoriteChannels.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int index, View view, ViewGroup viewgroup) {
			// A recycled row from the spinner is reused; otherwise the framework's two-line list
			// item is inflated.
			if (view == null) {
				view = View.inflate(getApplication(),android.R.layout.simple_list_item_2,null);
			}
			TextView text1 = (TextView)view.findViewById(android.R.id.text1);
			TextView text2 = (TextView)view.findViewById(android.R.id.text2);
			// Material text styles exist from Lollipop on; older releases use the Holo
			// equivalents.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				text1.setTextAppearance(getApplicationContext(),android.R.style.TextAppearance_Material_Large);
				text2.setTextAppearance(getApplicationContext(),android.R.style.TextAppearance_Material_Small);
			}else{
				text1.setTextAppearance(getApplicationContext(),android.R.style.TextAppearance_Holo_Large);
				text2.setTextAppearance(getApplicationContext(),android.R.style.TextAppearance_Holo_Small);
			}
			try{
				// Title and subtitle colours come from the grouptitlecolorattr and
				// groupsubtitlecolorattr theme attributes. resolveAttribute with true follows
				// references, and typedValue.data is then used as a colour. The same TypedValue is
				// reused, so the first colour is copied out before the second lookup.
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme = getTheme();
				theme.resolveAttribute(R.attr.grouptitlecolorattr,typedValue,true);			
				int thisColor = typedValue.data;

				theme.resolveAttribute(R.attr.groupsubtitlecolorattr,typedValue,true);
				int subColor = typedValue.data;

				text1.setTextColor(thisColor);
				text2.setTextColor(subColor);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				// The channel name is split at "-". The part before the first dash becomes the
				// title, the next part the subtitle, and any further parts are dropped. Example:
				// "A-B-C" shows A over B, and "A" shows A over an empty line.
				String cn = favoriteChannels.get(index).getChannelName();
				String[] nameArray = cn.split("-");
				text1.setText(nameArray[0]);
				text2.setText(nameArray.length>1?nameArray[1]:"");
			}catch(Exception ex){
				ex.printStackTrace();
			}				
			return view;
		}		
	}
	
	/**
	 * Shared by the preset and step duration buttons; the view id picks the action.
	 */
	public void btnDurationClick(View v){
		int currentProgress=0;
		try{
			// The +1 and -1 buttons step from the displayed text. If that text does not parse, the
			// step starts from 0.
			currentProgress = Integer.valueOf(playTimeText.getText().toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		switch (v.getId()) {
		case R.id.button15:
			playTimeSeekBar.setProgress(15);
			break;
		case R.id.button30:
			playTimeSeekBar.setProgress(30);
			break;
		case R.id.button45:
			playTimeSeekBar.setProgress(45);
			break;
		case R.id.button60:
			playTimeSeekBar.setProgress(60);
			break;
		case R.id.buttonIncrement:
			// Example: text "30" gives progress 31. SeekBar.setProgress clamps to the bar's range,
			// so stepping past either end leaves the value at that end.
			playTimeSeekBar.setProgress(currentProgress+1);
		
			break;
		case R.id.buttonDecrement:
			playTimeSeekBar.setProgress(currentProgress-1);
			break;
		
		}
		// The text is rewritten from the bar's actual progress, so it shows the clamped value that
		// saving will read.
		playTimeText.setText(""+playTimeSeekBar.getProgress());
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Picker values are read only at save time; this callback just logs the change.
		Log.i("tag", "oldValue:" + oldVal + "   ; newValue: " + newVal);

	}

	@Override
	public void onScrollStateChange(NumberPicker picker, int scrollState) {

	}

	@Override
	public String format(int value) {
		String tmpStr = String.valueOf(value);
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    if (isChecked) {
	        selectedWeek.add(buttonView.getTag().toString()); 
	    } else {
	        selectedWeek.remove(buttonView.getTag().toString());
	    }
	    updateRepeatDesc();
	}
	
	/**
	 * Any checked box counts as one, so checkBoxCount is only ever 0 or 1; with none checked, the
	 * play-once text is shown.
	 */
	public final void updateRepeatDesc(){
		int checkBoxCount =0;
		if(monCheckBox.isChecked()||thuCheckBox.isChecked()||wedCheckBox.isChecked()||tueCheckBox.isChecked()
				||friCheckBox.isChecked()||satCheckBox.isChecked()||sunCheckBox.isChecked()){
			checkBoxCount++;
		}
		if(checkBoxCount == 0){
			repeatDescView.setText(R.string.activity_alarm_alarm_playonce_desc);
		}else{
			// Spaces are kept here, so names stay separated by ", ". Each stored name is then
			// swapped for its localized day string.
			String tmp = selectedWeek.toString().replace("[", "").replace("]", "");
			Resources resource = getResources();
			if(tmp.contains(categoryNames[0]))
				tmp = tmp.replace(categoryNames[0], resource.getString(R.string.activity_alarm_mon));
			
			if(tmp.contains(categoryNames[1]))
				tmp = tmp.replace(categoryNames[1], resource.getString(R.string.activity_alarm_tue));
			
			if(tmp.contains(categoryNames[2]))
				tmp = tmp.replace(categoryNames[2], resource.getString(R.string.activity_alarm_wed));
			
			if(tmp.contains(categoryNames[3]))
				tmp = tmp.replace(categoryNames[3], resource.getString(R.string.activity_alarm_thu));
			
			if(tmp.contains(categoryNames[4]))
				tmp = tmp.replace(categoryNames[4], resource.getString(R.string.activity_alarm_fri));
			
			if(tmp.contains(categoryNames[5]))
				tmp = tmp.replace(categoryNames[5], resource.getString(R.string.activity_alarm_sat));
			
			if(tmp.contains(categoryNames[6]))
				tmp = tmp.replace(categoryNames[6], resource.getString(R.string.activity_alarm_sun));
			
			// The final text is part1, the day list and part2, joined by single spaces.
			repeatDescView.setText(String.format("%s %s %s",resource.getString(R.string.activity_alarm_alarm_everyweek_part1),tmp,resource.getString(R.string.activity_alarm_alarm_everyweek_part2)));
		}
	}
	
	// Finds the earliest upcoming alarm of all stored alarms and schedules it
	public static void scheduleNextAlarm(Context context,String[] categoryArray) {
		// The enabled alarms are the ones to consider. A null or empty result returns without touching
		// AlarmManager.
		ArrayList<AlarmItem> dataArray = RadioHelper.getEnabledAlarms(context);
		TreeSet<CalendarAlarm> AlarmDatas = new TreeSet<CalendarAlarm>();
		if(dataArray==null||dataArray.size()==0){
			return;
		}
		try{
			for(AlarmItem alarmData : dataArray){
				// A non-numeric hour or minute in any alarm throws inside the loop, and the catch
				// at the end then skips arming altogether.
				int hour = Integer.parseInt(alarmData.hour);
				int minute = Integer.parseInt(alarmData.minute);
				// calSettings is today at the alarm's hour and minute. Comparing it with now tells
				// whether today's occurrence is still ahead; its seconds and milliseconds are
				// those of the current time.
				Calendar calSettings = Calendar.getInstance();
				calSettings.setTimeInMillis(System.currentTimeMillis());
				calSettings.set(Calendar.HOUR_OF_DAY, hour);
				calSettings.set(Calendar.MINUTE, minute);
				
				Calendar now = Calendar.getInstance();
				// Monday = 1 ... Sunday = 7
				int todayOfWeek = now.get(Calendar.DAY_OF_WEEK);
				// Calendar.DAY_OF_WEEK counts Sunday as 1 and Saturday as 7. Subtracting one and
				// mapping 0 to 7 moves Sunday to the end.
				todayOfWeek=(todayOfWeek-1);
				if(todayOfWeek==0)
				{
					todayOfWeek = 7;
				}
				// An empty week string means a one-time alarm. It fires today if its time is still
				// ahead, otherwise tomorrow, since (todayOfWeek+1) - todayOfWeek is 1. Example:
				// 06:30 checked at 08:00 gives 06:30 tomorrow.
				if(alarmData.week==null||alarmData.week.trim().length()==0){
					if(calSettings.getTimeInMillis()>now.getTimeInMillis()){
						AlarmDatas.add(createAlarm(calcAlarmCalendar(hour, minute, 0),"once", true,alarmData));
					}else{
						if((todayOfWeek+1) > todayOfWeek){
							int nextDayOfWeek = (todayOfWeek+1) - todayOfWeek ;
							AlarmDatas.add(createAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),"once", true,alarmData));
							}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (todayOfWeek+1) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createAlarm(calcAlarmCalendar(hour, minute, finalNextDayOfWeek ),"once", true,alarmData));
						}
					}
				}else{
					boolean mon = false;  
					boolean tue = false;  
					boolean wed = false;  
					boolean thu = false;  
					boolean fri = false; 
					boolean sat = false; 
					boolean sun = false;
					// Week names are matched against categoryArray entries 0 to 6, the same order
					// the check boxes are tagged in.
					String[] tmpWList = alarmData.week.split(",");
					for(String s:tmpWList){
						if(s.equals(categoryArray[0])){
							mon = true;
						}else if(s.equals(categoryArray[1])){
							tue = true;
						}else if(s.equals(categoryArray[2])){
							wed = true;
						}else if(s.equals(categoryArray[3])){
							thu = true;
						}else if(s.equals(categoryArray[4])){
							fri = true;
						}else if(s.equals(categoryArray[5])){
							sat = true;
						}else if(s.equals(categoryArray[6])){
							sun = true;
						}
					}
					// When today's time is still ahead, a matching day may be today (offset 0,
					// hence >=). The branch below uses > instead, so today's slot moves a full
					// week. A day d not yet reached gets offset d - today, and a day already past
					// gets d + (7 - today). Example: today Wednesday (3) and a Monday alarm give 1
					// + |3 - 7| = 5 days ahead, next Monday.
					if(calSettings.getTimeInMillis()>now.getTimeInMillis()){			
						if(mon){
							if((1) >= todayOfWeek){
								int nextDayOfWeek = (1) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[0],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (1) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[0],alarmData));
							}
						}if(tue){
							if((2) >= todayOfWeek){
								int nextDayOfWeek = (2) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[1],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (2) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[1],alarmData));
							}							
						}if(wed){
							if((3) >= todayOfWeek){
								int nextDayOfWeek = (3) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[2],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (3) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[2],alarmData));
							}	
						}if(thu){
							if((4) >= todayOfWeek){
								int nextDayOfWeek = (4) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[3],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (4) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[3],alarmData));
							}	
						}if(fri){
							if((5) >= todayOfWeek){
								int nextDayOfWeek = (5) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[4],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (5) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[4],alarmData));
							}	
						}if(sat){
							if((6) >= todayOfWeek){
								int nextDayOfWeek = (6) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[5],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (6) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[5],alarmData));
							}	
						}if(sun){
							if((7) >= todayOfWeek){
								int nextDayOfWeek = (7) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[6],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (7) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[6],alarmData));
							}	
						}
					}else
					{
						// Example for this branch: a Wednesday alarm at 07:00 checked on Wednesday
						// at 09:00 fails 3 > 3, so 3 + |3 - 7| = 7 and it lands on next Wednesday.
						if(mon){
							if((1) > todayOfWeek){
								int nextDayOfWeek = (1) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[0],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (1) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[0],alarmData));
							}
						}if(tue){
							if((2) > todayOfWeek){
								int nextDayOfWeek = (2) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[1],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (2) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[1],alarmData));
							}							
						}if(wed){
							if((3) > todayOfWeek){
								int nextDayOfWeek = (3) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[2],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (3) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[2],alarmData));
							}	
						}if(thu){
							if((4) > todayOfWeek){
								int nextDayOfWeek = (4) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[3],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (4) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[3],alarmData));
							}	
						}if(fri){
							if((5) > todayOfWeek){
								int nextDayOfWeek = (5) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[4],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (5) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[4],alarmData));
							}	
						}if(sat){
							if((6) > todayOfWeek){
								int nextDayOfWeek = (6) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[5],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (6) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[5],alarmData));
							}	
						}if(sun){
							if((7) > todayOfWeek){
								int nextDayOfWeek = (7) - todayOfWeek ;
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[6],alarmData));
							}else{
								int nextDayOfWeek =  todayOfWeek -7;
								int finalNextDayOfWeek = (7) + Math.abs(nextDayOfWeek);
								AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[6],alarmData));
							}	
						}
					}
				}
			}
			// Each selected day of each alarm adds one CalendarAlarm to the TreeSet, and first()
			// takes the lowest under CalendarAlarm's ordering. If no week name matched, the set is
			// empty and first() throws NoSuchElementException; the catch swallows it and nothing
			// is armed.
			System.out.println("AlarmDatas:"+AlarmDatas);
			CalendarAlarm AlarmData = AlarmDatas.first();
			AlarmItem alarmMainData = AlarmData.info;
		
			// Only this single occurrence is handed to AlarmManager; other days and other alarms
			// are not armed by this call.
			if(alarmMainData.week==null||alarmMainData.week.trim().length()==0){
				setOnceAlarm(AlarmData,context,alarmMainData);
			}else{
				setRepeatingAlarm(AlarmData,context, alarmMainData);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void setOnceAlarm(CalendarAlarm alarmData,Context context,AlarmItem alarmMainData) {
		// The extras tell TimerBroadcastReceiver which alarm fired and that it is one-time. Extras
		// play no part in PendingIntent matching. The category "once"+createDate is what separates
		// this alarm's PendingIntent from others sharing request code 499, and cancelOnceAlarm
		// rebuilds that category to find it.
		Intent intent = new Intent(context,TimerBroadcastReceiver.class);
		intent.putExtra("AlarmFlag", true);
		intent.putExtra("AlarmOnce", true);
		intent.putExtra("_id", alarmMainData.alarmId);
		intent.addCategory("once"+String.valueOf(alarmMainData.createDate));
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
        PendingIntent servicePi = PendingIntent.getBroadcast(context, 499,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // When the alarm-clock setting is on and the device runs Lollipop or later, setAlarmClock
        // is used, so the alarm shows as the system's next alarm clock and tapping that opens
        // AlarmMainActivity through activityPi. Otherwise the RTC_WAKEUP time and servicePi are
        // passed to setExactAndAllowWhileIdle.
        if (RadioSettings.isAlarmClockAction(context) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        		Intent activityIntent = new Intent(context, AlarmMainActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		PendingIntent activityPi = PendingIntent.getActivity(context, 4991, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmData.calendar.getTimeInMillis(), activityPi), servicePi);
        }else{
	        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr,AlarmManager.RTC_WAKEUP, alarmData.calendar.getTimeInMillis(), servicePi);
        }
        Resources res = context.getResources();
        // %tc formats the Calendar as a full date and time after the localized prefix; the output
        // goes to standard out only.
        System.out.printf(res.getString(R.string.activity_alarm_alarm_once_msg)+":%tc%n",alarmData.calendar);
		
	}

	/**
	 * Must build the same component, category and request code as setOnceAlarm to match its
	 * PendingIntent. alarmMgr.cancel drops the scheduled broadcast, and servicePi.cancel
	 * invalidates the PendingIntent itself.
	 */
	public static void cancelOnceAlarm(Context context,AlarmItem alarmMainData){
        Intent intent = new Intent(context,TimerBroadcastReceiver.class);
        intent.putExtra("AlarmFlag", true);
		intent.putExtra("AlarmOnce", true);
		intent.putExtra("_id", alarmMainData.alarmId);
		intent.addCategory("once"+String.valueOf(alarmMainData.createDate));
        PendingIntent servicePi = PendingIntent.getBroadcast(context, 499,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);               
        alarmMgr.cancel(servicePi);
        servicePi.cancel();
        System.out.println("cancel alarm>>once"+alarmMainData.createDate);
	}
	

	/**
	 * Works like setOnceAlarm but for one weekday occurrence. The category is the day name plus
	 * createDate, the request code is 399, and AlarmOnce is false.
	 */
	public static void setRepeatingAlarm(CalendarAlarm alarmData,
			Context context,AlarmItem alarmMainData) {
        Intent intent = new Intent(context,TimerBroadcastReceiver.class);
        intent.putExtra("AlarmFlag", true);
		intent.putExtra("AlarmOnce", false);
		intent.putExtra("_id", alarmMainData.alarmId);
        intent.addCategory(alarmData.category+alarmMainData.createDate);
        PendingIntent servicePi = PendingIntent.getBroadcast(context, 399,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (RadioSettings.isAlarmClockAction(context) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        		Intent activityIntent = new Intent(context, AlarmMainActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		PendingIntent activityPi = PendingIntent.getActivity(context, 3991, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmData.calendar.getTimeInMillis(), activityPi), servicePi);
        }else{
	        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr,AlarmManager.RTC_WAKEUP, alarmData.calendar.getTimeInMillis(), servicePi);
        }
        
        Resources res = context.getResources();
		System.out.printf(res.getString(R.string.activity_alarm_alarm_schdule_msg)+":%tc%n",alarmData.calendar);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On API level 28 and above, the auto Wi-Fi box is forced off on every resume, overriding
		// the loaded value; below that it is only enabled.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			autoWifiCheckBox.setChecked(false);
			autoWifiCheckBox.setText(R.string.confirm_no);
		}else{
			autoWifiCheckBox.setEnabled(true);
		}
	};
	
	public static void cancelAllAlarms(Context context,String[] categoryArray){
		// All alarms have their broadcasts cleared; one-time alarms go through
		// cancelOnceAlarm.
		ArrayList<AlarmItem> dataArray = RadioHelper.getAllAlarms(context);
		if(dataArray==null||dataArray.size()==0){
			return;
		}
		for(AlarmItem alarmData:dataArray){
			if(alarmData.week==null||alarmData.week.trim().length()==0){
                cancelOnceAlarm(context,alarmData);
			}else if(alarmData.week!=null&&alarmData.week.trim().length()!=0){
        		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            		// For a weekly alarm, all seven day categories are cancelled, not only the
            		// days in its week string, so a day unticked since it was armed is still
            		// cleared. Where no PendingIntent matched, getBroadcast with
            		// FLAG_UPDATE_CURRENT creates one, and cancelling it has no effect on anything
            		// scheduled.
            		for(String category:categoryArray){
            			Intent intent=new Intent(context,TimerBroadcastReceiver.class);
            			intent.putExtra("AlarmFlag", true);
    					intent.putExtra("AlarmOnce", false);
    					intent.putExtra("_id", alarmData.alarmId);
                    intent.addCategory(category+String.valueOf(alarmData.createDate));
                    PendingIntent servicePi = PendingIntent.getBroadcast(context, 399,intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmMgr.cancel(servicePi);
                    servicePi.cancel();
                    System.out.println("cancel alarm>>"+category+alarmData.createDate);
            		}
            }
			System.out.println("cancel all alarm:"+alarmData);
		}
	}

	// Shows when the enabled alarm with the given creation date fires next
	public static void showNextAlarmTime(Context context,
			String[] categoryArray, long createDate) {
		// The alarm database and the cursor are closed in finally. That also runs on the early
		// return when no enabled row has this createDate.
		SQLiteDatabase adDB = null;
		Cursor alarmCursor = null;
		AlarmItem alarmMainData = null;
		try{
			adDB = RadioHelper.openAlarmDatabase(context);
		
			String sql = "Select * from Alarm where alarmState=? and createDate=?";
			// alarmState is compared with the string "true", matching how state is saved through
			// String.valueOf(boolean); only the first matching row is used.
			alarmCursor = adDB.rawQuery(sql,new String[]{"true",String.valueOf(createDate)});
			if(alarmCursor.moveToFirst()){
				alarmMainData = new AlarmItem();	
				// Columns are read by position 0 to 10 in this order: id, hour, minute, week,
				// channel, state, wifi, recorder, play times, volume, createDate. The Alarm
				// table's columns must keep that order.
				alarmMainData.alarmId = alarmCursor.getInt(0);
				alarmMainData.hour = alarmCursor.getString(1);
				alarmMainData.minute = alarmCursor.getString(2);
				alarmMainData.week = alarmCursor.getString(3);
				alarmMainData.channelId = alarmCursor.getString(4);
				alarmMainData.state = alarmCursor.getString(5);
				alarmMainData.wifiEnabled = alarmCursor.getString(6);
				alarmMainData.recorderEnabled = alarmCursor.getString(7);
				alarmMainData.playTimes = alarmCursor.getString(8);
				alarmMainData.volume = alarmCursor.getString(9);
				alarmMainData.createDate = alarmCursor.getLong(10);
			}else{
				return;
			}
        }catch(Exception ex){
        		
        		ex.printStackTrace();
        }finally{
    			if(alarmCursor!=null&&!alarmCursor.isClosed()){
    				alarmCursor.close();
    			}
    			if(adDB!=null)
    				adDB.close();
        } 
		TreeSet<CalendarAlarm> AlarmDatas = new TreeSet<CalendarAlarm>();
		// alarmMainData is still null here only when the query threw; that exception has already
		// been printed.
		if(alarmMainData==null){
			return;
		}
		// The next-time arithmetic repeats scheduleNextAlarm's, for this one alarm. The result is
		// only printed and toasted; AlarmManager is not called.
		try{
			int hour = Integer.parseInt(alarmMainData.hour);
			int minute = Integer.parseInt(alarmMainData.minute);
			Calendar calSettings = Calendar.getInstance();
			calSettings.setTimeInMillis(System.currentTimeMillis());
			calSettings.set(Calendar.HOUR_OF_DAY, hour);
			calSettings.set(Calendar.MINUTE, minute);
			
			Calendar now = Calendar.getInstance();
			// Monday = 1 ... Sunday = 7
			int todayOfWeek = now.get(Calendar.DAY_OF_WEEK);
			todayOfWeek=(todayOfWeek-1);
			if(todayOfWeek==0)
			{
				todayOfWeek = 7;
			}
			if(alarmMainData.week==null||alarmMainData.week.trim().length()==0){
				if(calSettings.getTimeInMillis()>now.getTimeInMillis()){
					AlarmDatas.add(createAlarm(calcAlarmCalendar(hour, minute, 0),"once", true,alarmMainData));
				}else{
					if((todayOfWeek+1) > todayOfWeek){
						int nextDayOfWeek = (todayOfWeek+1) - todayOfWeek ;
						AlarmDatas.add(createAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),"once", true,alarmMainData));
						}else{
						int nextDayOfWeek =  todayOfWeek -7;
						int finalNextDayOfWeek = (todayOfWeek+1) + Math.abs(nextDayOfWeek);
						AlarmDatas.add(createAlarm(calcAlarmCalendar(hour, minute, finalNextDayOfWeek ),"once", true,alarmMainData));
					}
				}
			}else{
				boolean mon = false;  boolean tue = false;  boolean wed = false;  boolean thu = false;  boolean fri = false; boolean sat = false; boolean sun = false;
				String[] tmpWList = alarmMainData.week.split(",");
				for(String s:tmpWList){
					if(s.equals(categoryArray[0])){
						mon = true;
					}else if(s.equals(categoryArray[1])){
						tue = true;
					}else if(s.equals(categoryArray[2])){
						wed = true;
					}else if(s.equals(categoryArray[3])){
						thu = true;
					}else if(s.equals(categoryArray[4])){
						fri = true;
					}else if(s.equals(categoryArray[5])){
						sat = true;
					}else if(s.equals(categoryArray[6])){
						sun = true;
					}
				}
				if(calSettings.getTimeInMillis()>now.getTimeInMillis()){
		
					if(mon){
						if((1) >= todayOfWeek){
							int nextDayOfWeek = (1) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[0],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (1) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[0],alarmMainData));
						}
					}if(tue){
						if((2) >= todayOfWeek){
							int nextDayOfWeek = (2) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[1],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (2) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[1],alarmMainData));
						}							
					}if(wed){
						if((3) >= todayOfWeek){
							int nextDayOfWeek = (3) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[2],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (3) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[2],alarmMainData));
						}	
					}if(thu){
						if((4) >= todayOfWeek){
							int nextDayOfWeek = (4) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[3],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (4) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[3],alarmMainData));
						}	
					}if(fri){
						if((5) >= todayOfWeek){
							int nextDayOfWeek = (5) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[4],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (5) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[4],alarmMainData));
						}	
					}if(sat){
						if((6) >= todayOfWeek){
							int nextDayOfWeek = (6) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[5],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (6) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[5],alarmMainData));
						}	
					}if(sun){
						if((7) >= todayOfWeek){
							int nextDayOfWeek = (7) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[6],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (7) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[6],alarmMainData));
						}	
					}
				}else
				{
					if(mon){
						if((1) > todayOfWeek){
							int nextDayOfWeek = (1) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[0],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (1) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[0],alarmMainData));
						}
					}if(tue){
						if((2) > todayOfWeek){
							int nextDayOfWeek = (2) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[1],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (2) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[1],alarmMainData));
						}							
					}if(wed){
						if((3) > todayOfWeek){
							int nextDayOfWeek = (3) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[2],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (3) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[2],alarmMainData));
						}	
					}if(thu){
						if((4) > todayOfWeek){
							int nextDayOfWeek = (4) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[3],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (4) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[3],alarmMainData));
						}	
					}if(fri){
						if((5) > todayOfWeek){
							int nextDayOfWeek = (5) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[4],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (5) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[4],alarmMainData));
						}	
					}if(sat){
						if((6) > todayOfWeek){
							int nextDayOfWeek = (6) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[5],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (6) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[5],alarmMainData));
						}	
					}if(sun){
						if((7) > todayOfWeek){
							int nextDayOfWeek = (7) - todayOfWeek ;
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour, minute, nextDayOfWeek),categoryArray[6],alarmMainData));
						}else{
							int nextDayOfWeek =  todayOfWeek -7;
							int finalNextDayOfWeek = (7) + Math.abs(nextDayOfWeek);
							AlarmDatas.add(createWeeklyAlarm(calcAlarmCalendar(hour,minute,finalNextDayOfWeek),categoryArray[6],alarmMainData));
						}	
					}
				}
			}
			System.out.println("AlarmDatas:"+AlarmDatas);
			// If the week names match none of categoryArray, the set is empty, first() throws, and
			// the catch skips the toast.
			CalendarAlarm AlarmData = AlarmDatas.first();
			AlarmItem alarmData = AlarmData.info;
			Resources res = context.getResources();
			if(alarmData.week==null||alarmData.week.trim().length()==0){
				System.out.printf("AlarmMsg:"+res.getString(R.string.activity_alarm_alarm_once_msg)+":%tc%n",AlarmData.calendar);
				// The toast puts a blank line between the localized message and the %tc date and
				// time.
				RadioApplication.showLongToast(context,String.format("%s%n%n%tc", res.getString(R.string.activity_alarm_alarm_once_msg),AlarmData.calendar));
			}else{
				System.out.printf("AlarmMsg:"+res.getString(R.string.activity_alarm_alarm_schdule_msg)+":%tc%n",AlarmData.calendar);
				RadioApplication.showLongToast(context,String.format("%s%n%n%tc", res.getString(R.string.activity_alarm_alarm_schdule_msg),AlarmData.calendar));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Wraps a computed firing time with its category, the once flag and the source alarm.
	 * setRepeatingAlarm builds its intent category from category, while setOnceAlarm ignores it.
	 */
	public static CalendarAlarm createAlarm(Calendar nextDayofSetting,
			String category, boolean once,AlarmItem alarmMainData) {
		CalendarAlarm ad = new CalendarAlarm();
		ad.calendar = nextDayofSetting;
		ad.category = category;
		ad.once = once;
		ad.info = alarmMainData;
		return ad;
	}
	
	/**
	 * Same as createAlarm with once fixed to false; category is the day name that
	 * setRepeatingAlarm puts into the intent category.
	 */
	public static CalendarAlarm createWeeklyAlarm(Calendar nextDayofSetting,
			String category,AlarmItem alarmMainData) {
		CalendarAlarm ad = new CalendarAlarm();
		ad.calendar = nextDayofSetting;
		ad.category = category;
		ad.once = false;
		ad.info = alarmMainData;
		return ad;
	}
	
	/**
	 * Returns today at hour:minute:00 plus nextDay days. Adding to DAY_OF_WEEK moves the date like
	 * adding days, rolling into the next month or year as needed. Example: called on a Saturday
	 * with nextDay 2, it gives Monday at the given time.
	 */
	public static Calendar calcAlarmCalendar(int hour,int minute,int nextDay){
		Calendar tc = Calendar.getInstance();
		tc.setTimeInMillis(System.currentTimeMillis());
		tc.set(Calendar.HOUR_OF_DAY, hour);
		tc.set(Calendar.MINUTE, minute);
		tc.set(Calendar.SECOND, 00);
		tc.add(Calendar.DAY_OF_WEEK, nextDay);
		return tc;
	}

	
	// Sleep timer
	public static void setSleepAlarm(Context context, long sleepMilliSecond) {
				
		// sleepMilliSecond is a wall-clock time, passed unchanged to AlarmManager and to new Date
		// for the log. The "sleepOnce" category with request code 299 identifies this
		// PendingIntent, so only one sleep alarm can be pending: a new call updates the same one.
		try{
			Intent intent = new Intent();
			intent.addCategory("sleepOnce");  
			intent.putExtra("cancelFlag",false);
			intent.setClass(context, TimerBroadcastReceiver.class);
			System.out.printf("sleepTime>> %tc%n",new Date(sleepMilliSecond));
			PendingIntent servicePi = PendingIntent.getBroadcast(context, 299,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// On the alarm-clock path, tapping the system's alarm clock info opens MainActivity
			// with alarmClockShow set.
			if (RadioSettings.isAlarmClockAction(context) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	    			Intent activityIntent = new Intent(context, MainActivity.class);
	    			activityIntent.putExtra("alarmClockShow", true);
	    			PendingIntent activityPi = PendingIntent.getActivity(context, 2991,activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    			alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(sleepMilliSecond, activityPi), servicePi);
	    		}else{
	        		AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr,AlarmManager.RTC_WAKEUP, sleepMilliSecond, servicePi);
	    		}
			System.out.println("settingAlarm>> sleep once");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void cancelSleepAlarm(Context context) {
		
		try{
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// cancelFlag differs from setSleepAlarm's value, but extras are ignored when matching,
			// so this still finds the pending sleep PendingIntent. FLAG_UPDATE_CURRENT swaps in
			// cancelFlag true just before the PendingIntent is cancelled.
			Intent intent=new Intent();
			intent.addCategory("sleepOnce");
			intent.putExtra("cancelFlag",true);
			intent.setClass(context, TimerBroadcastReceiver.class);
			PendingIntent servicePi = PendingIntent.getBroadcast(context,299,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.cancel(servicePi);
			servicePi.cancel();
			System.out.println("cancelAlarm>> sleep once");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
