/*
 * Holds the inputs for encrypting a clear PIN: the key index byte, the PIN as text and the card
 * number. The setters store each value as given, and nothing is checked or converted.
 */
package com.landicorp.mpos.reader.model;

/**
 * 明文PIN加密的输入：PIN密钥索引、PIN的ASCII字符串、卡号
 */
public class EncryptPinData {
	private byte PinKeyIndex;
	private String PinData;
	private String CardNO;

	public byte getPinKeyIndex() {
		return PinKeyIndex;
	}

	public void setPinKeyIndex(byte pinKeyIndex) {
		PinKeyIndex = pinKeyIndex;
	}

	public String getPinData() {
		return PinData;
	}

	public void setPinData(String pinData) {
		PinData = pinData;
	}

	public String getCardNO() {
		return CardNO;
	}

	public void setCardNO(String cardNO) {
		CardNO = cardNO;
	}
}
