package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder handed to the service by MasterController.runOnIPC: when the service transacts it, the
 * Runnable runs on that binder thread, marked as a call from the service so that the requests it
 * makes may go straight to the service.
 */
class RunnableBinder extends Binder {
	private ClientInfo client;
	private Runnable runnable;

	RunnableBinder(ClientInfo client, Runnable runnable) {
		this.client = client;
		this.runnable = runnable;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		client.setIPCInvokePid(getCallingPid());
		try {
			runnable.run();
		} finally {
			client.clearIPCInvokePid();
		}
		return true;
	}
}
