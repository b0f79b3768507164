package com.landicorp.android.m35class;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 表示一个BER-TLV数据对象
 * 
 * <p>
 * Tag一般使用一个字节，某些Tag需要占两个字节
 */
public class BERTLV {
	/**
	 * Holds one BER-TLV object as three byte arrays. Constructors that take encoded length bytes
	 * check them against the value length. The others build the length field with
	 * TlvUtils.makeLength.
	 */
	private byte[] tagBytes;

	private byte[] rawEncodedLengthBytes;

	private byte[] valueBytes;

	private int length;

	/**
	 * Create a Tag-Length-Value object.
	 * 
	 * @param tagBytes                 the tag bytes
	 * @param length                the length of <tt>valueBytes</tt>
	 * @param rawEncodedLengthBytes the encoded length bytes
	 * @param valueBytes               the value bytes
	 * @throws IllegalArgumentException if <tt>length != valueBytes.length</tt> or <tt>rawEncodedLengthBytes</tt>
	 *                                  is wrong
	 */
	public BERTLV(byte[] tagBytes, int length, byte[] rawEncodedLengthBytes,
			byte[] valueBytes) {
		// The given length must match the value, and the parsed length field below must match that
		// same length. All three can then be relied on to agree.
		if (length != valueBytes.length) {
			throw new IllegalArgumentException("length != bytes.length");
		}
		int lengthT=0;
		try {
			// A length field TlvUtils cannot parse is reported as IllegalArgumentException rather
			// than a parse exception.
			lengthT = TlvUtils.readLength(new ByteArrayInputStream(
					rawEncodedLengthBytes));
		} catch (TlvUtils.TLVParseException e) {
			throw new IllegalArgumentException("rawEncodedLengthBytes is wrong");
		}
		if (lengthT != length) {
			throw new IllegalArgumentException(
					"length != the length rawEncodedLengthBytes stands for");
		}
		this.tagBytes = tagBytes;
		this.rawEncodedLengthBytes = rawEncodedLengthBytes;
		this.valueBytes = valueBytes;
		this.length = length;
	}

	/**
	 * Create a Tag-Length-Value object.
	 * 
	 * @param tagBytes              the tag bytes
	 * @param rawEncodedLengthBytes the encoded length bytes
	 * @param valueBytes            the value bytes
	 * @throws IllegalArgumentException if <tt>rawEncodedLengthBytes</tt> is wrong or the
	 *                                  length that rawEncodedLengthBytes stands
	 *                                  for is not equal to the length of
	 *                                  valueBytes
	 */
	public BERTLV(byte[] tagBytes, byte[] rawEncodedLengthBytes, byte[] valueBytes) {
		// Here the length is taken from the encoded bytes rather than passed in. It is then
		// checked against valueBytes.
		this.tagBytes = tagBytes;
		this.rawEncodedLengthBytes = rawEncodedLengthBytes;
		this.valueBytes = valueBytes;
		try {
			length = TlvUtils.readLength(new ByteArrayInputStream(
					rawEncodedLengthBytes));
		} catch (TlvUtils.TLVParseException e) {
			throw new IllegalArgumentException("rawEncodedLengthBytes is wrong");
		}
		if (valueBytes.length != length) {
			throw new IllegalArgumentException(
					"the length rawEncodedLengthBytes stands for != valueBytes.length");
		}
	}

	/**
	 * Create a Tag-Length-Value object.
	 * 
	 * @param tag the value of tag, which is in HEX style.
	 * @param valueBytes the value bytes.
	 * @throws IllegalArgumentException is thrown if <i>tag</i> is wrong
	 */
	public BERTLV(String tag, byte[] valueBytes) {
		tagBytes = ByteUtils.hexString2ByteArray(tag);
		// A null result from the hex conversion is treated as an invalid tag.
		if (tagBytes == null) {
			throw new IllegalArgumentException("wrong tag : " + tag);
		}
		length = valueBytes.length;
		// The length field is generated from the value, so it always matches valueBytes.
		rawEncodedLengthBytes = TlvUtils.makeLength(valueBytes.length);
		this.valueBytes = valueBytes;
	}

	/**
	 * 构造一个TLV数据对象
	 * 
	 * @param tagBytes            Tag的字节数组
	 * @param valueBytes          Value的字节数组
	 */
	public BERTLV(byte[] tagBytes, byte[] valueBytes) {
		// The tag is not checked here. A null tagBytes only fails later, in toBERTLVByteArray or
		// getTLVLength.
		this.tagBytes = tagBytes;
		length = valueBytes.length;
		rawEncodedLengthBytes = TlvUtils.makeLength(valueBytes.length);
		this.valueBytes = valueBytes;
	}

	/**
	 * 返回Tag的字节数组，该数组的长度与Tag有关，一般情况下是1或2
	 * 
	 * @return Tag的字节数组
	 */
	public byte[] getTagBytes() {
		// The stored array is returned directly, so changing it changes this object.
		return tagBytes;
	}

	/**
	 * 返回编码后的长度字段
	 * 
	 * @return rawEncodedLengthBytes
	 */
	public byte[] getRawEncodedLengthBytes() {
		return rawEncodedLengthBytes;
	}

	/**
	 * 获取Value的字节表示
	 * 
	 * @return Value的字节表示
	 */
	public byte[] getValueBytes() {
		return valueBytes;
	}

	/**
	 * @return the length of the value
	 */
	public int getLength() {
		return length;
	}

	/**
	 * 返回TLV数据对象的字节表示
	 * 
	 * @return BER-TLV的字节表示
	 */
	public byte[] toBERTLVByteArray() {
		// Capacity is the exact total, so the buffer never grows.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(tagBytes.length
				+ rawEncodedLengthBytes.length + valueBytes.length);
		bos.write(tagBytes, 0, tagBytes.length);
		bos.write(rawEncodedLengthBytes, 0, rawEncodedLengthBytes.length);
		bos.write(valueBytes, 0, valueBytes.length);
		return bos.toByteArray();
	}

	/**
	 * 返回TLV数据对象的字符串表示形式。
	 */
	@Override
	public String toString() {
		return "BER-TLV" + "[" + ByteUtils.byteArray2HexString(tagBytes) + ", "
				+ ByteUtils.byteArray2HexString(rawEncodedLengthBytes) + ")"
				+ ", " + ByteUtils.byteArray2HexString(valueBytes) + "]";
	}

	/**
	 * TLV对象的长度=标签的字节数+长度的字节数+实际的BER-TLV数据部分的长度。
	 */
	public int getTLVLength() {
		// For example, a 2-byte tag, a 1-byte length field and a 10-byte value give 13.
		return tagBytes.length + rawEncodedLengthBytes.length + valueBytes.length;
	}
}
