package com.landicorp.android.eptapi.dualscreen;

/**
 * Told once how a connection to the dual-screen manager service went.
 */
public interface DSMConnectListener {
	void onReady(DualScreenProxy proxy);

	void onError();

	void onDisconnect();
}
