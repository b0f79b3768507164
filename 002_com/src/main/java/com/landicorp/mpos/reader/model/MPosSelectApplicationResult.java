/*
 * Keeps the chosen application's card number, set once by the constructor and only read
 * afterwards.
 */
package com.landicorp.mpos.reader.model;

/**
 * 应用选择的结果：所选应用的卡号
 */
public class MPosSelectApplicationResult {
	private String pan;

	public MPosSelectApplicationResult(String pan) {
		this.pan = pan;
	}

	public String getPan() {
		return pan;
	}
}
