/*
 * A favorite channel record: a BaseChannel plus an LST_Update string used for ordering. compareTo
 * sorts by that string descending and LstUpdateComparator sorts by it ascending, both by plain
 * string comparison. getRowData and getBackupData flatten the channel's fields for a table row or
 * for backup text.
 */
package tw.com.privaza.macauradio.controller;

import java.util.Comparator;

public class FavoriteChannel extends BaseChannel implements Comparable<FavoriteChannel> {

	public String LST_Update;
	public String getLST_Update() {
		return LST_Update;
	}

	public void setLST_Update(String LST_Update) {
		this.LST_Update = LST_Update;
	}

	public FavoriteChannel()
	{
		super();
	}

	/**
	 * Builds a lookup object with only the channel ID set; the other fields stay as the no-arg
	 * constructor leaves them.
	 */
	public static FavoriteChannel getChannelObj(String channelID)
	{
		FavoriteChannel c = new FavoriteChannel();
		c.setChannelID(channelID);
		return c;
	}

	public String[] getRowData(int index){
		//Sequence, Country, Category, ChannelID, ChannelName, MMS, Type
		return new String[] {String.valueOf(index),
				this.getCountryCode(),
				this.getCategoryName(),
				this.getChannelID(),
				this.getChannelName(),
				this.getChannelMMS(),
				this.getChannelType()}; //channel type
	}

	/**
	 * Joins six fields with commas and ends the record with a full-width vertical bar, so records
	 * can be appended back to back; fields A to F give "A,B,C,D,E,F｜". A null field is written as
	 * "null".
	 */
	public String getBackupData(){
		StringBuilder builder = new StringBuilder();
		char builderSeparator = ',';
		builder.append(this.getCountryCode())
			   .append(builderSeparator)
			   .append(this.getCategoryName())
			   .append(builderSeparator)
			   .append(this.getChannelID())
			   .append(builderSeparator)
			   .append(this.getChannelName())
			   .append(builderSeparator)
			   .append(this.getChannelMMS() )
			   .append(builderSeparator)
			   .append(this.getChannelType()) //channel type
			   .append("｜");
		return builder.toString();
	}

	/**
	 * Both objects need a non-null LST_Update, or this throws NullPointerException.
	 */
	@Override
	public int compareTo(FavoriteChannel another) {
		// Negated, so a later LST_Update sorts first.
		return -(this.getLST_Update().compareTo(another.getLST_Update()));
	}

	/**
	 * Ascending LST_Update, the reverse of compareTo.
	 */
	public static class LstUpdateComparator implements Comparator{
		/**
		 * Raw Comparator: arguments that are not FavoriteChannel throw ClassCastException, and
		 * null LST_Update values throw as in compareTo.
		 */
		@Override
		public int compare(Object obj1, Object obj2) {
			FavoriteChannel channel1 = (FavoriteChannel)obj1;
			FavoriteChannel channel2 = (FavoriteChannel)obj2;
			return channel1.getLST_Update().compareTo(channel2.getLST_Update());
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FavoriteChannel [getChannelType()=");
		builder.append(getChannelType());
		builder.append(", getCountryCode()=");
		builder.append(getCountryCode());
		builder.append(", getCategoryName()=");
		builder.append(getCategoryName());
		builder.append(", getChannelID()=");
		builder.append(getChannelID());
		builder.append(", getChannelName()=");
		builder.append(getChannelName());
		builder.append(", getChannelMMS()=");
		builder.append(getChannelMMS());
		builder.append(", toString()=");
		builder.append(super.toString());
		builder.append(", getClass()=");
		builder.append(FavoriteChannel.class);
		builder.append(", hashCode()=");
		builder.append(hashCode());
		builder.append("]");
		return builder.toString();
	}

}
