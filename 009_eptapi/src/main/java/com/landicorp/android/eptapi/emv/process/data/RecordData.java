package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A record of the card that the kernel read.
 */
public class RecordData extends CStruct {
	private static final long serialVersionUID = 1L;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[0];
	}
}
