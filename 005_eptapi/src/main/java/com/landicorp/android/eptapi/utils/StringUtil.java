package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

/**
 * Text to and from GBK, the encoding the device service uses for names and text.
 */
public class StringUtil {
	private static final Charset GBK = Charset.forName("GBK");

	public static byte[] getGBK(String text) {
		return text == null ? null : text.getBytes(GBK);
	}

	/**
	 * Reads up to the first NUL byte, as a C string, so fixed-size fields lose their zero fill.
	 */
	public static String fromGBK(byte[] data) {
		if (data == null) {
			return null;
		}
		int len = 0;
		while (len < data.length && data[len] != 0) {
			len++;
		}
		return new String(data, 0, len, GBK);
	}
}
