package com.landicorp.sdcard;

import android.os.Environment;

/**
 * The external storage.
 */
public class SDCard {

	/**
	 * The external storage's directory with a closing "/", e.g. /mnt/sdcard/.
	 */
	public String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}
}
