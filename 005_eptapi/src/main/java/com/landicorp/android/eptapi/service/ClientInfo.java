/*
 * Per-application session record held by ClientManager: package name, login flag, IPC support flag
 * and the ObserverBinder that carries the app's listeners. The constructor registers this object
 * as the binder's ApplicationController, so appBinder must not be null. quitApp resets the binder,
 * drops the device and EMV instances kept for the package, and clears the login flag. The IPC
 * caller pid is tracked per thread.
 */
package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.device.IDCardReader;
import com.landicorp.android.eptapi.device.InnerScanner;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.device.SignPanel;
import com.landicorp.android.eptapi.emv.EMVL2;

public class ClientInfo implements ApplicationController {

	/**
	 * Holds the remote pid only for the thread that called setIPCInvokePid; other threads see
	 * null, so isIPCInvokeEnabled is false for them.
	 */
	private ThreadLocal<Integer> ipcInvokeEnabled = new ThreadLocal<Integer>();

	public boolean isLogin() {
		return mIsLogin;
	}

	public void setLogin(boolean isLogin) {
		this.mIsLogin = isLogin;
	}

	private boolean mIsLogin = false;

	public ObserverBinder getAppBinder() {
		return mAppBinder;
	}

	public void setAppBinder(ObserverBinder appBinder) {
		this.mAppBinder = appBinder;
	}

	private ObserverBinder mAppBinder;

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	private String mPackageName;

	public ClientInfo(String packageName, ObserverBinder appBinder) {
		this.mPackageName = packageName;
		this.mAppBinder = appBinder;
		mAppBinder.setApplicationController(this);
	}

	public boolean isSupportIpcInvoke() {
		return supportIpcInvoke;
	}

	public void setSupportIpcInvoke(boolean supportIpcInvoke) {
		this.supportIpcInvoke = supportIpcInvoke;
	}

	private boolean supportIpcInvoke;

	/**
	 * Asks each device and EMV class to drop the instance it holds under this package name.
	 */
	public void clear() {
		MagCardReader.removeInstance(this.mPackageName);
		InsertCardReader.removeInstance(this.mPackageName);
		RFCardReader.removeInstance(this.mPackageName);
		Printer.removeInstance(this.mPackageName);
		IDCardReader.removeInstance(this.mPackageName);
		InnerScanner.removeInstance(this.mPackageName);
		EMVL2.removeInstance(this.mPackageName);
		NFCRFCardReader.removeInstance(this.mPackageName);
		SignPanel.removeInstance(this.mPackageName);
	}

	public void reset() {
		mAppBinder.reset();
	}

	@Override
	public void quitApp() {
		// ClientManager reaches this on removeClient, logout and resetClients.
		reset();
		clear();
		setLogin(false);
	}

	@Override
	public void setIPCInvokePid(int remotePid) {
		ipcInvokeEnabled.set(remotePid);
	}

	@Override
	public void clearIPCInvokePid() {
		// After remove, get on this thread returns null, so isIPCInvokeEnabled is false here.
		ipcInvokeEnabled.remove();
		Integer curValue = ipcInvokeEnabled.get();
		int i = curValue != null ? curValue : 0;
		i++;
	}
	
	public boolean isIPCInvokeEnabled() {
		return ipcInvokeEnabled.get() != null;
	}
}
