package com.landicorp.host;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the serial ports of the terminal's native library eptand_jni behind
 * com.landicorp.android.eptapi.device.SerialPort: a Robolectric shadow that opens the simulated
 * device {@link #DEVICES} holds under the port's name. Two devices are simulated: the BR barcode
 * scanner and the serial barcode scanner, each scanning the barcodes it was given.
 */
@Implements(className = "com.landicorp.android.eptapi.device.SerialPort", isInAndroidSdk = false)
public class ShadowSerialPort {
	/** Devices by port name; the launcher or a test plugs them in. */
	public static final Map<String, Device> DEVICES = new HashMap<String, Device>();

	private static final int ERROR_IS_ALREADY_OPEN = 0x89;
	private static final int ERROR_DEVICE_DISABLE = 141;

	@RealObject
	private Object port;
	private Device device;

	@Resetter
	public static void reset() {
		DEVICES.clear();
	}

	/** 0; ERROR_DEVICE_DISABLE when nothing is plugged in under the name, 0x89 when it is open. */
	@Implementation
	protected int open() {
		synchronized (DEVICES) {
			Device d = DEVICES.get((String) ReflectionHelpers.getField(port, "devName"));
			if (d == null) {
				return ERROR_DEVICE_DISABLE;
			}
			if (d.open) {
				return ERROR_IS_ALREADY_OPEN;
			}
			d.open = true;
			device = d;
			return 0;
		}
	}

	@Implementation
	protected int init(int aBaudRate, int aParity, int aBytesize) {
		return device == null ? ERROR_DEVICE_DISABLE : 0;
	}

	/**
	 * Fills buffer with what the device sends within timeout milliseconds: the count, or -1 when
	 * the port is not open.
	 */
	@Implementation
	protected int read(byte[] buffer, int timeout) {
		Device d = device;
		if (d == null) {
			return -1;
		}
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
		int n = 0;
		while (n < buffer.length) {
			if (n == 0 && d.output.isEmpty()) {
				d.poll();
			}
			Byte b;
			try {
				b = d.output.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				b = null;
			}
			if (b == null) {
				break;
			}
			buffer[n++] = b;
		}
		return n;
	}

	/** The count written, or -1 when the port is not open. */
	@Implementation
	protected int write(byte[] buffer, int timeout) {
		Device d = device;
		if (d == null) {
			return -1;
		}
		d.received(buffer.clone());
		return buffer.length;
	}

	@Implementation
	protected int close() {
		if (device == null) {
			return ERROR_DEVICE_DISABLE;
		}
		device.open = false;
		device = null;
		return 0;
	}

	@Implementation
	protected int clearInputBuffer() {
		if (device == null) {
			return ERROR_DEVICE_DISABLE;
		}
		device.output.clear();
		return 0;
	}

	@Implementation
	protected boolean isBufferEmpty(boolean pollingCheck) {
		Device d = device;
		if (d == null) {
			return true;
		}
		if (d.output.isEmpty()) {
			d.poll();
		}
		return d.output.isEmpty();
	}

	/** A device on a serial line: it hears what the terminal writes and sends bytes back. */
	public abstract static class Device {
		final LinkedBlockingQueue<Byte> output = new LinkedBlockingQueue<Byte>();
		volatile boolean open;

		/** Bytes the terminal wrote. */
		protected abstract void received(byte[] data);

		/** Called when the terminal waits for bytes and none are waiting. */
		protected void poll() {
		}

		protected void send(byte[] data) {
			for (byte b : data) {
				output.add(b);
			}
		}
	}

	/**
	 * The serial barcode scanner: one barcode of those given, ended by '\r', each time the terminal
	 * waits for input.
	 */
	public static class BarcodeScanner extends Device {
		private final LinkedList<String> barcodes;

		public BarcodeScanner(String... barcodes) {
			this.barcodes = new LinkedList<String>(Arrays.asList(barcodes));
		}

		@Override
		protected void received(byte[] data) {
		}

		@Override
		protected synchronized void poll() {
			if (!barcodes.isEmpty()) {
				send((barcodes.removeFirst() + "\r").getBytes());
			}
		}
	}

	/**
	 * The BR barcode scanner. Frames are STX, 2-byte little-endian length, payload, 2-byte
	 * little-endian sum of the payload's signed bytes, ETX. It answers each frame with ACK and the
	 * same payload framed back (NAK for a broken frame); "SW00001" starts scanning, "SW00000" stops
	 * it. While scanning it sends one barcode of those given, unframed, each time the terminal
	 * waits for input.
	 */
	public static class BRScanner extends Device {
		private static final byte STX = 0x02;
		private static final byte ETX = 0x03;
		private static final byte ACK = 0x05;
		private static final byte NAK = 0x15;
		private final LinkedList<String> barcodes;
		private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
		private boolean scanning;

		public BRScanner(String... barcodes) {
			this.barcodes = new LinkedList<String>(Arrays.asList(barcodes));
		}

		@Override
		protected synchronized void received(byte[] data) {
			heard.write(data, 0, data.length);
			byte[] b = heard.toByteArray();
			int i = 0;
			// The terminal's own ACK or NAK for a reply, and stray bytes, are passed over.
			while (i < b.length && b[i] != STX) {
				i++;
			}
			if (b.length - i < 6) {
				keep(b, i);
				return;
			}
			int len = (b[i + 1] & 0xFF) | (b[i + 2] & 0xFF) << 8;
			if (b.length - i < len + 6) {
				keep(b, i);
				return;
			}
			byte[] payload = Arrays.copyOfRange(b, i + 3, i + 3 + len);
			int sum = (b[i + 3 + len] & 0xFF) | (b[i + 4 + len] & 0xFF) << 8;
			keep(b, i + len + 6);
			if (sum != (sum(payload) & 0xFFFF) || b[i + len + 5] != ETX) {
				send(new byte[] { NAK });
				return;
			}
			String command = new String(payload);
			if (command.equals("SW00001") || command.equals("SW00000")) {
				scanning = command.equals("SW00001");
			}
			send(new byte[] { ACK });
			send(frame(payload));
		}

		private void keep(byte[] b, int from) {
			heard.reset();
			heard.write(b, from, b.length - from);
		}

		@Override
		protected synchronized void poll() {
			if (scanning && !barcodes.isEmpty()) {
				send(barcodes.removeFirst().getBytes());
			}
		}

		private static short sum(byte[] data) {
			short sum = 0;
			for (byte x : data) {
				sum += x;
			}
			return sum;
		}

		private static byte[] frame(byte[] payload) {
			byte[] f = new byte[payload.length + 6];
			short sum = sum(payload);
			f[0] = STX;
			f[1] = (byte) payload.length;
			f[2] = (byte) (payload.length >> 8);
			System.arraycopy(payload, 0, f, 3, payload.length);
			f[payload.length + 3] = (byte) sum;
			f[payload.length + 4] = (byte) (sum >> 8);
			f[payload.length + 5] = ETX;
			return f;
		}
	}
}
