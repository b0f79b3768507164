package com.landicorp.android.finance.transaction.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * Takes len characters from offset, or the rest of the text when len is negative; ranges past
	 * the end are cut at the end. For example ("123456", 2, 3) gives "345" and ("123", 1, 9) "23".
	 */
	public static String subString(String value, int offset, int len) {
		int start = Math.min(Math.max(offset, 0), value.length());
		int end = len < 0 ? value.length() : Math.min(value.length(), start + len);
		return value.substring(start, end);
	}

	/**
	 * Fills the '#' places of format with the characters of text, copying the other format
	 * characters between them, and stops when text runs out. fromLeft fills from the start, else
	 * from the end; text left over beyond the places is kept on that side. For example
	 * ("20240115", "####-##-##", true) gives "2024-01-15" and ("12345", "###,###.##", false)
	 * gives "123.45".
	 */
	public static String formatString(String text, String format, boolean fromLeft) {
		if (text == null || format == null) {
			return text;
		}
		StringBuilder out = new StringBuilder();
		int t = 0;
		int n = format.length();
		for (int i = 0; i < n && t < text.length(); i++) {
			char f = format.charAt(fromLeft ? i : n - 1 - i);
			char c = f == '#' ? text.charAt(fromLeft ? t++ : text.length() - 1 - t++) : f;
			out.append(c);
		}
		if (fromLeft) {
			return out.append(text.substring(t)).toString();
		}
		return text.substring(0, text.length() - t) + out.reverse().toString();
	}
}
