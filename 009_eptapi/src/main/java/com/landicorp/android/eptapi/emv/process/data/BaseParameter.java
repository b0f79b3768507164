package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * Base parameters of the kernel.
 */
public class BaseParameter extends CStruct {
	private static final long serialVersionUID = 1L;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[0];
	}
}
