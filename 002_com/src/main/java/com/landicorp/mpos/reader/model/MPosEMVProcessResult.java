/*
 * Read-only result of EMV pre-processing. The constructor sets the card number, track 2 equivalent
 * data, card sequence number and expiry, and the getters only return them unchanged.
 */
package com.landicorp.mpos.reader.model;

/**
 * EMV交易预处理的结果：卡号、二磁道等效数据、卡序列号、有效期（YYMM）
 */
public class MPosEMVProcessResult {
	private String pan;
	private String track2;
	private String panSerial;
	private String expireData;

	public MPosEMVProcessResult(String pan, String track2, String panSerial, String expireData) {
		this.pan = pan;
		this.track2 = track2;
		this.panSerial = panSerial;
		this.expireData = expireData;
	}

	public String getPan() {
		return pan;
	}

	public String getTrack2() {
		return track2;
	}

	public String getPanSerial() {
		return panSerial;
	}

	public String getExpireData() {
		return expireData;
	}
}
