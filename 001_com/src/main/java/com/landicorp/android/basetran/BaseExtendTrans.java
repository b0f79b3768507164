/*
 * Forwards device discovery, connection and setup calls to a single BaseTrans, and sends a few
 * calls straight to the DeviceManager singleton. The BaseTrans is held in a static field, so each
 * constructor call replaces the object seen by every instance and subclass. Calls to init and the
 * setters therefore only reach the BaseTrans from the most recent construction.
 */
package com.landicorp.android.basetran;

import android.content.Context;

import com.landicorp.android.m35class.TransType;
import com.landicorp.android.mispos.DeviceManager;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

public class BaseExtendTrans {
	/**
	 * Static and shared: creating any BaseExtendTrans or subclass overwrites it, and previously
	 * applied init, app name or session id are lost with the old object.
	 */
	protected static BaseTrans baseTrans ;
	public BaseExtendTrans() {
		baseTrans = new BaseTrans(null);
	}
	
	public BaseExtendTrans(  TransType transType ) {
		baseTrans = new BaseTrans(transType);
	}
	
	public void init(Context context ){
		baseTrans.init(context);
	}
	
	public void setAppName (byte[] appName ) {
		baseTrans.setAppName(appName);
	}
	public void setSessionId(String sessonId){
		baseTrans.sessionId = sessonId;
	}

	public void setCommnucation(BaseTrans.Commnunication commnunication){
		baseTrans.setCommnucation(commnunication);
	}
	public void setNewCommnucation(BaseTrans.NewCommnunication commnunication){
		baseTrans.setNewCommnucation(commnunication);
	}
	
	public void searchDevices(CommunicationManagerBase.DeviceSearchListener dsl,long timeout){
		BaseTrans.searchDevices(dsl, timeout);
	}
	
	public boolean openDeviceWithPin(String mac,String pin) {
		
		// Uses the DeviceManager singleton rather than baseTrans.
		return DeviceManager.getInstance().openDeviceWithPin(mac,pin);
	}
	
	public boolean openDevice(String mac){
		return baseTrans.openDevice(mac);
	}
	
	public boolean openM15Device(String mac){
		// A null MAC selects the M15 open that takes no address; any other value takes the same
		// path as openDevice.
		if (mac == null) {
			return baseTrans.openM15Device();
		}else {
			return baseTrans.openDevice(mac);
		}
	}
	
	public boolean closeDevice(){
		// The result reported below is true whatever this call did.
		baseTrans.closeDevice();
		return true;
	}
	
	public boolean isConnected() {
	
		return baseTrans.isConnected();
	}
	
	
	public void breakOpenProcess() {
		baseTrans.breakOpenProcess();
		
	}
	
	public void stopSearching(){
		DeviceManager.getInstance().stopSearching();
	}

}
