package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * What the kernel needs to start a transaction.
 */
public class StartEmvParameter extends CStruct {
	private static final long serialVersionUID = 1L;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[0];
	}
}
