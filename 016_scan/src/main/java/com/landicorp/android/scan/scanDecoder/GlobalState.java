package com.landicorp.android.scan.scanDecoder;

import android.content.Context;

/**
 * Looks up the scan SDK's resources by name in the app's package, as the SDK ships no R class of
 * its own.
 */
public class GlobalState {

	/**
	 * Returns the id of the resource type/name, or 0 when the app has none.
	 */
	public static int getResId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
