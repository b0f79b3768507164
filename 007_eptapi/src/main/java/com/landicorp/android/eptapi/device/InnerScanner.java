/*
 * Runs scans on the built-in scanner through the remote MasterController service and passes each
 * outcome to the client's OnScanListener. start installs one private OnScanInnerListener and sends
 * the scan request with a timeout. That listener uninstalls itself on its first event, decodes a
 * successful result from GBK and forwards it. Failed requests from start, stop and setParameter
 * are reported through onCrash. All callers share one instance from getInstance.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

public class InnerScanner {
	/**
	 * One inner listener is reused for every scan. The client listener in onScan may be null, and
	 * then results are dropped.
	 */
	private OnScanInnerListener onScanInner = new OnScanInnerListener();
	private OnScanListener onScan;
	private static InnerScanner instance = new InnerScanner();

	public static InnerScanner getInstance() {
		return instance;
	}

	/**
	 * Called when a client package quits. The scanner keeps nothing for a client beyond its
	 * listener, which was detached with it.
	 */
	public static void removeInstance(String packageName) {
	}

	public void start(int timeout) {
		Parcel p = Parcel.obtain();
		p.writeInt(timeout);
		try {
			// Installed before the request is sent, and uninstalled again below if the request
			// throws, so a later start begins with nothing installed.
			MasterController.getInstance().installListener(onScanInner);
			MasterController.getInstance().request(1537, p, null, onScanInner);
		} catch (RequestException e) {
			// a failed start request is reported through onCrash
			MasterController.getInstance().uninstallListener(onScanInner);
			onScanInner.onCrash();
		} finally {
			p.recycle();
		}
	}

	public void stop() {
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1538, null, reply);
		} catch (RequestException e) {
			// A failed stop is reported through onCrash, as is a failed start.
			onScanInner.onCrash();
		}  finally {
			reply.recycle();
		}
	}

	public void setOnScanListener(OnScanListener listener) {
		onScan = listener;
	}

	/**
	 * Only detaches the client callback; it does not stop a running scan.
	 */
	public void stopListen() {
		setOnScanListener(null);
	}

	/**
	 * Returns the reply's first int, or -1 after onCrash when the request fails.
	 */
	public int setParameter(byte[] b) {
		Parcel p = Parcel.obtain();
		p.writeByteArray(b);
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1539, p, reply);
			return reply.readInt();
		} catch (RequestException e) {
			onScanInner.onCrash();
		} finally {
			p.recycle();
			reply.recycle();
		}
		return -1;
	}

	private class OnScanInnerListener extends RemoteListener {
		public final int getEventId() {
			return 1281;
		}

		/**
		 * Uninstalls itself first, so each start delivers at most one result through this
		 * listener.
		 */
		protected final void onListened(Parcel in) {
			MasterController.getInstance().uninstallListener(this);
			int error = in.readInt();
			if (error == 0) {
				String code = StringUtil.fromGBK(in.createByteArray());
				onScanSuccess(code);
			} else {
				onScanFail(error);
			}
		}

		public void onScanSuccess(String code) {
			if (onScan != null)
				onScan.onScanSuccess(code);
		}

		public void onScanFail(int error) {
			if (onScan != null)
				onScan.onScanFail(error);
		}
		
		public void onCrash() {
			if (onScan != null)
				onScan.onCrash();
		}
	}

	public static interface OnScanListener {
		static final int ERROR_TIMEOUT = 3;
		static final int ERROR_FAIL = 143;
		
		public void onScanSuccess(String code);

		public void onScanFail(int error);
		
		public void onCrash();
	}
}
