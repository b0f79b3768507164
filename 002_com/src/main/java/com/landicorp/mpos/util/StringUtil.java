/*
 * Adapts the hex conversion of ByteUtils for reader data.
 */
package com.landicorp.mpos.util;

import com.landicorp.android.m35class.ByteUtils;

import java.util.Arrays;

/**
 * 读卡器数据的十六进制转换，由001的ByteUtils完成
 */
public class StringUtil {

	/**
	 * 字节数组前len个字节转十六进制字符串
	 */
	public static String bytesToHexString(byte[] bytes, int len) {
		// Arrays.copyOf pads with zero bytes when len exceeds the array, so {0x12} with len 3
		// gives "120000"; a negative len throws.
		return ByteUtils.byteArray2HexString(Arrays.copyOf(bytes, len));
	}

	/**
	 * 十六进制字符串转字节数组，如金额"000000001234"转为6字节BCD；不是十六进制时返回null
	 */
	public static byte[] hexStringToBytes(String hex) {
		// Odd-length text gives null here, unlike MisposUtils.hexString2Bytes, which pads a
		// leading 0.
		return ByteUtils.hexString2ByteArray(hex);
	}
}
