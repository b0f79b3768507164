/*
 * Plain holder for one found device: its channel, name, identifier and Bluetooth paired flag,
 * which searchDevices fills in and hands to listeners. It can be sent through a Parcel, but only
 * channel, name and identifier are written.
 */
package com.landicorp.robert.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo  implements Parcelable {
	private CommunicationManagerBase.DeviceCommunicationChannel mDevChannel=null;
	private String mName=null;
	private String mIdentifier=null;
	/**
	 * Not written to the Parcel, so a DeviceInfo rebuilt by CREATOR always has this false.
	 */
	private boolean mBtPairedStatus=false;

	public String getName() {
		return mName;
	}
	public void setName(String Name) {
		this.mName = Name;
	}
	public String getIdentifier() {
		return mIdentifier;
	}
	public void setIdentifier(String Identifier) {
		this.mIdentifier = Identifier;
	}
	public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
		return mDevChannel;
	}
	public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel DevChannel) {
		this.mDevChannel = DevChannel;
	}

	public boolean getBtPairedStatus() {
		return mBtPairedStatus;
	}
	public void setBtPairedStatus(boolean BtPaired) {
		this.mBtPairedStatus= BtPaired;
	}
	
	
	 // Parcelable 
	 public static final Parcelable.Creator<DeviceInfo> CREATOR 
	             = new Parcelable.Creator<DeviceInfo>() {  
	 @Override
    	 public DeviceInfo createFromParcel(Parcel source) {  
    		 // Fields are read in the order writeToParcel wrote them: channel, name, identifier;
    		 // changing one side without the other misreads the Parcel.
    		 DeviceInfo devInfo=new DeviceInfo();  
    		 devInfo.setDevChannel((CommunicationManagerBase.DeviceCommunicationChannel)source.readSerializable()); 
    		 devInfo.setName(source.readString());  
    		 devInfo.setIdentifier(source.readString());  
        	 return devInfo;  
    	 }  
	 @Override
    	 public DeviceInfo[] newArray(int size) {  
        	 return new DeviceInfo[size];  
    	 }

	 };  
	 @Override
    	 public int describeContents() {  
        	 return 0;  
    	 }  
	 @Override
    	 public void writeToParcel(Parcel dest, int flags) {  
		 // The channel enum goes through writeSerializable and comes back with readSerializable
		 // and a cast.
		 dest.writeSerializable(mDevChannel);  
        	 dest.writeString(mName);
        	 dest.writeString(mIdentifier);
    	 }  	 
}
