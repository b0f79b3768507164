package com.landicorp.liu.comm.api;

import android.util.Log;

/**
 * Log of the Bluetooth link and download code, written to the Android log.
 */
public class BluetoothLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
