package com.landicorp.host.link;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for a Bluetooth card reader (the devices 003's BluetoothManager, BluetoothManager_raw
 * and BluetoothManager_noAck talk to): bytes that begin with STX are link frames (LinkDevice);
 * other bytes are a raw command, given to the application as they came and answered unframed.
 */
public class BluetoothCardReader extends LinkDevice implements BluetoothPeer {

	private final String mAddress;
	private final String mName;
	private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
	private volatile OutputStream mToPhone = null;

	public BluetoothCardReader(String address, String name) {
		mAddress = address;
		mName = name;
	}

	public String address() {
		return mAddress;
	}

	public String name() {
		return mName;
	}

	public synchronized void connected(OutputStream toPhone) {
		mToPhone = toPhone;
		mBuffer.reset();
		reset();
	}

	public synchronized void received(byte[] bytes) {
		mBuffer.write(bytes, 0, bytes.length);
		byte[] b = mBuffer.toByteArray();
		int i = 0;
		while (i < b.length) {
			if (b[i] != STX) {
				byte[] answer = answer(Arrays.copyOfRange(b, i, b.length));
				if (answer != null) {
					transmit(answer);
				}
				i = b.length;
			} else if (b.length - i >= 6 && b.length - i >= u16(b, i + 4) + 8) {
				int length = u16(b, i + 4) + 8;
				onFrame(Arrays.copyOfRange(b, i, i + length));
				i += length;
			} else {
				break;
			}
		}
		mBuffer.reset();
		mBuffer.write(b, i, b.length - i);
	}

	public void idle() {
		tick();
	}

	public synchronized void disconnected() {
		mToPhone = null;
	}

	@Override
	protected void transmit(byte[] frame) {
		OutputStream out = mToPhone;
		if (out == null) {
			return;
		}
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			mToPhone = null;
		}
	}

	@Override
	protected long ackTimeout() {
		return 2000;
	}
}
