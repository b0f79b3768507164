/*
 * Runs barcode decoding on preview frames that arrive as Android messages, on the looper thread
 * this handler is bound to. Each frame message goes to decode, which picks the reply handler from
 * either the capture activity or the scan module. Depending on preference flags, decode then
 * reports the frame unread (preview-only and continuous-save modes) or passes its bytes to the
 * native decoder. Outcomes are posted back as message 103 with a Result or 104 with an optional
 * bitmap. Every reply carries running success, failure and frame counts plus the last native call
 * time, in a Bundle keyed by Result's constants.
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
import com.landicorp.android.scan.scanDecoder.ScanModule_internal;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.PlanarYUVLuminanceSource;
import com.landicorp.android.scan.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DecodeHandler extends Handler {

	private static final String TAG = "ScanDecoder_DecodeHandler";
	private CaptureActivity activity = null;
	private ScanModule_internal mScanModule = null;
	private PlanarYUVLuminanceSource planar;

	/**
	 * Running totals sent in every reply Bundle; they last for the handler's lifetime and are not
	 * reset after construction. jni_cost_time holds the duration of the latest native decode in
	 * milliseconds.
	 */
	private int success_counts = 0;
	private int fail_counts = 0;
	private int preview_counts = 0;
	private int jni_cost_time = 0;

	/**
	 * Frames buffered in continuous-save mode until more than seven are held, at which point all
	 * of them are written out and recycled.
	 */
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	private nativeMethod mNativeMethod = null;

	DecodeHandler(CaptureActivity activity) {
		LogUtils.i(TAG, Util.getMethodLine() + "DecodeHandler create");
		this.activity = activity;
		this.planar = new PlanarYUVLuminanceSource();
		this.success_counts = 0;
		this.fail_counts = 0;
		this.preview_counts = 0;
		this.jni_cost_time = 0;
		this.mNativeMethod = nativeMethod.getInstance();
		if (PreferencesManager.getOnlyPreview()) {
			LogUtils.d(TAG, "only preview");
		}
	}

	/**
	 * Each constructor sets only one of activity and mScanModule, so the scan-module mode flag
	 * read in decode must match the constructor used, or the reply-handler lookup dereferences
	 * null.
	 */
	DecodeHandler(ScanModule_internal scan_module) {
		LogUtils.i(TAG, Util.getMethodLine() + "DecodeHandler create");
		this.mScanModule = scan_module;
		this.planar = new PlanarYUVLuminanceSource();
		this.success_counts = 0;
		this.fail_counts = 0;
		this.preview_counts = 0;
		this.jni_cost_time = 0;
		this.mNativeMethod = nativeMethod.getInstance();
		if (PreferencesManager.getOnlyPreview()) {
			LogUtils.d(TAG, "only preview");
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 105: // decode a preview frame
			// arg1 and arg2 carry the preview width and height, and obj must be the frame's byte
			// array.
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case 106: // quit
			LogUtils.i(TAG, Util.getMethodLine() + "handleMessage--MSG_ID_QUIT");
			if (PreferencesManager.getOnlyPreview()) {
				LogUtils.d(TAG, "only preview");
			}
			LogUtils.i(TAG, Util.getMethodLine() + "begin Looper.myLooper().quit()");
			// Stops the current thread's looper, which ends message processing for this handler,
			// so frames still queued are not decoded.
			Looper.myLooper().quit();
			break;
		}
	}

	private void decode(byte[] yuvdata, int previewWidth, int previewHeight) {

		// Counted before any mode check, so preview_counts includes frames that are skipped or
		// only saved.
		preview_counts++;

		Handler handler = null;
		if (PreferencesManager.getScanModuleMode()) {
			handler = mScanModule.getHandler();
		} else {
			handler = activity.getHandler();
		}

		// Preview-only mode answers each frame with 104, zero success, failure and timing values
		// and only the frame count, so the receiver sees frames arriving without any decoding.
		if (PreferencesManager.getOnlyPreview()) {
			LogUtils.d(TAG, "only preview");
			if (handler != null) {
				// 104: preview / decode failed
				Message message = Message.obtain(handler, 104);
				Bundle bundle = new Bundle();
				bundle.putInt(Result.KEY_SUCCESS_COUNTS, 0);
				bundle.putInt(Result.KEY_FAIL_COUNTS, 0);
				bundle.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				bundle.putInt(Result.KEY_JNI_COST_TIME, 0);
				message.setData(bundle);
				message.sendToTarget();
			}
			return;
		}

		LogUtils.d(TAG, "begin decode");

		Result result;
		int decodeWidth = 0;
		int decodeHeight = 0;
		byte[] decodeData = null;
		Bitmap bitmap = null;

		boolean bIfCutImgBuffer = false;

		if (bIfCutImgBuffer) {
			decodeWidth = previewWidth;
			decodeHeight = 40;

			int decodeHeightStart = (previewHeight / 2)
					- (1 + ((decodeHeight / 2) - 1));
			int decodeHeightEnd = (previewHeight / 2) + (((decodeHeight / 2) - 1));

			int decodeDataStart = (decodeHeightStart * previewWidth) - 0;
			int decodeDataEnd = ((decodeHeightEnd + 1) * previewWidth) - 1;

			Log.i(TAG, Util.getMethodLine() + "decodeWidth=" + decodeWidth
					+ ",decodeHeight=" + decodeHeight + ",decodeHeightStart="
					+ decodeHeightStart + ",decodeHeightEnd="
					+ decodeHeightEnd + ",decodeDataStart=" + decodeDataStart
					+ ",decodeDataEnd=" + decodeDataEnd);

			decodeData = new byte[decodeWidth * decodeHeight];
			for (int i = 0; i < decodeWidth * decodeHeight; i++) {
				decodeData[i] = yuvdata[i + decodeDataStart];
			}
		} else {
			// The decoder is given the preview buffer itself, not a copy, together with the
			// preview's width and height.
			decodeWidth = previewWidth;
			decodeHeight = previewHeight;
			decodeData = yuvdata;
		}

		if (PreferencesManager.getSaveBitmapContinuous()) {
			Log.w(TAG + Util.getMethodLine(), "preview_counts ="
					+ preview_counts);
			bitmap = planar.toBitmap(decodeData, decodeWidth, decodeHeight, 0,
					0, decodeWidth, decodeHeight);
			bitmapList.add(bitmap);
			int listSize = bitmapList.size();
			// With listSize 8 the loop runs eight times, and each pass saves, removes and recycles
			// index 0, so every buffered frame is written and the list ends empty; the label
			// passed is the frame size, for example "640x480".
			if (listSize > 7) {
				for (int i = 0; i < listSize; i++) {
					Log.w(TAG + Util.getMethodLine(), " i=" + i);
					Bitmap tmpBitmap = bitmapList.get(0);
					FileUtils.saveBitmap_bmpFormat(tmpBitmap, String
							.valueOf(decodeWidth) + "x"
							+ String.valueOf(decodeHeight));
					bitmapList.remove(0);
					tmpBitmap.recycle();
				}
			}

			// Frames in continuous-save mode are never decoded and are counted as failures, while
			// jni_cost_time keeps the time of the last real decode.
			if (handler != null) {
				fail_counts++;
				Message message = Message.obtain(handler, 104);
				Bundle bundle = new Bundle();
				bundle.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
				bundle.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
				bundle.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				bundle.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);
				message.setData(bundle);
				message.sendToTarget();
			}
			return;
		}

		// Only the native call is timed; for example a start of 1000 and an end of 1035 gives a
		// jni_cost_time of 35.
		long start = System.currentTimeMillis();
		// The laser-line flag chooses between the two native entry points, and both calls get the
		// decoder library id and ask for results in bytes mode.
		if (PreferencesManager.getLaserLineDecodeFlag()) {
			result = mNativeMethod.DecodeLaser(ScanDecoderParameter.getLibID(),
					decodeData, decodeWidth, decodeHeight, Result.RESULT_BYTES_MODE);
		} else {
			result = mNativeMethod.Decode(ScanDecoderParameter.getLibID(),
					decodeData, decodeWidth, decodeHeight, Result.RESULT_BYTES_MODE);
		}
		long end = System.currentTimeMillis();
		jni_cost_time = (int) (end - start);
		LogUtils.w(TAG + Util.getMethodLine() + "Time", "jniCostTime ="
				+ jni_cost_time + " ms");

		// A null Result from the native side means no barcode was found in this frame.
		if (result != null) {
			LogUtils.w(TAG + Util.getMethodLine() + "Time", "decode successful");
			if (handler != null) {
				success_counts++;
				// Without just-once saving, bitmap stays null, so the Result carries no image.
				if (PreferencesManager.getSaveBitmapJustOnce()) {
					bitmap = planar.toBitmap(decodeData, decodeWidth,
							decodeHeight, 0, 0, decodeWidth, decodeHeight);
				}
				result.setBitmap(bitmap);
				// 103: decode succeeded
				Message message = Message.obtain(handler, 103, result);
				Bundle bundle = new Bundle();
				bundle.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
				bundle.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
				bundle.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				bundle.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);
				message.setData(bundle);
				message.sendToTarget();
			}
		} else {
			LogUtils.w(TAG + Util.getMethodLine() + "Time", "decode failed!!!!!");

			if (handler != null) {
				fail_counts++;
				if (PreferencesManager.getSaveBitmapJustOnce()) {
					bitmap = planar.toBitmap(decodeData, decodeWidth,
							decodeHeight, 0, 0, decodeWidth, decodeHeight);
				}
				// On failure the bitmap, which may be null, travels as the message object in place
				// of a Result.
				Message message = Message.obtain(handler, 104, bitmap);
				Bundle bundle = new Bundle();
				bundle.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
				bundle.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
				bundle.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
				bundle.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);
				message.setData(bundle);
				message.sendToTarget();
			}
		}
	}

	private Rect getInPreviewRect() {
		Rect rect = CameraManager.get().getFramingRectInPreview();
		return rect;
	}
}
