package com.landicorp.android.finance.transaction.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
	/**
	 * Logs the exception with its stack trace as an error under the tag.
	 */
	public static void printStackTrace(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
