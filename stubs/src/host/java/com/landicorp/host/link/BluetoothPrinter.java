package com.landicorp.host.link;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for a Bluetooth SPP slip printer: keeps every byte it is sent.
 */
public class BluetoothPrinter implements BluetoothPeer {

	private final String mAddress;
	private final String mName;
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();

	public BluetoothPrinter(String address, String name) {
		mAddress = address;
		mName = name;
	}

	public String address() {
		return mAddress;
	}

	public String name() {
		return mName;
	}

	/** All bytes printed so far. */
	public synchronized byte[] printed() {
		return mPrinted.toByteArray();
	}

	public void connected(OutputStream toPhone) {
	}

	public synchronized void received(byte[] bytes) {
		mPrinted.write(bytes, 0, bytes.length);
	}

	public void idle() {
	}

	public void disconnected() {
	}
}
