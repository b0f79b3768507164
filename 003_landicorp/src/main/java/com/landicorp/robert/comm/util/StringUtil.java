package com.landicorp.robert.comm.util;

import java.util.List;

/**
 * Conversions between the link's byte lists and arrays.
 */
public class StringUtil {

	public static byte[] ByteList2byteArray(List<Byte> list) {
		byte[] array = new byte[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * 16-bit samples as PCM bytes, low byte first.
	 */
	public static byte[] shortArrayToByteArray(short[] shortArray) {
		byte[] array = new byte[shortArray.length * 2];
		for (int i = 0; i < shortArray.length; i++) {
			array[2 * i] = (byte) shortArray[i];
			array[2 * i + 1] = (byte) (shortArray[i] >> 8);
		}
		return array;
	}
}
