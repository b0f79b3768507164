package com.landicorp.android.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales bitmaps and saves them as 1-bit BMP files for printing.
 */
public class BitmapUtil {

	public static Bitmap scaleImg(Bitmap bm, int w, int h) {
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}

	/**
	 * Saves the bitmap as a 1-bit BMP (palette black, white): a pixel whose grey is at most 95 is
	 * black, as JBigUtil counts it. False when the file cannot be written.
	 */
	public boolean save1bBmpFile(Bitmap bitmap, String fileName) {
		return save(bitmap, fileName, false);
	}

	/**
	 * Saves the bitmap as a 1-bit BMP with black and white swapped.
	 */
	public boolean save1bBmpxFile(Bitmap bitmap, String fileName) {
		return save(bitmap, fileName, true);
	}

	private boolean save(Bitmap bitmap, String fileName, boolean reverse) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int stride = (w + 31) / 32 * 4;
		byte[] bmp = new byte[62 + stride * h];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, bmp.length);
		putInt(bmp, 10, 62);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, w);
		putInt(bmp, 22, h);
		bmp[26] = 1;
		bmp[28] = 1;
		putInt(bmp, 34, stride * h);
		putInt(bmp, 58, 0xFFFFFF);
		for (int y = 0; y < h; y++) {
			// rows bottom-up, set bits white
			int row = 62 + (h - 1 - y) * stride;
			for (int x = 0; x < stride * 8; x++) {
				boolean white = true;
				if (x < w) {
					int c = bitmap.getPixel(x, y);
					white = Color.red(c) * 0.3 + Color.green(c) * 0.59 + Color.blue(c) * 0.11 > 95;
				}
				if (white != reverse)
					bmp[row + x / 8] |= 0x80 >> (x % 8);
			}
		}
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				out.write(bmp);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			DebugHelper.fwh("save1bBmp " + fileName + " " + e);
			return false;
		}
	}

	private static void putInt(byte[] b, int pos, int v) {
		for (int i = 0; i < 4; i++)
			b[pos + i] = (byte) (v >> (8 * i));
	}
}
