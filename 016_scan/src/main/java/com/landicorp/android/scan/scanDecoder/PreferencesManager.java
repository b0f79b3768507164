/*
 * Caches the scanner's settings, read from the app's default SharedPreferences, in static fields
 * so that any code can query them without a Context. Each read*FromXML method loads one entry into
 * its field, using a fixed default when the entry is absent, and the matching get* returns that
 * cached copy. The write*2XML methods persist a value synchronously but leave the cached field
 * untouched, so a getter reports the new value only after the matching read runs again. Until its
 * read method has run once, each boolean getter returns false and each String getter returns null,
 * which are the Java defaults for static fields.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Holds only static constants, static cached values and static methods, so every caller shares one
 * set of settings for the whole process.
 */
public final class PreferencesManager {
	/**
	 * Gives log lines the tag "ScanDecoder_PreferencesManager", because getSimpleName() returns
	 * the class name without its package.
	 */
	private static final String TAG = "ScanDecoder_" + PreferencesManager.class.getSimpleName();

	// 常规设置的参数
	public final static String KEY_TEST_MODE = "test_mode";
	/**
	 * Unlike the other boolean settings, this entry defaults to true in readShouldPlayBeepFromXML,
	 * so the beep is on when nothing has been stored.
	 */
	public final static String KEY_PLAY_BEEP = "play_beep";
	public final static String KEY_VIBRATE = "play_vibrate";
	public final static String KEY_CONTINUOUS_SCAN = "continuous_scan";
	// 开发者模式设置的参数
	public final static String KEY_FLASH_LIGHT = "flashLight";
	public final static String KEY_FRONT_FACE_CAMERA = "frontFaceCamera";
	public final static String KEY_USE_GIF_PICTURE = "UseGifPicture";
	public final static String KEY_NO_PREVIEW = "NoPreview";
	public final static String KEY_ONLY_PREVIEW = "onlyPreview";
	public final static String KEY_SHOW_RESULT = "showResult";
	public final static String KEY_SAVE_BITMAP_JUST_ONCE = "saveBitmapJustOnce";
	public final static String KEY_SAVE_BITMAP_CONTINUOUS = "saveBitmapContinuous";
	/**
	 * Stored-preference key for the decode library choice; no field or accessor in this class
	 * reads it.
	 */
	public final static String KEY_DECODE_LIBRARY = "decodeLibrary";
	public final static String KEY_FRONT_CAMERA_PREVIEW_SIZE = "frontCamera_preview_size";
	public final static String KEY_BACK_CAMERA_PREVIEW_SIZE = "BackCamera_preview_size";
	public final static String KEY_PREVIEW_CUT_SIZE = "preview_cut_size";
	public final static String KEY_FOCUS_MODE = "focusMode";
	public final static String KEY_EXPOSURE_COMPENSATION = "exposureCompensation";
	public final static String KEY_GAIN = "gain";
	public final static String KEY_ZOOM = "zoom";
	public final static String KEY_COLOR_EFFECT = "colorEffect";
	public final static String KEY_SCENE_MODE = "sceneMode";
	public final static String KEY_WHITE_BALANCE = "whiteBalance";
	public final static String KEY_ANTI_BANDING = "antiBanding";
	/**
	 * Keys for the individual barcode symbologies; they are plain preference names, and the class
	 * offers no accessors for them.
	 */
	public final static String KEY_CODE_AZTEC = "Aztec";
	public final static String KEY_CODE_CODABAR = "Codabar";
	public final static String KEY_CODE_CODABLOCK = "Codablock";
	public final static String KEY_CODE_CODE_11 = "Code_11";
	public final static String KEY_CODE_CODE_128 = "Code_128";
	public final static String KEY_CODE_CODE_39 = "Code_39";
	public final static String KEY_CODE_CODE_93 = "Code_93";
	public final static String KEY_CODE_COMPOSITE_CODE = "Composite_Code";
	public final static String KEY_CODE_DATA_MATRIX = "Data_Matrix";
	public final static String KEY_CODE_HONG_KONG_2_OF_5 = "Hong_Kong_2_of_5";
	public final static String KEY_CODE_HANXIN = "Hanxin";
	public final static String KEY_CODE_INTERLEAVED_2_OF_5 = "Interleaved_2_of 5";
	public final static String KEY_CODE_KOREA_POST = "Korea_Post";
	public final static String KEY_CODE_LINEAR_SYMBOLOGY_GROUP = "Linear_Symbology_Group";
	public final static String KEY_CODE_MATRIX_2_OF_5 = "Matrix_2_of_5";
	public final static String KEY_CODE_MAXICODE = "MaxiCode";
	public final static String KEY_CODE_MICRO_PDF417 = "MicroPDF417";
	public final static String KEY_CODE_MSI_PLESSEY = "MSI_Plessey";
	public final static String KEY_CODE_NEC_2_OF_5 = "NEC_2_of_5";
	public final static String KEY_CODE_PDF417 = "PDF417";
	public final static String KEY_CODE_PHARMACODE = "Pharmacode";
	public final static String KEY_CODE_POSTAL = "Postal";
	public final static String KEY_CODE_QR_CODE = "QR_Code";
	public final static String KEY_CODE_REDUCED_SPACE_SYMBOLOGY = "Reduced_Space_Symbology";
	public final static String KEY_CODE_STRAIGHT_2_OF_5 = "Straight_2_of_5";
	public final static String KEY_CODE_TELEPEN = "Telepen";
	public final static String KEY_CODE_TRIOPTIC_CODE_39 = "Trioptic_Code_39";
	public final static String KEY_CODE_UPC_EAN_JAN = "UPC_EAN_JAN";

