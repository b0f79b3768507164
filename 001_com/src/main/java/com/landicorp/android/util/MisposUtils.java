package com.landicorp.android.util;

import android.widget.Toast;

import com.landicorp.android.m35class.ByteUtils;
import com.landicorp.android.m35class.CoreData;

/**
 * Byte, hex and amount helpers of the misPOS SDK, and its toasts.
 */
public class MisposUtils {

	/**
	 * Hex text to bytes, two digits a byte (an odd count gets a leading 0); null or "" gives null.
	 */
	public static byte[] hexString2Bytes(String hex) {
		if (hex == null || hex.length() == 0)
			return null;
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/**
	 * Bytes to upper-case hex text; null gives "".
	 */
	public static String bytes2HexString(byte[] b) {
		return b == null ? "" : ByteUtils.byteArray2HexString(b);
	}

	/**
	 * a followed by b; either may be null (both null gives null).
	 */
	public static byte[] mergeByte(byte[] a, byte[] b) {
		if (a == null)
			return b == null ? null : b.clone();
		if (b == null)
			return a.clone();
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * The low len bytes of v, high byte first.
	 */
	public static byte[] intToByte(int v, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[len - i - 1] = (byte) (v >> (8 * i));
		return b;
	}

	/**
	 * Unsigned big-endian value of the bytes.
	 */
	public static int byteToInt(byte[] b) {
		int v = 0;
		for (int i = 0; b != null && i < b.length; i++)
			v = (v << 8) | (b[i] & 0xFF);
		return v;
	}

	/**
	 * An amount in yuan as the 12 digits of its cents (rounded), e.g. 12.34 gives "000000001234".
	 */
	public static String formatPrice(double yuan) {
		return String.format("%012d", Math.round(yuan * 100));
	}

	/**
	 * The 6-byte BCD cents of an amount as yuan text, e.g. 00 00 00 00 12 34 gives "12.34".
	 */
	public static String resolvePrice(byte[] bcd) {
		long cents = Long.parseLong(bytes2HexString(bcd));
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	/**
	 * A short toast on the main thread; nothing before the SDK's init gave it a context.
	 */
	public static void showToast(final String msg) {
		DebugHelper.fwh(msg);
		if (CoreData.appContext == null)
			return;
		CoreData.runOnMain(new Runnable() {
			public void run() {
				Toast.makeText(CoreData.appContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
