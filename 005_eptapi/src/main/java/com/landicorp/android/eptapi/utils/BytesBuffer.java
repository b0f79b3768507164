package com.landicorp.android.eptapi.utils;

/**
 * Holder of a byte array that a call fills in. Its data is null until set.
 */
public class BytesBuffer {
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Upper-case hex of the data, "" when there is none.
	 */
	public String toHexString() {
		return data == null ? "" : BytesUtil.bytes2HexString(data);
	}

	/**
	 * True when the bytes of part stand together somewhere in the data.
	 */
	public boolean contains(byte[] part) {
		if (data == null || part == null) {
			return false;
		}
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new buffer with len bytes from offset, as BytesUtil.subBytes cuts them.
	 */
	public BytesBuffer subBytes(int offset, int len) {
		BytesBuffer buffer = new BytesBuffer();
		buffer.setData(BytesUtil.subBytes(data, offset, len));
		return buffer;
	}
}
