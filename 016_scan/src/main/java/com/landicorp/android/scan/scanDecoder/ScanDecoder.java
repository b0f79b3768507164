/*
 * Runs the life cycle of one scan session: Create opens a camera through CaptureActivity and
 * starts the native decoder, startScanDecode launches CaptureActivity for a result, and Destroy
 * closes the camera and stops the decoder. The createSuccess flag ties these steps together:
 * Create refuses to run twice, startScanDecode refuses to run before a successful Create, and
 * Destroy clears the flag. Results come back through the ResultCallback, which Create hands to
 * CaptureActivity before the camera opens.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landicorp.android.scan.decode.nativeMethod;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.Util;

import java.util.Map;

public class ScanDecoder {
	private final static String TAG = "ScanDecoder";

	/**
	 * Create tests only for CAMERA_ID_BACK, so any other ID, not just CAMERA_ID_FRONT, opens the
	 * front camera.
	 */
	public final static int CAMERA_ID_BACK = 0;
	public final static int CAMERA_ID_FRONT = 1;

	public final static String PAR_SCAN_TIMEOUT = "PAR_SCAN_TIMEOUT";

	public static String version = "v1.1.3.0308 H ";// 版本号

	private nativeMethod mNativeMethod = null;
	private Context mContext = null;
	/**
	 * Set only at the end of a fully successful Create and cleared by Destroy; it gates the other
	 * two public operations.
	 */
	private boolean createSuccess = false;

	// / 构造;
	public ScanDecoder(final Context Context) {

		mContext = Context;
		createSuccess = false;
	}

	// / 创建解码实例;
	// / @param cameraID：摄像头ID，CAMERA_ID_BACK：后置摄像头，CAMERA_ID_FRONT：前置摄像头;
	// / @param cb：扫码回调;
	// / @return int 状态码;
	public int Create(final int cameraID, final ResultCallback cb) {
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version=" + version);
		Log.i(TAG, Util.getMethodLine() + "Create ScanDecoder");

		int ret = 0;
		// A second Create without a Destroy returns 2 and leaves the open camera and decoder as
		// they are.
		if (createSuccess) {
			Log.i(TAG, Util.getMethodLine() + "you has Created once");
			ret = 2;
			return ret;
		}

		// Registered before the camera opens, so CaptureActivity has a callback even if the open
		// fails.
		CaptureActivity.setResultCallback(cb);

		if (cameraID == CAMERA_ID_BACK) {
			Log.i(TAG, Util.getMethodLine() + "open back camera");
			final boolean isFront = false;
			ret = CaptureActivity.openCamera(isFront);

			// The decode count limit differs by camera, 100 for the back and 55 for the front, and
			// it is passed to InitDecoder below.
			ScanDecoderParameter.setMaxDecodeCounts(100);
		}
		else {
			Log.i(TAG, Util.getMethodLine() + "open front camera");
			final boolean isFront = true;
			ret = CaptureActivity.openCamera(isFront);
			ScanDecoderParameter.setMaxDecodeCounts(55);
		}
		// Any nonzero result from openCamera becomes status 3, and createSuccess stays false.
		if (ret != 0) {
			Log.i(TAG, Util.getMethodLine() + "open camera failed");
			ret = 3;
			return ret;
		}

		String certificationDir = null;
		mNativeMethod = nativeMethod.getInstance();

		// Only library ID 0 sets the code order and gets a certification directory; for other IDs
		// certificationDir stays null when passed to InitDecoder.
		if (ScanDecoderParameter.getLibID() == 0) {
			EnableCodeOrder();
			certificationDir = FileUtils.creatDecodeCertificationDir(mContext);
		}

		// 设置beep
		int jniLibVer = 0;
		// A native library without GetJniLibVersion throws UnsatisfiedLinkError; catching it
		// treats the version as 0, which selects the older beep mode.
		try {
			jniLibVer = mNativeMethod.GetJniLibVersion(0);
		}
		catch (final UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion");
			jniLibVer = 0;
		}
		Log.i(TAG, Util.getMethodLine() + "jniLibVer=" + jniLibVer);
		// Versions below 1130225 request beep mode 1, newer ones mode 0; for example 1130224 goes
		// to GetBeepMode(1) and 1130225 to GetBeepMode(0).
		if (jniLibVer < 1130225) {
			// 以前的beep
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(1));
		}
		else {
			ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(0));
		}

		ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(), ScanDecoderParameter.getMaxDecodeCounts(), certificationDir);
		Log.i(TAG, Util.getMethodLine() + "NativeInitDecoder ret=" + ret);
		// On a decoder init failure the camera is closed again so that a later Create can reopen
		// it; native code 4 is passed through as 4 and any other failure becomes 1.
		if (ret != 0) {
			CaptureActivity.closeCamera();
			if (ret == 4) {
				Log.i(TAG, Util.getMethodLine() + "activate license failed");
				ret = 4;
				return ret;
			}

			Log.i(TAG, Util.getMethodLine() + "mNativeMethod.InitDecoder failed");
			ret = 1;
			return ret;
		}
		createSuccess = true;
		ret = 0;
		return ret;
	}

	// / 启动解码操作;
	// / @return int 状态码;
	// 在该函数中启动界面并在该界面上解码;
	public int startScanDecode(final Activity activity, final Map<String, String> par) {
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version=" + version);
		Log.i(TAG, Util.getMethodLine() + "startScanDecode");

		int ret = 0;
		if (createSuccess == false) {
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder no create");
			ret = 1;
			return ret;
		}

		// The scan itself runs in CaptureActivity, which is started from the caller's activity.
		final Intent intent = new Intent(activity, CaptureActivity.class);

		// Both parameters are optional, but a present value must parse as an int; for example,
		// "abc" makes Integer.parseInt throw NumberFormatException before the activity starts.
		if (par != null) {
			// 开发测试模式
			final String strParDevelopTest_value = par.get("PAR_DEVELOP_TEST");
			if (strParDevelopTest_value != null) {
				final int iParDevelopTest_value = Integer.parseInt(strParDevelopTest_value);
				intent.putExtra("PAR_DEVELOP_TEST", iParDevelopTest_value);
				Log.i(TAG, Util.getMethodLine() + "open develop test mode");
			}
			// 超时时间
			final String strParTimeout_value = par.get("PAR_SCAN_TIMEOUT");
			if (strParTimeout_value != null) {
				final int iParTimeout_value = Integer.parseInt(strParTimeout_value);
				intent.putExtra("PAR_SCAN_TIMEOUT", iParTimeout_value);
				Log.i(TAG, Util.getMethodLine() + "scanTimeout=" + iParTimeout_value);
			}
		}

		// Request code 1001 identifies this launch in the caller's onActivityResult; returning 0
		// means only that the launch was requested, not that a code was read.
		activity.startActivityForResult(intent, 1001);
		ret = 0;
		return ret;
	}

	// / 销毁解码实例;
	public void Destroy() {
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version=" + version);
		Log.i(TAG, Util.getMethodLine() + "Destroy ScanDecoder");

		// The camera and decoder are released only after a successful Create; the flag is cleared
		// in either case.
		if (createSuccess) {
			CaptureActivity.closeCamera();
			mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());
		}
		else {
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder no create");
		}
		createSuccess = false;
		return;
	}

	public String getVesion() {
		return version;
	}

	// 在解码前设置码制顺序
	private void EnableCodeOrder() {
		// Fetches the native instance itself, so it can run in Create before mNativeMethod is
		// assigned in the usual place.
		mNativeMethod = nativeMethod.getInstance();
		mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
	}

	/**
	 * Receives the outcome of a scan: onResult with the decoded text, onCancel when the user
	 * abandons it, or onTimeout when the scan time runs out.
	 */
	public interface ResultCallback {

		public abstract void onResult(String Results);

		public abstract void onCancel();

		public abstract void onTimeout();

	}

}
