package com.landicorp.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of the library landijbig behind JBigUtil (Robolectric shadow): the BMP
 * that JBigUtil builds (62-byte header, 1 bit a pixel, its rows as they lie) is coded with libjbig
 * (JBigKit) row by row; decoding gives back a BMP of white-on-black palette, the image's first
 * row at the top (rows stored bottom-up), its bits as coded, or inverted for the Reverse call.
 */
@Implements(className = "com.landicorp.android.mposcomm.bitmap.JBigUtil", isInAndroidSdk = false)
public class ShadowJBigUtil {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static byte[] jbgCompress(byte[] data) {
		int offset = le(data, 10);
		int w = le(data, 18);
		int h = Math.abs(le(data, 22));
		int stride = (w + 31) / 32 * 4;
		byte[] plane = new byte[(w + 7) / 8 * h];
		for (int y = 0; y < h; y++) {
			System.arraycopy(data, offset + y * stride, plane, y * ((w + 7) / 8), (w + 7) / 8);
		}
		return JBigKit.encode(plane, w, h);
	}

	@Implementation
	protected static byte[] jbgDecompress(byte[] data) {
		return bmp(data, false);
	}

	@Implementation
	protected static byte[] jbgDecompressReverse(byte[] data) {
		return bmp(data, true);
	}

	private static byte[] bmp(byte[] jbg, boolean reverse) {
		byte[] image = JBigKit.decode(jbg);
		if (image == null) {
			return null;
		}
		int w = be(image, 0);
		int h = be(image, 4);
		int stride = (w + 31) / 32 * 4;
		byte[] bmp = new byte[62 + stride * h];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putLe(bmp, 2, bmp.length);
		putLe(bmp, 10, 62);
		putLe(bmp, 14, 40);
		putLe(bmp, 18, w);
		putLe(bmp, 22, h);
		bmp[26] = 1;
		bmp[28] = 1;
		putLe(bmp, 34, stride * h);
		putLe(bmp, 58, 0xFFFFFF);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < (w + 7) / 8; x++) {
				byte b = image[8 + y * ((w + 7) / 8) + x];
				bmp[62 + (h - 1 - y) * stride + x] = (byte) (reverse ? ~b : b);
			}
		}
		return bmp;
	}

	private static int le(byte[] b, int pos) {
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | b[pos + 3] << 24;
	}

	private static int be(byte[] b, int pos) {
		return b[pos] << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF);
	}

	private static void putLe(byte[] b, int pos, int v) {
		for (int i = 0; i < 4; i++) {
			b[pos + i] = (byte) (v >> (8 * i));
		}
	}
}
