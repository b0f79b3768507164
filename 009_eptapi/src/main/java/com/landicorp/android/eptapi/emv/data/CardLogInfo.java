package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * Where an application of the card keeps its transaction log.
 */
public class CardLogInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	/** application identifier */
	private byte AIDLen;
	private byte[] AID = new byte[16];
	/** short file identifier of the log file */
	private byte SFI;
	/** number of log records */
	private byte logNum;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "AIDLen", "AID", "SFI", "logNum" };
	}

	public byte[] getAID() {
		return BytesUtil.subBytes(AID, 0, AIDLen & 0xFF);
	}

	public byte getSFI() {
		return SFI;
	}

	public int getLogNum() {
		return logNum & 0xFF;
	}
}
