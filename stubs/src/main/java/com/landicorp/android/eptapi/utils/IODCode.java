/*
 * Stand-in for the 1D barcode encoder of the terminal's native library eptand_jni (a host
 * library, not part of this project), as eptapi.utils.OdCode calls it. The encoding is handed on
 * to zxing and drawn into the same 1-bit BMP that QrCode makes.
 */
package com.landicorp.android.eptapi.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Returns 0 on success, -1 when the data cannot be encoded in the type asked or the file cannot
 * be written.
 */
class IODCode {
	private static final int ERROR = -1;
	/** By OdCode's ECTYPE_* value; UCC/EAN-128 is Code 128 with the GS1 FNC1. */
	private static final BarcodeFormat[] FORMATS = { BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
			BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
			BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93 };
	/** Quiet zone on either side, in narrow bars. */
	private static final int MARGIN = 10;

	/** Narrow bars 2 pixels wide, 64 pixels high, as narrow as the code allows. */
	int create1DCode(String data, int ecType, BytesBuffer buffer) {
		return create1DCodeWithExpectedWHBuff(buffer, ecType, 2, 1, 64, data);
	}

	int create1DCodeWithExpectedWHBuff(BytesBuffer buffer, int ecType, int codeWidth, int expectedWidth,
			int expectedHeight, String data) {
		BitMatrix image = draw(ecType, codeWidth, expectedWidth, expectedHeight, data);
		if (image == null) {
			return ERROR;
		}
		buffer.setData(QrCode.toBmp(image));
		return 0;
	}

	int create1DCodeWithExpectedWHFile(String filePath, int ecType, int codeWidth, int expectedWidth,
			int expectedHeight, String data) {
		BitMatrix image = draw(ecType, codeWidth, expectedWidth, expectedHeight, data);
		return image != null && QrCode.write(filePath, QrCode.toBmp(image)) ? 0 : ERROR;
	}

	/**
	 * The bars centred in an image expectedWidth wide, or wider when the code and its quiet zones
	 * need more room.
	 */
	private static BitMatrix draw(int ecType, int codeWidth, int expectedWidth, int expectedHeight, String data) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.MARGIN, 0);
		hints.put(EncodeHintType.GS1_FORMAT, ecType == OdCode.ECTYPE_UCC_EAN128);
		BitMatrix bars;
		try {
			bars = new MultiFormatWriter().encode(data, FORMATS[ecType], 0, 1, hints);
		} catch (WriterException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
		int n = bars.getWidth();
		int width = Math.max(expectedWidth, (n + 2 * MARGIN) * codeWidth);
		int left = (width - n * codeWidth) / 2;
		BitMatrix image = new BitMatrix(width, expectedHeight);
		for (int x = 0; x < n; x++) {
			if (bars.get(x, 0)) {
				image.setRegion(left + x * codeWidth, 0, codeWidth, expectedHeight);
			}
		}
		return image;
	}
}
