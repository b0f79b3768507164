/*
 * Singleton client that sends an app's requests to a device-control service, reached as a Binder
 * looked up by name, and passes results and pushed events back through RemoteListener objects.
 * login sends an ObserverBinder and the package name so the service can call back, and the package
 * name it caches is written first into every later request and setTaskID parcel. The request code
 * carries two high flag bits that pick the extended service and whether the callback binder is
 * attached. The main service binder is cached, with a death recipient that clears login state,
 * tells listeners of the crash and drops the cache.
 */
package com.landicorp.android.eptapi.service;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.listener.RemoteListener;

public class MasterController implements ApplicationController {
	public static final int TXN_CLIENT_LOGIN = 2;
	public static final int TXN_CLIENT_LOGOUT = 3;
	/**
	 * The TXN_ values are Binder transaction codes, while the device codes below travel inside a
	 * TXN_CLIENT_REQUEST parcel.
	 */
	public static final int TXN_CLIENT_REQUEST = 4;
	public static final int TXN_CLIENT_SET_TASK = 5;
	public static final int TXN_CLIENT_CHECK_LOGIN = 6;

	/**
	 * Each device group has its own base offset, 0x100 apart, and its codes are base plus n, for
	 * example RFREADER_M1_AUTH = 0x200 + 7 = 0x207.
	 */
	private static final int MAG_CARD_OFF = 0x0000;
	public static final int MAG_SEARCH_CARD = MAG_CARD_OFF + 1;
	public static final int MAG_STOP_SEARCH = MAG_CARD_OFF + 2;

	private static final int PRINTER_OFF = 0x0100;
	public static final int PRINTER_START_PRINT = PRINTER_OFF + 1;
	public static final int PRINTER_GET_STATUS = PRINTER_OFF + 2;

	private static final int RFREADER_OFF = 0x0200;
	public static final int RFREADER_SEARCH_CARD = RFREADER_OFF + 1;
	public static final int RFREADER_STOP_SEARCH = RFREADER_OFF + 2;
	public static final int RFREADER_IS_CARD_IN = RFREADER_OFF + 3;
	public static final int RFREADER_HALT = RFREADER_OFF + 4;
	public static final int RFREADER_ACTIVATE_CARD = RFREADER_OFF + 5;
	public static final int RFREADER_CPU_EXCHANGE_APDU = RFREADER_OFF + 6;

	public static final int RFREADER_M1_AUTH = RFREADER_OFF + 7;
	public static final int RFREADER_M1_READ = RFREADER_OFF + 8;
	public static final int RFREADER_M1_WRITE = RFREADER_OFF + 9;
	public static final int RFREADER_M1_BACKUP = RFREADER_OFF + 10;
	public static final int RFREADER_M1_RESTORE = RFREADER_OFF + 11;
	public static final int RFREADER_M1_INC = RFREADER_OFF + 12;
	public static final int RFREADER_M1_DEC = RFREADER_OFF + 13;
	public static final int RFREADER_LED_CTL = RFREADER_OFF + 14;

	private static final int INSERTCARD_READER_OFF = 0x0300;
	public static final int INSERTCARD_SEARCH_CARD = INSERTCARD_READER_OFF + 1;
	public static final int INSERTCARD_STOP_SEARCH = INSERTCARD_READER_OFF + 2;
	public static final int INSERTCARD_IS_CARD_IN = INSERTCARD_READER_OFF + 3;
	public static final int INSERTCARD_HALT = INSERTCARD_READER_OFF + 4;
	public static final int INSERTCARD_CPU_POWERUP = INSERTCARD_READER_OFF + 5;
	public static final int INSERTCARD_CPU_POWERDOWN = INSERTCARD_READER_OFF + 6;
	public static final int INSERTCARD_CPU_EXCHANGE_APDU = INSERTCARD_READER_OFF + 7;

	private static final int CASHBOX_OFF = 0x0400;
	public static final int CASHBOX_OPEN = CASHBOX_OFF + 1;

	private static final int PACKET_OFF = 0x0500;
	public static final int PACKET_MAKE_PACK = PACKET_OFF + 1;
	public static final int PACKET_UNPACK = PACKET_OFF + 2;

	private static final int SCANNER_OFF = 0x0600;
	public static final int SCANNER_START = SCANNER_OFF + 1;
	public static final int SCANNER_STOP = SCANNER_OFF + 2;
	public static final int SCANNER_SET_PARAM = SCANNER_OFF + 3;

