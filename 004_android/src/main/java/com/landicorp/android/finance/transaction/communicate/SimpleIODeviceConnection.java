/*
 * Adapts a CommSimpleIODevice to Connection. connect waits for the device's connect result, and
 * send and receive pass data to the device's write and read calls with a timeoutSec limit. Timeout
 * and interrupt exceptions are rethrown as they are, and any other CommunicateException becomes an
 * IOException. Abort reaches the device only between connect and the first send or receive, with
 * the flags guarded by synchronizing on this.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.exception.CommunicateException;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.IOException;
import java.net.SocketAddress;

public class SimpleIODeviceConnection implements Connection {
	private CommSimpleIODevice device;
	/**
	 * In seconds. It defaults to 60 when the "timeout" setting is absent, and a non-numeric value
	 * makes the constructor throw NumberFormatException.
	 */
	private int timeoutSec = 60;
	public SimpleIODeviceConnection(SyncedSettings settings, CommSimpleIODevice deivce) {
		super();
		this.device = deivce;
		String timeoutParam = settings.getValue("timeout");
		if (timeoutParam != null)
			this.timeoutSec = Integer.parseInt(timeoutParam);
	}

	@Override
	public boolean isSimpleIO() {
		return false;
	}

	@Override
	public byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateRejectException, CommunicateInterruptException {
		return null;
	}

	@Override
	public void connect(SocketAddress localAddress) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// Opens the abort window for as long as the connect wait lasts.
		this.isAbortEnabled = true;
		int result = device.waitForConnectResult(this.timeoutSec * 1000);
		// 0 means connected and 5 means timeout. Any other code is reported as an interrupt if
		// abort already fired, otherwise as an IOException.
		switch (result) {
		case 0:
			return;
		case 5:
			throw new CommunicateTimeoutException("服务器连接超时", true);
		default:
			synchronized (this) {
				if (this.isAbort)
					throw new CommunicateInterruptException();
			}
			throw new IOException();
		}
	}

	@Override
	public void send(byte[] data) throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		synchronized (this) {
			// Closes the abort window once data transfer starts, so abort no longer calls abortIO.
			this.isAbortEnabled = false;
		}
		try {
			FieldTypeUtil.logBuffer("MODEM-SEND", data);
			this.device.write(data, 0, data.length, this.timeoutSec * 1000);
		} catch (CommunicateTimeoutException timeoutException) {
			throw timeoutException;
		} catch (CommunicateInterruptException interruptException) {
			throw interruptException;
		} catch (CommunicateException commException) {
			throw new IOException();
		}
	}

	@Override
	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		synchronized (this) {
			this.isAbortEnabled = false;
		}
		try {
			// A single read of up to 2048 bytes. Only the bytes actually read are returned, and a
			// count of zero or less is treated as a timeout.
			byte[] buffer = new byte[2048];
			int len = device.read(buffer, 0, buffer.length, this.timeoutSec * 1000);
			if (len <= 0)
				throw new CommunicateTimeoutException(false);
			return BytesUtil.subBytes(buffer, 0, len);
		} catch (CommunicateTimeoutException timeoutException) {
			throw timeoutException;
		} catch (CommunicateInterruptException interruptException) {
			throw interruptException;
		} catch (CommunicateException commException) {
			throw new IOException();
		}
	}

	@Override
	public void disconnect() throws IOException, CommunicateInterruptException {
	}

	private boolean isAbortEnabled = false;
	private boolean isAbort;

	@Override
	public void abort() {
		synchronized (this) {
			// abortIO is called at most once per instance, and only while the window is open.
			if (this.isAbortEnabled && !this.isAbort) {
				this.device.abortIO();
				this.isAbort = true;
			}
		}
	}
}
