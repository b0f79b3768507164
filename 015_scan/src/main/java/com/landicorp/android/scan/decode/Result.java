/*
 * Holds one decoded barcode as both text and bytes, together with its code type, length and an
 * optional frame bitmap. It also defines the Bundle keys and result-mode constants shared by the
 * decode handler and the native decoder. The string constructor derives the bytes from the text as
 * UTF-8, and the byte constructor derives the text by detecting the bytes' encoding.
 */
package com.landicorp.android.scan.decode;

import android.graphics.Bitmap;
import android.util.Log;

import com.landicorp.android.scan.util.FileEncodingDetect;
import com.landicorp.android.scan.util.Util;

import java.io.UnsupportedEncodingException;

public class Result {

	private static final String TAG = "ScanDecoder_Result";

	public static final String KEY_SUCCESS_COUNTS = "KEY_SUCCESS_COUNTS";
	public static final String KEY_FAIL_COUNTS = "KEY_FAIL_COUNTS";
	public static final String KEY_PREVIEW_COUNTS = "KEY_PREVIEW_COUNTS";
	public static final String KEY_JNI_COST_TIME = "KEY_JNI_COST_TIME";
	public static final String KEY_BITMAP = "KEY_BITMAP";

	/**
	 * Mode values passed to the native decoder; the decode handler asks for RESULT_BYTES_MODE in
	 * both decode paths.
	 */
	public static final int RESULT_STRING_MODE = 0;
	public static final int RESULT_BYTES_MODE = 1;

	private String mBarcodeText;
	private byte[] mBarcodeBytes;
	private int mCodeType;
	private int mDecodeLenght;
	private Bitmap mBitmap;

	public Result(String barcodeText, int codeType, int decodeLength) {
		Log.i(TAG, "Result:" + "codeType=" + codeType + ",length="
				+ decodeLength + ",barcodeText=" + barcodeText);
		this.mBarcodeText = barcodeText;
		this.mCodeType = codeType;
		this.mDecodeLenght = decodeLength;

		try {
			// barcodeText must be non-null here, because a null text throws NullPointerException,
			// which this catch does not handle.
			this.mBarcodeBytes = mBarcodeText.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public Result(byte[] barcodeBytes, int codeType, int decodeLength) {
		Log.i(TAG, Util.getMethodLine() + "Result:" + "codeType=" + codeType
				+ ",length=" + decodeLength + ",barcodeBytes="
				+ Util.byte2string(barcodeBytes, true));
		this.mCodeType = codeType;
		this.mDecodeLenght = decodeLength;

		// Copies only the first decodeLength bytes, so decodeLength must not exceed
		// barcodeBytes.length; for example a 64-byte buffer with length 13 yields a 13-byte array.
		this.mBarcodeBytes = new byte[decodeLength];
		for (int i = 0; i < decodeLength; i++) {
			this.mBarcodeBytes[i] = barcodeBytes[i];
		}

		String strEncodeType = FileEncodingDetect.getInstance()
				.detectEncoding(this.mBarcodeBytes);
		Log.i(TAG, Util.getMethodLine() + "strEncodeType=" + strEncodeType);

		// A null detection result falls back to UTF-8, while an unsupported detected charset
		// leaves mBarcodeText null, so callers must allow for null text.
		if (strEncodeType == null) {
			strEncodeType = "UTF-8";
		}

		try {
			this.mBarcodeText = new String(this.mBarcodeBytes, strEncodeType);
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG, "UnsupportedEncodingException catch");
			e.printStackTrace();
			this.mBarcodeText = null;
		}
		Log.i(TAG, Util.getMethodLine() + "mBarcodeText=" + mBarcodeText);
	}

	public int getCodeType() {
		return mCodeType;
	}

	public String getmBarcodeText() {
		return mBarcodeText;
	}

	public byte[] getmBarcodeBytes() {
		return mBarcodeBytes;
	}

	public int getmDecodeLenght() {
		return mDecodeLenght;
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	/**
	 * Called by the decode handler after a successful decode, and the bitmap may be null when no
	 * frame image was built.
	 */
	public void setBitmap(Bitmap bit) {
		mBitmap = bit;
	}
}
