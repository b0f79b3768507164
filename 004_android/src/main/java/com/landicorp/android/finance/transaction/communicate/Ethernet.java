/*
 * Controls the terminal's Ethernet port as one shared instance. Static IP settings are read from
 * and written to Settings.System, the port is switched through EthernetManager, and a background
 * thread polls the link state for a listener. init must run before anything else, because it binds
 * the manager and content resolver and snapshots the current settings as both the backup and the
 * last applied state. Settings written with setUseStaticIp and setStaticIpConfig take effect
 * through applyChange, and restore writes the init snapshot back for the next applyChange.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.EthernetManager;
import android.os.Handler;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ethernet implements CommunicationDevice {

	/**
	 * Kept as Object so that callVendor can reach vendor methods by reflection; it is cast to
	 * EthernetManager only for setEthernetEnabled.
	 */
	private Object ethernetManager;
	private ContentResolver contentResolver;
	private volatile boolean isListening = true;// 状态监听
	private Thread stateThread;// 状态监听线程
	private Handler handler = new Handler();
	/**
	 * Settings as they were at init; restore writes them back.
	 */
	private EthernetInfo backupInfo;
	/**
	 * Settings at the last applyChange that cycled the port. A null value makes the next
	 * applyChange disable first, because equals(null) is false.
	 */
	private EthernetInfo lastInfo;

	private Ethernet() {
	}

	/**
	 * Must run once before any other instance method, since the manager and resolver stay null
	 * until then and getInfo already reads the settings through the resolver.
	 */
	public void init(Context context) {
		this.ethernetManager = context.getSystemService("ethernet");
		this.contentResolver = context.getContentResolver();
		backupInfo = lastInfo = getInfo();
	}

	@Override
	public boolean isSupport() {
		// Only checks that the class exists on the platform, not that a port is present.
		try {
			Class.forName("android.net.EthernetManager");
			return true;
		} catch (java.lang.ClassNotFoundException e) {
			return false;
		}
	}

	private EthernetInfo getInfo() {
		EthernetInfo info = new EthernetInfo();
		info.setUseStaticIp(isUseStaticIp());
		info.setStaticIp(getStaticAddress());
		info.setStaticMask(getStaticMask());
		info.setStaticGateway(getStaticGateway());
		info.setStaticDNS1(getStaticDNS1());
		info.setStaticDNS2(getStaticDNS2());
		return info;
	}

	@Override
	public synchronized void listenState(final OnStateChangeListener listener) {
		// isListening starts out true, so the first call also goes through stopListen, which does
		// nothing while stateThread is null.
		if (isListening) {
			stopListen();
		}

		isListening = true;

		stateThread = new Thread(new Runnable() {
			// Starts at -1 so that the first poll always reports the current state.
			int lastState = -1;

			@Override
			public void run() {
				while (isListening) {
					final int currentState = (Integer) callVendor("getEthernetState");
					if (lastState != currentState) {
						lastState = currentState;
						// The listener runs on the handler's looper thread. The switch uses the
						// state captured by this poll.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 以太网状态转换为设备状态
								switch (currentState) {
								// Ethernet states 0 to 3 map in reverse to device states 3 to 0.
								// Any other state value produces no callback.
								case 0:
									listener.onStateChanged(3);
									break;
								case 1:
									listener.onStateChanged(2);
									break;
								case 2:
									listener.onStateChanged(1);
									break;
								case 3:
									listener.onStateChanged(0);
									break;
								}
							}
						});
					}
					// The 100 ms sleep also bounds how long stopListen waits, since the loop sees
					// the cleared flag after at most one more sleep and poll.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		stateThread.start();
	}

	@Override
	public synchronized void stopListen() {
		if (isListening && stateThread != null) {
			isListening = false;
			// Spins until the polling thread exits, so an old thread cannot keep calling a
			// listener after a new one is started.
			while (stateThread.isAlive()) {
			}
			stateThread = null;
		}
	}

	/**
	 * Calls a vendor method of the terminal's EthernetManager that the SDK does not declare.
	 */
	private Object callVendor(String method) {
		try {
			// Any reflection failure, such as a method the manager lacks, becomes an
			// IllegalStateException; when thrown in the polling thread, it ends that thread.
			return ethernetManager.getClass().getMethod(method).invoke(ethernetManager);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Ethernet getInstance() {
		return instance;
	}

	/**
	 * Created when the class loads; init still has to be called on it.
	 */
	private static Ethernet instance = new Ethernet();

	@Override
	public void enable() {
		((EthernetManager) ethernetManager).setEthernetEnabled(true);
	}

	@Override
	public void disable() {
		((EthernetManager) ethernetManager).setEthernetEnabled(false);
	}

	@Override
	public InetAddress getAddress() {
		InetAddress addr = null;
		try {
			if (isUseStaticIp()) {
				addr = InetAddress.getByName(getStaticAddress());
			} else {
				// The lowest byte of ipAddress becomes the first octet. For example, 0x0100A8C0
				// gives 192.168.0.1.
				int ip = ((DhcpInfo) callVendor("getDhcpInfo")).ipAddress;
				byte[] segs = new byte[4];
				for (int i = 0; i < 4; i++) {
					segs[i] = (byte) ((ip >> (8 * i)) & 0xff);
				}
				addr = InetAddress.getByAddress(segs);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Null when an UnknownHostException was caught.
		return addr;
	}

	public String getStaticAddress() {
		return Settings.System.getString(contentResolver,
				"ethernet_static_ip");
	}

	private String getStaticDNS1() {
		return Settings.System.getString(contentResolver,
			"ethernet_static_dns1");
	}

	private String getStaticDNS2() {
		return Settings.System.getString(contentResolver,
				"ethernet_static_dns2");
	}

	private String getStaticGateway() {
		return Settings.System.getString(contentResolver,
				"ethernet_static_gateway");
	}

	private String getStaticMask() {
		return Settings.System.getString(contentResolver,
				"ethernet_static_netmask");
	}

	public void setUseStaticIp(boolean b) {
		Settings.System.putInt(contentResolver, "ethernet_use_static_ip", b ? 1
				: 0);
	}

	public boolean isUseStaticIp() {
		try {
			int ethUseStaticIp = Settings.System.getInt(contentResolver,
					"ethernet_use_static_ip");
			// Only a stored 1 selects static IP. Any other value, or a missing setting, returns
			// false, and getAddress then reads the DHCP info.
			switch (ethUseStaticIp) {
			case 1:
				return true;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setStaticIpConfig(String ethStaticIp, String ethMask,
			String ethGateway, String ethDns, String ethDns1) {
		Settings.System.putString(contentResolver,
				"ethernet_static_ip", ethStaticIp);
		Settings.System.putString(contentResolver,
				"ethernet_static_netmask", ethMask);
		Settings.System.putString(contentResolver,
				"ethernet_static_gateway", ethGateway);
		Settings.System.putString(contentResolver,
				"ethernet_static_dns1", ethDns);
		Settings.System.putString(contentResolver,
				"ethernet_static_dns2", ethDns1);
	}

	public void setStaticIpConfig(String ethStaticIp, String ethMask,
			String ethGateway) {
		setStaticIpConfig(ethStaticIp, ethMask, ethGateway, "8.8.8.8", "8.8.8.8");
	}

	public boolean applyChange() {
		EthernetInfo eth = getInfo();
		// The interface is cycled off only when the static settings differ from the last applied
		// ones. EthernetInfo.equals ignores useStaticIp, so the mode is compared separately.
		// Always returns true.
		if (!eth.equals(lastInfo) || eth.isUseStaticIp() != lastInfo.isUseStaticIp()) {
			this.lastInfo = eth;
			disable();
		}

		enable();
		return true;
	}

	public void restore() {
		// Writes the settings only; applyChange must follow. Because lastInfo is cleared, that
		// call will disable first.
		this.lastInfo = null;
		setUseStaticIp(backupInfo.isUseStaticIp());
		setStaticIpConfig(backupInfo.getStaticIp(), backupInfo.getStaticMask(),
				backupInfo.getStaticGateway(), backupInfo.getStaticDNS1(),
				backupInfo.getStaticDNS2());
	}

	@Override
	public void reset() {
		// Cycles the port in every case, unlike applyChange, which skips the disable when the
		// settings are unchanged.
		this.disable();
		this.enable();
	}
}
