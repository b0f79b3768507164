package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;

/**
 * 报文域数据的处理工具
 */
public class FieldTypeUtil {

	/**
	 * Adds one to a decimal counter and keeps its width, wrapping to zero: "000009" gives
	 * "000010" and "999999" gives "000000". Null stays null; other non-digits throw
	 * NumberFormatException.
	 */
	public static String increaseValue(String value) {
		if (value == null) {
			return null;
		}
		if (!value.matches("\\d+")) {
			throw new NumberFormatException(value);
		}
		char[] digits = value.toCharArray();
		for (int i = digits.length - 1; i >= 0; i--) {
			if (digits[i] != '9') {
				digits[i]++;
				return new String(digits);
			}
			digits[i] = '0';
		}
		return new String(digits);
	}

	/**
	 * 扩展：把文本的GBK字节展开为十六进制字符串，用于以十六进制保存的二进制域，如"AB"得到"4142"
	 */
	public static String extend(String value) {
		return BytesUtil.bytes2HexString(com.landicorp.android.eptapi.utils.StringUtil.getGBK(value));
	}

	public static void logBuffer(String tag, byte[] data) {
		Log.d(tag, data == null ? "null" : data.length + " bytes");
	}

	/**
	 * Pads value with c up to len characters, in front when left is true, else behind; a longer
	 * value is returned unchanged.
	 */
	public static String addPadding(String value, boolean left, char c, int len) {
		StringBuilder b = new StringBuilder(value);
		while (b.length() < len) {
			if (left) {
				b.insert(0, c);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
