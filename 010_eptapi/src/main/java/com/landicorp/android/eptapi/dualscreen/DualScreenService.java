/*
 * Keeps one binding to the dual screen manager service, hands its binder to DualScreenProxy and
 * tells a single DSMConnectListener once whether the link is ready, failed or lost; each notice
 * clears the listener. init must come before connect, which binds through the stored Context. When
 * the binding drops or the binder dies, the proxy is detached and connect is retried every
 * RETRY_DELAY milliseconds on the main looper until disconnect cancels it.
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

class DualScreenService {

	final static Logger logger = Logger.getLogger(DualScreenService.class);
	private static final int RETRY_DELAY = 100;
	private final static DualScreenService instance = new DualScreenService();

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private DSMConnectListener listener;
	private IBinder serviceBinder;
	/**
	 * OR-ed with each bind result, so it stays true after one success and lets disconnect unbind
	 * only after a bind has succeeded.
	 */
	private boolean bound;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cmpName, IBinder service) {
			logger.debug("------------- service [com.android.dualscreenmanager] connected! -------------");
			serviceBinder = service;
			// The proxy is attached and death is watched before onReady, so the listener sees a
			// usable proxy.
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

	private DualScreenService() {
	}

	public static DualScreenService me() {
		return instance;
	}

	public void init(Context context) {
		this.mContext = context;
	}

	public void connect(DSMConnectListener listener) {
		this.listener = listener;
		// Already bound: onReady fires at once without binding again.
		if (isConnected()) {
			notifyReady();
		} else {
			final Intent intent = new Intent();
			intent.setClassName("com.android.dualscreenmanager",
					"com.android.dualscreenmanager.DualScreenManagerService");
			boolean success = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bound |= success;
			logger.warn("----------------- bind service[com.android.dualscreenmanager] "
					+ (success ? "success" : "fail") + "---------------------");
			// After a failed bind the error is reported once, then bindService() retries every
			// RETRY_DELAY ms until a bind succeeds or disconnect() cancels the retry.
			if (!success) {
				notifyError();
				bindService();
			}
		}
	}

	/**
	 * Cancels any pending re-bind and releases the binding if one is held.
	 */
	public void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
		if (bound) {
			logger.warn("----------------- unbind service[com.android.dualscreenmanager] ---------------------");
			mContext.unbindService(serviceConnection);
			bound = false;
		}
		serviceBinder = null;
		listener = null;
	}

	public IBinder getService() {
		return serviceBinder;
	}

	public boolean isConnected() {
		return serviceBinder != null;
	}

	private void linkToDeath(final IBinder binder) {
		try {
			// binderDied runs off the main thread; the work is posted to mHandler and skipped if
			// the dead binder is no longer the current one, for example after a reconnect or
			// disconnect.
			binder.linkToDeath(new IBinder.DeathRecipient() {
				@Override
				public void binderDied() {
					logger.error("------------- service [com.android.dualscreenmanager] binder died!!!-------------");
					mHandler.post(new Runnable() {
						public void run() {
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
		// The retry reads listener when it runs, so after a notice has cleared it the reconnect
		// happens with no callback.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				connect(listener);
			}
		}, RETRY_DELAY);
	}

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