	private static final int OTHER_OFF = 0xFF0000;
	public static final int USE_DEFAULT_IME = OTHER_OFF + 1;
	public static final int EMVL2_DO_INTERFACE = OTHER_OFF + 2;
	
	/**
	 * These two flags sit in the top bits, so an int holding them is negative; request only tests
	 * and clears the bits, so the sign does not matter.
	 */
	private static final int EXTEND_REQUEST_MASK = 0x80000000;
	private static final int EXTEND_NEED_BINDER_MASK = 0x40000000;
	
	/**
	 * For example, SYSTEM_ENABLE_USB_STORAGE = 0xC0000002 has both flags set, so request sends
	 * code 2 to the extended service and attaches the callback binder.
	 */
	public static final int SYSTEM_SET_TIME = EXTEND_REQUEST_MASK + 1;
	public static final int SYSTEM_ENABLE_USB_STORAGE = EXTEND_REQUEST_MASK + EXTEND_NEED_BINDER_MASK + 2;
	public static final int SYSTEM_DISABLE_USB_STORAGE= EXTEND_REQUEST_MASK + EXTEND_NEED_BINDER_MASK + 3;

	private boolean mIsLogin = false;
	private IBinder mServiceBinder = null;
	private ObserverBinder mAppBinder = null;
	private String mPackageName = null;

	/**
	 * The instance is created eagerly, and its constructor wires the ObserverBinder back to it so
	 * that a forced quit from the service reaches quitApp.
	 */
	private static MasterController mInstance = new MasterController();

	private MasterController() {
		mAppBinder = new ObserverBinder();
		mAppBinder.setApplicationController(this);
	}

	public static MasterController getInstance() {
		return mInstance;
	}
	
	public boolean isThirdPartyDevice() {
		return false;
	}

	/**
	 * A lookup that throws and a lookup that returns null both end as a new RequestException, so
	 * callers cannot tell the two apart.
	 */
	private IBinder getServiceBinder() throws RequestException {
		IBinder service = null;
		try {
			service = SystemServiceManager.getService("masterCtlService");
			if (service == null) {
				throw new RequestException();
			}

		} catch (Exception e) {
			throw new RequestException();
		}

		return service;
	}
	private IBinder getExtendServiceBinder() throws RequestException {
		IBinder service = null;
		try {
			service = SystemServiceManager.getService("masterCtlService_extend");
			if (service == null) {
				throw new RequestException();
			}

		} catch (Exception e) {
			throw new RequestException();
		}

		return service;
	}

