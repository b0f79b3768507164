/*
 * Singleton wrapper around Android's WifiManager and ConnectivityManager. init(Context) must be
 * called before getAddress or listenState. listenState starts a thread that samples the Wi-Fi
 * state every 100 ms and posts status codes to the listener through a Handler. Codes 0
 * (connected), 1 (connecting), 2 (unavailable or disabled) and 3 (other or disabling) are sent
 * only when they change. stopListen blocks until the thread exits.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Wifi implements CommunicationDevice {
	/**
	 * The Handler is created when the singleton is built at class load, so listener callbacks run
	 * on that thread's looper.
	 */
	private Handler handler = new Handler();

	private Wifi() {
	}

	private WifiManager wifi;
	private ConnectivityManager connMgr;

	public void init(Context context) {
		this.wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean isSupport() {
		return true;
	}

	public void restore() {
	}

	@Override
	public void enable() {
	}

	@Override
	public void disable() {
	}

	private boolean isApConnected() {
		// A nonzero IP in the connection info counts as being joined to an access point.
		if (this.wifi.getConnectionInfo().getIpAddress() != 0)
			return true;
		else
			return false;
	}

	@Override
	public InetAddress getAddress() {
		if (!this.isApConnected()) {
			return null;
		}
		// The first address octet is in the low byte, and the loop takes bytes from low to high.
		// For example, 0x0101A8C0 gives 192.168.1.1.
		int ip = this.wifi.getDhcpInfo().ipAddress;

		byte[] segs = new byte[4];
		for (int i = 0; i < 4; i++) {
			segs[i] = (byte) (((ip >> i * 8) & 0xFF));
		}
		try {
			return InetAddress.getByAddress(segs);
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void reset() {
		this.disable();
		this.enable();
	}

	private Thread stateThread;
	private volatile boolean isListening = true;

	@Override
	public synchronized void listenState(final OnStateChangeListener listener) {
		// Any previous polling thread is stopped before a new one starts. If no thread exists yet,
		// stopListen does nothing.
		if (isListening) {
			stopListen();
		}
		isListening = true;
		stateThread = new Thread(new Runnable() {
			int lastState = -1;
			int lastEnabledState = -1;

			@Override
			public void run() {
				while (isListening) {
					int currentState = wifi.getWifiState();
					if (lastState != currentState) {
						if (currentState == WifiManager.WIFI_STATE_ENABLED
								|| currentState == WifiManager.WIFI_STATE_ENABLING) {
							// While Wi-Fi is enabled or enabling, lastState stays -1, so every
							// pass reaches notifyEnabledStatus, where lastEnabledState suppresses
							// repeated codes.
							lastState = -1;
							notifyEnabledStatus();
						} else {
							lastState = currentState;
							final int reportedState = currentState;
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The state is captured when the runnable is posted. Only
									// DISABLING (3) and DISABLED (2) are forwarded.
									switch (reportedState) {
									case WifiManager.WIFI_STATE_DISABLING:
										listener.onStateChanged(3);
										return;
									case WifiManager.WIFI_STATE_DISABLED:
										listener.onStateChanged(2);
										return;
									}
								}
							});
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}

			public void notifyEnabledStatus() {
				byte currentStatus;
				// With no address, the status is taken from the Wi-Fi NetworkInfo instead.
				if (Wifi.this.getAddress() == null) {
					NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (!wifiInfo.isAvailable()) {
						currentStatus = 2;
					} else {
						if (wifiInfo.isConnected()) {
							currentStatus = 0;
						} else if (wifiInfo.isConnectedOrConnecting()) {
							currentStatus = 1;
						} else {
							currentStatus = 3;
						}
					}
				} else {
					currentStatus = 0;
				}
				if (lastEnabledState != currentStatus) {
					lastEnabledState = currentStatus;
					final int reportedStatus = currentStatus;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStateChanged(reportedStatus);
						}
					});
				}
			}
		});
		stateThread.start();
	}

	@Override
	public synchronized void stopListen() {
		if (isListening && stateThread != null) {
			isListening = false;
			// Waits until the polling thread sees the cleared flag and exits, which can take up to
			// one 100 ms sleep plus one pass of the loop.
			while (stateThread.isAlive())
				;
			stateThread = null;
		}
	}

	private static Wifi instance = new Wifi();

	public static Wifi getInstance() {
		return instance;
	}
}
