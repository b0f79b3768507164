/*
 * Keeps scanner settings in static fields and mirrors many of them to the app's default
 * SharedPreferences under the key strings declared here. Each setting follows one pattern: the
 * getter and setter touch only the static field, and a read...FromXML method loads the stored
 * value, or a fixed default, into that field. For some settings a write...2XML method commits a
 * value to storage without touching the field. Callers therefore run the read methods before
 * relying on the getters, and call both set and write when a change should take effect now and
 * also persist. Two flags exist only in memory and are never stored.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landicorp.android.scan.util.Util;

/**
 * Every member is static, so all callers in the process share one set of values, and a value stays
 * until a setter or read method replaces it.
 */
public final class PreferencesManager {
	/**
	 * Resolves to "ScanDecoder_PreferencesManager", so this class's log lines carry the decoder's
	 * prefix.
	 */
	private static final String TAG = "ScanDecoder"+"_"+PreferencesManager.class.getSimpleName();
	// 是否开启调试模式
	public static final String KEY_TEST_MODE = "test_mode";
	// 是否开启声音
	public static final String KEY_PLAY_BEEP = "play_beep";
	// 是否开启震动
	public static final String KEY_VIBRATE = "play_vibrate";
	// 是否开起连续扫描模式
	public static final String KEY_CONTINUOUS_SCAN = "continuous_scan";
	// 是否开起手电筒模式
	public static final String KEY_FLASH_LIGHT = "flashLight";
	// 是否使用前置摄像头
	public static final String KEY_FRONT_FACE_CAMERA = "frontFaceCamera";
	// 是否使用gif图片格式
	public static final String KEY_USE_GIF_PICTURE = "UseGifPicture";
	// 是否无预览
	public static final String KEY_NO_PREVIEW = "NoPreview";
	// 是否只是预览，不进行解码
	public static final String KEY_ONLY_PREVIEW = "onlyPreview";
	// 是否显示解码结果
	public static final String KEY_SHOW_RESULT = "showResult";
	// 是否保存图片一次
	public static final String KEY_SAVE_BITMAP_JUST_ONCE = "saveBitmapJustOnce";
	// 是否保存图片（连续保存）
	public static final String KEY_SAVE_BITMAP_CONTINUOUS = "saveBitmapContinuous";
	// 选择解码库
	public static final String KEY_DECODE_LIBRARY = "decodeLibrary";
	// 前置相机预览尺寸
	public static final String KEY_FRONT_CAMERA_PREVIEW_SIZE = "frontCamera_preview_size";
	// 后置相机预览尺寸
	public static final String KEY_BACK_CAMERA_PREVIEW_SIZE = "BackCamera_preview_size";
	// 裁剪预览尺寸
	public static final String KEY_PREVIEW_CUT_SIZE = "preview_cut_size";
	// 对焦模式
	public static final String KEY_FOCUS_MODE = "focusMode";
	// 曝光补偿指数
	public static final String KEY_EXPOSURE_COMPENSATION = "exposureCompensation";
	// 增益
	public static final String KEY_GAIN = "gain";
	// 缩放
	public static final String KEY_ZOOM = "zoom";
	// 色彩效果
	public static final String KEY_COLOR_EFFECT = "colorEffect";
	// 场景模式
	public static final String KEY_SCENE_MODE = "sceneMode";
	// 白平衡
	public static final String KEY_WHITE_BALANCE = "whiteBalance";
	// 抗条纹
	public static final String KEY_ANTI_BANDING = "antiBanding";
	