	/**
	 * Preview cut size values are strings of the form width "x" height, the format that
	 * PreviewCutSize holds when read under KEY_PREVIEW_CUT_SIZE.
	 */
	public final static String VALUE_PREVIEW_CUT_SIZE_640x480 = "640x480";
	public final static String VALUE_PREVIEW_CUT_SIZE_400x400 = "400x400";

	/**
	 * Marker string for a setting the device cannot provide.
	 */
	public final static String NO_SUPPORT = "NO Support";// 不支持

	/**
	 * The names from here to the end of this block are keys for lists of supported options and the
	 * option currently in use; only the constants are defined here.
	 */
	public final static String SUPPORT_DECODE_LIBRARYS = "support_DecodeLibrarys";// 支持的识别库
	public final static String CURRENT_DECODE_LIBRARY = "current_DecodeLibrary";// 当前的识别库
	public final static String FRONT_CAMERA_SUPPORT_PREVIEW_SIZES = "front_camera_support_preview_sizes";// 前置摄像头搜索支持的识别尺寸
	public final static String FRONT_CAMERA_DEFAULT_PREVIEW_SIZES = "front_camera_default_preview_size";// 前置摄像头支持的默认识别尺寸
	public final static String FRONT_CAMERA_BEST_PREVIEW_SIZES = "front_camera_best_preview_size";// 前置摄像头貌似最合适的预览尺寸，低功耗，清晰度合适
	public final static String BACK_CAMERA_SUPPORT_PREVIEW_SIZES = "back_camera_support_preview_sizes";// 后置摄像头搜索支持的识别尺寸
	public final static String BACK_CAMERA_DEFAULT_PREVIEW_SIZES = "back_camera_default_preview_size";// 后置摄像头支持的默认识别尺寸
	public final static String BACK_CAMERA_BEST_PREVIEW_SIZES = "back_camera_best_preview_size";// 后置摄像头貌似最合适的预览尺寸，低功耗，清晰度合适
	public final static String SUPPORT_PREVIEW_CUT_SIZES = "support_preview_cut_size";// 支持的预览裁剪尺寸
	public final static String CURRENT_PREVIEW_CUT_SIZE = "current_preview_cut_size";// 当前使用的预览裁剪尺寸
	public final static String SUPPORT_FOCUS_MODES = "support_focus_modes";// 支持的对焦模式
	public final static String CURRENT_FOCUS_MODE = "current_focus_mode";// 当前使用的对焦模式
	public final static String SUPPORT_EXPOSURE_COMPENSATION_INDEXS = "support_ExposureCompensationIndexs";// 支持的曝光补偿索引
	public final static String CURRENT_EXPOSURE_COMPENSATION_INDEX = "current_ExposureCompensationIndex";// 当前使用的曝光补偿索引

