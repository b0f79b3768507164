package com.landicorp.android.scan.util;

import android.graphics.Bitmap;

/**
 * Writes a bitmap as the bytes of a 24-bit uncompressed BMP file.
 */
public class bmpUtil {

	public static byte[] bitmap2BmpBytes(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each row is padded to a multiple of 4 bytes.
		int rowSize = (width * 3 + 3) / 4 * 4;
		int imageSize = rowSize * height;
		int fileSize = 54 + imageSize;
		byte[] bmp = new byte[fileSize];

		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, fileSize);
		putInt(bmp, 10, 54);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, width);
		putInt(bmp, 22, height);
		bmp[26] = 1;
		bmp[28] = 24;
		putInt(bmp, 34, imageSize);

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Rows are stored bottom-up, pixels as blue, green, red.
		for (int y = 0; y < height; y++) {
			int offset = 54 + (height - 1 - y) * rowSize;
			for (int x = 0; x < width; x++) {
				int color = pixels[y * width + x];
				bmp[offset++] = (byte) color;
				bmp[offset++] = (byte) (color >> 8);
				bmp[offset++] = (byte) (color >> 16);
			}
		}
		return bmp;
	}

	private static void putInt(byte[] buf, int offset, int value) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
		buf[offset + 2] = (byte) (value >> 16);
		buf[offset + 3] = (byte) (value >> 24);
	}
}