	// 各码制解码开关
	public static final String KEY_CODE_AZTEC = "Aztec";
	/**
	 * These per-symbology keys are matched by their exact strings, so changing one makes a value
	 * already stored under the old string unreachable; no method in this class reads or writes any
	 * of them.
	 */
	public static final String KEY_CODE_CODABAR = "Codabar";
	public static final String KEY_CODE_CODABLOCK = "Codablock";
	public static final String KEY_CODE_CODE_11 = "Code_11";
	public static final String KEY_CODE_CODE_128 = "Code_128";
	public static final String KEY_CODE_CODE_39 = "Code_39";
	public static final String KEY_CODE_CODE_93 = "Code_93";
	public static final String KEY_CODE_COMPOSITE_CODE = "Composite_Code";
	public static final String KEY_CODE_DATA_MATRIX = "Data_Matrix";
	public static final String KEY_CODE_HONG_KONG_2_OF_5 = "Hong_Kong_2_of_5";
	public static final String KEY_CODE_HANXIN = "Hanxin";
	public static final String KEY_CODE_INTERLEAVED_2_OF_5 = "Interleaved_2_of 5";
	public static final String KEY_CODE_KOREA_POST = "Korea_Post";
	public static final String KEY_CODE_LINEAR_SYMBOLOGY_GROUP = "Linear_Symbology_Group";
	public static final String KEY_CODE_MATRIX_2_OF_5 = "Matrix_2_of_5";
	public static final String KEY_CODE_MAXICODE = "MaxiCode";
	public static final String KEY_CODE_MICRO_PDF417 = "MicroPDF417";
	public static final String KEY_CODE_MSI_PLESSEY = "MSI_Plessey";
	public static final String KEY_CODE_NEC_2_OF_5 = "NEC_2_of_5";
	public static final String KEY_CODE_PDF417 = "PDF417";
	public static final String KEY_CODE_PHARMACODE = "Pharmacode";
	public static final String KEY_CODE_POSTAL = "Postal";
	public static final String KEY_CODE_QR_CODE = "QR_Code";
	public static final String KEY_CODE_REDUCED_SPACE_SYMBOLOGY = "Reduced_Space_Symbology";
	public static final String KEY_CODE_STRAIGHT_2_OF_5 = "Straight_2_of_5";
	public static final String KEY_CODE_TELEPEN = "Telepen";
	public static final String KEY_CODE_TRIOPTIC_CODE_39 = "Trioptic_Code_39";
	public static final String KEY_CODE_UPC_EAN_JAN = "UPC_EAN_JAN";

	/** 预览裁剪尺寸 */
	public static final String VALUE_PREVIEW_CUT_SIZE_640x480 = "640x480";
	/**
	 * The alternative cut size; the 640x480 constant above also serves as the fallback for the
	 * front camera preview size and the cut size when nothing is stored.
	 */
	public static final String VALUE_PREVIEW_CUT_SIZE_400x400 = "400x400";

	//不支持
	public static final String NO_SUPPORT = "NO Support";

	/** 所支持的解码库 */
	public static final String SUPPORT_DECODE_LIBRARYS = "support_DecodeLibrarys";
	/** 当前使用的解码库 */
	public static final String CURRENT_DECODE_LIBRARY = "current_DecodeLibrary";


	/** 前置摄像头 所支持的大尺寸预览 */
	public static final String FRONT_CAMERA_SUPPORT_PREVIEW_SIZES = "front_camera_support_preview_sizes";
	/** 前置摄像头 系统默认使用的预览尺寸 */
	public static final String FRONT_CAMERA_DEFAULT_PREVIEW_SIZES = "front_camera_default_preview_size";
	/** 前置摄像头 最合适使用的预览尺寸 */
	public static final String FRONT_CAMERA_BEST_PREVIEW_SIZES = "front_camera_best_preview_size";

	/** 后置摄像头 所支持的大尺寸预览 */
	public static final String BACK_CAMERA_SUPPORT_PREVIEW_SIZES = "back_camera_support_preview_sizes";
	/** 后置摄像头 系统默认使用的预览尺寸 */
	public static final String BACK_CAMERA_DEFAULT_PREVIEW_SIZES = "back_camera_default_preview_size";
	/** 后置摄像头 最合适使用的预览尺寸 */
	public static final String BACK_CAMERA_BEST_PREVIEW_SIZES = "back_camera_best_preview_size";

	/** 支持预览裁剪尺寸*/
	public static final String SUPPORT_PREVIEW_CUT_SIZES = "support_preview_cut_size";
	/** 当前预览裁剪尺寸*/
	public static final String CURRENT_PREVIEW_CUT_SIZE = "current_preview_cut_size";
	
	/** 所支持的对焦模式 */
	public static final String SUPPORT_FOCUS_MODES = "support_focus_modes";
	/** 当前对焦模式 */
	public static final String CURRENT_FOCUS_MODE = "current_focus_mode";
	
	/** 所支持的曝光补偿指数*/
	public static final String SUPPORT_EXPOSURE_COMPENSATION_INDEXS = "support_ExposureCompensationIndexs";
	/** 当前设置的 曝光补偿指数*/
	public static final String CURRENT_EXPOSURE_COMPENSATION_INDEX = "current_ExposureCompensationIndex";
	
