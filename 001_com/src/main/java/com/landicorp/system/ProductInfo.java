package com.landicorp.system;

import android.os.Build;

/**
 * What the phone is.
 */
public class ProductInfo {

	/**
	 * The phone's model name, e.g. M18.
	 */
	public static String getModel() {
		return Build.MODEL;
	}
}
