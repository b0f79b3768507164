package com.landicorp.android.m35class;

/**
 * 字节数组与十六进制字符串的转换
 */
public class ByteUtils {

	/**
	 * 十六进制字符串转字节数组，如"9F06"转为{0x9F,0x06}；为null、长度为奇数或含非十六进制字符时返回null
	 */
	public static byte[] hexString2ByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * 字节数组转大写十六进制字符串；null返回null
	 */
	public static String byteArray2HexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
		}
		return sb.toString();
	}
}
