/*
 * Parses reader TLV data into a table keyed by the upper-case hex of each tag. parseTLV repeatedly
 * reads a tag of one or more bytes, then a length through the inherited readLength, then that many
 * value bytes. It stops when the input runs out.
 */
package com.landicorp.mpos.util;

import com.landicorp.android.m35class.BERTLV;
import com.landicorp.android.m35class.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 读卡器数据的TLV帮助函数。与001的TlvUtils相同，只是Tag按BER规则可占多个字节（如DF25、FF0E）：
 * 第一个字节低5位全为1时后面还有Tag字节，直到最高位为0的字节为止。001的misPOS TLV仍使用单字节Tag。
 */
public class TlvUtils extends com.landicorp.android.m35class.TlvUtils {

	/**
	 * 解析TLV结构数据，以大写十六进制Tag为键；解析出错时返回已解析的部分
	 */
	public static Hashtable<String, BERTLV> parseTLV(byte[] tlvHex) {
		// Null input gives an empty table, and so does empty input, since the loop then never
		// runs.
		Hashtable<String, BERTLV> tlvHashTable = new Hashtable<String, BERTLV>();
		if (tlvHex == null) {
			return tlvHashTable;
		}
		ByteArrayInputStream tlvStream = new ByteArrayInputStream(tlvHex);
		try {
			while (tlvStream.available() != 0) {
				ByteArrayOutputStream tag = new ByteArrayOutputStream();
				int b = tlvStream.read();
				tag.write(b);
				// For example, in 9F 02 the byte 0x9F has its low five bits set and 0x02 has its
				// top bit clear, so the tag is "9F02"; 5A on its own is "5A".
				if ((b & 0x1F) == 0x1F) {
					do {
						b = tlvStream.read();
						tag.write(b);
					} while (b != -1 && (b & 0x80) != 0);
				}
				int length = readLength(tlvStream);
				if (length > tlvStream.available()) {
					throw new TLVParseException("Error parsing VALUE. Available bytes < " + length);
				}
				byte[] value = new byte[length];
				tlvStream.read(value, 0, length);
				// A tag seen twice keeps only its last value.
				tlvHashTable.put(ByteUtils.byteArray2HexString(tag.toByteArray()), new BERTLV(tag.toByteArray(), value));
			}
		} catch (TLVParseException e) {
			e.printStackTrace();
		}
		return tlvHashTable;
	}

	public static byte[] makeTlvHex(List<BERTLV> tlvList) {
		return makeTlvHex(new ArrayList<BERTLV>(tlvList));
	}
}
