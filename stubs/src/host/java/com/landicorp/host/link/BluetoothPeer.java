package com.landicorp.host.link;

import java.io.OutputStream;

/**
 * Stand-in for a Bluetooth device at the other end of an RFCOMM socket: ShadowLinkBluetoothSocket
 * hands it what the phone writes and lets it write back, all on one session thread per
 * connection.
 */
public interface BluetoothPeer {

	String address();

	String name();

	/** A new connection; toPhone is what the phone reads. */
	void connected(OutputStream toPhone);

	/** Bytes of one write of the phone. */
	void received(byte[] bytes);

	/** Called every few ms while connected. */
	void idle();

	void disconnected();
}
