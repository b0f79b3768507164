/*
 * Holds the card's decision and the field 55 data after the EMV flow continues. Both are fixed by
 * the constructor, and getDol returns the same array that was passed in.
 */
package com.landicorp.mpos.reader.model;

/**
 * EMV继续交易的结果：卡片的决定和上送后台的IC卡数据（55域）
 */
public class MPosEMVContinueTradeResult {

	/**
	 * It has one constant.
	 */
	public static enum EMVContinueTradeOption {
		/** 请求联机 */
		ONLINE_REQUEST
	}

	private EMVContinueTradeOption option;
	private byte[] dol;

	public MPosEMVContinueTradeResult(EMVContinueTradeOption option, byte[] dol) {
		this.option = option;
		this.dol = dol;
	}

	public EMVContinueTradeOption getOption() {
		return option;
	}

	public byte[] getDol() {
		return dol;
	}
}
