/*
 * Keeps one process-wide binding to the dual screen manager service and reports its state to a
 * single one-shot listener. connect either reports ready at once, when a binder is already held,
 * or starts a bind. The ServiceConnection then stores the binder, hands it to DualScreenProxy,
 * links a death recipient and calls onReady. A failed bind, a lost connection or a dead binder
 * detaches the proxy and schedules connect again on the main thread after RETRY_DELAY. init must
 * supply the Context before connect, and disconnect cancels pending retries and unbinds.
 */
package com.landicorp.android.eptapi.dualscreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.landicorp.android.eptapi.log.Logger;

/**
 * This class defines the interaction model of the client binding with the
 * service
 */
class DualScreenService {

	static final Logger logger = Logger.getLogger(DualScreenService.class);

	private static final DualScreenService instance = new DualScreenService();

	private Context mContext;

	private IBinder serviceBinder;

	/**
	 * Each notify method fires at most once per stored listener and then nulls it, so a listener
	 * hears only one of ready, error or disconnect.
	 */
	private DSMConnectListener listener;

	/**
	 * Becomes true once any bindService call succeeds and is cleared only by disconnect, which
	 * does nothing while it is false.
	 */
	private boolean mBound;

	private IBinder.DeathRecipient deathRecipient;

	/**
	 * Retries and death handling are posted here, so they run on the main thread and disconnect
	 * can cancel all of them in one call.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private DualScreenService() {

	}

	public static DualScreenService me() {
		return instance;
	}

	public void init(Context ctx) {
		mContext = ctx;
	}

	public void connect(DSMConnectListener listener) {
		this.listener = listener;
		if (isConnected()) {
			notifyReady();
			return;
		}
		Intent i = new Intent();
		i.setClassName("com.android.dualscreenmanager",
				"com.android.dualscreenmanager.DualScreenManagerService");
		boolean bindResult = mContext.bindService(i, serviceConnection,
				Context.BIND_AUTO_CREATE);
		// OR-ing keeps the flag true when a later retry fails after an earlier bind succeeded, so
		// disconnect still unbinds.
		mBound |= bindResult;
		logger.warn("----------------- bind service[com.android.dualscreenmanager] "
				+ (bindResult ? "success" : "fail")
				+ "---------------------");
		if (!bindResult) {
			notifyError();
			bindService();
			return;
		}
	}

	public void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
		if (mBound) {
			logger.warn("----------------- unbind service[com.android.dualscreenmanager] ---------------------");
			if (serviceBinder != null && deathRecipient != null) {
				serviceBinder.unlinkToDeath(deathRecipient, 0);
			}
			deathRecipient = null;
			mContext.unbindService(serviceConnection);
			mBound = false;
			serviceBinder = null;
			listener = null;
		}
	}

	public IBinder getService() {
		return this.serviceBinder;
	}

	public boolean isConnected() {
		return this.serviceBinder != null;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cmpName, IBinder service) {
			logger.debug("------------- service [com.android.dualscreenmanager] connected! -------------");
			serviceBinder = service;
			DualScreenProxy.getInstance().attachImpl(service);
			linkToDeath(serviceBinder);
			notifyReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName cmpName) {
			logger.error("------------- service [com.android.dualscreenmanager] disconnected! -------------");
			notifyDisconnect();
			serviceBinder = null;
			bindService();
		}
	};

	private void linkToDeath(final IBinder binder) {
		try {
			binder.linkToDeath(deathRecipient = new IBinder.DeathRecipient() {
				@Override
				public void binderDied() {
					logger.error("------------- service [com.android.dualscreenmanager] binder died!!!-------------");
					mHandler.post(new Runnable() {
						public void run() {
							// A late death notice for an older binder is ignored once a reconnect
							// has stored a different one, so it cannot clear the current
							// connection.
							if (serviceBinder != binder) {
								return;
							}
							notifyDisconnect();
							serviceBinder = null;
							bindService();
						}
					});
				}
			}, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void bindService() {
		DualScreenProxy.getInstance().detachImpl();
		// The runnable reads the listener field when it runs, not when it is posted.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connect(listener);
			}
		}, RETRY_DELAY);
	}

	/**
	 * Milliseconds, as taken by Handler.postDelayed.
	 */
	private static final int RETRY_DELAY = 100;

	private void notifyReady() {
		if (listener != null) {
			listener.onReady(null);
			listener = null;
		}
	}

	private void notifyError() {
		if (listener != null) {
			listener.onError();
			listener = null;
		}
	}

	private void notifyDisconnect() {
		if (listener != null) {
			listener.onDisconnect();
			listener = null;
		}
	}
}
