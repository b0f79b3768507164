package com.landicorp.robert.comm.control;

import android.util.Log;

/**
 * The audio link's debug log: each line goes to the Android log, tagged with the log file name
 * the caller gives; a sample block is logged by its length.
 */
public class Logger implements ICommDebug {

	private static Logger sInstance = null;

	public static synchronized Logger shareInstance() {
		if (sInstance == null) {
			sInstance = new Logger();
		}
		return sInstance;
	}

	private Logger() {
	}

	public void writeLog(String fileName, String log) {
		Log.d(fileName, log);
	}

	public void writeLog(String fileName, short[] samples) {
		Log.v(fileName, samples.length + " samples");
	}
}
