package com.landicorp.android.eptapi.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A QR code of the given text, drawn by zxing into the black-and-white bitmap file that the
 * printer's printImage reads.
 */
public class QrCode {
	private String content;

	public QrCode(String content) {
		this.content = content;
	}

	/**
	 * Writes a square 1-bit BMP, height pixels a side, dark modules as bit 1 with palette entry 0
	 * white.
	 * @return false when the text cannot be encoded or the file cannot be written
	 */
	public boolean convertToImage(String path, int height) {
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, height, height);
		} catch (WriterException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
		return write(path, toBmp(matrix));
	}

	/**
	 * A 1-bit BMP of the matrix, set bits dark as bit 1 with palette entry 0 white.
	 */
	static byte[] toBmp(BitMatrix matrix) {
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int lineSize = (w + 31) / 32 * 4;
		byte[] bmp = new byte[62 + lineSize * h];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, bmp.length);
		putInt(bmp, 10, 62);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, w);
		putInt(bmp, 22, h);
		bmp[26] = 1;
		bmp[28] = 1;
		putInt(bmp, 34, lineSize * h);
		bmp[54] = bmp[55] = bmp[56] = (byte) 0xFF;
		// Rows are stored bottom-up.
		for (int y = 0; y < h; y++) {
			int row = 62 + (h - 1 - y) * lineSize;
			for (int x = 0; x < w; x++) {
				if (matrix.get(x, y)) {
					bmp[row + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return bmp;
	}

	static boolean write(String path, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private static void putInt(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
