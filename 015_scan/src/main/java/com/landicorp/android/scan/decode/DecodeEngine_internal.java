/*
 * Drives a single native decoder via nativeMethod. An init overload stores the enabled code types
 * in ScanDecoderParameter, then init_internal reads the library id, applies the code order, reads
 * the JNI version, sets the beep mode and calls InitDecoder. decode and decode_laser work only
 * after a successful init and record the code type of the last decode in a static field; exit
 * frees the decoder and clears the init flag. The entry points are synchronized on the instance,
 * so init, decode and exit never overlap.
 */
package com.landicorp.android.scan.decode;

import android.util.Log;

import com.landicorp.android.scan.scanDecoder.ScanDecoder;
import com.landicorp.android.scan.scanDecoder.ScanDecoderParameter;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

public class DecodeEngine_internal {
	private static final String TAG = "ScanDecoder_DecodeEngine_internal";
	/**
	 * Set only when InitDecoder returns 0 and cleared by exit; while it is set, another init
	 * returns 2.
	 */
	private boolean isInited = false;
	private nativeMethod mNativeMethod = null;

	private static DecodeEngine_internal instance = null;
	/**
	 * Static and shared by all callers: 0 after a failed decode, -1 when the JNI version is below
	 * 1140511, otherwise the result's code type.
	 */
	private static int mCodeType;

	/**
	 * <功能描述> get the instance for DecodeEngine_internal
	 */
	protected static DecodeEngine_internal getInstance() {
		if (instance == null) {
			Log.i(TAG, Util.getMethodLine() + "DecodeEngine_internal=null, create it");
			instance = new DecodeEngine_internal();
		} else {
			Log.i(TAG, Util.getMethodLine() + "DecodeEngine_internal exist, use it");
		}
		return instance;
	}

	/**
	 * Maps outcomes to return values: 0 success, 2 already initialised, 3 when InitDecoder gives
	 * 4, 5 when it gives 20, and 1 for any other nonzero value.
	 */
	private int init_internal() {
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "DecodeEngine-ScanDecoder Version=" + ScanDecoder.version);
		Log.i(TAG, Util.getMethodLine() + "DecodeEngine-init");

		// The calling init has already stored a new code order, but on this path the native side
		// is not told about it.
		if (isInited) {
			Log.i(TAG, Util.getMethodLine() + "you has inited once");
			return 2;
		}
		ScanDecoderParameter.setMaxDecodeCounts(100);
		mNativeMethod = nativeMethod.getInstance();

		int decodeLibId = 0;
		try {
			// If the native library lacks GetDecodeLibID, the id falls back to 0 and init goes on.
			decodeLibId = mNativeMethod.GetDecodeLibID(decodeLibId);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetDecodeLibID");
			decodeLibId = 0;
		}
		
		ScanDecoderParameter.setLibID(decodeLibId);

		// 设置码制群顺序
		EnableCodeOrder();

		int jniLibVer = 0;
		jniLibVer = GetJniLibVersion();
		Log.i(TAG, Util.getMethodLine() + "jniLibVer=" + jniLibVer);

		ScanDecoderParameter.setJniLibVersion(jniLibVer);
		// 设置蜂鸣模式

