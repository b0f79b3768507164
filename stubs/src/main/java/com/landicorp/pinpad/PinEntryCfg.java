/*
 * Stand-in for the terminal's pinpad library com.landicorp.pinpad (a host library, not part of this
 * project), as far as eptapi.pinpad.Pinpad uses it; the simulated pinpad is PinpadDevice.
 */
package com.landicorp.pinpad;

public class PinEntryCfg {
	public byte mMode;
	public KeyHandle mKeyHandle;
	public byte[] mPan;
	public byte[] mLenLimit;
	public int mTimeoutBetweenPinKeys;
	public int mReactionMode;

	public PinEntryCfg(byte mode, KeyHandle keyHandle, byte[] pan, byte[] lenLimit) {
		mMode = mode;
		mKeyHandle = keyHandle;
		mPan = pan;
		mLenLimit = lenLimit;
	}

	public PinEntryCfg(byte mode, KeyHandle keyHandle, byte[] pan, byte[] lenLimit, byte a, byte b,
			int timeoutBetweenPinKeys, int c, int reactionMode) {
		this(mode, keyHandle, pan, lenLimit);
		mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;
		mReactionMode = reactionMode;
	}
}
