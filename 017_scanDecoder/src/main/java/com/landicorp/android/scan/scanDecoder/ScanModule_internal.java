/*
 * Wraps camera setup and a native barcode decoder behind one shared instance. A caller runs one of
 * the init overloads, which opens a camera and initialises the native decoder, and then startScan
 * or startScan_laser, which fixes the preview settings, opens the camera driver and creates a
 * CaptureActivityHandler on the main looper. Decode results come back through
 * decodeSuccessful_Callback, which either restarts preview for continuous scanning or stops the
 * handler and passes the barcode text to the stored callback. stopScan and exit undo these steps,
 * and the scan methods return 1 until init has succeeded.
 */
package com.landicorp.android.scan.scanDecoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.decode.CaptureActivityHandler;
import com.landicorp.android.scan.decode.Result;
import com.landicorp.android.scan.decode.nativeMethod;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.Util;

import java.io.IOException;

public class ScanModule_internal {
	private static final String TAG = "ScanDecoder_ScanModule_internal";
	
	/**
	 * Native decoder handle, assigned in init_internal and EnableCodeOrder and used again by exit
	 * to shut the decoder down.
	 */
	private nativeMethod mNativeMethod = null;
	
	/**
	 * Set only when init_internal completes every step; it gates startScan_internal, stopScan and
	 * exit, and makes a second init return 2.
	 */
	private boolean inited = false;
	private ScanDecoder.ResultCallback mResultCallback = null;
	
	private CaptureActivityHandler mCaptureActivityHandler;
	
	/**
	 * Static so getCodeType can read it without an instance: 0 after a scan starts, then -1 or the
	 * result's code type after a successful decode.
	 */
	private static int mCodeType;
	
	private static ScanModule_internal mScanModule_internal = null;
	
	/**
	 * Value 1 selects the front camera; any other value takes the back-camera branch in
	 * init_internal.
	 */
	private int mCameraID = 1;
	
	/**
	 * Lazily creates the shared instance on the first call and returns that same object on every
	 * later call.
	 */
	protected static ScanModule_internal getInstance(){
		if(mScanModule_internal == null){
			Log.i(TAG,Util.getMethodLine() + "mScanModule_internal=null, create it");
			mScanModule_internal = new ScanModule_internal();
		}
		else{
			Log.i(TAG,Util.getMethodLine() + "mScanModule_internal exist, use it");
		}
		return mScanModule_internal;
	}
	
	/**
	 * Return codes: 0 success, 1 native init failure, 2 already initialised, 3 camera open
	 * failure, 4 license activation failure, 5 decode library not found. The camera ID and
	 * callback are stored before the camera opens, so they are overwritten even when a later step
	 * fails.
	 */
	private int init_internal(final int cameraID, ScanDecoder.ResultCallback cb){
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "ScanModule Version=" + ScanDecoder.version);
		Log.i(TAG, Util.getMethodLine() + "ScanModule init");
		if(inited){
			Log.i(TAG, Util.getMethodLine() + "you has inited once");
			return 2;
		}
		
		mCameraID = cameraID;
		mResultCallback = cb;
		
		int frontCameraID = 1;
		
