package com.landicorp.host.link;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's Bluetooth adapter, on Robolectric's adapter shadow, with the
 * simulated devices in range: addPeer puts one there (bonded or only discoverable), and
 * discovery broadcasts started, one found per device, and finished, as the system does.
 */
@Implements(BluetoothAdapter.class)
public class ShadowLinkBluetoothAdapter extends ShadowBluetoothAdapter {

	private static final Map<String, BluetoothPeer> PEERS = new ConcurrentHashMap<String, BluetoothPeer>();

	@RealObject
	private BluetoothAdapter mRealAdapter;

	/**
	 * Switches the adapter on, grants the Bluetooth permissions and puts the device in range.
	 */
	public static void addPeer(BluetoothPeer peer, boolean bonded) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowLinkBluetoothAdapter shadow = Shadow.extract(adapter);
		shadow.setEnabled(true);
		PEERS.put(peer.address(), peer);
		BluetoothDevice device = adapter.getRemoteDevice(peer.address());
		ShadowLinkBluetoothDevice deviceShadow = Shadow.extract(device);
		deviceShadow.setName(peer.name());
		deviceShadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		deviceShadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		Set<BluetoothDevice> bondedDevices = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		if (bonded) {
			bondedDevices.add(device);
		}
		shadow.setBondedDevices(bondedDevices);
	}

	/** Takes every device out of range. */
	public static void clearPeers() {
		PEERS.clear();
	}

	static BluetoothPeer peer(String address) {
		return PEERS.get(address);
	}

	@Implementation
	@Override
	protected boolean startDiscovery() {
		boolean started = super.startDiscovery();
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (BluetoothPeer peer : PEERS.values()) {
			Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
			found.putExtra(BluetoothDevice.EXTRA_DEVICE, mRealAdapter.getRemoteDevice(peer.address()));
			found.putExtra(BluetoothDevice.EXTRA_NAME, peer.name());
			context.sendBroadcast(found);
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return started;
	}
}
