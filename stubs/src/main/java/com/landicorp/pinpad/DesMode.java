/*
 * Stand-in for the terminal's pinpad library com.landicorp.pinpad (a host library, not part of this
 * project), as far as eptapi.pinpad.Pinpad uses it; the simulated pinpad is PinpadDevice.
 */
package com.landicorp.pinpad;

public class DesMode {
	public byte mOperation;
	public byte mChainMode;

	public DesMode(byte operation, byte chainMode) {
		mOperation = operation;
		mChainMode = chainMode;
	}
}
