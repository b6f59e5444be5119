/*
 * Holds one radio channel's strings (country, category, ID, name, stream address, type) so it can
 * travel through Java serialization and Android Parcels. Equality and hashing use only channelID,
 * so two channels with the same ID but different names count as the same channel. writeToParcel
 * and the Parcel constructor must handle the six fields in the same order, or the rebuilt object
 * gets its values shifted.
 */
package tw.com.privaza.macauradio.controller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BaseChannel implements Serializable,Parcelable{
	
	public static final long serialVersionUID = 3939883L;
	public String countryCode;
	
	public String categoryName;
	
	public String channelID;
	
	public String channelName;
	
	public String channelMMS;
	
	public String channelType;
	
	public BaseChannel(){}
	
	public BaseChannel(String countryCode, String categoryName,
			String channelID, String channelName, String channelMMS,String channelType) {
		super();
		this.countryCode = countryCode;
		this.categoryName = categoryName;
		this.channelID = channelID;
		this.channelName = channelName;
		this.channelMMS = channelMMS;
		this.channelType = channelType;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
	    // The getClass comparison means an instance of a subclass is never equal to a plain
	    // BaseChannel, even when the IDs match.
	    if (object == null || getClass() != object.getClass()) return false;
	    BaseChannel target = (BaseChannel)object;   
	    // This object's channelID must be non-null or this throws NullPointerException; a null ID
	    // on the other object just gives false.
	    return this.getChannelID().equals(target.getChannelID());
	}
	
	public String getCategoryName() {
		return categoryName;
	}

	public String getChannelID() {
		return channelID;
	}

	public String getChannelMMS() {
		return channelMMS;
	}

	public String getChannelName() {
		return channelName;
	}
	
	public String getChannelType() {
		return channelType;
	}

	public String getCountryCode() {
		return countryCode;
	}

	@Override
	public int hashCode() {
		// Hashes channelID only, which keeps it consistent with equals.
		return this.getChannelID().hashCode()+469;
	}
	
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public void setChannelMMS(String channelMMS) {
		this.channelMMS = channelMMS;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	@Override
	public String toString() {
		// Text for logging only; channelType is not part of it.
		return "FavoriteChannel [countryCode=" + countryCode + ", categoryName="
				+ categoryName + ", channelID=" + channelID + ", channelName="
				+ channelName + ", channelMMS=" + channelMMS + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order expected by the Parcel constructor below; adding
		// a field means changing both.
		dest.writeString(countryCode);
		dest.writeString(categoryName);
		dest.writeString(channelID);
		dest.writeString(channelName);
		dest.writeString(channelMMS);
		dest.writeString(channelType);
	}

	/**
	 * The Parcelable framework finds this static CREATOR to rebuild instances and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<BaseChannel> CREATOR = new Creator<BaseChannel>() {
		@Override
		public BaseChannel createFromParcel(Parcel source){
			 return new BaseChannel(source);
		}
		
		@Override
		public BaseChannel[] newArray(int size){
			 return new BaseChannel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads back the six strings in exactly the order writeToParcel wrote them.
	 */
	public BaseChannel(Parcel source){
		countryCode = source.readString();
		categoryName = source.readString();
		channelID = source.readString();
		channelName = source.readString();
		channelMMS = source.readString();
		channelType = source.readString();
	}
	
}
