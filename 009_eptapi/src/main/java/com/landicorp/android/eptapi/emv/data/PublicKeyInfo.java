package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A certification authority public key, named by its RID and index.
 */
public class PublicKeyInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	/** registered application provider identifier */
	private byte[] rid = new byte[5];
	/** key index */
	private byte index;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] { "rid", "index" };
	}

	public byte[] getRid() {
		return rid;
	}

	public void setRid(byte[] rid) {
		setBytes(this.rid, rid);
	}

	public byte getIndex() {
		return index;
	}

	public void setIndex(byte index) {
		this.index = index;
	}
}