	/**
	 * Boolean flags start as false until a setter or read method runs, so a getter called before
	 * loading reports false even where the read default is true, as with the beep flag.
	 */
	private static boolean TestMode;		// 是否开启调试模式
	private static boolean shouldPlayBeep; 	// 是否开启声音
	private static boolean shouldVibrate; 	// 是否开启震动
	private static boolean ContinuousScan;  // 是否开起连续扫描模式
	private static boolean FlashLight;      // 是否开起手电筒模式
	private static boolean FrontFaceCamera; // 是否使用前置摄像头
	private static boolean UseGifPicture;   // 是否使用gif图片格式
	private static boolean NoPreview;   // 是否无预览
	private static boolean OnlyPreview;  // 是否只是显示预览，不进行解码
	private static boolean ShowResult;   // 是否显示解码结果
	private static boolean SaveBitmapJustOnce;   // 是否保存一次图片
	private static boolean SaveBitmapContinuous;   // 是否保存图片
	/**
	 * Has no key and no read or write method, so it is false whenever the class is freshly loaded,
	 * until setScanModuleMode runs.
	 */
	private static boolean ScanModuleMode; //扫码模块工作方式：true连续扫，false自动扫
	/**
	 * String settings stay null until their read method or setter runs; only the read methods
	 * supply defaults such as "640x480".
	 */
	private static String FrontCameraPreviewSize;
	private static String BackCameraPreviewSize;
	private static String PreviewCutSize;
	private static String FocusMode;	
	/**
	 * Kept as text, "0" when nothing is stored, so numeric use needs parsing by the caller.
	 */
	private static String ExposureCompensationIndex;	// 曝光补偿指数
	/**
	 * Like ScanModuleMode, this flag lives only in memory and is never written to storage.
	 */
	private static boolean isLaserLineDecode = false;//具有镭射红光的一维码在输出结果后是否要进行可靠性校验


	public static boolean getTestMode(){
		return TestMode;
	}
	
	/**
	 * Changes only the in-memory flag; storage keeps its old value until writeTestMode2XML runs.
	 */
	public static void setTestMode(boolean testmode){
		TestMode = testmode;
	}
	
