/*
 * Radio channel type built on BaseChannel that adds no fields of its own, only constructors, an
 * ID-only factory and a debug string.
 */
package tw.com.privaza.macauradio.controller;

public class RadioChannel extends BaseChannel
{

	public RadioChannel()
	{
		super();
	}

	/**
	 * Passes all six values to BaseChannel in the same order.
	 */
	public RadioChannel(String countryCode,String categoryName,String channelID,String channelName,String channelMMS,String channelType)
	{
		super(countryCode, categoryName, channelID, channelName, channelMMS, channelType);
	}

	/**
	 * Only the channel ID is set; the other fields keep whatever the no-arg constructor leaves.
	 */
	public static RadioChannel getChannelObj(String channelID)
	{
		RadioChannel c = new RadioChannel();
		c.setChannelID(channelID);
		return c;
	}


	/**
	 * Includes BaseChannel's own toString and this object's hashCode besides the six channel
	 * fields.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RadioChannel [getChannelType()=");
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
		builder.append(RadioChannel.class);
		builder.append(", hashCode()=");
		builder.append(hashCode());
		builder.append("]");
		return builder.toString();
	}
}
