package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The amounts, type and time of the transaction to start.
 */
public class StartAppData extends CStruct {
	private static final long serialVersionUID = 1L;

	/** transaction type */
	private byte transType;
	/** amount, authorised */
	private int authAmount;
	/** amount, other */
	private int otherAmount;
	/** transaction date, YYMMDD */
	private byte[] date = new byte[3];
	/** transaction time, HHMMSS */
	private byte[] time = new byte[3];

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "transType", "authAmount", "otherAmount", "date", "time" };
	}

	public void setTransType(byte transType) {
		this.transType = transType;
	}

	public void setAuthAmount(int authAmount) {
		this.authAmount = authAmount;
	}

	public void setOtherAmount(int otherAmount) {
		this.otherAmount = otherAmount;
	}

	public void setDate(byte[] date) {
		setBytes(this.date, date);
	}

	public void setTime(byte[] time) {
		setBytes(this.time, time);
	}
}
