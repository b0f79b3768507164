/*
 * Opens a TCP connection to a primary host and an optional second host, both taken from settings.
 * connect tries the hosts in turn, giving each attempt 3 s, and repeats the list until one
 * connects, the overall timeout passes or abort is called. Messages are framed with a two-byte
 * big-endian length on both send and receive. abort closes the socket only between connect and the
 * first send, and send closes that window under the same lock.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketConnection implements Connection {
	private Socket socket;
	private String ip;
	private int port;
	private String ip2;
	private int port2;
	/**
	 * In seconds. It limits the whole connect loop and each of the two waits in receive.
	 */
	private int timeout;

	/**
	 * host.port and timeout are required and throw NumberFormatException when missing. The second
	 * host is used only if host.port2 is present and a number.
	 */
	public SocketConnection(SyncedSettings settings) {
		super();
		this.ip = settings.getValue("host.ip");
		this.port = Integer.parseInt(settings.getValue("host.port"));
		this.ip2 = settings.getValue("host.ip2");
		if (ip2 != null) {
			String port2Str = settings.getValue("host.port2");
			try {
				if (port2Str != null)
					port2 = Integer.parseInt(port2Str);
				else
					ip2 = null;
			} catch (NumberFormatException ex) {
				ip2 = null;
			}
		}
		this.timeout = Integer.parseInt(settings.getValue("timeout"));
	}

	@Override
	public void connect(SocketAddress localAddress) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// Each connect starts with abort cleared and the abort window open.
		this.isAbort = false;
		this.isAbortEnabled = true;
		socket = new Socket();
		long startTime = System.currentTimeMillis();
		int timeoutMSec = this.timeout * 1000;
		// Limit for one connect attempt, and also the pause after a refused or bind failure.
		short timeoutOfOneConnect = 3 * 1000;
		String[] allIp = new String[] { ip, ip2 };
		int[] allPort = new int[] { port, port2 };
		boolean isConnected;
		// Repeats the full host list until a connection succeeds. The loop is otherwise left only
		// through an exception.
		do {
			isConnected = false;
			for (int i = 0; i < allIp.length; i++) {
				// the second host is optional
				if (allIp[i] == null)
					continue;
				try {
					Log.i("SocketConnection", "connecting--------------addr[" + allIp[i] + ":"
							+ allPort[i] + "]---------------");
					try {
						if (localAddress != null)
							socket.bind(localAddress);
					} catch (BindException bindException) {
						Log.w("SocketConnection", "bind-fail ---------------------------------:::::::::: "
								+ localAddress.toString());
						socket = new Socket();
					}
					socket.connect(new InetSocketAddress(allIp[i], allPort[i]),
							timeoutOfOneConnect);
					isConnected = true;
					break;
				} catch (IOException ioException) {
					// Abort is checked before the overall budget. With timeout 30, the budget is
					// 30000 ms counted from the start of connect.
					checkAbortedOnConnecting();
					if (isTimeout(startTime, timeoutMSec))
						throw new CommunicateTimeoutException("服务器连接超时", true);
					// A refused connection or bind error can fail at once, so a 3 s pause follows,
					// still checking abort, before the next host is tried.
					if (ioException instanceof BindException || ioException instanceof ConnectException) {
						long timeoutOnFailStart = System.currentTimeMillis();
						do {
							checkAbortedOnConnecting();
							try {
								Thread.sleep(100);
							} catch (InterruptedException interrupt) {
							}
						} while (!isTimeout(timeoutOnFailStart, timeoutOfOneConnect));
					}
					// A socket whose connect failed is not reused; the next attempt gets a new
					// one.
					socket = new Socket();
					continue;
				}
			}
		} while (!isConnected);
	}

	private void checkAbortedOnConnecting() throws CommunicateInterruptException, IOException {
		if (this.isAbort) {
			if (this.socket.isConnected())
				this.socket.close();
			throw new CommunicateInterruptException();
		}
	}

	@Override
	public void send(byte[] data) throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		// The first send ends the abort window.
		this.checkAbortedAndDisabledAbort();
		// Prefixes the payload with its length, high byte first: 300 bytes gives 0x01 0x2C.
		this.socket.getOutputStream().write(
				BytesUtil.merage(new byte[][] {
						new byte[] { (byte) ((data.length >> 8) & 0xFF),
								(byte) (data.length & 0xFF) }, data }));
	}

	@Override
	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		InputStream is = socket.getInputStream();
		byte[] buffer = new byte[50];
		long beginTime = System.currentTimeMillis();
		// Polls every 100 ms until the two header bytes are available or the timeout passes.
		while (is.available() < 2) {
			if (isTimeout(beginTime, timeout * 1000))
				throw new CommunicateTimeoutException("数据接收超时", false);

			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
				// Restores the thread's interrupt flag before reporting the interrupt.
				Thread.currentThread().interrupt();
				throw new CommunicateInterruptException();
			}
		}
		is.read(buffer, 0, 2);
		// 0x01 0x2C gives 300. The 0xFFFF and 0xFF masks strip the sign extension from the byte
		// values.
		int total = ((((buffer[0] << 8) & 0xFFFF) | (buffer[1] & 0xFF)));

		// The clock restarts for the body, so a whole receive can wait up to twice the timeout.
		beginTime = System.currentTimeMillis();
		while (is.available() < total) {
			if (isTimeout(beginTime, timeout * 1000)) {
				if (is.available() > 0) {
					// Bytes that arrived before the timeout are read off the stream and discarded.
					buffer = new byte[is.available()];
					is.read(buffer);
				}
				throw new CommunicateTimeoutException("数据接收超时", false);
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
				throw new CommunicateInterruptException();
			}
		}

		buffer = new byte[total];
		is.read(buffer);
		return buffer;
	}

	private boolean isTimeout(long beginTime, int timeout) {
		if (System.currentTimeMillis() - beginTime > timeout)
			return true;
		else
			return false;
	}

	@Override
	public void disconnect() throws IOException, CommunicateInterruptException {
		if (socket.isConnected())
			socket.close();
		// The socket is cleared after closing, and abort checks for null before using it.
		socket = null;
	}

	@Override
	public boolean isSimpleIO() {
		return false;
	}

	@Override
	public byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		return null;
	}

	private boolean isAbortEnabled;
	private boolean isAbort;

	@Override
	public void abort() {
		if (this.socket != null) {
			synchronized (this) {
				if (this.isAbortEnabled && !this.isAbort) {
					try {
						this.isAbort = true;
						this.socket.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private void checkAbortedAndDisabledAbort() throws CommunicateInterruptException {
		synchronized (this) {
			this.isAbortEnabled = false;
			if (this.isAbort)
				throw new CommunicateInterruptException();
		}
	}
}
