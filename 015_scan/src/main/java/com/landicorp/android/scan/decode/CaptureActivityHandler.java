/*
 * Runs the camera scan loop on a Handler. Starting the preview asks the camera to send a preview
 * frame to the decode thread's handler as message 105 and to report autofocus back here as 100.
 * Results come back as 103 (a Result) or 104 (a Bitmap), each with a Bundle of counters. A failure
 * requests the next frame; a success stops the preview unless continuous scan is on. Results go to
 * the scan module or the activity, as PreferencesManager.getScanModuleMode() selects, and the
 * state field lets quitSynchronously drop late results.
 */
package com.landicorp.android.scan.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.scanDecoder.CaptureActivity;
import com.landicorp.android.scan.scanDecoder.PreferencesManager;
import com.landicorp.android.scan.scanDecoder.ScanModule_internal;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

public final class CaptureActivityHandler extends Handler {
	private static final String TAG = "ScanDecoder_CaptureActivityHandler";

	/**
	 * Moves INITED → PREVIEW when frames are requested, → SUCCESS on a decode, back to INITED when
	 * the preview stops, and to DONE on quit; DONE makes handleMessage ignore 103 and 104.
	 */
	private State state;
	private DecodeThread decodeThread = null;
	private CaptureActivity activity = null;
	private ScanModule_internal mScanModule = null;

	private enum State {
		INITED, PREVIEW, SUCCESS, DONE
	}

	/**
	 * Milliseconds; the begin time is reset on every frame request, so the reported time runs from
	 * that request to its result.
	 */
	private long scanAndDecodeTimeBegin = 0;
	private long scanAndDecodeTimeEnd = 0;

	/**
	 * Sets only the activity target, leaving mScanModule null; handleMessage picks the target from
	 * getScanModuleMode(), which has to agree with the constructor used.
	 */
	public CaptureActivityHandler(CaptureActivity activity) {
		this.activity = activity;
		this.decodeThread = new DecodeThread(activity);
		this.decodeThread.start();
		this.state = State.INITED;

		// 开始扫描及预览
		restartPreview();
	}
	