		if (jniLibVer < 1130225) {
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(1));
		} else {
			if (ScanDecoderParameter.getBeepMode() != 0) {
				ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(ScanDecoderParameter.getBeepMode()));
			} else {
				ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(0));
			}
		}
		ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(), ScanDecoderParameter.getMaxDecodeCounts(),null);

		Log.i(TAG, Util.getMethodLine() + "NativeInitDecoder ret=" + ret);
		if (ret != 0) {
			if (ret == 4) {
				Log.i(TAG, Util.getMethodLine() + "activate license failed");
				return 3;
			} else if (ret == 20) {
				Log.i(TAG, Util.getMethodLine() + "can not find correct decode lib");
				return 5;
			} else {
				Log.i(TAG, Util.getMethodLine() + "mNativeMethod.InitDecoder failed");
				return 1;
			}
		}
		// Reached only when InitDecoder returns 0.
		isInited = true;
		return 0;
	}

	/**
	 * <功能描述> init DecodeEngine，默认使能所有类型的码
	 */
	protected synchronized int init() {
		// 设置默认使能1D，2D码
		ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		return init_internal();
	}

	/**
	 * <功能描述> init DecodeEngine，只使能1d码或者只使能2D码
	 * 
	 * @param enable_1d
	 * @param enable_2d
	 */
	protected synchronized int init(Boolean enable_1d, Boolean enable_2d) {
		Log.i(TAG, Util.getMethodLine() + "init(char enable_1d, char enable_2d) begin");
		Log.i(TAG, Util.getMethodLine() + "enable_1d=" + enable_1d + ",enable_2d=" + enable_2d);
		// 设置使能码制
		if (enable_1d && !enable_2d) {
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_1D);
		} else if (!enable_1d && enable_2d) {
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_2D);
		} else {// 默认使能所有码制
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		}
		return init_internal();
	}

	/**
	 * <功能描述> 解码图片
	 * 
	 * @param imageData
	 *            图像数据
	 * @param imageWidth
	 *            图像宽
	 * @param imageHeight
	 *            图像高
	 * @return 解码结果
	 */
	protected synchronized String decode(byte[] imageData, int imageWidth, int imageHeight) {
		Result result = null;
		String decodeText = null;
		if (!isInited) {
			Log.i(TAG, Util.getMethodLine() + "DecodeEngine no init");
			return null;
		}
		// Reset first so that a failed decode leaves 0 rather than the previous code type.
		mCodeType = 0;
		result = mNativeMethod.Decode(ScanDecoderParameter.getLibID(), imageData, imageWidth, imageHeight, 1);
		if (result != null) {
			LogUtils.w(TAG, Util.getMethodLine() + "decode successful");
			decodeText = result.getmBarcodeText();
			int jniLibVer = ScanDecoderParameter.getJniLibVersion();
			// Example: with version 1130225 a successful decode sets -1; with 1140511 it takes
			// result.getCodeType().
			if (jniLibVer < 1140511)
				mCodeType = -1;
			else
				mCodeType = result.getCodeType();

		} else {
			LogUtils.w(TAG, Util.getMethodLine() + "decode failed");
		}
		return decodeText;
	}

	/**
	 * <功能描述> 解条形码图片(激光)
	 * 
	 * @param imageData
	 *            图像数据
	 * @param imageWidth
	 *            图像宽
	 * @param imageHeight
	 *            图像高
	 * @return 解码结果
	 */
	protected synchronized String decode_laser(byte[] imageData, int imageWidth, int imageHeight) {
		Result result = null;
		String decodeText = null;
		if (!isInited) {
			Log.i(TAG, Util.getMethodLine() + "DecodeEngine no init");
			return null;
		}
		mCodeType = 0;
		// A native library without DecodeLaser is treated as a failed decode: it returns null and
		// leaves the code type at 0.
		try {
			result = mNativeMethod.DecodeLaser(ScanDecoderParameter.getLibID(), imageData, imageWidth, imageHeight, 1);
			if (result != null) {
				LogUtils.w(TAG, Util.getMethodLine() + "decode successful");
				decodeText = result.getmBarcodeText();
				int jniLibVer = ScanDecoderParameter.getJniLibVersion();
				if (jniLibVer < 1140511)
					mCodeType = -1;
				else
					mCodeType = result.getCodeType();

			} else {
				LogUtils.w(TAG, Util.getMethodLine() + "decode failed");
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for DecodeLaser");
			decodeText = null;
		}

		return decodeText;
	}

	/**
	 * <功能描述> 释放资源
	 */
	protected synchronized void exit() {
		Log.i(TAG, Util.getMethodLine() + "DecodeEngine-exit");
		if (isInited) {
			mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());
		} else {
			Log.i(TAG, Util.getMethodLine() + "DecodeEngine no init");
		}
		// Cleared even when the decoder was never initialised, so the next init runs the full
		// sequence.
		isInited = false;
	}

	// 获取解码库版本号
	private int GetJniLibVersion() {
		int jniLibVer = 0;

		try {
			// Calls nativeMethod.getInstance() directly and not the field, and falls back to 0 if
			// the native function is missing.
			jniLibVer = nativeMethod.getInstance().GetJniLibVersion(0);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion");
			jniLibVer = 0;
		}

		return jniLibVer;
	}

	private void EnableCodeOrder() {
		// Also assigns the mNativeMethod field before applying the stored code order.
		mNativeMethod = nativeMethod.getInstance();
		mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
	}

	// 返回最近一次解码所用码制
	protected static int getCodeType() {
		// Reflects the most recent decode by any caller; it is not synchronized with decode.
		return mCodeType;
	}

}
