/*
 * Stand-in for the terminal's pinpad library com.landicorp.pinpad (a host library, not part of this
 * project), as far as eptapi.pinpad.Pinpad uses it; the simulated pinpad is PinpadDevice.
 */
package com.landicorp.pinpad;

public class KapId {
	public int mRegionId;
	public int mKapNum;

	public KapId(int regionId, int kapNum) {
		mRegionId = regionId;
		mKapNum = kapNum;
	}
}
