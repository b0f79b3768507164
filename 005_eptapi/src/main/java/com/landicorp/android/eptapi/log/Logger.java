/*
 * Tagged logging front end whose instances share one global level threshold and one output
 * handler. getLogger caches one instance per tag. Each level method passes its level, tag,
 * optional Throwable and format arguments to output, which drops anything below sLogLevel, formats
 * the message and hands it to the handler. The default handler maps levels to android.util.Log,
 * and setLoggerHandler replaces it for every logger at once.
 */
package com.landicorp.android.eptapi.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger {
	public static final int LEVEL_VERBOSE = 0x00;
	public static final int LEVEL_DEBUG = 0x01;
	public static final int LEVEL_INFO = 0x02;
	public static final int LEVEL_WARN = 0x03;
	public static final int LEVEL_ERROR = 0x04;
	public static final int LEVEL_FATAL = 0x05;
	/**
	 * Higher than every real level, so setLogLevel(LEVEL_CLOSE) makes output drop all messages.
	 */
	public static final int LEVEL_CLOSE = 0x0A;

	/**
	 * 默认日志名
	 */
	private static final String TAG_LOGGER = "[Logger]";

	/**
	 * 缺省日志等级，缺省为最底层
	 */
	private static volatile int sLogLevel = LEVEL_VERBOSE;

	/**
	 * 日志输出
	 */
	public interface LoggerHandler {
		void onOutput(int level, String tag, String msg, Throwable tr);
	}

	/**
	 * Levels outside LEVEL_VERBOSE to LEVEL_FATAL reach the default branches and are not written;
	 * LEVEL_FATAL goes to Log.wtf.
	 */
	private static LoggerHandler sLoggerHandler = new LoggerHandler() {
		@Override
		public void onOutput(int level, String tag, String msg, Throwable tr) {
			if (tr != null) {
				switch (level) {
				case LEVEL_VERBOSE:
					Log.v(tag, msg, tr);
					break;
				case LEVEL_DEBUG:
					Log.d(tag, msg, tr);
					break;
				case LEVEL_INFO:
					Log.i(tag, msg, tr);
					break;
				case LEVEL_WARN:
					Log.w(tag, msg, tr);
					break;
				case LEVEL_ERROR:
					Log.e(tag, msg, tr);
					break;
				case LEVEL_FATAL:
					Log.wtf(tag, msg, tr);
					break;
				default:
					break;
				}
			} else {
				switch (level) {
				case LEVEL_VERBOSE:
					Log.v(tag, msg);
					break;
				case LEVEL_DEBUG:
					Log.d(tag, msg);
					break;
				case LEVEL_INFO:
					Log.i(tag, msg);
					break;
				case LEVEL_WARN:
					Log.w(tag, msg);
					break;
				case LEVEL_ERROR:
					Log.e(tag, msg);
					break;
				case LEVEL_FATAL:
					Log.wtf(tag, msg);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Guarded by its own monitor in getLogger and keyed by the tag as passed, so null and "" get
	 * separate entries, although both loggers are named "[Logger]".
	 */
	private static Map<String, Logger> sLoggerCached = new HashMap<String, Logger>();

	private String tagName;

	private Logger(String tagName) {
		this.tagName = safeGetName(tagName);
	}

	private static String safeGetName(String name) {
		String safeName;
		// Null or empty names fall back to TAG_LOGGER.
		if (TextUtils.isEmpty(name)) {
			safeName = TAG_LOGGER;
		} else {
			safeName = name;
		}
		return safeName;
	}

	public static Logger getLogger(String tagName) {
		synchronized (sLoggerCached) {
			if (sLoggerCached.containsKey(tagName)) {
				return sLoggerCached.get(tagName);
			} else {
				Logger logger = new Logger(tagName);
				sLoggerCached.put(tagName, logger);
				return logger;
			}
		}
	}

	public static Logger getLogger(Class<?> clazz) {
		// Uses the simple name, so same-named classes in different packages share one Logger and
		// tag.
		return getLogger(clazz.getSimpleName());
	}

	/**
	 * 设置日志等级
	 * 
	 * @param level
	 */
	public static void setLogLevel(int level) {
		// Negative levels are ignored; any value above LEVEL_FATAL silences output, not only
		// LEVEL_CLOSE.
		if (level >= LEVEL_VERBOSE) {
			sLogLevel = level;
		}
	}

	/**
	 * 设置日志输出
	 * 
	 * @param l
	 */
	public static void setLoggerHandler(LoggerHandler l) {
		// A null handler is ignored and the current one stays in place.
		if (l != null) {
			sLoggerHandler = l;
		}
	}

	public void detail(String msg, Object... args) {
		output(LEVEL_VERBOSE, tagName, null, msg, args);
	}

	public void detail(Throwable tr, String msg, Object... args) {
		output(LEVEL_VERBOSE, tagName, tr, msg, args);
	}

	public void debug(String msg, Object... args) {
		output(LEVEL_DEBUG, tagName, null, msg, args);
	}

	public void debug(Throwable tr, String msg, Object... args) {
		output(LEVEL_DEBUG, tagName, tr, msg, args);
	}

	public void info(String msg, Object... args) {
		output(LEVEL_INFO, tagName, null, msg, args);
	}

	public void info(Throwable tr, String msg, Object... args) {
		output(LEVEL_INFO, tagName, tr, msg, args);
	}

	public void warn(String msg, Object... args) {
		output(LEVEL_WARN, tagName, null, msg, args);
	}

	public void warn(Throwable tr, String msg, Object... args) {
		output(LEVEL_WARN, tagName, tr, msg, args);
	}

	public void error(String msg, Object... args) {
		output(LEVEL_ERROR, tagName, null, msg, args);
	}

	public void error(Throwable tr, String msg, Object... args) {
		output(LEVEL_ERROR, tagName, tr, msg, args);
	}

	public void wtf(String msg, Object... args) {
		output(LEVEL_FATAL, tagName, null, msg, args);
	}

	public void wtf(Throwable tr, String msg, Object... args) {
		output(LEVEL_FATAL, tagName, tr, msg, args);
	}

	private static void output(int level, String tagName, Throwable tr,
			String msg, Object... args) {
		// Example: with sLogLevel at LEVEL_WARN (3), a debug call (1) is dropped before any
		// formatting, while error (4) passes.
		if (level >= sLogLevel) {
			// 实际输出
			msg = buildMessage(msg, args);
			sLoggerHandler.onOutput(level, tagName, msg, tr);
		}
	}

	private static String buildMessage(String message, Object... args) {
		// Without arguments the message skips String.format, so a literal '%' is printed as is;
		// with arguments, debug("id=%d", 7) yields "id=7".
		if (args == null || args.length == 0) {
			return message;
		} else {
			return String.format(message, args);
		}
	}

}
