package com.landicorp.android.eptapi.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	/**
	 * Closes a stream that may be null, ignoring a failure to close.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
