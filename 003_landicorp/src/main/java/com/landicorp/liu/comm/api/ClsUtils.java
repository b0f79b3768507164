/*
 * Calls the pairing and socket methods of BluetoothDevice by name through reflection. Each public
 * wrapper looks the method up on the given class with getMethod and invokes it on the device. It
 * returns the method's Boolean result, or the BluetoothSocket for the two socket calls. getMethod
 * finds only public methods, so a missing one ends in NoSuchMethodException.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Pairing and socket calls on a BluetoothDevice, made by reflection so that the hidden ones of
 * older systems are reached too. Each throws when the system lacks the method.
 */
public class ClsUtils {

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method createBondMethod = btClass.getMethod("createBond");
		// The cast unboxes the Boolean that the invoked createBond returns.
		return (Boolean) createBondMethod.invoke(btDevice);
	}

	public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method removeBondMethod = btClass.getMethod("removeBond");
		return (Boolean) removeBondMethod.invoke(btDevice);
	}

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		// The PIN text is passed as its UTF-8 bytes, so "0000" becomes four bytes of 0x30.
		return (Boolean) setPinMethod.invoke(btDevice, str.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean setPasskey(Class<?> btClass, BluetoothDevice btDevice, String str) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method setPasskeyMethod = btClass.getMethod("setPasskey", int.class);
		// The passkey text is parsed as a decimal int, so "123456" is passed as 123456. Text with
		// non-digits throws NumberFormatException before any call is made.
		return (Boolean) setPasskeyMethod.invoke(btDevice, Integer.parseInt(str));
	}

	public static boolean setPairingConfirmation(Class<?> btClass, BluetoothDevice btDevice, boolean confirm) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method setPairingConfirmationMethod = btClass.getMethod("setPairingConfirmation", boolean.class);
		// The confirm flag is passed unchanged as the method's boolean argument.
		return (Boolean) setPairingConfirmationMethod.invoke(btDevice, confirm);
	}

	/**
	 * Out-of-band pairing takes no key from the caller; the string is the PIN of the other
	 * variants and is not sent.
	 */
	public static boolean setRemoteOutOfBandData(Class<?> btClass, BluetoothDevice btDevice, String str) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method setRemoteOutOfBandDataMethod = btClass.getMethod("setRemoteOutOfBandData");
		return (Boolean) setRemoteOutOfBandDataMethod.invoke(btDevice);
	}

	public static BluetoothSocket createInsecureRfcommSocket(Class<?> btClass, BluetoothDevice btDevice, int channel) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method createInsecureRfcommSocketMethod = btClass.getMethod("createInsecureRfcommSocket", int.class);
		// The channel number goes through createSocket, so an IOException of the call reaches the
		// caller directly.
		return createSocket(createInsecureRfcommSocketMethod, btDevice, channel);
	}

	public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(Class<?> btClass, BluetoothDevice btDevice, UUID uuid) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method createMethod = btClass.getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
		return createSocket(createMethod, btDevice, uuid);
	}

	/**
	 * An IOException of the socket call is thrown as such.
	 */
	private static BluetoothSocket createSocket(Method method, BluetoothDevice btDevice, Object arg) throws IOException, IllegalAccessException, InvocationTargetException {
		try {
			// Reflection wraps whatever the invoked method throws in an InvocationTargetException.
			return (BluetoothSocket) method.invoke(btDevice, arg);
		} catch (InvocationTargetException e) {
			// An IOException cause is unwrapped so callers can catch it directly, while any other
			// cause leaves the wrapper to be thrown as it is.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		}
	}
}
