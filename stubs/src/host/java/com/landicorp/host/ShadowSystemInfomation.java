package com.landicorp.host;

import com.landicorp.android.eptapi.utils.IntegerBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the system information calls of the terminal's native library eptand_jni behind
 * com.landicorp.android.eptapi.utils.SystemInfomation: a Robolectric shadow that answers with the
 * terminal's identity as the launcher or a test sets it here.
 */
@Implements(className = "com.landicorp.android.eptapi.utils.SystemInfomation", isInAndroidSdk = false)
public class ShadowSystemInfomation {
	/**
	 * The hardware serial number as the terminal stores it: 'S', then the terminal type, the
	 * version and the serial number, each after its one-digit length; null when none is stored.
	 */
	public static String serialNo;
	/** The modules fitted, as SystemInfomation.EM_CID_* bits. */
	public static int modules;

	@Resetter
	public static void reset() {
		serialNo = null;
		modules = 0;
	}

	@Implementation
	protected static String getSerialNo() {
		return serialNo;
	}

	/** No special PSAM id is stored. */
	@Implementation
	protected static String getSpecialPsamID() {
		return null;
	}

	/** No special serial number is stored. */
	@Implementation
	protected static String getSpecialSn() {
		return null;
	}

	@Implementation
	protected static int getConfig(IntegerBuffer state) {
		state.setData(modules);
		return 0;
	}
}
