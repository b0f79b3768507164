package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;

import com.landicorp.android.eptapi.device.Modem;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.CommunicateException;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Modem拨号通讯设备<br>
 * Dials the configured phone numbers in turn over SDLC, then carries the packets itself as a
 * simple I/O device. It has no IP address, and it reports ready at once: the dial result is
 * awaited by waitForConnectResult when the connection opens.
 */
public class ModemDevice implements CommunicationDevice, CommSimpleIODevice {
	private static final String TAG = "ModemDevice";
	private static ModemDevice instance = new ModemDevice();

	private Modem modem = Modem.getInstance();
	private String patch;
	private int bps = Modem.BPS_DEFAULT;
	private String prefix = "";
	private String atForEnable;
	private char dialWay = (char) Modem.DTMF_MODE;
	private int recallTimes = 1;
	private List<String> hosts = new ArrayList<String>();
	private int hostIndex;
	private volatile boolean isAbort;

	private ModemDevice() {
	}

	public static ModemDevice getInstance() {
		return instance;
	}

	/**
	 * Supported when the modem device can be opened.
	 */
	@Override
	public boolean isSupport() {
		return modem.open() == Modem.ERROR_NONE;
	}

	public void setPatch(String patch) {
		this.patch = patch;
	}

	/**
	 * Opens the modem and, when a patch is configured, resets the modem with it.
	 */
	@Override
	public void init(Context context) {
		modem.open();
		if (patch != null && patch.length() > 0) {
			modem.ioctl(Modem.CMD_RESET_MODEM, patch);
		}
	}

	@Override
	public void restore() {
		modem.dialOff();
		modem.close();
	}

	/**
	 * Null keeps the default rate; otherwise the value is one of the Modem.BPS_ codes.
	 */
	public void setBps(String bps) {
		this.bps = bps == null ? Modem.BPS_DEFAULT : Integer.parseInt(bps);
	}

	public void setPrefixNumber(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
	}

	public void setATForEnable(String at) {
		this.atForEnable = at;
	}

	/**
	 * "P" or "pulse" dials by pulse; anything else, null included, by tone.
	 */
	public void setDialWay(String way) {
		boolean isPulse = way != null && (way.equalsIgnoreCase("P") || way.equalsIgnoreCase("pulse"));
		this.dialWay = (char) (isPulse ? Modem.PLUS_MODE : Modem.DTMF_MODE);
	}

	/**
	 * How many rounds over the phone list are dialled before giving up; at least one.
	 */
	public void setRecallTimes(String times) {
		this.recallTimes = times == null ? 1 : Math.max(1, Integer.parseInt(times));
	}

	public void clearHosts() {
		hosts.clear();
	}

	public void addHost(String phone) {
		if (phone != null && phone.length() > 0) {
			hosts.add(phone);
		}
	}

	/**
	 * Opens the modem and sets the synchronous line up; the enable AT string goes out first.
	 */
	@Override
	public void enable() {
		modem.open();
		if (atForEnable != null && atForEnable.length() > 0) {
			modem.dial(atForEnable);
		}
		modem.initSdlc(bps, Modem.SDLCAD, Modem.SST);
	}

	/**
	 * 挂断
	 */
	@Override
	public void disable() {
		modem.dialOff();
	}

	@Override
	public void reset() {
		modem.reset();
	}

	/**
	 * Starts dialling the first number; waitForConnectResult moves on to the next ones.
	 */
	public boolean dialUp() {
		isAbort = false;
		hostIndex = 0;
		return dialCurrent();
	}

	private boolean dialCurrent() {
		if (hosts.isEmpty()) {
			Log.w(TAG, "no phone number to dial");
			return false;
		}
		String host = hosts.get(hostIndex % hosts.size());
		return modem.dial("ATD" + dialWay + prefix + host) == Modem.ERROR_NONE;
	}

	@Override
	public void listenState(OnStateChangeListener listener) {
		listener.onStateChanged(0);
	}

	@Override
	public void stopListen() {
	}

	@Override
	public InetAddress getAddress() {
		return null;
	}

	/**
	 * Polls the line every 100 ms. A busy line, no carrier or no dial tone dials the next number
	 * until every round is used up.
	 */
	@Override
	public int waitForConnectResult(int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!isAbort) {
			int status = modem.getLineStatus(null);
			if (status == Modem.STATE_OK) {
				return 0;
			}
			if (status != Modem.STATE_INPROCESS) {
				if (++hostIndex >= hosts.size() * recallTimes || !dialCurrent()) {
					return status == Modem.STATE_TIMEOUT ? 5 : status;
				}
			}
			if (System.currentTimeMillis() > end) {
				return 5;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return Modem.STATE_ERROR;
			}
		}
		return Modem.STATE_ERROR;
	}

	@Override
	public void write(byte[] data, int offset, int len, int timeoutMs) throws CommunicateException {
		int ret = modem.write(timeoutMs, data, offset, len);
		checkResult(ret);
	}

	@Override
	public int read(byte[] buffer, int offset, int len, int timeoutMs) throws CommunicateException {
		int ret = modem.read(timeoutMs, buffer, offset, len);
		if (ret < 0) {
			checkResult(ret);
		}
		return ret;
	}

	private void checkResult(int ret) throws CommunicateException {
		if (isAbort) {
			throw new CommunicateInterruptException();
		}
		if (ret == Modem.ERROR_TIMEOUT) {
			throw new CommunicateTimeoutException(false);
		}
		if (ret != Modem.ERROR_NONE) {
			throw new CommunicateException("Modem error " + ret);
		}
	}

	@Override
	public void abortIO() {
		isAbort = true;
		modem.dialOff();
	}
}
