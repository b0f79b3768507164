/*
 * Holds the inputs for a contactless qPBOC trade, set field by field and kept as given. The
 * amounts are 12-digit strings, the trade type and online flag single bytes, and the date and time
 * six digits each. Unset strings stay null and unset bytes stay 0.
 */
package com.landicorp.mpos.reader.model;

/**
 * 非接（qPBOC）交易的参数：交易金额、其他金额（12位数字）、交易类型、日期（yyMMdd）、时间（HHmmss）、联机标记
 */
public class MPosQPBOCStartTradeParameter {
	private String TradeAmount;
	private String OtherAmount;
	private byte TradeType;
	private String Date;
	private String Time;
	private byte OnlineFlag;

	public String getTradeAmount() {
		return TradeAmount;
	}

	public void setTradeAmount(String tradeAmount) {
		TradeAmount = tradeAmount;
	}

	public String getOtherAmount() {
		return OtherAmount;
	}

	public void setOtherAmount(String otherAmount) {
		OtherAmount = otherAmount;
	}

	public byte getTradeType() {
		return TradeType;
	}

	public void setTradeType(byte tradeType) {
		TradeType = tradeType;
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

	public byte getOnlineFlag() {
		return OnlineFlag;
	}

	public void setOnlineFlag(byte onlineFlag) {
		OnlineFlag = onlineFlag;
	}
}
