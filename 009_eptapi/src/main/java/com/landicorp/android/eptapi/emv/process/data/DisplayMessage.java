package com.landicorp.android.eptapi.emv.process.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A message the kernel asks the terminal to show.
 */
public class DisplayMessage extends CStruct {
	private static final long serialVersionUID = 1L;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[0];
	}
}
