/*
 * Forwards messages to the Android log under one fixed tag, except w, which takes its own tag.
 * String.valueOf lets a null message log as "null".
 */
package com.landicorp.android.finance.transaction.util;

import android.util.Log;

/**
 * 调试日志，统一使用JLog标签
 */
public class JLog {
	private static final String TAG = "JLog";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
