package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;

import java.net.InetAddress;

/**
 * 通讯设备（无线、以太网、Modem、WiFi）<br>
 * The listener gets state 0 once the device is ready to carry data.
 */
public interface CommunicationDevice {
	boolean isSupport();

	void init(Context context);

	void restore();

	void enable();

	void disable();

	void reset();

	void listenState(OnStateChangeListener listener);

	void stopListen();

	/**
	 * The device's own address, or null when it has none yet.
	 */
	InetAddress getAddress();
}
