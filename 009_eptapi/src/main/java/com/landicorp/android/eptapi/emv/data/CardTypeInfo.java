package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The card a transaction runs on and the reader it is in.
 */
public class CardTypeInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	/** card type */
	private int cardType;
	/** 0 contact, 1 contactless */
	private int protocol;
	/** the reader, or null for the terminal's own one; it is not part of the binary form */
	private String deviceName;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "cardType", "protocol" };
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
