/*
 * Decodes barcodes from camera preview frames on a worker thread's message loop and reports each
 * outcome to the activity's handler. A 105 message carries one frame plus its width and height.
 * Depending on PreferencesManager flags, checked in this order, decode either only counts the
 * frame, buffers it as a bitmap for saving to files, or passes it to the native decoder. Each
 * reply carries the running success, failure and preview counts and the last native call time in a
 * Bundle under Result's keys. A 106 message stops the loop.
 */
package com.landicorp.android.scan.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.scanDecoder.CaptureActivity;
import com.landicorp.android.scan.scanDecoder.PreferencesManager;
import com.landicorp.android.scan.scanDecoder.ScanDecoderParameter;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.PlanarYUVLuminanceSource;
import com.landicorp.android.scan.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DecodeHandler extends Handler {
	private static final String TAG = "ScanDecoder_DecodeHandler";
	private CaptureActivity activity = null;
	private PlanarYUVLuminanceSource planar;
	/**
	 * Counters last for the handler's lifetime. Success and failure are counted only when the
	 * activity handler is non-null, while preview_counts rises on every decode request.
	 */
	private int success_counts = 0;
	private int fail_counts = 0;
	private int preview_counts = 0;
	/**
	 * Wall-clock milliseconds of the most recent native decode call. It stays 0 until the first
	 * call, and the save-frames branch reports whatever the last value was.
	 */
	private int jni_cost_time = 0;

	/**
	 * Frames buffered by the continuous-save mode until more than seven have accumulated.
	 */
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	private nativeMethod mNativeMethod = null;

	DecodeHandler(CaptureActivity activity) {
		LogUtils.i(TAG, Util.getMethodLine() + "DecodeHandler create");
		this.activity = activity;
		planar = new PlanarYUVLuminanceSource();
		success_counts = 0;
		fail_counts = 0;
		preview_counts = 0;
		jni_cost_time = 0;
		// The class is initialized at this call, so its native libraries are loaded before the
		// first frame arrives.
		mNativeMethod = nativeMethod.getInstance();

		if (PreferencesManager.getOnlyPreview()) {
			LogUtils.d(TAG, "only preview");
		}

	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 105: // decode request
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case 106: // MSG_ID_QUIT
			LogUtils.i(TAG, Util.getMethodLine() + "handleMessage--MSG_ID_QUIT");

			if (PreferencesManager.getOnlyPreview()) {
				LogUtils.d(TAG, "only preview");
			}

			LogUtils.i(TAG, Util.getMethodLine() + "begin Looper.myLooper().quit()");
			// Quits the looper of the thread running this handler, so handleMessage is not called
			// again. Per Looper.quit, messages still queued, such as pending frames, are dropped
			// without being handled.
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * previewWidth and previewHeight come from arg1 and arg2 of the 105 message. The branches
	 * return early in the order only-preview, continuous save, native decode, so an earlier flag
	 * hides the later modes.
	 */
	private void decode(byte[] yuvdata, int previewWidth, int previewHeight) {
		preview_counts++;

		Handler handler = activity.getHandler();

		// 仅预览，不解码
		if (PreferencesManager.getOnlyPreview()) {
			LogUtils.d(TAG, "only preview");
			if (handler != null) {
				// 104: decode failed
				Message message = Message.obtain(handler, 104);
				Bundle data = new Bundle();
				data.putInt(Result.KEY_SUCCESS_COUNTS, 0);
				data.putInt(Result.KEY_FAIL_COUNTS, 0);
				data.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				data.putInt(Result.KEY_JNI_COST_TIME, 0);

				message.setData(data);
				message.sendToTarget();
			}

			return;
		}

		LogUtils.d(TAG, "begin decode");

		// 连续保存预览帧
		if (PreferencesManager.getSaveBitmapContinuous()) {
			Log.w(TAG + Util.getMethodLine(), "preview_counts =" + preview_counts);

			// 转换成BitMap
			Bitmap bitmap = null;
			bitmap = planar.toBitmap(yuvdata, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight);

			bitmapList.add(bitmap);
			int listSize = bitmapList.size();
			// Adding an eighth frame flushes the whole buffer. The loop runs listSize times and
			// always takes index 0, so with 8 frames it saves 8 files, named with the preview size
			// such as "640x480", recycles each bitmap and leaves the list empty.
			if (listSize > 7) {
				for (int i = 0; i < listSize; i++) {
					Log.w(TAG + Util.getMethodLine(), " i=" + i);

					Bitmap tmp = bitmapList.get(0);

					FileUtils.saveBitmap(tmp, new StringBuilder(String.valueOf(previewWidth)).append("x")
							.append(String.valueOf(previewHeight)).toString());

					bitmapList.remove(0);
					// Recycling frees the pixel memory, so the bitmap must not be used after this.
					tmp.recycle();
				}

			}

			if (handler != null) {
				// A saved frame is reported as a failure with 104, since no decoding was
				// attempted.
				fail_counts++;
				Message message = Message.obtain(handler, 104);
				Bundle data = new Bundle();
				data.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
				data.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
				data.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				data.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);

				message.setData(data);
				message.sendToTarget();
			}
			return;
		}
		// 启动解码
		Result result = null;
		long start = System.currentTimeMillis();

		// libID comes from ScanDecoderParameter and codeType is always 0 here. A null Result is
		// treated as a failed decode.
		result = mNativeMethod.Decode(ScanDecoderParameter.getLibID(), yuvdata, previewWidth, previewHeight, 0);

		long end = System.currentTimeMillis();
		// The difference is cast to int; for example, start 1000 and end 1035 give 35 ms.
		jni_cost_time = ((int) (end - start));

		// 解码相关时间信息
		LogUtils.w(TAG + Util.getMethodLine() + "Time", "jniCostTime =" + jni_cost_time + " ms");

		if (result != null) {
			LogUtils.w(TAG + Util.getMethodLine() + "Time", "decode successful");
			if (handler != null) {
				success_counts++;

				Bitmap bitmap = null;
				if (PreferencesManager.getSaveBitmapJustOnce()) {// 解码成功时保存当前帧图片
					bitmap = planar.toBitmap(yuvdata, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight);
				}
				/* pass result to main ui thread (103: decode succeeded) */
				result.setBitmap(bitmap);
				// setBitmap above attaches null unless save-once is on. The Result itself travels
				// as the message obj.
				Message message = Message.obtain(handler, 103, result);
				/* save decode infomations to message bundle */
				Bundle data = new Bundle();
				data.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
				data.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
				data.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				data.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);

				message.setData(data);
				message.sendToTarget();
			}
		} else {
			LogUtils.w(TAG + Util.getMethodLine() + "Time", "decode failed!!!!!");
			if (handler != null) {
				fail_counts++;
				Bitmap bitmap = null;
				if (PreferencesManager.getSaveBitmapJustOnce()) {// 解码失败时保存当前帧图片
					bitmap = planar.toBitmap(yuvdata, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight);
				}
				// On failure the obj is the frame bitmap or null, not a Result, so the receiver
				// must tell 103 from 104 before casting.
				Message message = Message.obtain(handler, 104, bitmap);

				Bundle data = new Bundle();
				data.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
				data.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
				data.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				data.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);

				message.setData(data);
				message.sendToTarget();
			}
		}
	}

	@SuppressWarnings("unused")
	private Rect getInPreviewRect() {
		Rect rect = CameraManager.get().getFramingRectInPreview();
		return rect;
	}
}
