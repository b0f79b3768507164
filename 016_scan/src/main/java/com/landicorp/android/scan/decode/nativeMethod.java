/*
 * Exposes a native barcode decoder to Java: each public method forwards its arguments unchanged to
 * a private native method, and Decode also logs the libID. The static block loads five shared
 * libraries from /usr/lib when the class initializes. Each load failure is caught and only logged,
 * so initialization still succeeds, and a missing library appears later as an UnsatisfiedLinkError
 * from the native call. getInstance hands out one shared instance.
 */
package com.landicorp.android.scan.decode;

import android.util.Log;

import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

public class nativeMethod {
	private static final String TAG = "ScanDecoder_nativeMethod";
	private static nativeMethod mNativeMethod = null;
	static {
		try {
			System.load("/usr/lib/libImageEngine.so");
		} catch (UnsatisfiedLinkError e) {
			LogUtils.e(TAG, "load libImageEngine.so failed");
		}

		try {
			System.load("/usr/lib/libimgAndDec.so");
		} catch (UnsatisfiedLinkError e) {
			LogUtils.e(TAG, "load B failed");
		}

		try {
			System.load("/usr/lib/libPenguinDecode.so");
		} catch (UnsatisfiedLinkError e) {
			LogUtils.e(TAG, "load P failed");
		}
		
		try {
			System.load("/usr/lib/libTTYXDe-jni.so");
		} catch (UnsatisfiedLinkError e) {
			LogUtils.e(TAG, "load T failed");
		}
		
		try {
			System.load("/usr/lib/libjni_decode.so");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "load jni_decode failed");
		}

	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static nativeMethod getInstance() {
		if (mNativeMethod == null) {
			LogUtils.e(TAG, "mNativeMethod==null");
			mNativeMethod = new nativeMethod();
		}else
			LogUtils.e(TAG, "mNativeMethod exist");
		return mNativeMethod;
	}

	/**
	 * bmpRgbData receives the camera preview frame bytes from DecodeHandler. A null Result there
	 * means no code was decoded.
	 */
	public Result Decode(int libID, byte[] bmpRgbData, int dataWidth,
			int dataHeigh, int codeType) {
		LogUtils.i(TAG, Util.getMethodLine() + "libID="
				+ libID);
		return nativeDecode(libID, bmpRgbData, dataWidth, dataHeigh, codeType);
	}

	public int InitDecoder(int libID, int maxDecodeCounts, String path) {
		
		return nativeInitDecoder(libID, maxDecodeCounts, path);
	}

	public int ExitDecoder(int libID) {
		return nativeExitDecoder(libID);
	}

	public int EnableCodeOrder(long CodeOrder) {
		return nativeEnableCodeOrder(CodeOrder);
	}

	public int GetBeepMode(int reserve) {
		return nativeGetBeepMode(reserve);
	}

	public int GetJniLibVersion(int reserve) {
		return nativeGetJniLibVersion(reserve);
	}

	private native Result nativeDecode(int libID, byte[] bmpRgbData,
			int dataWidth, int dataHeigh, int codeType);

	private native int nativeInitDecoder(int libID, int maxDecodeCounts,
			String path);

	private native int nativeExitDecoder(int libID);

	private native int nativeEnableCodeOrder(long CodeOrder);

	private native int nativeGetBeepMode(int reserve);


	private native int nativeGetJniLibVersion(int reserve);
}
