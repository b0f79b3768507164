package com.landicorp.android.eptapi.utils;

/**
 * Data that travels to and from the device service as one byte array.
 */
public interface BinaryData {
	byte[] toBinary();

	/**
	 * Fills this object from the bytes that toBinary of the other side made.
	 */
	boolean fromBinary(byte[] data);
}
