/*
 * Holds the inputs for PIN entry on the reader's keypad, which
 * MposLibUtils.createMPosInputPinDataIn fills in one call. Each value is stored as given.
 */
package com.landicorp.mpos.reader.model;

/**
 * 读卡器键盘输入PIN的参数：PIN块格式、PIN密钥索引、超时（秒）、金额（6字节BCD）、卡号
 */
public class MPosInputPinDataIn {
	private byte PinMode;
	private byte PinKeyIndex;
	private byte Timeout;
	/**
	 * Six BCD bytes of cents: StringUtil.hexStringToBytes("000000001234") gives 00 00 00 00 12 34,
	 * which MisposUtils.resolvePrice reads back as "12.34".
	 */
	private byte[] Amount;
	private String Pan;

	public byte getPinMode() {
		return PinMode;
	}

	public void setPinMode(byte pinMode) {
		PinMode = pinMode;
	}

	public byte getPinKeyIndex() {
		return PinKeyIndex;
	}

	public void setPinKeyIndex(byte pinKeyIndex) {
		PinKeyIndex = pinKeyIndex;
	}

	public byte getTimeout() {
		return Timeout;
	}

	public void setTimeout(byte timeout) {
		Timeout = timeout;
	}

	public byte[] getAmount() {
		return Amount;
	}

	public void setAmount(byte[] amount) {
		Amount = amount;
	}

	public String getPan() {
		return Pan;
	}

	public void setPan(String pan) {
		Pan = pan;
	}
}
