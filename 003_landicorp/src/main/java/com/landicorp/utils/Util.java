package com.landicorp.utils;

/**
 * Helpers for the link and download logs.
 */
public class Util {

	/**
	 * The caller's place as "[Class.method:line]", to lead a log line.
	 */
	public static String getMethodLine() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if (trace.length < 2) {
			return "[]";
		}
		StackTraceElement caller = trace[1];
		String className = caller.getClassName();
		return "[" + className.substring(className.lastIndexOf('.') + 1) + "."
				+ caller.getMethodName() + ":" + caller.getLineNumber() + "]";
	}

	/**
	 * Bytes as hex, upper case; with space set the bytes are separated by blanks.
	 */
	public static String byte2string(byte[] data, boolean space) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (space && i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
