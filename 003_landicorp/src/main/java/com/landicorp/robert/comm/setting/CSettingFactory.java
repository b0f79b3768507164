/*
 * Builds CSetting objects from built-in defaults or from an AudioCommParam, loading parameters
 * from a bundled XML resource when none are passed, and logs the argument and the result.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;

import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.robert.comm.control.Logger;

/**
 * CSetting创建类
 * 
 * 
 */
public class CSettingFactory {
	// 音频
	private static final String TAG_AUDIO_STRING = "audio";
	// 资源路径
	private static final String PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/CommParams.xml";
	private static final String M15_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/M15CommParams.xml";
	// 产品名
	private static final String mBrand = Build.BRAND;
	// 产品型号
	private static final String mModel = Build.MODEL;
	// 设备硬件生产商/厂商
	private static final String mManufacturer = Build.MANUFACTURER;
	
	public static final String LOG_FILENAME = "I-CSettingFactory.txt";

	/**
	 * 创建CSetting类的实例
	 * 
	 * @return CSetting类的实例
	 */
	public static CSetting create() {
		return new CSetting();
	}

	/**
	 * 创建CSetting类的实例
	 * 
	 * @param param
	 *            音频参数配置
	 * @return CSetting类的实例
	 */
	public static CSetting create(AudioCommParam param) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "create argument = " + param);

		// A null argument loads parameters from PATH_RESOURCE_STRING under the "audio" tag. If
		// that also yields null, CSetting falls back to AudioCommParam defaults. A frame length
		// under 64 makes the constructor throw IllegalArgumentException to the caller.
		if (param == null) {
			String path = PATH_RESOURCE_STRING;

			Logger.shareInstance().writeLog(LOG_FILENAME, "create path = " + path);
			// 获取资源
			param = new CommParamLoader<AudioCommParam>(TAG_AUDIO_STRING).LoadFromResource(path);
		}

		// 创建CSetting实例
		CSetting setting = new CSetting(param);

		Logger.shareInstance().writeLog(LOG_FILENAME, "create setting = " + setting);
		return setting;
	}

}
