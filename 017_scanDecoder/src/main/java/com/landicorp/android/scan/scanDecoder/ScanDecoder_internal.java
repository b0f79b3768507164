/*
 * Manages one shared scan decoder in three stages: create, start scanning, destroy. Each Create
 * variant first stores a code order in ScanDecoderParameter. It then calls Create_internal, which
 * registers the result callback, opens the camera, queries the native library and initializes the
 * decoder, setting createSuccess only if every step succeeds. startScanDecode needs that flag and
 * launches CaptureActivity for a result, passing the timeout, test-mode and flash settings as
 * extras. Destroy closes the camera, exits the native decoder and resets the flag and the flash
 * setting, so Create can run again.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.landicorp.android.scan.decode.nativeMethod;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.Util;
import com.landicorp.android.scanview.ScanLayout;

import java.util.ArrayList;
import java.util.Map;

public class ScanDecoder_internal {
	private static final String TAG = "ScanDecoder_internal";

	/**
	 * Assigned in Create_internal before createSuccess can become true, so Destroy only uses it
	 * after it is set.
	 */
	private nativeMethod mNativeMethod = null;// singleton
	/**
	 * True only after InitDecoder returned 0; it gates startScanDecode and Destroy and makes a
	 * repeated Create return 2.
	 */
	private boolean createSuccess = false;

	/**
	 * Set only by the flashLight overload of Create, and reset to 0 when that create fails and in
	 * Destroy.
	 */
	private int mFlashLight = 0; // 闪光灯开关：0-关；1-开

	private static  ScanDecoder_internal  instance = null;	//单例
	
	protected ScanDecoder_internal(){
		this.createSuccess = false;
	}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	protected  static  ScanDecoder_internal getInstance(){
		if(instance==null){
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder_internal=null, create it");
			instance = new ScanDecoder_internal();
		}else{
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder_internal exist, use it");
		}
		return instance;
	}
	
	/**
	 * Returns the codes listed on Create; the callback registered below stays registered even when
	 * a later step fails.
	 */
	private int Create_internal(int cameraID, ScanDecoder.ResultCallback cb) {
		int ret = 0;
		int jniLibVer = 0;
		int decodeLibId = 0;

		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version="
				+ ScanDecoder.version);
		Log.i(TAG, Util.getMethodLine() + "Create ScanDecoder");
		if (createSuccess) {
			Log.i(TAG, Util.getMethodLine() + "you has Created once");
			return 2;
		}

		CaptureActivity.setResultCallback(cb);

		if (cameraID != 0) {
			Log.i(TAG, Util.getMethodLine() + "open front camera");
			// open front camera, id read from system parameter file
			int frontCameraID = 1;
			byte data[] = new byte[10];
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}
			// Reads up to 10 bytes but uses only the first one as an ASCII digit, so '2' (0x32)
			// minus 0x30 gives camera 2; a length of zero or less keeps the default 1.
			int len = FileUtils.readFile("/usr/sysdata/roprvpara/scanmodule_id",data, data.length);
			if (len <= 0) {
				Log.i(TAG, Util.getMethodLine() + "len=" + len
						+ ", set frontCameraID to default " + frontCameraID);
				frontCameraID = 1;
			} else {
				frontCameraID = data[0] - 0x30;
				Log.i(TAG, Util.getMethodLine() + "len=" + len
						+ ", set frontCameraID to " + frontCameraID);
			}
			ret = CaptureActivity.openCamera(frontCameraID);
			// The limit is 55 for the front camera and 100 for the back one, and InitDecoder
			// receives it below.
			ScanDecoderParameter.setMaxDecodeCounts(55);
		} else {
			// open camera 0
			Log.i(TAG, Util.getMethodLine() + "open back camera");
			ret = CaptureActivity.openCamera(0);
			ScanDecoderParameter.setMaxDecodeCounts(100);
		}

		// Nothing needs closing here because the camera did not open.
		if (ret != 0) {
			Log.i(TAG, Util.getMethodLine() + "open camera failed");
			return 3;
		}

		// step1. get decode lib id
		mNativeMethod=nativeMethod.getInstance();
		// A missing JNI symbol falls back to library id 0 instead of aborting creation.
		try {
			decodeLibId = mNativeMethod.GetDecodeLibID(0);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetDecodeLibID");
			decodeLibId = 0;
		}
		ScanDecoderParameter.setLibID(decodeLibId);

		// step 2. set code priority
		EnableCodeOrder();

		// step3. init decoder
		// get jni lib version
		try {
			jniLibVer = mNativeMethod.GetJniLibVersion(0);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion");
			jniLibVer = 0;
		}
		Log.i(TAG, Util.getMethodLine() + "jniLibVer=" + jniLibVer);
		ScanDecoderParameter.setJniLibVersion(jniLibVer);
		// beep mode argument depends on the jni lib version
		if (jniLibVer < 1130225) {
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(1));
		} else {
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(0));
		}
		
		ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(), ScanDecoderParameter.getMaxDecodeCounts(),
				null);
		Log.i(TAG, Util.getMethodLine() + "NativeInitDecoder ret=" + ret);

		// The camera is closed on every init failure and createSuccess stays false. Native code 4
		// maps to 4, 20 maps to 5, and any other value maps to 1.
		if (ret != 0) {
			CaptureActivity.closeCamera();
			if (ret == 4) {
				Log.i(TAG, Util.getMethodLine() + "activate license failed");
				return 4;
			} else if(ret == 20){
				Log.i(TAG, Util.getMethodLine() + "can not find correct decode lib");
				return 5;
			}else {
				Log.i(TAG, Util.getMethodLine()+ "mNativeMethod.InitDecoder failed");
				return 1;
			}
		}
		createSuccess = true;
		return 0;
	}

	/**
	 * 创建解码器
	 * 
	 * @param cameraID
	 *            ID=0：使用后置摄像头；ID!=0：使用前置摄像头
	 * @param cb
	 *            解码成功的回调
	 * @return 0:创建成功；1:申请解码库失败；2:您曾经创建过；3:打开摄像头失败;4：激活licence失败;5:找不到正确的解码库
	 */
	protected synchronized int Create(int cameraID, ScanDecoder.ResultCallback cb) {
		// The code order must be stored before Create_internal, because its EnableCodeOrder step
		// sends the stored value to the native library.
		ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);//全打开
		return Create_internal(cameraID, cb);
	}
	
	
	protected synchronized int Create(int cameraID, ScanDecoder.ResultCallback cb,Boolean enable_1d,Boolean enable_2d) {
		Log.i(TAG, Util.getMethodLine() + "Create(int cameraID, ResultCallback cb, char enable_1d, char enable_2d) begin");
		Log.i(TAG, Util.getMethodLine() + "enable_1d=" + enable_1d +"," + "enable_2d=" + enable_2d);
		// Only exactly one true flag restricts decoding to 1D or 2D; both true or both false give
		// the default order. A null argument throws NullPointerException when it is unboxed.
		if(enable_1d == true && enable_2d == false){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_1D);
		}else if(enable_1d == false && enable_2d == true){
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_2D);
		}else{
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		}
		return Create_internal(cameraID, cb);
	}
	
	protected synchronized  int Create(int cameraID, ScanDecoder.ResultCallback cb, int flashLight){
		int ret=0;
		Log.i(TAG, Util.getMethodLine() + "Create(int cameraID, ResultCallback cb, int flashLight) begin");
		// Stored before creation so that startScanDecode can pass it on later.
		this.mFlashLight = flashLight;
		ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		ret = Create_internal(cameraID, cb);
		//if Create fail, set camera flashLight=0
		if(ret!=0){
			this.mFlashLight = 0;
		}
		return ret;
	}


	
	/**
	 * 开始扫描
	 * @param activity  上下文活动
	 * @param par 其他设置，如超时时间等
	 * @param viewList  准备绘制在界面上的控件
	 * @return 0:开始扫描成功；1:解码器未创建
	 */
	protected synchronized int startScanDecode(Activity activity,Map<String, String> par, ArrayList<View> viewList) {
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version="+ScanDecoder.version);
		Log.i(TAG, Util.getMethodLine() + "startScanDecode(activity, par, viewList)");
		// The view list is stored even when the call below returns 1 because no decoder was
		// created.
		ScanLayout.setViewList(viewList);
		int ret = startScanDecode(activity,par);
		return ret;
	}
	
	
	/**
	 * 开始扫描
	 * @param activity  上下文活动
	 * @param par 其他设置，如超时时间等
	 * @return 0:开始扫描成功；1:解码器未创建
	 */
	protected synchronized int startScanDecode(Activity activity ,Map<String, String> par) {
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version="+ScanDecoder.version);
		Log.i(TAG, Util.getMethodLine() + "startScanDecode(activity, par)");

		if (createSuccess == false) {
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder no create");
			return 1;
		}
		
		Intent intent = new Intent(activity, CaptureActivity.class);
		
		//根据需要控制开发者测试模块
		if(par!=null) {
			// Integer.parseInt throws NumberFormatException on a non-numeric value, and it is not
			// caught here.
			String strParDevelopTest_value = par.get("PAR_DEVELOP_TEST");
			if (strParDevelopTest_value != null) {
				int iParDevelopTest_value = Integer
						.parseInt(strParDevelopTest_value);
				intent.putExtra("PAR_DEVELOP_TEST",
						iParDevelopTest_value);
				Log.i(TAG, Util.getMethodLine() + "open develop test mode");
			}

			// 设置超时时间
			String strParTimeout_value = par.get("PAR_SCAN_TIMEOUT");
			if (strParTimeout_value != null) {
				int iParTimeout_value = Integer.parseInt(strParTimeout_value);
				intent.putExtra("PAR_SCAN_TIMEOUT",
						iParTimeout_value);
				Log.i(TAG, Util.getMethodLine() + "scanTimeout="
						+ iParTimeout_value);
			}
		}
		
		// Always sent, so CaptureActivity sees 0 unless the flashLight overload of Create was
		// used.
		intent.putExtra("PAR_FLASH_LIGHT", mFlashLight);
		Log.i(TAG, Util.getMethodLine() + "mFlashLight="+ mFlashLight);
		
		// Returns 0 as soon as the activity is launched; the scan outcome reaches the caller's
		// onActivityResult under request code 1001.
		activity.startActivityForResult(intent, 1001);
		return 0;
	}
	

	
	/**
	 * 释放解码库
	 */
	protected synchronized void Destroy() {
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version="+ScanDecoder.version);
		Log.i(TAG, Util.getMethodLine() + "Destroy ScanDecoder");
		if (createSuccess == true) {
			// close camera
			try {
				// An interrupt during the 50 ms pause is only printed, and the camera is still
				// closed.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			CaptureActivity.closeCamera();
			mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());

		} else {
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder no create");
		}
		// Reset unconditionally, so calling Destroy without a successful Create only logs and
		// clears state.
		createSuccess = false;
		mFlashLight = 0;
	}

	
	/**
	 * 设置扫描码制优先级
	 */
	private void EnableCodeOrder() {
		// Fetches the native singleton itself, so this method does not rely on an earlier
		// assignment of the field.
		mNativeMethod=nativeMethod.getInstance();
		mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
	}

}
