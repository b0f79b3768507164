package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * 一个BER-TLV数据项。标签以十六进制字符串表示（如"9F26"），值为字节。
 * toString给出"标签+长度+值"的十六进制字符串，长度按BER编码（0x80以上用81/82前缀）。
 */
public class TLVData {
	private String tag;
	private byte[] value;
	private int tlLength;
	private boolean valid;

	private TLVData(String tag, byte[] value, int tlLength, boolean valid) {
		this.tag = tag;
		this.value = value;
		this.tlLength = tlLength;
		this.valid = valid;
	}

	public static TLVData fromData(String tag, byte[] value) {
		return new TLVData(tag.toUpperCase(), value, tag.length() / 2 + lengthBytes(value.length).length, true);
	}

	/**
	 * Reads a data object list entry: the tag and a one-byte length at format[tagOffset], and the
	 * value at data[valueOffset]. A value cut short by the end of data gives an invalid item that
	 * still reports the lengths from the format, so a caller walking the list stays in step.
	 */
	public static TLVData fromRawData(byte[] format, int tagOffset, byte[] data, int valueOffset) {
		int tagLen = tagLength(format, tagOffset);
		if (tagLen < 0 || tagOffset + tagLen >= format.length) {
			return new TLVData("", new byte[0], format.length - tagOffset, false);
		}
		String tag = BytesUtil.bytes2HexString(BytesUtil.subBytes(format, tagOffset, tagLen));
		int len = format[tagOffset + tagLen] & 0xFF;
		boolean valid = valueOffset + len <= data.length;
		byte[] value = valid ? BytesUtil.subBytes(data, valueOffset, len) : new byte[len];
		return new TLVData(tag, value, tagLen + 1, valid);
	}

	/**
	 * Parses one item of a BER-TLV string at offset, or returns null when nothing is left to
	 * read. An item whose length runs past the end is returned invalid with the bytes present.
	 */
	static TLVData parse(byte[] data, int offset) {
		int tagLen = tagLength(data, offset);
		if (tagLen < 0 || offset + tagLen >= data.length) {
			return null;
		}
		int p = offset + tagLen;
		int first = data[p] & 0xFF;
		int lenBytes = first > 0x80 ? first & 0x7F : 0;
		if (lenBytes > 2 || p + lenBytes >= data.length) {
			return null;
		}
		int len = lenBytes == 0 ? first : 0;
		for (int i = 1; i <= lenBytes; i++) {
			len = (len << 8) | (data[p + i] & 0xFF);
		}
		int start = p + 1 + lenBytes;
		boolean valid = start + len <= data.length;
		byte[] value = BytesUtil.subBytes(data, start, valid ? len : data.length - start);
		String tag = BytesUtil.bytes2HexString(BytesUtil.subBytes(data, offset, tagLen));
		return new TLVData(tag, value, tagLen + 1 + lenBytes, valid);
	}

	/**
	 * A tag whose first byte has the low five bits set goes on while bytes have bit 8 set.
	 */
	private static int tagLength(byte[] data, int offset) {
		if (offset >= data.length) {
			return -1;
		}
		int len = 1;
		if ((data[offset] & 0x1F) == 0x1F) {
			while (offset + len < data.length && (data[offset + len] & 0x80) != 0) {
				len++;
			}
			len++;
		}
		return offset + len <= data.length ? len : -1;
	}

	private static byte[] lengthBytes(int len) {
		if (len < 0x80) {
			return new byte[]{(byte) len};
		} else if (len < 0x100) {
			return new byte[]{(byte) 0x81, (byte) len};
		}
		return new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
	}

	public String getTag() {
		return tag;
	}

	/**
	 * False when the value was cut short.
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the value as a hex string
	 */
	public String getValue() {
		return BytesUtil.bytes2HexString(value);
	}

	public byte[] getBytesValue() {
		return value;
	}

	/**
	 * Size of the tag and length bytes.
	 */
	public int getTLLength() {
		return tlLength;
	}

	/**
	 * Size of the value.
	 */
	public int getLength() {
		return value.length;
	}

	@Override
	public String toString() {
		return tag + BytesUtil.bytes2HexString(lengthBytes(value.length)) + getValue();
	}
}
