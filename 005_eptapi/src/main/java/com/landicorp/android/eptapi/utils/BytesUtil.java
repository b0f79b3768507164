package com.landicorp.android.eptapi.utils;

import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers: hex conversion, cutting and joining.
 */
public class BytesUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex, two digits a byte: {0x9F, 0x02} gives "9F02".
	 */
	public static String bytes2HexString(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Hex digits of either case to bytes; an odd count is read as if a leading 0 stood before it,
	 * so "123" gives {0x01, 0x23}. Null gives null.
	 */
	public static byte[] hexString2Bytes(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * len bytes from offset. A len of -1 takes all the bytes from offset to the end, and a window
	 * that runs past the end is cut short there, so callers compare the length they get.
	 */
	public static byte[] subBytes(byte[] data, int offset, int len) {
		if (data == null) {
			return null;
		}
		int end = (len == -1 || offset + len > data.length) ? data.length : offset + len;
		byte[] r = new byte[Math.max(0, end - offset)];
		System.arraycopy(data, offset, r, 0, r.length);
		return r;
	}

	/**
	 * Big-endian value of up to 4 bytes: {0x01, 0x02} gives 258.
	 */
	public static int bytesToInt(byte[] data) {
		int value = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * The characters of a command string as bytes, "SW00001" as the 7 bytes of its letters.
	 */
	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The arrays joined in their order; null entries are skipped.
	 */
	public static byte[] merage(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts) {
			len += p == null ? 0 : p.length;
		}
		byte[] r = new byte[len];
		int offset = 0;
		for (byte[] p : parts) {
			if (p != null) {
				System.arraycopy(p, 0, r, offset, p.length);
				offset += p.length;
			}
		}
		return r;
	}
}
