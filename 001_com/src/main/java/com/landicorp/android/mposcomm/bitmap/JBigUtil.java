/*
 * Converts Android bitmaps into one-bit-per-pixel BMP bytes and hands them to the native JBIG
 * routines in the landijbig library. It also turns native decompression output back into BMP bytes
 * or a Bitmap. Each compress entry point picks one private save helper. That helper builds a
 * 62-byte header with createBMPHeader, reduces every pixel's luminance to one bit, packs the bits
 * into rows padded to a multiple of 4 bytes, and appends the rows after the header. The helpers
 * differ only in row order (bottom-up or top-down) and in which side of the luminance threshold
 * becomes a 1 bit. The little-endian write helpers fill the header, and no mutable state is kept
 * between calls.
 */
package com.landicorp.android.mposcomm.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.landicorp.android.util.MisposUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * JBIG压缩解压
 * 
 */
public class JBigUtil {

	public static final String DEBUG_TAG = "JBigUtil";

	static {
		// Runs once, when the class is first initialised, so every native method below is bound
		// before any public method can reach it; if the library cannot be found, loading the class
		// throws UnsatisfiedLinkError.
		System.loadLibrary("landijbig");
	}

	/**
	 * JBIG 压缩bmp图片
	 * 
	 * @param data
	 *            BMP格式数据
	 * @return 压缩后的数据
	 */
	private static native byte[] jbgCompress(byte[] data);

	/**
	 * 图片解压
	 * 
	 * @param data
	 *            JBIG压缩数据
	 * @return BMP格式数据
	 */
	private static native byte[] jbgDecompress(byte[] data);
	/**
	 * Native counterpart of jbgDecompress; its callers treat the returned array as BMP-format
	 * bytes in the same way.
	 */
	private static native byte[] jbgDecompressReverse(byte[] data);

	/**
	 * JBIG压缩bmp图片
	 * 
	 * @param bitmap
	 * @return 压缩后的数据
	 */
	public static byte[] JBIGCompress(Bitmap bitmap) {
		// 将位图转换成字节数组
		byte[] JBIGBMPFormatBytes = saveJBIGCompressBmpFormat(bitmap);
		// The buffer handed over holds rows in the bitmap's own top-to-bottom order, with bright
		// pixels as 1 bits; a null bitmap reaches the native call as null.
		byte[] jbgCompressBytes = jbgCompress(JBIGBMPFormatBytes);
		return jbgCompressBytes;
	}
	
	/**
	 * JBIG压缩bmp图片
	 * 黑白颜色反转
	 */
	public static byte[] JBIGCompressForPinter(Bitmap bitmap) {
		// Same layout as JBIGCompress, but dark pixels (luminance 95 or less) become 1 bits and
		// padding bits become 0, so the image is inverted relative to the colour table in the
		// header.
		byte[] JBIGBMPFormatBytes = saveJBIGCompressBmpFormatReverse(bitmap);
		byte[] jbgCompressBytes = jbgCompress(JBIGBMPFormatBytes);
		return jbgCompressBytes;
	}
	
	/**
	 * 将图片上下颠倒并进行JBIG压缩
	 */
	public static byte[] JBIGCompressVerticalReverse(Bitmap bitmap) {
		// 将位图转换成字节数组
		byte[] JBIGBMPFormatBytes = saveJBIGCompressVerticalReverse(bitmap);
		// Rows are stored last row first, the bottom-up order that matches the positive height in
		// the header; the top-down helpers used by the other compress methods write the same
		// header.
		byte[] jbgCompressBytes = jbgCompress(JBIGBMPFormatBytes);
		return jbgCompressBytes;
	}

	/**
	 * JBIG decompress operation
	 * 
	 * @param jbgData
	 *            JBIG压缩数据
	 * @return
	 *            解压后的位图
	 */
	public static Bitmap JBIGDecompress(byte[] jbgData) {
		// The native result must be a complete BMP file with its header, because it is decoded
		// directly as a stream below.
		byte[] bmpFormatBytes = jbgDecompress(jbgData);
		// 将BMP格式数据转换成bitmap
		ByteArrayInputStream inputStream = new ByteArrayInputStream(
				bmpFormatBytes);
		// BitmapFactory returns null rather than throwing when the bytes cannot be decoded, so
		// callers must check the result.
		return BitmapFactory.decodeStream(inputStream);
	}
	