	// 常规设置的参数
	private static boolean TestMode;
	/**
	 * Cached copy of KEY_PLAY_BEEP; it stays false until readShouldPlayBeepFromXML runs, even
	 * though the stored default is true.
	 */
	private static boolean shouldPlayBeep;
	private static boolean shouldVibrate;
	private static boolean ContinuousScan;
	// 开发者模式设置的参数
	private static boolean FlashLight;// 闪光灯
	private static boolean FrontFaceCamera;// 前置摄像头
	private static boolean UseGifPicture;// 使用Gif图片
	private static boolean NoPreview;// 无需预览
	private static boolean OnlyPreview;// 只进行预览
	private static boolean ShowResult;// 在显示界面显示结果
	private static boolean SaveBitmapJustOnce;// 保存BitMap图片，有能识别出来的图片，就保存，只保存一次
	private static boolean SaveBitmapContinuous;// 循环保存BitMap图片
	/**
	 * Preview size strings stay null when the preference has never been stored, so callers must
	 * handle null before parsing them.
	 */
	private static String FrontCameraPreviewSize;// 前置摄像头预览尺寸
	private static String BackCameraPreviewSize;// 后置摄像头预览尺寸
	private static String PreviewCutSize;//后置或者前置预览裁剪尺寸
	private static String FocusMode;//对焦模式
	/**
	 * Holds the raw stored string; the class does not convert it to a number.
	 */
	private static String ExposureCompensationIndex;//曝光补偿索引

	/**
	 * Returns the value cached by readTestModeFromXML, not the live stored preference.
	 */
	public static boolean getTestMode() {
		return TestMode;
	}

