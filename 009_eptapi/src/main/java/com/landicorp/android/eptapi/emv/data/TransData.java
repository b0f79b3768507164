package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * Results of the card and kernel that the online message and the script upload carry.
 */
public class TransData extends CStruct {
	private static final long serialVersionUID = 1L;

	/** terminal verification results */
	private byte[] TVR = new byte[5];
	/** transaction status information */
	private byte[] TSI = new byte[2];
	/** application cryptogram */
	private byte[] AC = new byte[8];
	/** non-zero when the card gave a cryptogram information data */
	private byte CIDFlag;
	/** cryptogram information data */
	private byte CID;
	/** issuer application data, null when the card gave none */
	private byte issAppDtLen;
	private byte[] issAppDt = new byte[32];
	/** unpredictable number */
	private byte[] unpreNumber = new byte[4];
	/** application transaction counter */
	private byte[] ATC = new byte[2];
	/** application interchange profile */
	private byte[] AIP = new byte[2];
	/** cardholder verification method results */
	private byte[] CVMR = new byte[3];
	/** authorisation response code */
	private byte[] ARC = new byte[2];
	/** number of issuer script results */
	private byte numIssSrptRslt;
	/** issuer script results, 5 bytes each */
	private byte[] issSrptRslt = new byte[50];

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "TVR", "TSI", "AC", "CIDFlag", "CID", "issAppDtLen", "issAppDt", "unpreNumber", "ATC", "AIP", "CVMR", "ARC", "numIssSrptRslt", "issSrptRslt" };
	}

	public byte[] getTVR() {
		return TVR;
	}

	public byte[] getTSI() {
		return TSI;
	}

	public byte[] getAC() {
		return AC;
	}

	public byte getCIDFlag() {
		return CIDFlag;
	}

	public byte getCID() {
		return CID;
	}

	public byte[] getIssAppDt() {
		return issAppDtLen == 0 ? null : BytesUtil.subBytes(issAppDt, 0, issAppDtLen & 0xFF);
	}

	public byte[] getUnpreNumber() {
		return unpreNumber;
	}

	public byte[] getATC() {
		return ATC;
	}

	public byte[] getAIP() {
		return AIP;
	}

	public byte[] getCVMR() {
		return CVMR;
	}

	public byte[] getARC() {
		return ARC;
	}

	public byte getNumIssSrptRslt() {
		return numIssSrptRslt;
	}

	public byte[] getIssSrptRslt() {
		return BytesUtil.subBytes(issSrptRslt, 0, 5 * numIssSrptRslt);
	}
}
