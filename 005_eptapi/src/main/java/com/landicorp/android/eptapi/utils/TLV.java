package com.landicorp.android.eptapi.utils;

/**
 * One EMV data object: a tag, given in hex such as "9F02", and its value bytes.
 */
public class TLV {
	private String tag;
	private byte[] value;

	public TLV(String tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public byte[] getBytesValue() {
		return value;
	}
}
