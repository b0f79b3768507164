/*
 * Holds one successful native decode: the barcode text, a decode time and a length as passed to
 * the constructor, plus a frame bitmap attached later through setBitmap. The KEY_ constants are
 * the Bundle keys DecodeHandler uses for its counters and timing.
 */
package com.landicorp.android.scan.decode;

import android.graphics.Bitmap;

import com.landicorp.android.scan.util.LogUtils;

public class Result {
	private static final String TAG = Result.class.getSimpleName();
	public static final String KEY_SUCCESS_COUNTS = "KEY_SUCCESS_COUNTS";
	public static final String KEY_FAIL_COUNTS = "KEY_FAIL_COUNTS";
	public static final String KEY_PREVIEW_COUNTS = "KEY_PREVIEW_COUNTS";
	public static final String KEY_JNI_COST_TIME = "KEY_JNI_COST_TIME";
	public static final String KEY_BITMAP = "KEY_BITMAP";
	private String mBarcodeText;
	private int mDecodeTime;
	private int mDecodeLenght;
	private Bitmap mBitmap;
	public Result(String barcodeText, int decodeTime, int length) {
		LogUtils.i(TAG, "Result barcodeText = " + barcodeText + " decodeTime = " + decodeTime + " length = " +  length);
		mBarcodeText = barcodeText;
		mDecodeTime = decodeTime;
		mDecodeLenght = length;
	}
	public int getmDecodeTime() {
		return mDecodeTime;
	}
	public String getmBarcodeText() {
		return mBarcodeText;
	}
	public int getmDecodeLenght() {
		return mDecodeLenght;
	}
	public Bitmap getmBitmap() {
		return mBitmap;
	}
    /**
     * DecodeHandler calls this after decoding and may pass null.
     */
    public void setBitmap(Bitmap bit){
    	mBitmap = bit;
    }
}
