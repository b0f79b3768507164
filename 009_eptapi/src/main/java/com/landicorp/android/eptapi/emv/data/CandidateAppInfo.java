package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * An application of the card that the terminal also supports.
 */
public class CandidateAppInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	/** application identifier */
	private byte AIDLen;
	private byte[] AID = new byte[16];
	/** application label */
	private byte[] appLabel = new byte[16];
	/** application preferred name */
	private byte[] APN = new byte[16];
	/** 1 when the issuer code table index is given, which makes the preferred name readable */
	private byte issCTIndexFlag;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "AIDLen", "AID", "appLabel", "APN", "issCTIndexFlag" };
	}

	public byte[] getAID() {
		return BytesUtil.subBytes(AID, 0, AIDLen & 0xFF);
	}

	public byte[] getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(byte[] appLabel) {
		setBytes(this.appLabel, appLabel);
	}

	public byte[] getAPN() {
		return APN;
	}

	public void setAPN(byte[] APN) {
		setBytes(this.APN, APN);
	}

	public byte getIssCTIndexFlag() {
		return issCTIndexFlag;
	}
}
