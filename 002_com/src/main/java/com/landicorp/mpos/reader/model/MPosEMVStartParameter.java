/*
 * Collects the inputs for starting an EMV trade through setters, and nothing is checked. The
 * amounts must already be 12-digit strings, e.g. 12.34 as "000000001234" from
 * MisposUtils.formatPrice, and the date and time must be six digits each.
 */
package com.landicorp.mpos.reader.model;

/**
 * 开始EMV交易的参数：授权金额、其他金额（12位数字）、交易类型、是否强制联机、日期（yyMMdd）、时间（HHmmss）
 */
public class MPosEMVStartParameter {
	private String AuthorizedAmount;
	private String OtherAmount;
	private byte TransactionType;
	/**
	 * Defaults to false until setForceOnline is called.
	 */
	private boolean ForceOnline;
	private String Date;
	private String Time;

	public String getAuthorizedAmount() {
		return AuthorizedAmount;
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		AuthorizedAmount = authorizedAmount;
	}

	public String getOtherAmount() {
		return OtherAmount;
	}

	public void setOtherAmount(String otherAmount) {
		OtherAmount = otherAmount;
	}

	public byte getTransactionType() {
		return TransactionType;
	}

	public void setTransactionType(byte transactionType) {
		TransactionType = transactionType;
	}

	public boolean isForceOnline() {
		return ForceOnline;
	}

	public void setForceOnline(boolean forceOnline) {
		ForceOnline = forceOnline;
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String date) {
		Date = date;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}
}
