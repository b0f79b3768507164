package com.landicorp.android.eptapi.emv.process.data;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The curve parameters that go with an SM public key.
 */
public class GroupParameter extends CStruct {
	private static final long serialVersionUID = 1L;

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[0];
	}

	/**
	 * Adds the binary form to the request as one byte array.
	 */
	public void writeToParcel(Parcel data) {
		data.writeByteArray(toBinary());
	}
}
