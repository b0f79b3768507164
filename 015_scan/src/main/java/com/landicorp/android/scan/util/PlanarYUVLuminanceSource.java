package com.landicorp.android.scan.util;

import android.graphics.Bitmap;

/**
 * Turns the luminance (Y) plane of a YUV preview frame into a grey bitmap.
 */
public class PlanarYUVLuminanceSource {

	public PlanarYUVLuminanceSource() {
	}

	/**
	 * Copies the width x height area at (left, top) of the dataWidth x dataHeight Y plane into an
	 * ARGB bitmap, each luminance byte giving an opaque grey pixel.
	 */
	public Bitmap toBitmap(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
			int width, int height) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int inputOffset = (y + top) * dataWidth + left;
			int outputOffset = y * width;
			for (int x = 0; x < width; x++) {
				int grey = yuvData[inputOffset + x] & 0xFF;
				pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