	/**
	 * 解压并反转
	 * @param jbgData
	 *            JBIG压缩数据
	 */
	public static Bitmap JBIGDecompressReverse(byte[] jbgData) {
		// Only the native routine differs from JBIGDecompress; decoding and the null-on-failure
		// result are the same.
		byte[] bmpFormatBytes = jbgDecompressReverse(jbgData);
		// 将BMP格式数据转换成bitmap
		ByteArrayInputStream inputStream = new ByteArrayInputStream(
				bmpFormatBytes);
		return BitmapFactory.decodeStream(inputStream);
	}

	/**
	 * JBIG decompress operation
	 * @param jbgData
	 *            JBIG压缩数据
	 * @return BMP格式数据
	 */
	public static byte[] JBIGDecompressAsBMPFormat(byte[] jbgData) {
		// Returns the native output untouched, so the caller gets header plus rows without a
		// Bitmap being built.
		byte[] bmpFormatBytes = jbgDecompress(jbgData);
		return bmpFormatBytes;
	}
	

	/**
	 * JBIG decompress operation(Reverse)
	 * @param jbgData
	 *            JBIG压缩数据
	 * @return BMP格式数据
	 */
	public static byte[] JBIGDecompressReverseAsBMPFormat(byte[] jbgData) {
		byte[] bmpFormatBytes = jbgDecompressReverse(jbgData);
		return bmpFormatBytes;
	}
	

