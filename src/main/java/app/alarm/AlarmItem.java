/*
 * Holds one alarm as a serializable record whose time, weekdays, channel, flags, play count and
 * volume are kept as strings, with createDate as a number. toString gives a labelled dump,
 * toRecordString a '|'-separated line, and compareTo orders alarms by time of day alone.
 */
package app.alarm;

import java.io.Serializable;

public class AlarmItem implements Serializable, Comparable{
	public long createDate;  //值為Milliseconds的日期
	public int alarmId;
	public String recorderEnabled;
	public String hour;     //閙鐘小時
	public String minute;   //閙鐘分鐘
	public String week;       //閙鐘啟用星期
	public String channelId; //要播放的頻道名
	public String state;     //狀態 是否停用
	public String wifiEnabled;//是否要啟用wifi
	public String playTimes;
	public String volume;
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AlarmItem{");
		sb.append("_id=").append(alarmId);
		sb.append(", Hour='").append(this.hour).append('\'');
		sb.append(", Minute='").append(this.minute).append('\'');
		sb.append(", Week='").append(this.week).append('\'');
		sb.append(", ChannelId='").append(this.channelId).append('\'');
		sb.append(", State='").append(this.state).append('\'');
		sb.append(", WiFiEnabled='").append(this.wifiEnabled).append('\'');
		sb.append(", RecorderEnabled='").append(this.recorderEnabled).append('\'');
		sb.append(", playTimes'").append(this.playTimes).append('\'');
		sb.append(", Volume='").append(this.volume).append('\'');
		sb.append(", createDate=").append(this.createDate);
		sb.append('}');
		return sb.toString();
	}

	public String toRecordString(){
		// Fields go out in a fixed order: id, hour, minute, week, channel, state, wifi, recorder,
		// play times, volume, create date. A reader that splits the line depends on that order.
		StringBuilder builder = new StringBuilder().append(alarmId).append('|').append(hour).append('|').append(minute).append('|').append(week).append('|');
		builder.append(channelId).append('|').append(state).append('|').append(wifiEnabled).append('|').append(recorderEnabled).append('|');
		builder.append(playTimes).append('|').append(volume).append('|').append(createDate).append('｜');
		return builder.toString();
	}

	@Override
	public int compareTo(Object o) {
		AlarmItem that = (AlarmItem) o;
		// Padding to two digits makes text order match clock order: hour 7 and minute 5 give
		// "07:05", which sorts before "10:00". A null or non-numeric hour or minute throws
		// NumberFormatException.
		String timeString = String.format("%02d:%02d", Integer.parseInt(this.hour), Integer.parseInt(this.minute));
		String timeString2 = String.format("%02d:%02d", Integer.parseInt(that.hour), Integer.parseInt(that.minute));
		return timeString.compareTo(timeString2);
	}
}
