/*
 * Carries the user data kept on the reader. The trace and terminal numbers are public fields that
 * any caller may change, while the reversal bytes are fixed by the constructor and only read.
 */
package com.landicorp.mpos.reader.model;

/**
 * 读卡器保存的用户数据：终端流水号、终端号和冲正数据（无冲正时为空）
 */
public class UserData {
	public String traceNo;
	public String terminalNo;
	private byte[] taximeterData;

	public UserData(String traceNo, String terminalNo, byte[] taximeterData) {
		this.traceNo = traceNo;
		this.terminalNo = terminalNo;
		this.taximeterData = taximeterData;
	}

	public byte[] getTaximeterData() {
		return taximeterData;
	}
}