	/**
	 * 创建bitmap 头
	 * 
	 * @param bitmap
	 * @return 62字节的BMP文件头，bitmap为null时返回null
	 */
	public static byte[] createBMPHeader(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		try {
			// The size is fixed: 14 bytes of file header, 40 bytes of info header and a two-entry
			// colour table of 4 bytes each, so 14 + 40 + 8 = 62.
			byte[] bmpHeaderInfo = new byte[62];
			int startIndex = 0;
			
			// BmpHeader
			int 	bfType 		= 0x4d42;	// 	位图文件的类型
			// Row bytes are the width rounded up to a multiple of 32 bits, then divided by 8. A
			// bitmap 10 pixels wide and 5 high gives (10 + 31) / 32 * 4 = 4 bytes per row, so
			// bfSize = 62 + 4 * 5 = 82.
			long 	bfSize 		= 62  + (bitmap.getWidth() + 31) / 32 * 4 * bitmap.getHeight(); 	// 	位图文件的大小
			int 	bfReserved1 = 0;		// 	位图文件保留字，必须为0
			int 	bfReserved2 = 0;		// 	位图文件保留字，必须为0
			long 	bfOffBits 	= 62;		// 	位图数据的起始位置

			// Every field is written little-endian, so 0x4d42 lands as the bytes 'B' then 'M'.
			// startIndex must advance by exactly each field's width, or every later field shifts.
			writeWord(bmpHeaderInfo, startIndex, bfType);
			startIndex = startIndex + 2;
			writeDword(bmpHeaderInfo, startIndex, bfSize);
			startIndex = startIndex + 4;
			writeWord(bmpHeaderInfo, startIndex, bfReserved1);
			startIndex = startIndex + 2;
			writeWord(bmpHeaderInfo, startIndex, bfReserved2);
			startIndex = startIndex + 2;
			writeDword(bmpHeaderInfo, startIndex, bfOffBits);
			startIndex = startIndex + 4;
			
			
			// BmpInfoHeader 
			
			long 	biSize 				= 40L;		// 	BmpInfoHeader的大小必须为40
			long 	biWidth 			= bitmap.getWidth(); //	位图宽度（单位：像素）
			long 	biHeight 			= bitmap.getHeight(); //	位图高度（单位：像素）
			int 	biPlanes 			= 1;		//	位图平面数，必须为1，只有1个位平面，这是针对黑白屏有效
			int 	biBitCount 			= 1;		//	每像素所占的位数，其值必须为1（黑白位图），4（16 色位图），8（256色位图）或24（真彩色图）
			long 	biCompression 		= 0L;		//	说明图象数据压缩的类型，可以为		
																		//	BI_RGB （未压缩的 RGB 位图）		
																		//	BI_RLE8（8位 RLE 压缩编码，压缩格式由2个字节组成（重复像素计数和颜色索引），可以压缩8位位图）
																		//	BI_RLE4（4位 RLE 压缩编码，压缩格式由2个字节组成，可以压缩4位位图）
																		//	BI_BITFIELDS（每个象素的比特由指定的掩码决定）
																		//	0 = 	BI_RGB，1=BI_RLE8，2=BI_RLE4，3=BI_BITFIELDS
			long biSizeImage = (bitmap.getWidth() + 31) / 32 * 4 * bitmap.getHeight();
			// 2834 pixels per metre is about 72 pixels per inch.
			long 	biXpelsPerMeter		= 2834;	//	位图的水平分辨率（象素/米）
			long 	biYPelsPerMeter 	= 2834;	//	位图的垂直分辨率（象素/米）
			long 	biClrUsed 			= 0;		//	表示位图实际使用的彩色表中的颜色索引数（即使用到的颜色数），如果设置为0，表示图像使用的颜色数等于2的biBitCount次方。
			long 	biClrImportant 		= 0;		//	表示重要颜色的数量
			
			// 颜色表，
			long 	color0 				= 0L; 
			// Entry 0 is black and entry 1 is 0xFFFFFF, white, so a 1 bit in the pixel rows reads
			// as white and a 0 bit as black.
			long 	color1 				= 16777215L;
			
			// 将每个属性值拷出，宽度写入按4字节对齐后的像素数
			writeDword(bmpHeaderInfo, startIndex, biSize);
			startIndex = startIndex + 4;
			// The width field holds the padded width, not the real one: the 10-pixel example is
			// written as 4 * 8 = 32, so padding columns become part of the visible image.
			writeLong(bmpHeaderInfo, startIndex, (biWidth + 31) / 32 * 4 * 8);
			startIndex = startIndex + 4;
			writeLong(bmpHeaderInfo, startIndex, biHeight);
			startIndex = startIndex + 4;
			writeWord(bmpHeaderInfo, startIndex, biPlanes);
			startIndex = startIndex + 2;
			writeWord(bmpHeaderInfo, startIndex, biBitCount);
			startIndex = startIndex + 2;
			writeDword(bmpHeaderInfo, startIndex, biCompression);
			startIndex = startIndex + 4;
			// Same value as the pixel area counted in bfSize; it must equal the byte count of the
			// rows the save helpers append.
			writeDword(bmpHeaderInfo, startIndex, biSizeImage);
			startIndex = startIndex + 4;
			writeLong(bmpHeaderInfo, startIndex, biXpelsPerMeter);
			startIndex = startIndex + 4;
			writeLong(bmpHeaderInfo, startIndex, biYPelsPerMeter);
			startIndex = startIndex + 4;
			writeDword(bmpHeaderInfo, startIndex, biClrUsed);
			startIndex = startIndex + 4;
			writeDword(bmpHeaderInfo, startIndex, biClrImportant);
			startIndex = startIndex + 4;
			writeDword(bmpHeaderInfo, startIndex, color0);
			startIndex = startIndex + 4;
			writeDword(bmpHeaderInfo, startIndex, color1);
			startIndex = startIndex + 4;
			
			return bmpHeaderInfo;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 将位图转换成位图规定格式字节数组 bitmap -->bitmap字节数组
	 * 
	 * @param bitmap
	 * @return BMP头加像素数据，bitmap为null时返回null
	 */
	private static byte[] saveBmpFormat(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		
		byte[] bmpHeaderInfo = createBMPHeader(bitmap);
		long biWidth 			= bitmap.getWidth(); 
		long biHeight 			= bitmap.getHeight(); 
		// mBmpWidth is the stride of one row in bmpData; each row starts at its row index *
		// mBmpWidth.
		int mBmpWidth = (bitmap.getWidth() + 31) / 32 * 4;// 以4字节为单位的的图片宽度， 单位：字节
		int mBmpHeight = bitmap.getHeight(); // 图片高度以像素为单位
		int bufferSize = (bitmap.getWidth() + 31) / 32 * 4 * bitmap.getHeight();
		Log.d(DEBUG_TAG, "bitmap 实际像素宽:" + biWidth + ",实际像素高:" + biHeight);
		Log.d(DEBUG_TAG, "修正后像素宽:" + mBmpWidth * 8 + "修正后像素高:" + mBmpHeight
				+ "像素存放字节数:" + bufferSize);

		byte bmpData[] = new byte[bufferSize]; // 每个像素占一位所需要的位图存储空间，单位：字节

		int nCol = 0;// 行的循环
		// nCol walks the source rows top to bottom while nRealCol walks the destination rows
		// bottom to top, so source row 0 is stored in the last row of the buffer.
		int nRealCol = bitmap.getHeight() - 1;
		for (; nCol < bitmap.getHeight(); ++nCol, --nRealCol) {
			int nColor = 0;
			int wByteIdex = 0; // bmpBuf字节索引
			int nByte = 0; // 位记数(记8位)
			for (int wRow = 0; wRow < bitmap.getWidth(); ++wRow) {
				// 获取当前像素的RGB值
				int clr;
				// getPixel takes (x, y), so wRow is the x coordinate and nCol the y coordinate;
				// alpha is ignored and only red, green and blue feed the threshold.
				clr = bitmap.getPixel(wRow, nCol);
				int red = Color.red(clr);
				int blue = Color.blue(clr);
				int green = Color.green(clr);
				// 将RGB化成黑白
				// 一个比较精确的彩色到黑白转换的公式。根据不同颜色的不同亮度，对不同颜色进行亮度处理。若要强行将彩色转为黑白，那么有一个比较精确的计算公式：
				// grey=R*0.299+G*0.587+B*0.114。
				nColor = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
				// The weights sum to 1.0, so nColor stays within 0..255. Pure red gives 76, dark
				// enough for a 0 bit, while pure green gives 150 and sets a 1 bit.
				if (nColor <= 95) {
					nColor = 0;
					// Each pixel shifts the current byte left and adds its bit at the bottom, so
					// after eight pixels the first one sits in the most significant bit. The &
					// 0xFF drops the sign bits a negative byte brings when widened to int.
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1) & 0xFF);
				} else {
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1 | 1) & 0xFF);
				}
				// After eight bits the byte is full, and the next pixel starts a fresh byte in the
				// same row.
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
			// Pads the row out to mBmpWidth bytes with 1 bits. The partial byte is shifted until
			// it is full, so real pixels end up in its high bits, and then any whole bytes left
			// are filled. For width 10 this shifts six pad bits into byte 1 and eight into each of
			// bytes 2 and 3.
			while (wByteIdex < mBmpWidth) {
				bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
						* mBmpWidth + wByteIdex]) << 1 | 1) & 0xFF);
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
		}

		Log.i(DEBUG_TAG, "Width:" + mBmpWidth * 8 + " Height:" + mBmpHeight);

		// 最终位图数据
		byte[] retData = new byte[bmpData.length + bmpHeaderInfo.length];
		// Header first, then rows, giving the 62 + row bytes * height layout that bfSize and
		// bfOffBits describe.
		System.arraycopy(bmpHeaderInfo, 0, retData, 0, bmpHeaderInfo.length);
		System.arraycopy(bmpData, 0, retData, bmpHeaderInfo.length,
				bmpData.length);

		return retData;
	}
	
	/**
	 * 将位图转换成位图规定格式字节数组 bitmap -->bitmap字节
	 * 黑白颜色反转
	 * 
	 * @param bitmap
	 * @return BMP头加像素数据，bitmap为null时返回null
	 */
	private static byte[] saveJBIGCompressBmpFormatReverse(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		byte[] bmpHeaderInfo = createBMPHeader(bitmap);
		long biWidth 			= bitmap.getWidth(); 
		long biHeight 			= bitmap.getHeight(); 
		int mBmpWidth = (bitmap.getWidth() + 31) / 32 * 4;// 以4字节为单位的的图片宽度， 单位：字节
		int mBmpHeight = bitmap.getHeight(); // 图片高度以像素为单位
		int bufferSize = (bitmap.getWidth() + 31) / 32 * 4 * bitmap.getHeight();
		Log.d(DEBUG_TAG, "bitmap 实际像素宽:" + biWidth + ",实际像素高:" + biHeight);
		Log.d(DEBUG_TAG, "修正后像素宽:" + mBmpWidth * 8 + "修正后像素高:" + mBmpHeight
				+ "像素存放字节数:" + bufferSize);

		byte bmpData[] = new byte[bufferSize]; // 每个像素占一位所需要的位图存储空间，单位：字节

		int nCol = 0;// 行的循环
		// The destination row equals the source row here, so rows are stored top-down even though
		// the header has a positive height.
		int nRealCol = 0;

		for (; nCol < bitmap.getHeight(); ++nCol, ++nRealCol) {
			int nColor = 0;
			int wByteIdex = 0; // bmpBuf字节索引
			int nByte = 0; // 位记数(记8位)
			for (int wRow = 0; wRow < bitmap.getWidth(); ++wRow) {
				// 获取当前像素的RGB值
				int clr = bitmap.getPixel(wRow, nCol);
				int red = Color.red(clr);
				int blue = Color.blue(clr);
				int green = Color.green(clr);
				// 将RGB化成黑白
				// 一个比较精确的彩色到黑白转换的公式。根据不同颜色的不同亮度，对不同颜色进行亮度处理。若要强行将彩色转为黑白，那么有一个比较精确的计算公式：
				// grey=R*0.299+G*0.587+B*0.114。
				nColor = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
				// Inverted test: bright pixels give 0 bits and dark ones give 1 bits.
				if (nColor > 95) {
					nColor = 0;
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1) & 0xFF);
				} else {
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1 | 1) & 0xFF);
				}
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
			// Padding bits are 0 here, so in both bit meanings padding matches a bright pixel.
			while (wByteIdex < mBmpWidth) {
				bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
						* mBmpWidth + wByteIdex]) << 1) & 0xFF);
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
		}

		Log.i(DEBUG_TAG, "Width:" + mBmpWidth * 8 + " Height:" + mBmpHeight);

		// 最终位图数据
		byte[] retData = new byte[bmpData.length + bmpHeaderInfo.length];
		System.arraycopy(bmpHeaderInfo, 0, retData, 0, bmpHeaderInfo.length);
		System.arraycopy(bmpData, 0, retData, bmpHeaderInfo.length,
				bmpData.length);

		return retData;
	}

	private static byte[] saveJBIGCompressVerticalReverse(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		byte[] bmpHeaderInfo = createBMPHeader(bitmap);
		long biWidth 			= bitmap.getWidth(); 
		long biHeight 			= bitmap.getHeight(); 
		int mBmpWidth = (bitmap.getWidth() + 31) / 32 * 4;// 以4字节为单位的的图片宽度， 单位：字节
		int mBmpHeight = bitmap.getHeight(); // 图片高度以像素为单位
		int bufferSize = (bitmap.getWidth() + 31) / 32 * 4 * bitmap.getHeight();
		Log.d(DEBUG_TAG, "bitmap 实际像素宽:" + biWidth + ",实际像素高:" + biHeight);
		Log.d(DEBUG_TAG, "修正后像素宽:" + mBmpWidth * 8 + "修正后像素高:" + mBmpHeight
				+ "像素存放字节数:" + bufferSize);

		byte bmpData[] = new byte[bufferSize]; // 每个像素占一位所需要的位图存储空间，单位：字节

		int nCol = 0;// 行的循环
		// Same bottom-up row order, bit meaning and 1-bit padding as saveBmpFormat; this helper
		// feeds JBIGCompressVerticalReverse.
		int nRealCol = bitmap.getHeight() - 1;
		for (; nCol < bitmap.getHeight(); ++nCol, --nRealCol) {
			int nColor = 0;
			int wByteIdex = 0; // bmpBuf字节索引
			int nByte = 0; // 位记数(记8位)
			for (int wRow = 0; wRow < bitmap.getWidth(); ++wRow) {
				// 获取当前像素的RGB值
				int clr;
				clr = bitmap.getPixel(wRow, nCol);
				int red = Color.red(clr);
				int blue = Color.blue(clr);
				int green = Color.green(clr);
				// 将RGB化成黑白
				// 一个比较精确的彩色到黑白转换的公式。根据不同颜色的不同亮度，对不同颜色进行亮度处理。若要强行将彩色转为黑白，那么有一个比较精确的计算公式：
				// grey=R*0.299+G*0.587+B*0.114。
				nColor = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
				if (nColor <= 95) {
					nColor = 0;
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1) & 0xFF);
				} else {
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1 | 1) & 0xFF);
				}
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
			while (wByteIdex < mBmpWidth) {
				bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
						* mBmpWidth + wByteIdex]) << 1 | 1) & 0xFF);
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
		}

		Log.i(DEBUG_TAG, "Width:" + mBmpWidth * 8 + " Height:" + mBmpHeight);

		// 最终位图数据
		byte[] retData = new byte[bmpData.length + bmpHeaderInfo.length];
		System.arraycopy(bmpHeaderInfo, 0, retData, 0, bmpHeaderInfo.length);
		System.arraycopy(bmpData, 0, retData, bmpHeaderInfo.length,
				bmpData.length);

		return retData;
	}

	/**
	 * 将位图转换成位图规定格式字节数组 bitmap -->bitmap字节
	 * 
	 * @param bitmap
	 * @return BMP头加像素数据，bitmap为null时返回null
	 */
	private static byte[] saveJBIGCompressBmpFormat(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		byte[] bmpHeaderInfo = createBMPHeader(bitmap);
		long biWidth 			= bitmap.getWidth(); 
		long biHeight 			= bitmap.getHeight(); 
		int mBmpWidth = (bitmap.getWidth() + 31) / 32 * 4;// 以4字节为单位的的图片宽度， 单位：字节
		int mBmpHeight = bitmap.getHeight(); // 图片高度以像素为单位
		int bufferSize = (bitmap.getWidth() + 31) / 32 * 4 * bitmap.getHeight();
		Log.d(DEBUG_TAG, "bitmap 实际像素宽:" + biWidth + ",实际像素高:" + biHeight);
		Log.d(DEBUG_TAG, "修正后像素宽:" + mBmpWidth * 8 + "修正后像素高:" + mBmpHeight
				+ "像素存放字节数:" + bufferSize);

		byte bmpData[] = new byte[bufferSize]; // 每个像素占一位所需要的位图存储空间，单位：字节

		int nCol = 0;// 行的循环
		// Top-down row order with bright pixels and padding as 1 bits; this helper feeds
		// JBIGCompress.
		int nRealCol = 0;

		for (; nCol < bitmap.getHeight(); ++nCol, ++nRealCol) {
			int nColor = 0;
			int wByteIdex = 0; // bmpBuf字节索引
			int nByte = 0; // 位记数(记8位)
			for (int wRow = 0; wRow < bitmap.getWidth(); ++wRow) {
				// 获取当前像素的RGB值
				int clr = bitmap.getPixel(wRow, nCol);
				int red = Color.red(clr);
				int blue = Color.blue(clr);
				int green = Color.green(clr);
				// 将RGB化成黑白
				// 一个比较精确的彩色到黑白转换的公式。根据不同颜色的不同亮度，对不同颜色进行亮度处理。若要强行将彩色转为黑白，那么有一个比较精确的计算公式：
				// grey=R*0.299+G*0.587+B*0.114。
				nColor = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
				if (nColor <= 95) {
					nColor = 0;
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1) & 0xFF);
				} else {
					bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
							* mBmpWidth + wByteIdex]) << 1 | 1) & 0xFF);
				}
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
			while (wByteIdex < mBmpWidth) {
				bmpData[nRealCol * mBmpWidth + wByteIdex] = (byte) (((bmpData[nRealCol
						* mBmpWidth + wByteIdex]) << 1 | 1) & 0xFF);
				nByte = nByte + 1;
				if (nByte == 8) {
					nByte = 0;
					wByteIdex = wByteIdex + 1;
				}
			}
		}

		Log.i(DEBUG_TAG, "Width:" + mBmpWidth * 8 + " Height:" + mBmpHeight);

		// 最终位图数据
		byte[] retData = new byte[bmpData.length + bmpHeaderInfo.length];
		System.arraycopy(bmpHeaderInfo, 0, retData, 0, bmpHeaderInfo.length);
		System.arraycopy(bmpData, 0, retData, bmpHeaderInfo.length,
				bmpData.length);

		return retData;
	}
	
	/**
	 * Writes the low 16 bits of value at pos, least significant byte first; any higher bits are
	 * dropped.
	 */
	private static void writeWord(byte[] data, int pos, int value) throws IOException {
		byte[] b = new byte[2];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) (value >> 8 & 0xff);
		System.arraycopy(b, 0, data, pos, 2);
	}

	/**
	 * Little-endian 32-bit write; a long wider than 32 bits keeps only its low four bytes.
	 */
	private static void writeDword(byte[] data, int pos, long value) throws IOException {
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) (value >> 8 & 0xff);
		b[2] = (byte) (value >> 16 & 0xff);
		b[3] = (byte) (value >> 24 & 0xff);
		System.arraycopy(b, 0, data, pos, 4);
	}
	
	/**
	 * Produces exactly the same bytes as writeDword; it is used for the width, height and
	 * resolution fields.
	 */
	private static void writeLong(byte[] data, int pos, long value) throws IOException {
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) (value >> 8 & 0xff);
		b[2] = (byte) (value >> 16 & 0xff);
		b[3] = (byte) (value >> 24 & 0xff);
		System.arraycopy(b, 0, data, pos, 4);
	}
	
	/**
	 * Builds the header a second time from the same bitmap and passes it to MisposUtils.mergeByte
	 * with the bottom-up compressed data. The input to that compression already began with its own
	 * header.
	 */
	public static byte[] saveBmpToJbgWithHead(Bitmap bitmap) {
		return MisposUtils.mergeByte(createBMPHeader(bitmap), JBIGCompressVerticalReverse(bitmap));
	}
}