	/**
	 * Uses false when the key is missing, overwrites any value given earlier through setTestMode,
	 * and logs what it loaded.
	 */
	public static void readTestModeFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		TestMode = sp.getBoolean(KEY_TEST_MODE, false);
		Log.d(TAG, "TestMode="+TestMode);
	}
	
	/**
	 * commit writes synchronously and its success result is dropped; TestMode itself is not
	 * updated, so getTestMode returns the old value until setTestMode or a read runs.
	 */
	public static void writeTestMode2XML(Activity activity,boolean enable){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PreferencesManager.KEY_TEST_MODE, enable);
		editor.commit();
	}
		
	public static boolean getShouldPlayBeep(){
		return shouldPlayBeep;
	}
	
	public static void setShouldPlayBeep(boolean playBeep){
		shouldPlayBeep = playBeep;
	}
	
	/**
	 * Falls back to true, the only boolean in this class whose default is true; every other read
	 * uses false.
	 */
	public static void readShouldPlayBeepFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		shouldPlayBeep = sp.getBoolean(KEY_PLAY_BEEP, true);
					
	}
	
	/**
	 * Each write opens its own editor and commits one key, so several writes in a row mean several
	 * separate synchronous commits.
	 */
	public static void writeShouldPlayBeep2XML(Activity activity,boolean enableSound){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PreferencesManager.KEY_PLAY_BEEP, enableSound);
		editor.commit();
	}
	
	
	public static boolean getShouldVibrate(){
		return shouldVibrate;
	}
	
	public static void setShouldVibrate(boolean vibrate){
		shouldVibrate = vibrate;
	}
	
	/**
	 * Loads with false as default; unlike beep there is no write method here, so setShouldVibrate
	 * changes only the in-memory flag.
	 */
	public static void readShouldVibrateFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		shouldVibrate = sp.getBoolean(KEY_VIBRATE, false);
					
	}

	public static boolean getContinuousScan(){
		return ContinuousScan;
	}
	
	public static void setContinuousScan(boolean continues){
		ContinuousScan = continues;
	}
	
	/**
	 * Defaults to false; this class has no write method for continuous scan, so the stored value
	 * changes only through other users of KEY_CONTINUOUS_SCAN.
	 */
	public static void readContinuousScanFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		ContinuousScan = sp.getBoolean(KEY_CONTINUOUS_SCAN, false);
					
	}
	
	public static boolean getFlashLight(){
		return FlashLight;
	}
	
	public static void setFlashLight(boolean light){
		FlashLight = light;
	}
	
	public static void readFlashLightFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		FlashLight = sp.getBoolean(KEY_FLASH_LIGHT, false);
					
	}
	
	/**
	 * The parameter shadows the static FlashLight field, so only the argument is stored and the
	 * field keeps its value.
	 */
	public static void writeFlashLight2XML(Activity activity,boolean FlashLight){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PreferencesManager.KEY_FLASH_LIGHT, FlashLight);
		editor.commit();
	}
		
	/**
	 * Logs on every call, prefixed with the text from Util.getMethodLine(), before returning the
	 * cached flag.
	 */
	public static boolean getFrontFaceCamera(){
		Log.i(TAG, Util.getMethodLine()+"FrontFaceCamera="+FrontFaceCamera);
		return FrontFaceCamera;
	}
	
	public static void setFrontFaceCamera(boolean front){
		FrontFaceCamera = front;
	}
	
	/**
	 * Uses false when nothing is stored and logs the loaded value.
	 */
	public static void readFrontFaceCameraFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		FrontFaceCamera = sp.getBoolean(KEY_FRONT_FACE_CAMERA, false);
		Log.i(TAG, Util.getMethodLine()+"FrontFaceCamera="+FrontFaceCamera);		
	}
	
	/**
	 * Logs the requested value before committing; FrontFaceCamera is not updated, so a following
	 * getFrontFaceCamera still reports the old flag until setFrontFaceCamera or a read runs.
	 */
	public static void writeFrontFaceCamera2XML(Activity activity,boolean enableFront){
		Log.i(TAG, Util.getMethodLine()+"enableFront="+enableFront);		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PreferencesManager.KEY_FRONT_FACE_CAMERA, enableFront);
		editor.commit();
	}
	
	public static boolean getUseGifPicture(){
		return UseGifPicture;
	}
	
	public static void setUseGifPicture(boolean gif){
		UseGifPicture = gif;
	}
	
	/**
	 * Defaults to false when no value is stored.
	 */
	public static void readUseGifPictureFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		UseGifPicture = sp.getBoolean(KEY_USE_GIF_PICTURE, false);
					
	}
	
	/**
	 * Commits only; pair with setUseGifPicture for the change to show in getUseGifPicture.
	 */
	public static void writeUseGifPicture2XML(Activity activity,boolean enable){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PreferencesManager.KEY_USE_GIF_PICTURE, enable);
		editor.commit();
	}
	
	public static boolean getNoPreview(){
		return NoPreview;
	}
	
	public static void setNoPreview(boolean no_preview){
		NoPreview = no_preview;
	}
	
	/**
	 * Defaults to false and logs the loaded value.
	 */
	public static void readNoPreviewFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		NoPreview = sp.getBoolean(KEY_NO_PREVIEW, false);
		Log.d(TAG, "NoPreview="+NoPreview);
	}
	
	/**
	 * The parameter shadows the static NoPreview field, so the field stays as it was.
	 */
	public static void writeNoPreview2XML(Activity activity,boolean NoPreview){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PreferencesManager.KEY_NO_PREVIEW, NoPreview);
		editor.commit();
	}
	
	public static boolean getOnlyPreview(){
		return OnlyPreview;
	}
	
	public static void setOnlyPreview(boolean only_preview){
		OnlyPreview = only_preview;
	}
	
	/**
	 * Defaults to false; there is no write method for this key, so setOnlyPreview affects only
	 * memory.
	 */
	public static void readOnlyPreviewFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		OnlyPreview = sp.getBoolean(KEY_ONLY_PREVIEW, false);
					
	}
	

	
	public static boolean getShowResult(){
		return ShowResult;
	}
	
	public static void setShowResult(boolean show_result){
		ShowResult = show_result;
	}
	
	/**
	 * Defaults to false; like the settings below, it has a read method but no write method.
	 */
	public static void readShowResultFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		ShowResult = sp.getBoolean(KEY_SHOW_RESULT, false);
					
	}
	
	
	public static boolean getSaveBitmapJustOnce(){
		return SaveBitmapJustOnce;
	}
	
	public static void setSaveBitmapJustOnce(boolean save_bitmap_justonce){
		SaveBitmapJustOnce = save_bitmap_justonce;
	}
	
	/**
	 * Defaults to false when the key is absent.
	 */
	public static void readSaveBitmapJustOnceFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SaveBitmapJustOnce = sp.getBoolean(KEY_SAVE_BITMAP_JUST_ONCE, false);
					
	}
	
	
	public static boolean getSaveBitmapContinuous(){
		return SaveBitmapContinuous;
	}
	
	public static void setSaveBitmapContinuous(boolean save_bitmap_continus){
		SaveBitmapContinuous = save_bitmap_continus;
	}
	
	/**
	 * Defaults to false when the key is absent.
	 */
	public static void readSaveBitmapContinuousFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SaveBitmapContinuous = sp.getBoolean(KEY_SAVE_BITMAP_CONTINUOUS, false);
					
	}
		
	/**
	 * Returns null until readFrontCameraPreviewSizeFromXML or the setter has run.
	 */
	public static String getFrontCameraPreviewSize(){
		return FrontCameraPreviewSize;
	}
	
	public static void setFrontCameraPreviewSize(String front_preveiw_size){
		FrontCameraPreviewSize = front_preveiw_size;	
	}
	
	/**
	 * Reuses the 640x480 cut-size constant as the fallback, so an unset front camera preview size
	 * reads as "640x480".
	 */
	public static void readFrontCameraPreviewSizeFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		FrontCameraPreviewSize = sp.getString(PreferencesManager.KEY_FRONT_CAMERA_PREVIEW_SIZE, VALUE_PREVIEW_CUT_SIZE_640x480);
								
	}
	
	public static String getBackCameraPreviewSize(){
		return BackCameraPreviewSize;
	}
	
	public static void setBackCameraPreviewSize(String back_preview_size){
		BackCameraPreviewSize = back_preview_size;	
	}
	
	/**
	 * The fallback is the literal "1280x720" rather than a named constant; sizes are held as
	 * width, x, height strings.
	 */
	public static void readBackCameraPreviewSizeFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		BackCameraPreviewSize = sp.getString(PreferencesManager.KEY_BACK_CAMERA_PREVIEW_SIZE, "1280x720");
								
	}
	
	public static String getPreviewCutSize(){
		return PreviewCutSize;
	}
	
	public static void setPreviewCutSize(String preview_cut_size){
		PreviewCutSize = preview_cut_size;	
	}
	
	/**
	 * Falls back to "640x480"; the other declared cut-size value is "400x400", but any stored
	 * string is returned unchecked.
	 */
	public static void readPreviewCutSizeFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		PreviewCutSize = sp.getString(PreferencesManager.KEY_PREVIEW_CUT_SIZE, VALUE_PREVIEW_CUT_SIZE_640x480);
								
	}
	
	public static String getFocusMode(){
		return FocusMode;
	}
	
	public static void setFocusMode(String focus_mode){
		FocusMode = focus_mode;
	}
	
	/**
	 * Uses "fixed" when nothing is stored; the string is not validated, so whatever text sits
	 * under KEY_FOCUS_MODE is returned as is.
	 */
	public static void readFocusModeFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		FocusMode = sp.getString(PreferencesManager.KEY_FOCUS_MODE, "fixed");
					
	}
	
	/**
	 * Passing null makes putString act as a removal, so a later readFocusModeFromXML yields
	 * "fixed"; FocusMode in memory is not changed here.
	 */
	public static void writeFocusMode2XML(Activity activity, String value){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PreferencesManager.KEY_FOCUS_MODE, value);
		editor.commit();
	}
		
	public static String getExposureCompensationIndex(){
		return ExposureCompensationIndex;
	}
	
	public static void setExposureCompensationIndex(String exposure_compensation_index){
		ExposureCompensationIndex = exposure_compensation_index;
	}
	
	/**
	 * Falls back to the string "0" when no index has been stored.
	 */
	public static void readExposureCompensationIndexFromXML(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		ExposureCompensationIndex = sp.getString(PreferencesManager.KEY_EXPOSURE_COMPENSATION,"0");
					
	}

	/*
		true:连续扫描
		false:自动扫描
	 */
	public static boolean getScanModuleMode(){
		// Returns only what setScanModuleMode last set, false if it was never called.
		return ScanModuleMode;
	}

	/**
	 * No storage call follows, so the mode is lost when the class is loaded afresh.
	 */
	public static void setScanModuleMode(boolean mode){
		ScanModuleMode = mode;
	}

	/**
	 * Returns false until setLaserLineDecodeFlag(true) is called, matching the field's explicit
	 * initial value.
	 */
	public static boolean getLaserLineDecodeFlag() {
		return isLaserLineDecode;
	}

	/**
	 * Memory only; no key exists for this flag, so it is not restored by any read method.
	 */
	public static void setLaserLineDecodeFlag(boolean enable){
		isLaserLineDecode = enable;
	}
}