	/**
	 * Loads test mode with a default of false and logs the result, so the log shows the effective
	 * value after each read.
	 */
	public static void readTestModeFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		TestMode = prefs.getBoolean(KEY_TEST_MODE, false);
		Log.d(TAG, "TestMode=" + TestMode);
	}

	/**
	 * Stores the flag under KEY_TEST_MODE with commit(), which writes synchronously and returns a
	 * boolean that is ignored here; the cached TestMode field keeps its old value.
	 */
	public static void writeTestMode2XML(final Activity activity, final boolean TestMode) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_TEST_MODE, TestMode);
		editor.commit();
	}

	public static boolean getShouldPlayBeep() {
		return shouldPlayBeep;
	}

	/**
	 * Defaults to true when the key is absent, so a fresh install beeps.
	 */
	public static void readShouldPlayBeepFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		shouldPlayBeep = prefs.getBoolean(KEY_PLAY_BEEP, true);
	}

	/**
	 * Persists the beep flag without touching shouldPlayBeep; call readShouldPlayBeepFromXML
	 * afterwards for getShouldPlayBeep to see the change.
	 */
	public static void writeShouldPlayBeep2XML(final Activity activity, final boolean shouldPlayBeep) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_PLAY_BEEP, shouldPlayBeep);
		editor.commit();
	}

	public static boolean getShouldVibrate() {
		return shouldVibrate;
	}

	/**
	 * Loads the vibrate flag with a default of false; no write method for it appears in this
	 * class.
	 */
	public static void readShouldVibrateFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		shouldVibrate = prefs.getBoolean(KEY_VIBRATE, false);
	}

	public static boolean getContinuousScan() {
		return ContinuousScan;
	}

	/**
	 * Loads the continuous scan flag with a default of false.
	 */
	public static void readContinuousScanFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ContinuousScan = prefs.getBoolean(KEY_CONTINUOUS_SCAN, false);
	}

	public static boolean getFlashLight() {
		return FlashLight;
	}

	/**
	 * Loads the flash setting, defaulting to off.
	 */
	public static void readFlashLightFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		FlashLight = prefs.getBoolean(KEY_FLASH_LIGHT, false);
	}

	/**
	 * Writes the flash flag synchronously; the cached FlashLight field changes only on the next
	 * readFlashLightFromXML.
	 */
	public static void writeFlashLight2XML(final Activity activity, final boolean FlashLight) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_FLASH_LIGHT, FlashLight);
		editor.commit();
	}

	public static boolean getFrontFaceCamera() {
		return FrontFaceCamera;
	}

	/**
	 * Defaults to false, so the back camera is selected unless the front one was saved.
	 */
	public static void readFrontFaceCameraFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		FrontFaceCamera = prefs.getBoolean(KEY_FRONT_FACE_CAMERA, false);
	}

	/**
	 * Persists the camera choice; readFrontFaceCameraFromXML must run again before
	 * getFrontFaceCamera reflects it.
	 */
	public static void writeFrontFaceCamera2XML(final Activity activity, final boolean FrontFaceCamera) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_FRONT_FACE_CAMERA, FrontFaceCamera);
		editor.commit();
	}

	public static boolean getUseGifPicture() {
		return UseGifPicture;
	}

	public static void readUseGifPictureFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		UseGifPicture = prefs.getBoolean(KEY_USE_GIF_PICTURE, false);
	}

	/**
	 * Persists the GIF flag without refreshing the cached UseGifPicture.
	 */
	public static void writeUseGifPicture2XML(final Activity activity, final boolean UseGifPicture) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_USE_GIF_PICTURE, UseGifPicture);
		editor.commit();
	}

	public static boolean getNoPreview() {
		return NoPreview;
	}

	/**
	 * Loads the no-preview flag, defaulting to false, and logs the value read.
	 */
	public static void readNoPreviewFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		NoPreview = prefs.getBoolean(KEY_NO_PREVIEW, false);
		Log.d(TAG, "NoPreview=" + NoPreview);
	}

	/**
	 * Writes the flag synchronously with commit(); the cached NoPreview field is left unchanged.
	 */
	public static void writeNoPreview2XML(final Activity activity, final boolean NoPreview) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_NO_PREVIEW, NoPreview);
		editor.commit();
	}

	public static boolean getOnlyPreview() {
		return OnlyPreview;
	}

	/**
	 * Loads the preview-only flag with a default of false.
	 */
	public static void readOnlyPreviewFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		OnlyPreview = prefs.getBoolean(KEY_ONLY_PREVIEW, false);
	}

	public static boolean getShowResult() {
		return ShowResult;
	}

	/**
	 * Loads the show-result flag with a default of false.
	 */
	public static void readShowResultFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ShowResult = prefs.getBoolean(KEY_SHOW_RESULT, false);
	}

	public static boolean getSaveBitmapJustOnce() {
		return SaveBitmapJustOnce;
	}

	/**
	 * Loads the save-once flag with a default of false.
	 */
	public static void readSaveBitmapJustOnceFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SaveBitmapJustOnce = prefs.getBoolean(KEY_SAVE_BITMAP_JUST_ONCE, false);
	}

	public static boolean getSaveBitmapContinuous() {
		return SaveBitmapContinuous;
	}

	/**
	 * Loads the continuous-save flag with a default of false.
	 */
	public static void readSaveBitmapContinuousFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SaveBitmapContinuous = prefs.getBoolean(KEY_SAVE_BITMAP_CONTINUOUS, false);
	}

	public static String getFrontCameraPreviewSize() {
		return FrontCameraPreviewSize;
	}

	public static void readFrontCameraPreviewSizeFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Returns null into the field when the key has never been stored, so the getter can yield
		// null.
		FrontCameraPreviewSize = prefs.getString(KEY_FRONT_CAMERA_PREVIEW_SIZE, null);
	}

	public static String getBackCameraPreviewSize() {
		return BackCameraPreviewSize;
	}

	public static void readBackCameraPreviewSizeFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Same as the front camera read, but under the back camera key, also defaulting to null.
		BackCameraPreviewSize = prefs.getString(KEY_BACK_CAMERA_PREVIEW_SIZE, null);
	}

	public static String getPreviewCutSize() {
		return PreviewCutSize;
	}

	public static void readPreviewCutSizeFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to null rather than to one of the VALUE_PREVIEW_CUT_SIZE_ strings.
		PreviewCutSize = prefs.getString(KEY_PREVIEW_CUT_SIZE, null);
	}

	public static String getFocusMode() {
		return FocusMode;
	}

	public static void readFocusModeFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Leaves FocusMode null when no focus mode was saved.
		FocusMode = prefs.getString(KEY_FOCUS_MODE, null);
	}
	
	/**
	 * Stores the mode string; passing null removes the key in SharedPreferences, so a later read
	 * yields null again. The cached FocusMode is not updated here.
	 */
	public static void writeFocusMode2XML(final Activity activity, final String focusMode) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_FOCUS_MODE, focusMode);
		editor.commit();
	}

	public static String getExposureCompensationIndex() {
		return ExposureCompensationIndex;
	}

	public static void readExposureCompensationIndexFromXML(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Reads the entry stored under KEY_EXPOSURE_COMPENSATION ("exposureCompensation") into
		// ExposureCompensationIndex, with null when it is absent.
		ExposureCompensationIndex = prefs.getString(KEY_EXPOSURE_COMPENSATION, null);
	}

}
