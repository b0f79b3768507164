/*
 * Holds the inputs for a MAC calculation, set through setters and kept as given. The data array is
 * stored by reference, not copied.
 */
package com.landicorp.mpos.reader.model;

/**
 * 计算MAC的输入：MAC密钥索引和参与计算的数据
 */
public class MPocCalculateMacDataIn {
	private byte MacKeyIndex;
	private byte[] MacDataIn;

	public byte getMacKeyIndex() {
		return MacKeyIndex;
	}

	public void setMacKeyIndex(byte macKeyIndex) {
		MacKeyIndex = macKeyIndex;
	}

	public byte[] getMacDataIn() {
		return MacDataIn;
	}

	public void setMacDataIn(byte[] macDataIn) {
		MacDataIn = macDataIn;
	}
}