		if(mCameraID == 1){
			Log.i(TAG, Util.getMethodLine() + "open front camera");
		
			// Only data[0] is used below. For example, a file holding "0" gives frontCameraID 0,
			// and a missing or empty file (len <= 0) keeps the default of 1.
			byte[] data = new byte[10];
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}
	        int len = FileUtils.readFile("/usr/sysdata/roprvpara/scanmodule_id",data,data.length);
	        if(len <= 0){
	        	Log.i(TAG, Util.getMethodLine()+"len=" + len + ", set frontCameraID to default 1");
	        	frontCameraID = 1;
	        }
	        else{
	        	frontCameraID = data[0] - 48;//将char转换为int,需要减去char0的48
	        	Log.i(TAG, Util.getMethodLine()+"len=" + len + ", set frontCameraID to " + frontCameraID);
	        }
		}
		else{
			Log.i(TAG, Util.getMethodLine() + "open back camera");
			ScanDecoder.setBackCameraScanPar(1);
			frontCameraID = 0;
		}
	
		try{
			// Both a non-zero return and an IOException end in return 3; the camera is not closed
			// on this path.
			ret = CameraManager.openCamera(frontCameraID);
		} catch (IOException e) {
			e.printStackTrace();
			ret = 1;
		}
		
		if (ret != 0) {
			Log.i(TAG, Util.getMethodLine() + "open camera failed");
			return 3;
		}
		
		ScanDecoderParameter.setMaxDecodeCounts(55);
		
		mNativeMethod = nativeMethod.getInstance();
		
		int decodeLibId = 0;
		try {
			// Older native libraries may lack this entry point, so an UnsatisfiedLinkError falls
			// back to library ID 0 instead of failing init.
			decodeLibId = mNativeMethod.GetDecodeLibID(0);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetDecodeLibID");
			decodeLibId = 0;
		}
		ScanDecoderParameter.setLibID(decodeLibId);
		// Runs after setLibID, so the native side receives the code order chosen by the calling
		// init overload.
		EnableCodeOrder();
		
		int jniLibVer = 0;
		try{
			jniLibVer = mNativeMethod.GetJniLibVersion(0);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion");
			jniLibVer = 0;
		}
		Log.i(TAG, Util.getMethodLine() + "jniLibVer=" + jniLibVer);
		ScanDecoderParameter.setJniLibVersion(jniLibVer);
		
		// The argument passed to GetBeepMode depends on the native library version: below 1130225
		// it is 1, otherwise 0.
		if(jniLibVer < 1130225){
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(1));
		}
		else{
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(0));
		}
		
		// The camera opened above is closed on any non-zero result here. Native code 4 maps to 4,
		// code 20 maps to 5, and everything else maps to 1.
		ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(),ScanDecoderParameter.getMaxDecodeCounts(),null);
		Log.i(TAG, Util.getMethodLine() + "NativeInitDecoder ret="+ret);
		if ( ret != 0 ) {
			CaptureActivity.closeCamera();
			if ( ret  == 4 ) {
				Log.i(TAG, Util.getMethodLine() + "activate license failed");
				return 4;
			}else if ( ret == 20) {
				Log.i(TAG, Util.getMethodLine() + "can not find correct decode lib");
				return 5;
			}else{
				Log.i(TAG, Util.getMethodLine() + "mNativeMethod.InitDecoder failed");
				return 1;
			}
		}
		
		inited = true;
		
		return 0;
	}
	
	protected synchronized int init(ScanDecoder.ResultCallback cb) {
		// Sets the default code order before init_internal, which hands it to the native decoder
		// through EnableCodeOrder.
		ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		return init_internal(1, cb);
	}
	
	protected synchronized int init(int cameraID, ScanDecoder.ResultCallback cb) {
		ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		return init_internal(cameraID, cb);
	}
	
	protected synchronized int init(ScanDecoder.ResultCallback cb, Boolean enable_1d, Boolean enable_2d){
		Log.i(TAG, Util.getMethodLine() + "init(ResultCallback cb, char enable_1d, char enable_2d) begin");
		Log.i(TAG, Util.getMethodLine() + "enable_1d=" + enable_1d + ",enable_2d=" + enable_2d);
		// The order is narrowed only when exactly one flag is true; both true or both false give
		// the default. A null Boolean throws NullPointerException on unboxing.
		if(enable_1d && !enable_2d){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_1D);
		}
		else if(!enable_1d && enable_2d){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_2D);
		}
		else{
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		}
		
		return init_internal(1,cb);
	}
	
	/**
	 * Same flag handling as the overload above, with the camera chosen by cameraID instead of the
	 * fixed front camera.
	 */
	protected synchronized int init(int cameraID, ScanDecoder.ResultCallback cb, Boolean enable_1d, Boolean enable_2d){
		Log.i(TAG, Util.getMethodLine() + "init(ResultCallback cb, char enable_1d, char enable_2d) begin");
		Log.i(TAG, Util.getMethodLine() + "enable_1d=" + enable_1d + ",enable_2d=" + enable_2d);
		if(enable_1d && !enable_2d){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_1D);
		}
		else if(!enable_1d && enable_2d){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_2D);
		}
		else{
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		}
		
		return init_internal(cameraID,cb);
	}
	
	protected synchronized int startScan_internal(Context context) {
		Log.i(TAG, Util.getMethodLine() + "ScanModule startScan_internal");
		// Returns 1 without touching the camera if init has not succeeded.
		if (inited == false) {
			Log.i(TAG, Util.getMethodLine() + "ScanModule no init");
			return 1;
		}
		
		//hardcode the PreferencesManager Info
		PreferencesManager.setFrontFaceCamera(true);
		PreferencesManager.setTestMode(false);
		PreferencesManager.setShouldPlayBeep(false);
		PreferencesManager.setShouldVibrate(false);
		PreferencesManager.setContinuousScan(false);
		PreferencesManager.setFlashLight(false);
		PreferencesManager.setUseGifPicture(false);
		PreferencesManager.setNoPreview(true);
		PreferencesManager.setOnlyPreview(false);
		PreferencesManager.setShowResult(false);
		PreferencesManager.setSaveBitmapJustOnce(false);
		PreferencesManager.setSaveBitmapContinuous(false);
		
		// The front-camera preview size depends on which camera init selected: 640x480 for ID 1,
		// otherwise 1280x720.
		if(mCameraID == 1){
			PreferencesManager.setFrontCameraPreviewSize("640x480");
			PreferencesManager.setFocusMode("fixed");
		}
		else{
			PreferencesManager.setFrontCameraPreviewSize("1280x720");
			PreferencesManager.setFocusMode("fixed");
		}
		
		PreferencesManager.setBackCameraPreviewSize("1280x720");
		PreferencesManager.setPreviewCutSize("640x480");
		PreferencesManager.setExposureCompensationIndex("0");
		PreferencesManager.setScanModuleMode(true);
	
		CameraManager.init(context);
		
		// Reset so getCodeType reports 0 until a decode in this scan finishes.
		mCodeType = 0;
		
		try {
			// IOException and RuntimeException both return 2, and in that case no handler is
			// created.
			CameraManager.get().openDriver(null);
		} catch (IOException e) {
			e.printStackTrace();
			return 2;
		}
		catch(RuntimeException e){
			e.printStackTrace();
			return 2;
		}
		// An existing handler is reused; a new one runs on the main looper, so its messages are
		// handled on the main thread.
		if (mCaptureActivityHandler == null) {
			mCaptureActivityHandler = new CaptureActivityHandler(this,Looper.getMainLooper());
		}
		
		return 0;
	}
	
	protected synchronized int startScan(Context context) {
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "ScanModule startScan");
		
		PreferencesManager.setLaserLineDecodeFlag(false);
		
		ret = startScan_internal(context);
		
		return ret;
	}
	
	protected synchronized int startScan_laser(Context context){
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "ScanModule startScan_laser");
		
		PreferencesManager.setLaserLineDecodeFlag(true);
		
		ret = startScan_internal(context);
		
		// Clears the laser flag when the start fails, so it is not left set without an active
		// scan.
		if(ret != 0){
			PreferencesManager.setLaserLineDecodeFlag(false);
		}
		
		return ret;
	}
	
	protected synchronized int stopScan() {
		Log.i(TAG, Util.getMethodLine() + "ScanModule stopScan");
		if (inited == false) {
			Log.i(TAG, Util.getMethodLine() + "ScanModule no init");
			return 1;
		}

		// The handler is quit and then dropped, so the next startScan_internal builds a fresh one.
		if (mCaptureActivityHandler != null) {
				mCaptureActivityHandler.quitSynchronously();
				mCaptureActivityHandler = null;
		}
		PreferencesManager.setLaserLineDecodeFlag(false);
		return 0;
	}
	
	protected synchronized void exit() {
		Log.i(TAG, Util.getMethodLine() + "ScanModule exit");
		
		// Teardown runs only after a successful init. It stops scanning, closes the driver and
		// camera manager, then exits the native decoder with the same library ID that init stored.
		if (inited == true) {
			stopScan();
			
			try {
				// Pauses 50 ms between stopping the handler and closing the camera driver; an
				// interrupt only prints a trace and teardown continues.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			CameraManager.closeDriver();
			CameraManager.exit();
			mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());
			
			// Undoes the setBackCameraScanPar(1) call that init_internal makes for a non-front
			// camera.
			if(mCameraID == 0){
				ScanDecoder.setBackCameraScanPar(0);
			}
			PreferencesManager.setLaserLineDecodeFlag(false);
		}
		else{
			Log.i(TAG, Util.getMethodLine() + "ScanModule no init");
		}
		// Cleared in both branches, so a later init runs its full sequence again.
		inited = false;
	}
	
	/**
	 * Fetches the native singleton again and pushes the current code order to it.
	 */
	private void EnableCodeOrder() {
		mNativeMethod = nativeMethod.getInstance();
		mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
	}
	
	/**
	 * Returns null before a scan starts and after stopScan or a non-continuous successful decode.
	 */
	public Handler getHandler() {
		return mCaptureActivityHandler;
	}
	
	/**
	 * Posts message 101 to the handler after delayMS; does nothing when no handler exists.
	 */
	private void restartPreviewAfterDelay(long delayMS) {
		if (mCaptureActivityHandler != null) {
			mCaptureActivityHandler.sendEmptyMessageDelayed(101, delayMS);
		}
	}
	
	/**
	 * 
	 * @param rawResult
	 * @param preview_counts   预览次数
	 * @param success_counts   成功识别次数
	 * @param fail_counts		 失败识别次数
	 * @param jni_cost_time	 jni解码耗时时间
	 * @param scanAndDecodeTime 解码总耗时时间
	 */
	public void decodeSuccessful_Callback(Result rawResult, int preview_counts, int success_counts, int fail_counts,
			int jni_cost_time, int scanAndDecodeTime) {
		
		Log.i(TAG, Util.getMethodLine() + "decodeSuccessful_Callback");
		
		// Native libraries below version 1140511 report code type -1, because the result's code
		// type is read only from that version onward.
		int jniLibVer = ScanDecoderParameter.getJniLibVersion();
		if ( jniLibVer < 1140511) {
			mCodeType = -1;
		}
		else {
			mCodeType = rawResult.getCodeType();
		}
		
		// In continuous mode the handler keeps running with an immediate restart message, and the
		// callback is not invoked.
		if (PreferencesManager.getContinuousScan() == true) {
			restartPreviewAfterDelay(0L);
		} else {
			// Locks the same monitor as the synchronized scan methods, so the handler is not
			// cleared while stopScan or startScan is using it.
			synchronized (this) {
				if (mCaptureActivityHandler != null) {
					mCaptureActivityHandler.quitSynchronously();
					mCaptureActivityHandler = null;
				}
			}
			
			// Called after the lock is released, with the decoded text only.
			if(mResultCallback != null){
				mResultCallback.onResult(rawResult.getmBarcodeText());
			}
			
		}
	}
	
	/**
	 * 
	 * @param decodeSuccess  是否识别成功
	 * @param bitmap	  扫描图像结果帧
	 * @param preview_counts  预览次数
	 * @param success_counts 成功识别次数
	 * @param fail_counts	   失败识别次数
	 * @param jni_cost_time   jni解码耗时时间
	 * @param scanAndDecodeTime  解码总耗时时间
	 */
	public void displayDecodeResult(Boolean decodeSuccess,Bitmap bitmap,int preview_counts,int success_counts,int fail_counts, int jni_cost_time, int scanAndDecodeTime){
		// Only logs; the decode flag, bitmap and counters are not used.
		Log.i(TAG, Util.getMethodLine() + "displayDecodeResult");
	}
	
	/**
	 * 
	 * @param preview_counts 预览次数
	 */
	public void displayPreveiwCounts(int preview_counts){
		// Only logs; preview_counts is not used.
		Log.i(TAG, Util.getMethodLine() + "displayPreveiwCounts");
	}
	
	/**
	 * Reads the static value set by startScan_internal and decodeSuccessful_Callback.
	 */
	protected static int getCodeType() {
		return mCodeType;
	}
}
