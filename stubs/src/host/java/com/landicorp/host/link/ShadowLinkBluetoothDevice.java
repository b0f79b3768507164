package com.landicorp.host.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for a remote Bluetooth device, on Robolectric's device shadow: each RFCOMM socket is
 * a new ShadowLinkBluetoothSocket to this device, and bonding and unbonding take place at once
 * with the BOND_STATE_CHANGED broadcasts of the system.
 */
@Implements(BluetoothDevice.class)
public class ShadowLinkBluetoothDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice mRealDevice;

	/**
	 * The UUID is ignored here, unlike Android, which looks the service up by it.
	 */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		return ShadowLinkBluetoothSocket.create(mRealDevice);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return ShadowLinkBluetoothSocket.create(mRealDevice);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) {
		return ShadowLinkBluetoothSocket.create(mRealDevice);
	}

	@Implementation
	@Override
	protected boolean createBond() {
		// Bonding ends before this returns, unlike Android, where createBond only starts an
		// asynchronous pairing.
		if (ShadowLinkBluetoothAdapter.peer(mRealDevice.getAddress()) == null) {
			return false;
		}
		bond(BluetoothDevice.BOND_BONDING);
		bond(BluetoothDevice.BOND_BONDED);
		return true;
	}

	@Implementation
	@Override
	protected boolean removeBond() {
		bond(BluetoothDevice.BOND_NONE);
		return true;
	}

	private void bond(int state) {
		int previous = getBondState();
		setBondState(state);
		Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mRealDevice);
		intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
		intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
