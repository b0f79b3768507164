package com.landicorp.android.scan.util;

import android.util.Log;

/**
 * The scan SDK's log calls, handed on to android.util.Log.
 */
public class LogUtils {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
