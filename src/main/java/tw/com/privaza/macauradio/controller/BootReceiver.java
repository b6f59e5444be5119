/*
 * Re-arms the sleep timer and alarms whenever it receives a broadcast, logging the action first.
 * The work is split into three separate try blocks, so an exception in one step still lets the
 * later steps run. The sleep alarm is restored only if a stored time exists and is still in the
 * future. With no enabled alarms the method returns early and nothing is scheduled. For a time,
 * date or time-zone change, all alarms are cancelled before the next one is scheduled.
 */
package tw.com.privaza.macauradio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.util.RadioHelper;

import app.alarm.AlarmItem;
import app.prefs.RadioSettings;

import java.util.ArrayList;
import java.util.Calendar;

import tw.com.privaza.macauradio.AlarmSettingActivity;
import tw.com.privaza.macauradio.R;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentString = null; 
		if(intent != null){
			intentString = intent.getAction();
			intent.getBooleanExtra("TimerUp", false);
		}
		System.out.println(String.format("%s>>%s", this.getClass().getSimpleName(),intentString));
		
		try{
			long sleepTime = RadioSettings.getSleepTime(context);
			Calendar calendar = Calendar.getInstance();
			// A stored value of 0 means no sleep timer; a time already past is dropped rather than
			// fired at once.
			if(sleepTime != 0&&sleepTime>calendar.getTimeInMillis()){
				AlarmSettingActivity.setSleepAlarm(context, sleepTime);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			ArrayList<AlarmItem> alarmItemList = RadioHelper.getEnabledAlarms(context);
			// This return leaves onReceive entirely, so the scheduling block further down is also
			// skipped.
			if(alarmItemList==null||alarmItemList.size()==0){//無鬧欵，離開
				return;	
			}
			// If the intent or its action was null, this call throws inside the try; cancelling is
			// skipped, but the scheduling block below still runs.
			if(intentString.equals("android.intent.action.TIMEZONE_CHANGED")||intentString.equals("android.intent.action.TIME_SET")||intentString.equals("android.intent.action.DATE_CHANGED")){
				System.out.println("boot/time>>cancelAllAlarmTime");
				String[] alarmCategoryArray = context.getResources().getStringArray(R.array.alarmCategory);
				// Cancelling first removes alarm times worked out under the old clock before
				// scheduleNextAlarm sets them again from stored data.
				AlarmSettingActivity.cancelAllAlarms(context,alarmCategoryArray);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			//已經有設定過鬧鐘，從資料庫取出資料並設定
			String[] alarmCategoryArray = context.getResources().getStringArray(R.array.alarmCategory);
			System.out.println("boot/time>>setClosingAlarmItem");
			AlarmSettingActivity.scheduleNextAlarm(context,alarmCategoryArray);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
