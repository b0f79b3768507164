package com.landicorp.android.eptapi.dualscreen;

import android.os.IBinder;

/**
 * The client's handle on the dual-screen manager service: it holds the service's binder while
 * DualScreenService is connected.
 */
public class DualScreenProxy {
	private static final DualScreenProxy instance = new DualScreenProxy();
	private IBinder impl;

	public static DualScreenProxy getInstance() {
		return instance;
	}

	synchronized void attachImpl(IBinder service) {
		impl = service;
	}

	synchronized void detachImpl() {
		impl = null;
	}
}
