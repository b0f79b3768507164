/*
 * Holds the result of reading one card, whatever its kind. Reader code fills the fields through
 * setters and the caller reads them back. The track, expiry and sequence fields are strings, and
 * the field 55 data and PIN block are byte arrays. Getters return the stored objects, not copies,
 * and an unset field stays null.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.reader.BasicReaderListeners;

/**
 * 读卡结果：卡号、磁道数据、有效期、卡类型、IC卡序列号、55域数据和PIN密文
 */
public class MposCardInfo {
	private String Account;
	private String Track1Data;
	private String Track2Data;
	private String Track3Data;
	private String CardExpDate;
	/**
	 * The kind of card, as the enum of BasicReaderListeners.
	 */
	private BasicReaderListeners.CardType CardType;
	private String IcCardSeqNumber;
	private byte[] IcTag55Data;
	private byte[] EncrypPin;

	public String getAccount() {
		return Account;
	}

	public void setAccount(String account) {
		Account = account;
	}

	public void setTrack1Data(String track1Data) {
		Track1Data = track1Data;
	}

	public String getTrack2Data() {
		return Track2Data;
	}

	public void setTrack2Data(String track2Data) {
		Track2Data = track2Data;
	}

	public void setTrack3Data(String track3Data) {
		Track3Data = track3Data;
	}

	public String getCardExpDate() {
		return CardExpDate;
	}

	public void setCardExpDate(String cardExpDate) {
		CardExpDate = cardExpDate;
	}

	public BasicReaderListeners.CardType getCardType() {
		return CardType;
	}

	public void setCardType(BasicReaderListeners.CardType cardType) {
		CardType = cardType;
	}

	public String getIcCardSeqNumber() {
		return IcCardSeqNumber;
	}

	public void setIcCardSeqNumber(String icCardSeqNumber) {
		IcCardSeqNumber = icCardSeqNumber;
	}

	public byte[] getIcTag55Data() {
		return IcTag55Data;
	}

	public void setIcTag55Data(byte[] icTag55Data) {
		IcTag55Data = icTag55Data;
	}

	public byte[] getEncrypPin() {
		return EncrypPin;
	}

	public void setEncrypPin(byte[] encrypPin) {
		EncrypPin = encrypPin;
	}
}
