/*
 * Thin Java front for the jni_decode native library: each public method forwards its arguments
 * unchanged to a matching private native method and returns that method's result. The library
 * loads once, when the class is initialised, and getInstance hands out one shared object created
 * on first use. The decoding calls return a Result built on the native side, or null when nothing
 * decodes. The other calls configure or query the decoder, focus, flash and laser line, and return
 * native int values or byte arrays as given.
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
			System.loadLibrary("jni_decode");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "load jni_decode failed");
		}
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static nativeMethod getInstance() {
		if (mNativeMethod == null) {
			LogUtils.e(TAG, "mNativeMethod==null");
			mNativeMethod = new nativeMethod();
		} else {
			LogUtils.e(TAG, "mNativeMethod exist");
		}
		return mNativeMethod;
	}

	/**
	 * The decode handler passes its preview frame bytes here along with the preview dimensions,
	 * and result_mode takes one of Result's mode constants.
	 */
	public Result Decode(int libID, byte[] bmpRgbData, int dataWidth,
			int dataHeigh, int result_mode) {
		LogUtils.i(TAG, Util.getMethodLine() + "libID=" + libID);
		return nativeDecode(libID, bmpRgbData, dataWidth, dataHeigh, result_mode);
	}

	public Result DecodeLaser(int libID, byte[] bmpRgbData, int dataWidth,
			int dataHeigh, int result_mode) {
		LogUtils.i(TAG, Util.getMethodLine() + "libID=" + libID);
		return nativeDecodeLaser(libID, bmpRgbData, dataWidth, dataHeigh, result_mode);
	}

	/**
	 * Init and exit take the same kind of library id that the decode calls pass, and their int
	 * results come back from the native side unchanged.
	 */
	public int InitDecoder(int libID, int maxDecodeCounts, String path) {
		return nativeInitDecoder(libID, maxDecodeCounts, path);
	}

	public int ExitDecoder(int libID) {
		return nativeExitDecoder(libID);
	}

	public int EnableCodeOrder(long CodeOrder) {
		return nativeEnableCodeOrder(CodeOrder);
	}

	public int GetBeepMode(int param) {
		return nativeGetBeepMode(param);
	}

	public int GetJniLibVersion(int param) {
		return nativeGetJniLibVersion(param);
	}

	public int GetDecodeLibID(int param) {
		return nativeGetDecodeLibID(param);
	}

	public int EnableFixFocus(int enableFixFocus) {
		return nativeEnableFixFocus(enableFixFocus);
	}

	public int SetFixFocusDistance(int mode, int param) {
		return nativeSetFixFocusDistance(mode, param);
	}

	public int EnableScanFlash(int param) {
		return nativeEnableScanFlash(param);
	}

	/**
	 * The six arguments are the laser line's minimum, middle and maximum points as X/Y pairs,
	 * while GetLaserLineCoordinate reads coordinates back as a byte array whose layout the native
	 * code defines.
	 */
	public int SetLaserLineCoordinate(int minX, int minY, int middleX,
			int middleY, int maxX, int maxY) {
		return nativeSetLaserLineCoordinate(minX, minY, middleX, middleY, maxX,
				maxY);
	}

	public byte[] GetLaserLineCoordinate(int param) {
		return nativeGetLaserLineCoordinate(param);
	}

	public int SetLaserCameraModuleInfo(byte[] cameramodule, byte[] version_data) {
		return nativeSetLaserCameraModuleInfo(cameramodule, version_data);
	}

	public byte[] GetLaserCameraModuleInfo(int param) {
		return nativeGetLaserCameraModuleInfo(param);
	}

	/**
	 * Native declarations bound by name to functions in jni_decode, where the two decode functions
	 * return a Result object or null.
	 */
	private native Result nativeDecode(int libID, byte[] bmpRgbData,
			int dataWidth, int dataHeight, int result_mode);

	private native Result nativeDecodeLaser(int libID, byte[] bmpRgbData,
			int dataWidth, int dataHeight, int result_mode);

	private native int nativeInitDecoder(int libID, int maxDecodeCounts,
			String path);

	private native int nativeExitDecoder(int libID);

	private native int nativeEnableCodeOrder(long CodeOrder);

	private native int nativeGetBeepMode(int param);

	private native int nativeGetJniLibVersion(int param);

	private native int nativeGetDecodeLibID(int param);

	private native int nativeEnableFixFocus(int enableFixFocus);

	private native int nativeSetFixFocusDistance(int mode, int param);

	private native int nativeEnableScanFlash(int param);

	private native int nativeSetLaserLineCoordinate(int minX, int minY,
			int middleX, int middleY, int maxX, int maxY);

	private native byte[] nativeGetLaserLineCoordinate(int param);

	private native int nativeSetLaserCameraModuleInfo(byte[] cameramodule,
			byte[] version_data);

	private native byte[] nativeGetLaserCameraModuleInfo(int param);
}
