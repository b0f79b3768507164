package com.landicorp.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the modem driver of the terminal's native library eptand_jni behind
 * com.landicorp.android.eptapi.device.IModem: a Robolectric shadow simulating one dial-up modem.
 * A dialled number leads to the TCP address that {@link #LINES} gives it on this machine; the
 * line then carries what is written and read until either side hangs up.
 */
@Implements(className = "com.landicorp.android.eptapi.device.IModem", isInAndroidSdk = false)
public class ShadowIModem {
	/** Numbers the modem can reach, by the number dialled; the launcher or a test fills it. */
	public static final Map<String, InetSocketAddress> LINES = new HashMap<String, InetSocketAddress>();

	private static final int STATE_OK = 0;
	private static final int STATE_NOCARRIER = '3';
	private static final int ERROR_HANGUP = 'O';
	private static final int ERROR_PHONEINUSE = 'P';
	private static final int ERROR_NOTSUPPORT = 'N';
	private static final int CMD_RESET_MODEM = 0x01;
	private static final int CONNECT_TIMEOUT = 5000;

	private static Socket line;

	@Resetter
	public static void reset() {
		hangUp();
		LINES.clear();
	}

	private static synchronized void hangUp() {
		if (line != null) {
			try {
				line.close();
			} catch (IOException e) {
			}
			line = null;
		}
	}

	@Implementation
	protected int initDial(int handle, int bps, int par, int dbs) {
		return 0;
	}

	@Implementation
	protected int initSdlc(int handle, int bps, int sdlcAD, int sst) {
		return 0;
	}

	/** Places the call ("ATDT" or "ATDP" and the number); getLineStatus tells how it went. */
	@Implementation
	protected int dial(int handle, String atCmd) {
		synchronized (ShadowIModem.class) {
			if (line != null) {
				return ERROR_PHONEINUSE;
			}
			InetSocketAddress address = LINES.get(atCmd.replaceFirst("^(?i)ATD[TP]?", ""));
			if (address != null) {
				Socket socket = new Socket();
				try {
					socket.connect(address, CONNECT_TIMEOUT);
					line = socket;
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}

	/** STATE_OK while connected, STATE_NOCARRIER otherwise, returned and put into sts. */
	@Implementation
	protected int getLineStatus(int handle, BytesBuffer sts) {
		int state = line != null ? STATE_OK : STATE_NOCARRIER;
		sts.setData(new byte[] { (byte) state });
		return state;
	}

	/** Incoming calls are not simulated. */
	@Implementation
	protected int ringDetect(int handle) {
		return ERROR_NOTSUPPORT;
	}

	@Implementation
	protected int answer(int handle, int bps, BytesBuffer sts) {
		return ERROR_NOTSUPPORT;
	}

	@Implementation
	protected int dialOff(int handle) {
		hangUp();
		return 0;
	}

	@Implementation
	protected int clearInputBuffer(int handle) {
		try {
			InputStream in = line != null ? line.getInputStream() : null;
			while (in != null && in.available() > 0) {
				in.skip(in.available());
			}
		} catch (IOException e) {
			hangUp();
		}
		return 0;
	}

	@Implementation
	protected boolean isInputBufferEmpty(int handle) {
		try {
			return line == null || line.getInputStream().available() == 0;
		} catch (IOException e) {
			return true;
		}
	}

	/** CMD_RESET_MODEM hangs up; the other settings change nothing on this line. */
	@Implementation
	protected int ioctl(int handle, int cmd, String str) {
		if (cmd == CMD_RESET_MODEM) {
			hangUp();
		}
		return 0;
	}

	/** 0, or ERROR_HANGUP when no call is up. */
	@Implementation
	protected int write(int handle, int timeout, byte[] data) {
		Socket socket = line;
		if (socket == null) {
			return ERROR_HANGUP;
		}
		try {
			socket.getOutputStream().write(data);
			return 0;
		} catch (IOException e) {
			hangUp();
			return ERROR_HANGUP;
		}
	}

	/**
	 * The bytes that came within timeout milliseconds, at most len: their count, 0 when none came,
	 * -1 when no call is up or the other side hung up.
	 */
	@Implementation
	protected int read(int handle, int timeout, byte[] data, int offset, int len) {
		Socket socket = line;
		if (socket == null) {
			return -1;
		}
		try {
			socket.setSoTimeout(Math.max(1, timeout));
			int n = socket.getInputStream().read(data, offset, len);
			if (n < 0) {
				hangUp();
			}
			return n;
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (IOException e) {
			hangUp();
			return -1;
		}
	}

	/** The modem device: there is one, and closing it hangs up. */
	@Implements(className = "com.landicorp.android.eptapi.device.IModem$DeviceHandle", isInAndroidSdk = false)
	public static class ShadowDeviceHandle {
		@Implementation
		protected static Object open(String deviceName) throws ClassNotFoundException {
			Object handle = ReflectionHelpers.callConstructor(
					Class.forName("com.landicorp.android.eptapi.device.IModem$DeviceHandle"));
			ReflectionHelpers.setField(handle, "value", 1);
			return handle;
		}

		@Implementation
		protected void close() {
			hangUp();
		}
	}
}
