package com.landicorp.android.m35class;

/**
 * Hex helpers of the TLV classes.
 */
public class ByteUtils {

	/**
	 * Hex text to bytes; null when the text is null, of odd length or not hex.
	 */
	public static byte[] hexString2ByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0)
			return null;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}

	/**
	 * Bytes to upper-case hex text.
	 */
	public static String byteArray2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
