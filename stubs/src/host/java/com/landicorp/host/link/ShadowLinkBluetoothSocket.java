package com.landicorp.host.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an RFCOMM connection, on Robolectric's socket shadow: connect reaches the
 * BluetoothPeer registered for the remote address (IOException "Host is down" when there is
 * none) and runs a session thread between the socket's streams and the peer; close ends it. ACL
 * connected and disconnected are broadcast as the system does.
 */
@Implements(BluetoothSocket.class)
public class ShadowLinkBluetoothSocket extends ShadowBluetoothSocket {

	private BluetoothDevice mDevice = null;

	private Session mSession = null;

	static BluetoothSocket create(BluetoothDevice device) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ReflectionHelpers.setField(socket, "mDevice", device);
		ShadowLinkBluetoothSocket shadow = Shadow.extract(socket);
		shadow.mDevice = device;
		return socket;
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		BluetoothPeer peer = mDevice == null ? null : ShadowLinkBluetoothAdapter.peer(mDevice.getAddress());
		if (peer == null) {
			throw new IOException("Host is down");
		}
		super.connect();
		mSession = new Session(peer);
		setOutputStream(mSession.fromPhone);
		mSession.start();
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		if (mSession != null) {
			mSession.finish();
			mSession = null;
			broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/**
	 * One connection: what the phone writes is queued for the peer, and the peer answers through
	 * the socket's input feeder, both on this thread.
	 */
	private class Session extends Thread {
		private final BluetoothPeer mPeer;
		private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
		private volatile boolean mDone = false;

		final PipedOutputStream fromPhone = new PipedOutputStream() {
			@Override
			public void write(int b) {
				mQueue.add(new byte[] { (byte) b });
			}

			@Override
			public void write(byte[] b, int off, int len) {
				mQueue.add(Arrays.copyOfRange(b, off, off + len));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};

		Session(BluetoothPeer peer) {
			super("BluetoothPeer-" + peer.address());
			mPeer = peer;
		}

		@Override
		public void run() {
			mPeer.connected(getInputStreamFeeder());
			try {
				while (!mDone) {
					byte[] bytes = mQueue.poll(10, TimeUnit.MILLISECONDS);
					if (bytes != null) {
						mPeer.received(bytes);
					}
					mPeer.idle();
				}
			} catch (InterruptedException e) {
				// closed
			}
			mPeer.disconnected();
		}

		void finish() {
			mDone = true;
		}
	}
}
