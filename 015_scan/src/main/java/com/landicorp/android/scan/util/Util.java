package com.landicorp.android.scan.util;

/**
 * Small helpers for the scan SDK's log lines.
 */
public class Util {

	/**
	 * Returns "[Class.method:line] " of the caller, used as a prefix of log messages.
	 */
	public static String getMethodLine() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if (trace.length < 2) {
			return "";
		}
		StackTraceElement caller = trace[1];
		String className = caller.getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);
		return "[" + className + "." + caller.getMethodName() + ":" + caller.getLineNumber() + "] ";
	}

	/**
	 * Hex dump of the bytes, two upper-case digits each; withSpace puts a space between bytes.
	 */
	public static String byte2string(byte[] data, boolean withSpace) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (withSpace && i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
