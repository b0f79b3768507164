package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * Parameters of the selected application that the kernel needs to run it.
 */
public class AppInitData extends CStruct {
	private static final long serialVersionUID = 1L;

	/** default DDOL */
	private byte ddolLen;
	private byte[] ddol = new byte[252];
	/** terminal application version number */
	private byte[] appVersion = new byte[2];
	/** target percentage for random selection */
	private byte[] percent = new byte[1];
	/** maximum target percentage for random selection */
	private byte[] maxPercent = new byte[1];
	/** threshold for random selection, decimal digits */
	private byte[] lmt = new byte[13];
	/** terminal floor limit */
	private byte[] floorLimit = new byte[13];
	/** terminal action code - default */
	private byte[] TACDefault = new byte[5];
	/** terminal action code - denial */
	private byte[] TACDenial = new byte[5];
	/** terminal action code - online */
	private byte[] TACOnline = new byte[5];
	/** default TDOL */
	private byte tdolLen;
	private byte[] tdol = new byte[252];
	/** transaction category code */
	private byte transactionCategoryCode;
	/** which terminal risk management checks run */
	private byte riskManageCheckFlag;
	/** merchant identifier, GBK */
	private byte[] merchantID = new byte[16];
	/** merchant name and location, GBK */
	private byte[] merchantNameAndLocation = new byte[41];
	/** terminal identification, GBK */
	private byte[] terminalID = new byte[9];

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "ddolLen", "ddol", "appVersion", "percent", "maxPercent", "lmt", "floorLimit", "TACDefault", "TACDenial", "TACOnline", "tdolLen", "tdol", "transactionCategoryCode", "riskManageCheckFlag", "merchantID", "merchantNameAndLocation", "terminalID" };
	}

	public void setDDOL(byte[] ddol) {
		ddolLen = (byte) Math.min(ddol.length, this.ddol.length);
		setBytes(this.ddol, ddol);
	}

	public void setAppVersion(byte[] appVersion) {
		setBytes(this.appVersion, appVersion);
	}

	public void setPercent(byte[] percent) {
		setBytes(this.percent, percent);
	}

	public void setMaxPercent(byte[] maxPercent) {
		setBytes(this.maxPercent, maxPercent);
	}

	public void setLmt(byte[] lmt) {
		setBytes(this.lmt, lmt);
	}

	public void setFloorLimit(byte[] floorLimit) {
		setBytes(this.floorLimit, floorLimit);
	}

	public void setTACDefault(byte[] TACDefault) {
		setBytes(this.TACDefault, TACDefault);
	}

	public void setTACDenial(byte[] TACDenial) {
		setBytes(this.TACDenial, TACDenial);
	}

	public void setTACOnline(byte[] TACOnline) {
		setBytes(this.TACOnline, TACOnline);
	}

	public void setTDOL(byte[] tdol) {
		tdolLen = (byte) Math.min(tdol.length, this.tdol.length);
		setBytes(this.tdol, tdol);
	}

	public void setTransactionCategoryCode(byte transactionCategoryCode) {
		this.transactionCategoryCode = transactionCategoryCode;
	}

	public void setRiskManageCheckFlag(byte riskManageCheckFlag) {
		this.riskManageCheckFlag = riskManageCheckFlag;
	}

	public void setMerchantID(byte[] merchantID) {
		setBytes(this.merchantID, merchantID);
	}

	public void setMerchantNameAndLocation(byte[] merchantNameAndLocation) {
		setBytes(this.merchantNameAndLocation, merchantNameAndLocation);
	}

	public void setTerminalID(byte[] terminalID) {
		setBytes(this.terminalID, terminalID);
	}
}
