/*
 * Holds the state of one connected client package: its login flag, its package name, its
 * ObserverBinder and an IPC-support flag. The constructor makes this object the binder's
 * ApplicationController, so quit requests that arrive on the binder come back to quitApp here.
 * quitApp detaches every listener through the binder, calls removeInstance with the package name
 * on each device and EMV class, and then marks the client logged out. A thread-local holds the
 * calling pid while a binder callback runs.
 */
package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.device.FelicaReader;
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
    private boolean mIsLogin = false;
    private ObserverBinder mAppBinder;
    private String mPackageName;
    private boolean supportIpcInvoke;

    /**
     * Each thread has its own value, so a pid set during one binder callback is seen only by the
     * thread running that callback; null means no IPC call is in progress on this thread.
     */
    private ThreadLocal<Integer> ipcInvokeEnabled = new ThreadLocal<>();
    
    public ClientInfo(String packageName,ObserverBinder appBinder) {
        this.mPackageName = packageName;
        this.mAppBinder = appBinder;
        // Links the binder back to this client, so the binder's quit code reaches quitApp.
        this.mAppBinder.setApplicationController(this);
    }

    public boolean isLogin() {
        return this.mIsLogin;
    }

    public void setLogin(boolean isLogin) {
        this.mIsLogin = isLogin;
    }

    public ObserverBinder getAppBinder() {
        return mAppBinder;
    }

    public void setAppBinder(ObserverBinder appBinder) {
        // Only the constructor registers this object as the binder's controller; a binder passed
        // in here is not given that link.
        this.mAppBinder = appBinder;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * clear() removes device instances under whatever name is set when it runs.
     */
    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public boolean isSupportIpcInvoke() {
        return this.supportIpcInvoke;
    }

    public void setSupportIpcInvoke(boolean supportIpcInvoke) {
        this.supportIpcInvoke = supportIpcInvoke;
    }

    public void clear() {
    	MagCardReader.removeInstance(mPackageName);
        InsertCardReader.removeInstance(mPackageName);
        RFCardReader.removeInstance(mPackageName);
        Printer.removeInstance(mPackageName);
        IDCardReader.removeInstance(mPackageName);
        InnerScanner.removeInstance(mPackageName);
        EMVL2.removeInstance(mPackageName);
        NFCRFCardReader.removeInstance(mPackageName);
        SignPanel.removeInstance(mPackageName);
        FelicaReader.removeInstance(mPackageName);
    }

    public void reset() {
        mAppBinder.reset();
    }
    
	@Override
	public void quitApp() {
		// Listeners are detached first, then device instances are dropped, then login is cleared.
		reset();
		clear();
        setLogin(false);
	}

	@Override
	public void setIPCInvokePid(int callingPid) {
		ipcInvokeEnabled.set(callingPid);
	}

	@Override
	public void clearIPCInvokePid() {
		ipcInvokeEnabled.remove();
	}

	/**
	 * True only between setIPCInvokePid and clearIPCInvokePid on the same thread;
	 * ObserverBinder.onTransact brackets its event dispatch with these calls.
	 */
	public boolean isIPCInvokeEnabled() {
		return ipcInvokeEnabled.get() != null;
	}
}