	private IBinder.DeathRecipient mServiceDeathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			mIsLogin = false;
			synchronized (MasterController.this) {
				mServiceBinder = null;
			}
			mAppBinder.notifySerivceCrash();
			ServiceVariable.clear();
		}
	};

	public synchronized boolean isLogin() {
		return mIsLogin;
	}

	/**
	 * Returns false without any transaction if already logged in or context is null. The package
	 * name is taken only once, from the application context.
	 */
	public synchronized boolean login(Context context) throws ServiceOccupiedException, ReloginException, UnsupportMultiProcess, RequestException {
		if (mIsLogin || context == null) {
			return false;
		}

		Context app = context.getApplicationContext();
		if (mPackageName == null) {
			mPackageName = app.getPackageName();
		}

		Parcel data = Parcel.obtain();
		data.writeStrongBinder(mAppBinder);
		data.writeString(mPackageName);
		Parcel reply = Parcel.obtain();

		// The reply's first int is a status: 1, 2 and 3 map to the three exceptions, and any other
		// value counts as success. On any exception mIsLogin stays false. This call does not cache
		// the binder or link to death; that happens on the first request or setTaskID.
		try {
			getServiceBinder().transact(TXN_CLIENT_LOGIN, data, reply, 0);
			switch (reply.readInt()) {
			case 1:
				throw new ReloginException();
			case 2:
				throw new UnsupportMultiProcess();
			case 3:
				throw new ServiceOccupiedException();
			}
		} catch (RemoteException e) {
			throw new RequestException();
		}
		mIsLogin = true;
		return true;
	}

	public synchronized boolean logout() {
		if (!mIsLogin) {
			return false;
		}
		// Local state is cleared before the service is contacted, so the client is logged out even
		// when the transaction fails and false is returned.
		mAppBinder.reset();
		ServiceVariable.clear();
		mIsLogin = false;

		Parcel data = Parcel.obtain();
		data.writeString(mPackageName);
		Parcel reply = Parcel.obtain();

		try {
			getServiceBinder().transact(TXN_CLIENT_LOGOUT, data, reply, 0);
			return true;
		} catch (RemoteException rse) {
		} catch (RequestException re) {
		}

		return false;
	}

	public void installListener(RemoteListener l) {
		mAppBinder.installListener(l);
	}

	public void uninstallListener(RemoteListener l) {
		mAppBinder.uninstallListener(l);
	}

	public void uninstallListeners(int id) {
		mAppBinder.uninstallListeners(id);
	}

	public void request(int code, Parcel data, Parcel reply,
			RemoteListener listener) throws RequestException {
		// The transaction parcel holds the package name, the code with both flag bits cleared, the
		// callback binder if flagged, and then the caller's data bytes.
		boolean isExtendServiceRequest = (EXTEND_REQUEST_MASK & code)!=0;
		boolean needTransferBinder = false;
		if (isExtendServiceRequest)
		{
			needTransferBinder =(EXTEND_NEED_BINDER_MASK & code)!=0;
			code = (~(EXTEND_REQUEST_MASK|EXTEND_NEED_BINDER_MASK)) & code;
		}
		try {
			IBinder requestBinder=null;
			// The extended binder is not cached and is looked up on every extended request. A
			// failed lookup throws RequestException straight out, because only RemoteException is
			// caught below.
			if (isExtendServiceRequest)
			{
				requestBinder = getExtendServiceBinder();
			}
			else{
				
				synchronized (this) {
					if (mServiceBinder == null) {
						mServiceBinder = getServiceBinder();
						mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
					}
					requestBinder=mServiceBinder;
				}
			}
			Parcel trueData = Parcel.obtain();
			trueData.writeString(mPackageName);
			trueData.writeInt(code);
			if (needTransferBinder)
			{
				trueData.writeStrongBinder(mAppBinder);
			}
			if (data != null) {
				trueData.appendFrom(data, 0, data.dataSize());
			}

			requestBinder.transact(TXN_CLIENT_REQUEST, trueData, reply, 0);
			// A listener is only notified when a reply parcel was supplied. It receives a rewound
			// copy, which it recycles; the reply itself stays with the caller.
			if (listener != null && reply != null) {
				Parcel trueReply = Parcel.obtain();
				trueReply.appendFrom(reply, 0, reply.dataSize());
				trueReply.setDataPosition(0);
				listener.notifyData(trueReply);
			}
		} catch (RemoteException rse) {
			Log.e("ERROR", "master controller service down !");
			// Only the cached main binder is dropped, so the next main request fetches a fresh
			// one.
			if (!isExtendServiceRequest)
			{
				synchronized (this) {
					mServiceBinder = null;
				}
			}
			
			throw new RequestException();
		}
	}

	public void setTaskID(int taskid) throws RequestException {
		try {
			IBinder requestBinder=null;
			// The binder is cached and linked exactly as in request. The reply is obtained but
			// never read.
			synchronized (this) {
				if (mServiceBinder == null) {
					mServiceBinder = getServiceBinder();
					mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
				}
				requestBinder = mServiceBinder;
			}
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			data.writeString(mPackageName);
			data.writeInt(taskid);

			requestBinder.transact(TXN_CLIENT_SET_TASK, data, reply, 0);
		} catch (RemoteException rse) {
			Log.e("ERROR", "master controller service down !");
			synchronized (this) {
				mServiceBinder = null;
			}
			throw new RequestException();
		}
	}

	public void setTaskID(Activity a) throws RequestException {
		setTaskID(a.getTaskId());
	}

	/**
	 * These overloads pass null for the parts they omit. request(code, data) adds nothing beyond
	 * the package name and code when data is null.
	 */
	public void request(int code) throws RequestException{
		request(code, null, null, null);
	}

	/**
	 * The reply is null here, so the listener given to this overload is never notified.
	 */
	public void request(int code, RemoteListener listener)
			throws RequestException {
		request(code, null, null, listener);
	}

	public void request(int code, Parcel data, Parcel reply)
			throws RequestException {
		request(code, data, reply, null);
	}

	public void request(int code, Parcel data) throws RequestException {
		request(code, data, null, null);
	}

	/**
	 * Same as above: with no reply, this listener is never called.
	 */
	public void request(int code, Parcel data, RemoteListener listener)
			throws RequestException {
		request(code, data, null, listener);
	}

	@Override
	public void quitApp() {
		mAppBinder.reset();
		ServiceVariable.clear();
		mIsLogin = false;
		Log.d("", "=============CLIENT FORCE QUIT============");
	}
}
