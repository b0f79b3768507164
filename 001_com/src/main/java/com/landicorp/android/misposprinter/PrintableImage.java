/*
 * Turns an uncompressed 1-bit BMP file into a packed bitmap for the printer. create reads the
 * whole file and checks the header. It then maps each of the two palette entries to dark or light
 * and copies the pixels row by row, padding each row to whole bytes. The getters return the fields
 * as they are.
 */
package com.landicorp.android.misposprinter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A 1-bit image for the terminal's printer: w (a multiple of 8) by h dots, rows top-down, w/8
 * bytes a row, a set bit printed black.
 */
public class PrintableImage {
	public int w;
	public int h;
	public byte[] imageData;

	public PrintableImage() {
	}

	/**
	 * Reads an uncompressed 1-bit BMP file; a pixel is printed where its palette colour is dark.
	 */
	public static PrintableImage create(String bmpPath) throws Exception {
		InputStream in = new FileInputStream(bmpPath);
		byte[] bmp;
		try {
			bmp = new byte[in.available()];
			int n = 0;
			while (n < bmp.length) {
				int r = in.read(bmp, n, bmp.length - n);
				if (r < 0)
					throw new IOException("short file " + bmpPath);
				n += r;
			}
		} finally {
			in.close();
		}
		if (bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M')
			throw new Exception("not a BMP file: " + bmpPath);
		// Offset 28 holds the bits per pixel and offset 30 the compression, which must be 0.
		if (getInt(bmp, 28, 2) != 1 || getInt(bmp, 30, 4) != 0)
			throw new Exception("not an uncompressed 1-bit BMP: " + bmpPath);
		int width = getInt(bmp, 18, 4);
		int height = getInt(bmp, 22, 4);
		// A negative height means the rows are stored top-down; otherwise the last row in the file
		// is the top one.
		boolean topDown = height < 0;
		height = Math.abs(height);
		int offset = getInt(bmp, 10, 4);
		int palette = 14 + getInt(bmp, 14, 4);
		// Rows in the file are padded to 4 bytes, so a width of 100 gives 16 bytes a row.
		int stride = (width + 31) / 32 * 4;
		if (width <= 0 || offset + stride * height > bmp.length)
			throw new Exception("bad BMP size: " + bmpPath);
		// Palette entries are stored blue, green, red, and a grey of at most 95 counts as dark.
		boolean[] dark = { grey(bmp, palette) <= 95, grey(bmp, palette + 4) <= 95 };

		PrintableImage image = new PrintableImage();
		// A width of 100 becomes 104, so each output row takes 13 bytes and the extra dots stay
		// white.
		image.w = (width + 7) / 8 * 8;
		image.h = height;
		image.imageData = new byte[image.w / 8 * height];
		for (int y = 0; y < height; y++) {
			int row = offset + (topDown ? y : height - 1 - y) * stride;
			for (int x = 0; x < width; x++) {
				int bit = (bmp[row + x / 8] >> (7 - x % 8)) & 1;
				if (dark[bit])
					image.imageData[y * image.w / 8 + x / 8] |= 0x80 >> (x % 8);
			}
		}
		return image;
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	public byte[] getImageData() {
		return imageData;
	}

	private static double grey(byte[] b, int pos) {
		return (b[pos + 2] & 0xFF) * 0.3 + (b[pos + 1] & 0xFF) * 0.59 + (b[pos] & 0xFF) * 0.11;
	}

	/**
	 * Reads len bytes at pos as a little-endian value; with len 4 the result keeps its sign, so a
	 * negative height comes through.
	 */
	private static int getInt(byte[] b, int pos, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (b[pos + i] & 0xFF);
		return v;
	}
}
