package com.landicorp.android.scan.decode;

import android.util.Log;

import com.landicorp.android.scan.util.Util;

/**
 * Public facade; every call forwards to the DecodeEngine_internal singleton.
 */
public class DecodeEngine {
	private static final String TAG = "ScanDecoder_DecodeEngine";
	private static DecodeEngine instance = null;
	/**
	 * <功能描述> get the instance for DecodeEngine
	 */
	public static DecodeEngine getInstance() {
		if (instance == null) {
			Log.i(TAG, Util.getMethodLine() + "DecodeEngine=null, create it");
			instance = new DecodeEngine();
		} else {
			Log.i(TAG, Util.getMethodLine() + "DecodeEngine exist, use it");
			}
		return instance;
	}
	
	/**
	 * <功能描述> init DecodeEngine，默认使能所有类型的码
	 */
	public int init() {
		// Returns 0 ok, 1 native init failed, 2 already initialised, 3 license activation failed,
		// 5 decode library not found.
		return DecodeEngine_internal.getInstance().init();
	}

	/**
	 * <功能描述> init DecodeEngine，只使能1d码或者只使能2D码
	 * 
	 * @param enable_1d
	 * @param enable_2d
	 */
	public int init(Boolean enable_1d, Boolean enable_2d) {
		return DecodeEngine_internal.getInstance().init(enable_1d, enable_2d);
	}

	/**
	 * <功能描述> 解码图片
	 * 
	 * @param imageData 图像数据
	 * @param imageWidth 图像宽
	 * @param imageHeight 图像高
	 * @return 解码结果
	 */
	public String decode(byte[] imageData, int imageWidth, int imageHeight) {
		return DecodeEngine_internal.getInstance().decode(imageData, imageWidth, imageHeight);
	}
	
	/**
	 * <功能描述> 解条形码图片(激光)
	 * 
	 * @param imageData 图像数据
	 * @param imageWidth 图像宽
	 * @param imageHeight 图像高
	 * @return 解码结果
	 */
	public String decode_laser(byte[] imageData, int imageWidth, int imageHeight) {
		return DecodeEngine_internal.getInstance().decode_laser(imageData, imageWidth, imageHeight);
	}

	/**
	 * <功能描述> 释放资源
	 */
	public void exit() {
		DecodeEngine_internal.getInstance().exit();
	}
	/**
	 * <功能描述>返回解码所用码制
	 */
	public static int getCodeType()
	{
		return DecodeEngine_internal.getCodeType();
	}
}
