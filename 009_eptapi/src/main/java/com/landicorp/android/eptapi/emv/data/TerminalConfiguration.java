/*
 * Holds the terminal's type, its capability bytes and one byte per EMV function as the members of
 * a CStruct. Callers fill it through the setters. getDeclaredMemberNames lists the members by name
 * in the order the fields are declared.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * What the terminal can do and which EMV functions it supports, 1 for yes.
 */
public class TerminalConfiguration extends CStruct {
	private static final long serialVersionUID = 1L;

	/** terminal type */
	private byte tmType;
	/** terminal capabilities */
	private byte[] tmCap = new byte[3];
	/** additional terminal capabilities */
	private byte[] tmCapAd = new byte[5];
	/** PSE selection */
	private byte supPSESelect;
	/** cardholder confirmation of the application */
	private byte supAppConfirm;
	/** candidates shown in priority order */
	private byte supAppDispOrder;
	/** several languages */
	private byte supMulLang;
	/** issuer certificate revocation check */
	private byte supIssCertCheck;
	/** default DDOL */
	private byte supDDOLFlag;
	/** PIN bypass */
	private byte supBypassPIN;
	/** floor limit check */
	private byte supFlrLmtCheck;
	/** random transaction selection */
	private byte supRndOnlineSlt;
	/** velocity check */
	private byte supVeloCheck;
	/** transaction log */
	private byte supTransLog;
	/** terminal risk management */
	private byte tmRmCheckFlag;
	/** terminal action codes */
	private byte supTmActionCode;
	/** forced online */
	private byte supForceOnline;
	/** forced acceptance */
	private byte supForceAccept;
	/** advices */
	private byte supAdvice;
	/** voice referral by the card */
	private byte supCardVoiceRef;
	/** batch data capture */
	private byte supBatchCollect;
	/** online data capture */
	private byte supOnlineCollect;
	/** default TDOL */
	private byte supTDOLFlag;
	/** POS entry mode */
	private byte[] POSEntryMode = new byte[3];

	@Override
	protected String[] getDeclaredMemberNames() {
		// The names must match the field names exactly and keep their declared order. A field
		// added to the class belongs to the struct only once its name is added here. For
		// comparison, CardTypeInfo leaves deviceName out of its list, and its comment says that
		// field is not part of the binary form.
		return new String[] { "tmType", "tmCap", "tmCapAd", "supPSESelect", "supAppConfirm", "supAppDispOrder", "supMulLang", "supIssCertCheck", "supDDOLFlag", "supBypassPIN", "supFlrLmtCheck", "supRndOnlineSlt", "supVeloCheck", "supTransLog", "tmRmCheckFlag", "supTmActionCode", "supForceOnline", "supForceAccept", "supAdvice", "supCardVoiceRef", "supBatchCollect", "supOnlineCollect", "supTDOLFlag", "POSEntryMode" };
	}

	public byte getTmType() {
		return tmType;
	}

	public void setTmType(byte tmType) {
		this.tmType = tmType;
	}

	/**
	 * setBytes gets the existing 3-byte array and the field is never reassigned, so tmCap stays
	 * the same array of 3 bytes whatever is passed in.
	 */
	public void setTmCap(byte[] tmCap) {
		setBytes(this.tmCap, tmCap);
	}

	/**
	 * This is the same pattern as setTmCap, using the 5-byte tmCapAd array.
	 */
	public void setTmCapAd(byte[] tmCapAd) {
		setBytes(this.tmCapAd, tmCapAd);
	}

	/**
	 * This setter and the flag setters below it store the byte as given, with no check. By the
	 * class comment, 1 means yes, but any other value is stored as well.
	 */
	public void setSupPSESelect(byte supPSESelect) {
		this.supPSESelect = supPSESelect;
	}

	public void setSupAppConfirm(byte supAppConfirm) {
		this.supAppConfirm = supAppConfirm;
	}

	public void setSupAppDispOrder(byte supAppDispOrder) {
		this.supAppDispOrder = supAppDispOrder;
	}

	public void setSupMulLang(byte supMulLang) {
		this.supMulLang = supMulLang;
	}

	public void setSupIssCertCheck(byte supIssCertCheck) {
		this.supIssCertCheck = supIssCertCheck;
	}

	public void setSupDDOLFlag(byte supDDOLFlag) {
		this.supDDOLFlag = supDDOLFlag;
	}

	public void setSupBypassPIN(byte supBypassPIN) {
		this.supBypassPIN = supBypassPIN;
	}

	public void setSupFlrLmtCheck(byte supFlrLmtCheck) {
		this.supFlrLmtCheck = supFlrLmtCheck;
	}

	public void setSupRndOnlineSlt(byte supRndOnlineSlt) {
		this.supRndOnlineSlt = supRndOnlineSlt;
	}

	public void setSupVeloCheck(byte supVeloCheck) {
		this.supVeloCheck = supVeloCheck;
	}

	public void setSupTransLog(byte supTransLog) {
		this.supTransLog = supTransLog;
	}

	/**
	 * tmRmCheckFlag sits in the member list between supTransLog and supTmActionCode. Its place
	 * there, not its name, sets where it falls in the struct.
	 */
	public void setTmRmCheckFlag(byte tmRmCheckFlag) {
		this.tmRmCheckFlag = tmRmCheckFlag;
	}

	public void setSupTmActionCode(byte supTmActionCode) {
		this.supTmActionCode = supTmActionCode;
	}

	public void setSupForceOnline(byte supForceOnline) {
		this.supForceOnline = supForceOnline;
	}

	public void setSupForceAccept(byte supForceAccept) {
		this.supForceAccept = supForceAccept;
	}

	public void setSupAdvice(byte supAdvice) {
		this.supAdvice = supAdvice;
	}

	public void setSupCardVoiceRef(byte supCardVoiceRef) {
		this.supCardVoiceRef = supCardVoiceRef;
	}

	public void setSupBatchCollect(byte supBatchCollect) {
		this.supBatchCollect = supBatchCollect;
	}

	public void setSupOnlineCollect(byte supOnlineCollect) {
		this.supOnlineCollect = supOnlineCollect;
	}

	public void setSupTDOLFlag(byte supTDOLFlag) {
		this.supTDOLFlag = supTDOLFlag;
	}

	/**
	 * POSEntryMode is the last member named. Like tmCap, it is filled in place, so the field stays
	 * the 3-byte array that the struct declares.
	 */
	public void setPOSEntryMode(byte[] POSEntryMode) {
		setBytes(this.POSEntryMode, POSEntryMode);
	}
}
