package com.landicorp.tms_for_noack;

import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothLog;

/**
 * Log of the no-ACK download code, written to the Android log as BluetoothLog does.
 */
public class L_BluetoothLog extends BluetoothLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