	/**
	 * Bound to the given Looper, so handleMessage and the callbacks it makes run on that Looper's
	 * thread.
	 */
	public CaptureActivityHandler(ScanModule_internal scan_module,Looper mlooper) {
		super(mlooper);
		this.mScanModule = scan_module;
		this.decodeThread = new DecodeThread(mScanModule);
		this.decodeThread.start();
		this.state = State.INITED;

		// 开始扫描及预览
		restartPreview();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 100: // MSG_ID_AUTO_FOCUS
			LogUtils.i(TAG, Util.getMethodLine() + "message.what=MSG_ID_AUTO_FOCUS");
			// Passes this handler and 100 again, so focus requests repeat as long as 100 keeps
			// arriving; quitSynchronously removes pending 100 messages.
			CameraManager.get().requestAutoFocus(this, 100);
			break;

		case 101: // MSG_ID_RESTART_PREVIEW
			LogUtils.i(TAG, Util.getMethodLine() + "message.what=MSG_ID_RESTART_PREVIEW");
			restartPreview();
			break;
		case 102: // MSG_ID_STOP_PREVIEW
			LogUtils.i(TAG, Util.getMethodLine() + "message.what=MSG_ID_STOP_PREVIEW");
			stopPreviewAndFocus();
			break;

		case 103: // 解码成功
			if (this.state == State.DONE) {
				break;
			}
			LogUtils.i(TAG, Util.getMethodLine() + "Decode successful");
			scanAndDecodeTimeEnd = System.currentTimeMillis();
			// Example: begin 1000, end 1250 gives 250 ms, cast to int.
			int scanAndDecodeTime = (int) (scanAndDecodeTimeEnd - scanAndDecodeTimeBegin);
			state = State.SUCCESS;
			Result rawResult = (Result) message.obj;
			Bundle data = message.getData();
			int success_counts = data.getInt("KEY_SUCCESS_COUNTS");
			int fail_counts = data.getInt("KEY_FAIL_COUNTS");
			int preview_counts = data.getInt("KEY_PREVIEW_COUNTS");
			int jni_cost_time = data.getInt("KEY_JNI_COST_TIME");
			LogUtils.i(TAG, Util.getMethodLine() + "decode result: barcodeText="+ rawResult.getmBarcodeText() + ",codeType"+ rawResult.getCodeType() + ",jni_cost_time"+ jni_cost_time + ",preview_counts"+ preview_counts + ",success_counts"+ success_counts + ",fail_counts"+ fail_counts);

			// No new frame is requested on success. In continuous mode the preview keeps running
			// in state SUCCESS until a 101 restart requests frames again.
			if (PreferencesManager.getContinuousScan() == false) {
				// 处理成功后，停止预览和对焦，显示结果界面
				stopPreviewAndFocus();
			}

			if(PreferencesManager.getScanModuleMode()){
				mScanModule.decodeSuccessful_Callback(rawResult, preview_counts,success_counts, fail_counts, jni_cost_time,scanAndDecodeTime);
			}else{
				activity.decodeSuccessful_Callback(rawResult, preview_counts,success_counts, fail_counts, jni_cost_time,scanAndDecodeTime);
			}
			
			break;

		case 104: // 解码失败
			if (this.state == State.DONE) {
				break;
			}
			LogUtils.i(TAG, Util.getMethodLine() + "Decode failed");
			scanAndDecodeTimeEnd = System.currentTimeMillis();
			int scanAndDecodeTime_faild = (int) (scanAndDecodeTimeEnd - scanAndDecodeTimeBegin);

			// 解码失败，继续下一次请求预览数据
			this.state = State.PREVIEW;
			request_PreviewFrame();

			Bitmap qrcode_bmp = (Bitmap) message.obj;
			Bundle data_failed = message.getData();
			int success_counts_failed = data_failed.getInt("KEY_SUCCESS_COUNTS");
			int fail_counts_failed = data_failed.getInt("KEY_FAIL_COUNTS");
			int preview_counts_failed = data_failed.getInt("KEY_PREVIEW_COUNTS");
			int jni_cost_time_failed = data_failed.getInt("KEY_JNI_COST_TIME");
			
			// In only-preview mode only the preview counter is reported; the Bitmap and the other
			// counters go unused.
			if (PreferencesManager.getOnlyPreview() == false) {
				if(PreferencesManager.getScanModuleMode()){
					mScanModule.displayDecodeResult(false, qrcode_bmp,preview_counts_failed, success_counts_failed,fail_counts_failed, jni_cost_time_failed,scanAndDecodeTime_faild);
				}else{
					activity.displayDecodeResult(false, qrcode_bmp,preview_counts_failed, success_counts_failed,fail_counts_failed, jni_cost_time_failed,scanAndDecodeTime_faild);
				}
			} else {
				if(PreferencesManager.getScanModuleMode()){
					mScanModule.displayPreveiwCounts(preview_counts_failed);
				}else{
					activity.displayPreveiwCounts(preview_counts_failed);
				}
			}
			break;
		}
	}

	public void quitSynchronously() {
		// Checked by any 103 or 104 that is handled later; stopPreviewAndFocus resets state to
		// INITED, so DONE is set again after it.
		this.state = State.DONE;

		// Remove the camera stuff
		stopPreviewAndFocus();
		this.state = State.DONE;

		// 发送退出消息给解码线程
		Message quit = Message.obtain(decodeThread.getHandler(), 106);
		quit.sendToTarget();

		// 移除队列中尚未处理的消息
		this.removeMessages(103);
		this.removeMessages(104);
		this.removeMessages(105);
		this.removeMessages(100);

	}

	/**
	 * A null CameraManager means the camera was released, so it returns without changing state; a
	 * NullPointerException is logged the same way.
	 */
	private void stopPreviewAndFocus() {
		try {
			if (CameraManager.get() == null) {
				Log.i(TAG, Util.getMethodLine() + "CameraManager.get()==null, it has be released.");
				return;
			}

			// Stop the decoder and auto focus request, 停止对焦和预览
			CameraManager.get().cancelAutoFocus();
			CameraManager.get().stopPreview();
			// INITED lets a later restartPreview request frames and focus again.
			this.state = State.INITED;
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "NullPointerException, it has be released.");
		}
	}

	/**
	 * <功能: 开始预览，请求照相机准备预览，给handler发送消息开始对焦和请求预览画面>
	 */
	private void restartPreview() {
		try {
			if (CameraManager.get() == null) {
				Log.i(TAG, Util.getMethodLine() + "CameraManager.get()==null, it has be released.");
				return;
			}

			CameraManager.get().startPreview(); // 开始预览，显示实时拍摄到的画面
			LogUtils.i(TAG, Util.getMethodLine() + "state =" + this.state);
			// True for every state but DONE, so after quit a restart only starts the preview;
			// state still becomes PREVIEW on the next line.
			if (this.state == State.INITED || this.state == State.PREVIEW || this.state == State.SUCCESS) {
				// 向解码线程发送消息，请求预览图像
				request_PreviewFrame();
				// 向照相机发送消息，准备对焦
				CameraManager.get().requestAutoFocus(this, 100);
			}

			this.state = State.PREVIEW;

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "NullPointerException, it has be released.");
		}
	}

	/**
	 * <功能: 通过requestPreviewFrame 请求预览图像，交给decodeHandler 处理>
	 */
	private void request_PreviewFrame() {
		// Stamped before the null check, so the begin time changes even when no frame is
		// requested.
		scanAndDecodeTimeBegin = System.currentTimeMillis();
		LogUtils.i(TAG, Util.getMethodLine() + "begin requestPreviewFrame");
		try {
			if (CameraManager.get() == null) {
				Log.i(TAG, Util.getMethodLine() + "CameraManager.get()==null, it has be released.");
				return;
			}
			// The camera hands the frame to the decode thread's handler as message 105.
			CameraManager.get().requestPreviewFrame(this.decodeThread.getHandler(),105);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.i(TAG, Util.getMethodLine() + "NullPointerException, it has be released.");
		}
	}
}
