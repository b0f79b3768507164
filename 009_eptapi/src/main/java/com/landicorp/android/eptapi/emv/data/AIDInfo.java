package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An application identifier the terminal supports, with its parameters.
 */
public class AIDInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[0];
	}
}
