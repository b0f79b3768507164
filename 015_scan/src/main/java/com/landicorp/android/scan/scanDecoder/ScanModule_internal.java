/*
 * Wraps the native barcode decoder and the camera behind one lazily created shared instance whose
 * calls return integer status codes. A caller first runs init, which stores the code-type order
 * and result callback, opens the front camera and starts the native decoder; startScan and
 * stopScan only act once that has set the inited flag. startScan applies fixed scan preferences,
 * opens the camera driver and creates a handler on the main looper. decodeSuccessful_Callback
 * receives a decoded result and either restarts preview for continuous scanning or drops the
 * handler and passes the barcode text to the callback. exit releases the camera and decoder and
 * clears the flag so init can run again.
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
import com.landicorp.android.scan.util.Util;

import java.io.IOException;

public class ScanModule_internal {
	private static final String TAG = "ScanDecoder_ScanModule_internal";
	
	
	private nativeMethod mNativeMethod = null;

	private CaptureActivityHandler mCaptureActivityHandler;
	private boolean inited = false;
	private ScanDecoder.ResultCallback mResultCallback = null;
	
	/**
	 * Code type of the last successful decode: reset to 0 by startScan, and set to -1 when the
	 * native library version is below the threshold checked in decodeSuccessful_Callback; static
	 * so getCodeType can read it without an instance.
	 */
	private static int mCodeType;

	private static ScanModule_internal mScanModule_internal = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on each later
	 * call.
	 */
	protected static ScanModule_internal getInstance() {
		if (mScanModule_internal == null) {
			Log.i(TAG, Util.getMethodLine() +  "mScanModule_internal"
					+ "=null, create it");
			mScanModule_internal = new ScanModule_internal();
		} else {
			Log.i(TAG, Util.getMethodLine() +  "mScanModule_internal"
					+ " exist, use it");
		}
		return mScanModule_internal;
	}
	
	/**
	 * Returns 0 on success, 2 if already initialised, 3 if the front camera fails to open, 4 when
	 * the native decoder reports activation failure (native 4), 5 when it reports no matching
	 * decode library (native 20), and 1 for any other native failure. The caller must store the
	 * code order first, because EnableCodeOrder pushes it to the native side before InitDecoder
	 * runs.
	 */
	private int init_internal(ScanDecoder.ResultCallback cb){
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "ScanModule Version="
				+ ScanDecoder.version);
		Log.i(TAG, Util.getMethodLine() + "ScanModule init");

		if (inited) {
			Log.i(TAG, Util.getMethodLine() +  "you has inited once");
			return 2;
		} 
		
		mResultCallback=cb;
		
		Log.i(TAG, Util.getMethodLine() +  "open front camera");
		try {
			// An IOException is treated like a nonzero return, so it also ends in status 3.
			ret = CameraManager.openCamera(true);
		} catch (IOException e) {
			e.printStackTrace();
			ret = 1;
		}
		
		if (ret != 0) {
			Log.i(TAG, Util.getMethodLine() +  "open camera failed");
			return 3;
		}

		// The count limit must be stored before InitDecoder, which reads it back as its second
		// argument.
		ScanDecoderParameter.setMaxDecodeCounts(55);
		mNativeMethod = nativeMethod.getInstance();
		int decodeLibId = 0;
		try{
			decodeLibId = mNativeMethod.GetDecodeLibID(0);
		}catch(java.lang.UnsatisfiedLinkError e){
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() +  "No implementation in libjni_decode.so for GetDecodeLibID");
			decodeLibId = 0;
		}
		ScanDecoderParameter.setLibID(decodeLibId);
		
		EnableCodeOrder();
		int jniLibVer = 0;
		try{
			jniLibVer = mNativeMethod.GetJniLibVersion(0);
		}catch(java.lang.UnsatisfiedLinkError e){
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() +  "No implementation in libjni_decode.so for GetJniLibVersion");
			jniLibVer = 0;
		}
		Log.i(TAG, Util.getMethodLine() +  "jniLibVer=" + jniLibVer);
		ScanDecoderParameter.setJniLibVersion(jniLibVer);
		
		// Libraries older than this version get argument 1 for GetBeepMode and newer ones get 0; a
		// library lacking GetJniLibVersion leaves jniLibVer at 0 and so takes the first branch.
		if(jniLibVer < 1130225){
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(1));
		}else{
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(0));
		}
			
		ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(),
				ScanDecoderParameter.getMaxDecodeCounts(), null);
		
		Log.i(TAG, Util.getMethodLine() +  "NativeInitDecoder ret=" + ret);

		// On any native failure the camera opened above is closed and inited stays false, so init
		// can be called again.
		if (ret != 0) {
			CaptureActivity.closeCamera();
			if (ret == 4) {
				Log.i(TAG, Util.getMethodLine()
						+  "activate license failed");
				return 4;// 激活失败
			}

			if (ret == 20) {
				Log.i(TAG, Util.getMethodLine()
						+  "can not find correct decode lib");
				return 5;// LibID配置错误
			}
			Log.i(TAG, Util.getMethodLine()
					+  "mNativeMethod.InitDecoder failed");
			return 1;
		}

		inited = true;
		return 0;

	}

	protected synchronized int init(ScanDecoder.ResultCallback cb) {
		
		// This form always restores the default order, so a 1D-only or 2D-only choice from an
		// earlier init does not carry over.
		ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		return init_internal(cb);
	}
	
	protected synchronized int init(ScanDecoder.ResultCallback cb, Boolean enable_1d, Boolean enable_2d) {
		
		Log.i(TAG, Util.getMethodLine()
				+ "init" + "(ResultCallback cb, char enable_1d, char enable_2d)"
				+ " begin");
		Log.i(TAG, Util.getMethodLine()
				+ "enable_1d=" + enable_1d
				+ ",enable_2d=" + enable_2d);
		
		// Exactly one flag true selects that code family; both true or both false fall back to the
		// default order. The Boolean arguments are unboxed here, so neither may be null.
		if(enable_1d && !enable_2d){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_1D);
		}else if(!enable_1d && enable_2d){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_2D);
		}else{
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		}

		return init_internal(cb);
	}

	/**
	 * Returns 1 before init, 2 if the camera driver fails to open with an IOException or
	 * RuntimeException, and 0 otherwise.
	 */
	protected synchronized int startScan(Context context) {

		Log.i(TAG, Util.getMethodLine() + "ScanModule startScan");

		if (!inited) {
			Log.i(TAG, Util.getMethodLine() +  "ScanModule no init");
			return 1;
		} 
		
		// 初始化必要的参数
		PreferencesManager.setFrontFaceCamera(true);
		// These settings fix a front-camera, no-preview, silent, single-shot scan with no result
		// screen, so decodeSuccessful_Callback takes its non-continuous branch unless the setting
		// is changed later; they are set before CameraManager.init runs.
		PreferencesManager.setTestMode(false); 
		PreferencesManager.setShouldPlayBeep(false);
		PreferencesManager.setShouldVibrate(false); 
		PreferencesManager.setContinuousScan(false); 
		PreferencesManager.setFlashLight(false); 
		PreferencesManager.setUseGifPicture(false);
		PreferencesManager.setNoPreview(true);
		PreferencesManager.setOnlyPreview(false);
		PreferencesManager.setShowResult(false);//是否启用结果展示界面
		PreferencesManager.setSaveBitmapJustOnce(false);
		PreferencesManager.setSaveBitmapContinuous(false);
		PreferencesManager.setFrontCameraPreviewSize("640x480");
		PreferencesManager.setBackCameraPreviewSize("1280x720");
		PreferencesManager.setPreviewCutSize("640x480");
		PreferencesManager.setFocusMode("fixed");
		PreferencesManager.setExposureCompensationIndex("0");
		PreferencesManager.setScanModuleMode(true);
		
		CameraManager.init(context);

		// Cleared so getCodeType does not report the type from an earlier scan.
		mCodeType=0;

		try {
			CameraManager.get().openDriver(null);
		} catch (IOException e) {
			e.printStackTrace();
			return 2;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return 2;
		}

		// An existing handler is reused, so calling startScan twice without stopScan keeps a
		// single handler.
		if (mCaptureActivityHandler == null) {
			mCaptureActivityHandler = new CaptureActivityHandler(this,
					Looper.getMainLooper());
		}

		return 0;
	}

	/**
	 * Returns 1 before init; otherwise stops and clears the handler if present and returns 0, so a
	 * second call returns 0 without doing anything.
	 */
	protected synchronized int stopScan() {
		Log.i(TAG, Util.getMethodLine() + "ScanModule stopScan");
		
		if (!inited) {
			Log.i(TAG, Util.getMethodLine() +  "ScanModule no init");
			return 1;
		}
		
			 if (mCaptureActivityHandler != null) {
					mCaptureActivityHandler.quitSynchronously();
					mCaptureActivityHandler = null;
				}
			 
		return 0;
	}

	/**
	 * Order matters: stop the handler, wait 50 ms, close the camera driver, then exit the native
	 * decoder with the stored library ID. inited is cleared even when nothing was set up.
	 */
	protected synchronized void exit() {
		Log.i(TAG, Util.getMethodLine() + "ScanModule exit");
		 
		if (inited) {
			stopScan();
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			CameraManager.closeDriver();
			CameraManager.exit();
			mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());

		} else {
			Log.i(TAG, Util.getMethodLine() +  "ScanModule no init");
		}
	
		inited = false;
	}

	private void EnableCodeOrder() {
		mNativeMethod = nativeMethod.getInstance();
		mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
	}
	

	public Handler getHandler() {
		return mCaptureActivityHandler;
	}

	/**
	 * Does nothing once the handler has been cleared by stopScan or a single-shot result.
	 */
	private void restartPreviewAfterDelay(long delayMS) {
		if (mCaptureActivityHandler != null) {
			// 101: restart preview message
			mCaptureActivityHandler.sendEmptyMessageDelayed(
					101, delayMS);
		}
	}
	
	/**
	 * In single-shot mode the handler is stopped and cleared while holding this object's lock, the
	 * same lock the synchronized methods use, and the barcode text is then passed to the callback
	 * outside that lock.
	 */
	public void decodeSuccessful_Callback(Result rawResult, int preview_counts, int success_counts, int fail_counts,int jni_cost_time, int scanAndDecodeTime) {
		Log.i(TAG, Util.getMethodLine() + "decodeSuccessful_Callback");
		
		int jniLibVer = ScanDecoderParameter.getJniLibVersion();
		if(jniLibVer < 1140511){
			mCodeType = -1;
		}
		else{
			mCodeType = rawResult.getCodeType();	
		}

		if (PreferencesManager.getContinuousScan()) {//连扫
			restartPreviewAfterDelay(0L);
		} else {
			synchronized (this) {
				if (mCaptureActivityHandler != null) {
					mCaptureActivityHandler.quitSynchronously();
					mCaptureActivityHandler = null;
				}
			}
			
			if(mResultCallback != null){
				mResultCallback.onResult(rawResult.getmBarcodeText());
			}
		}
	}
	
	public void  displayDecodeResult(Boolean decodeSuccess, Bitmap bitmap, int preview_counts, int success_counts, int fail_counts,
			int jni_cost_time, int scanAndDecodeTime){
		Log.i(TAG, Util.getMethodLine() + "displayDecodeResult");
	}
	
	public void displayPreveiwCounts(int preview_counts){
		Log.i(TAG, Util.getMethodLine() + "displayPreveiwCounts");
	}
	

	/**
	 * Returns the value left by the last startScan or successful decode.
	 */
	protected static int getCodeType(){
		return mCodeType;
	}
}
