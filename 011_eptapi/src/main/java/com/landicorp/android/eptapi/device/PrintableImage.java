/*
 * Reads an uncompressed 1-bit BMP and converts it into printer bytes, where each byte holds one
 * column of an 8-row band. Both create methods wrap the stream and run loadImage once. loadImage
 * copies the bottom-up rows into a top-down buffer padded to a multiple of 8 rows, inverts it when
 * needed, and hands it to transformImageData. If the header is rejected, the data is short or an
 * I/O error occurs, imageData stays null.
 */
package com.landicorp.android.eptapi.device;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class PrintableImage {
	private static final String TAG = "[Printer]";
	/**
	 * Byte band*width+col has bit n set when the pixel at row band*8+n, column col is set.
	 */
	private byte[] imageData;
	private int height;
	private int width;
	private int bitCount;

	private InputStream imageInputStream;

	private PrintableImage(InputStream is) {
		this.imageInputStream = is;
	}
	
	/**
	 * Returns null only when the path is missing; a rejected file still yields an object with null
	 * image data.
	 */
	public static PrintableImage create(String filename) throws FileNotFoundException {
		File f = new File(filename);
		if (!f.exists()) {
			return null;
		}
		PrintableImage printableImage = new PrintableImage(new BufferedInputStream(new FileInputStream(filename)));
		printableImage.loadImage();
		return printableImage;
	}

	public static PrintableImage create(InputStream is) {
		if (!(is instanceof BufferedInputStream)) {
			is = new BufferedInputStream(is);
		}
		PrintableImage printableImage = new PrintableImage(is);
		printableImage.loadImage();
		return printableImage;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	private void loadImage() {
		if (imageInputStream == null) {
			Log.e(TAG, "imageInputStream is null");
			return;
		}
		try {
			byte[] bf = new byte[14];
			imageInputStream.read(bf, 0, bf.length);// 14
			String str = new String(bf, 0, 2, "GBK");
			if (!str.equals("BM")) {// BM -> bitmap
				Log.e(TAG, "load image not bitmap");
				return;
			}
			bf = new byte[40];
			imageInputStream.read(bf, 0, bf.length);// 40
			// Little-endian header fields; a negative height fails the check below.
			width = getInt(bf, 4);
			height = getInt(bf, 8);
			if (width <= 0 || height <= 0) {
				Log.e(TAG, "load image (invalid width or height)");
				return;
			}
			// 高度按 8 行对齐
			long alignedHeight = ((long) height + 7) / 8 * 8;
			int outputHeight = (int) alignedHeight;
			int biCompression = getInt(bf, 16);
			if (biCompression != 0) {// only uncompressed bitmaps are supported
				Log.e(TAG, "load image (compress != 0)");
				return;
			}
			bitCount = getShort(bf, 14);
			if (bitCount > 1) {// only 1-bit bitmaps are supported
				Log.e(TAG, "load image (bitCount > 1)");
				return;
			}
			if (bitCount < 1) {
				Log.e(TAG, "load image (bitCount < 1)");
				return;
			}
			// BMP rows are padded to 4 bytes: width 100 gives (100+31)/32*4 = 16. The long math
			// rejects sizes whose int products would overflow.
			long lineLength = ((long) width * bitCount + 31) / 32 * 4;
			if (lineLength * alignedHeight > Integer.MAX_VALUE
					|| (long) width * alignedHeight > Integer.MAX_VALUE) {
				Log.e(TAG, "load image (size too large)");
				return;
			}
			int oneLineByteLength = ((getWidth() * bitCount + 31) / 32 * 4);
			int dataOffset = oneLineByteLength * getHeight();
			int bytes = oneLineByteLength * outputHeight;
			byte[] buffer = new byte[bytes];

			// 读取调色板 (8 字节)
			bf = new byte[oneLineByteLength];
			// The two palette entries land at the start of buffer; pixel rows are read right after
			// these 8 bytes.
			imageInputStream.read(buffer, 0, 8);
			boolean needConvert = false;
			if (buffer[0] != -1) {
				needConvert = true;
			}

			// Padding rows end up 0 either way: entry byte 0xFF fills 0 with no inversion, and
			// byte 0x00 fills 0xFF, which convert turns into 0.
			Arrays.fill(buffer, (byte) ~buffer[0]);
			// 位图按自下而上存储, 倒序写入
			for (int i = 0; i < getHeight(); i++) {
				int readLen = 0;
				while (readLen < oneLineByteLength) {
					int n = imageInputStream.read(bf, readLen, oneLineByteLength - readLen);
					if (n < 0) {
						Log.e(TAG, "load image (bitmap data truncated)");
						return;
					}
					readLen += n;
				}
				// File row 0 is the bottom row, so with height 10 file row i goes to image row
				// 9-i.
				int offset = dataOffset - (i + 1) * oneLineByteLength;
				System.arraycopy(bf, 0, buffer, offset, oneLineByteLength);
			}

			if (needConvert) {
				convert(buffer);
			}
			// Height is rounded up to whole 8-row lines: width 100, height 10 gives 16*100 = 1600
			// bytes.
			imageData = new byte[calcImageDataSize(width * height, width)];
			transformImageData(imageData, buffer, height, width);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This also runs after early returns, so a stream passed to create is closed by the
			// time create returns.
			if (imageInputStream != null) {
				try {
					imageInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private int calcImageDataSize(int size, int _width) {
		if ((size % _width) != 0) {
			Log.w(TAG, "the bitmap is error!!");
		}
		int lines = size / _width;
		int mos = lines % 8;
		if (0 == mos) {
			return size;
		} else {
			lines += (8 - mos);
		}
		return lines * _width;
	}

	private void convert(byte[] bf) {
		for (int i = 0; i < bf.length; i++) {
			bf[i] = (byte) (~bf[i]);
		}
	}

	private int transformImageData(byte[] imageData, byte[] buffer, int _h,
			int _width) {


		Log.d(TAG, "imageData len = " + imageData.length);
		Log.d(TAG, "bmpData len = " + buffer.length);
		Log.d(TAG, "height[" + _h + "] width[" + _width + "]");

		int colIndex = 0;
		int rowIndex = 0;
		int heightLength = 0;
		int realImageWidthLength = 0;
		byte tempRawImageByte;
		int imageDataIndex = 0;

		
		// Height 10 gives 2 bands; rows 10-15 of the last band are read from the padding rows.
		heightLength = (_h + 7) / 8;
		realImageWidthLength = (_width + 31) / 32 * 4;

		int reserve = 8 - (_h % 8);
		// 每 8 行组成一列字节, 低位对应上方的行
		for (int band = 0; band < heightLength; band++) {
			for (colIndex = 0; colIndex < _width; colIndex++) {

				imageDataIndex = band * _width + colIndex;
				int k = 0;
				int n = 0;
				for (rowIndex = 0; rowIndex < 8; rowIndex++, n++) {

					// BMP packs pixels most significant bit first, so column col is mask
					// 0x80>>(col%8) in byte col/8.
					tempRawImageByte = buffer[band * 8 * realImageWidthLength
							+ rowIndex * realImageWidthLength + colIndex / 8];
					// 如果此位为真, 设置; 结果已经用 0 初始化, 无需清除
					if ((tempRawImageByte & (0x80 >> (colIndex % 8))) != 0) {
						imageData[imageDataIndex] |= (1 << n);
					}

				}
			}
		}
		// 清除最后一组中超出图像高度的位
		for (int i = 0; i < _width; i++) {
			// Keeps the low h%8 bits: height 10 gives reserve 6 and mask 0x03, which keeps rows 8
			// and 9.
			if (_h % 8 != 0) {
				imageData[(_h / 8) * _width + i] = (byte) (imageData[(_h / 8)
						* _width + i] & (0xFF >> reserve));
			}
		}
		return 0;
	}

	/**
	 * Builds a little-endian 32-bit value, the byte order used in BMP headers.
	 */
	private int getInt(byte[] bt, int offset) {
		return (bt[offset + 3] & 0xff) << 24 | (bt[offset + 2] & 0xff) << 16
				| (bt[offset + 1] & 0xff) << 8 | (bt[offset] & 0xff);
	}

	private int getShort(byte[] bt, int offset) {
		return (bt[offset + 1] & 0xff) << 8 | (bt[offset] & 0xff);
	}
}
