/*
 * Stand-in for the terminal's pinpad library com.landicorp.pinpad (a host library, not part of this
 * project), as far as eptapi.pinpad.Pinpad uses it; the simulated pinpad is PinpadDevice.
 */
package com.landicorp.pinpad;

public class KeyCfg {
	public byte mKeyUsage;
	public char mKeyAlgorithm;
	public char mModeOfUse;
	public byte mVersionNumber;
	public byte mExportability;

	public KeyCfg() {
	}

	public KeyCfg(byte keyUsage, char keyAlgorithm, char modeOfUse, byte versionNumber, byte exportability) {
		mKeyUsage = keyUsage;
		mKeyAlgorithm = keyAlgorithm;
		mModeOfUse = modeOfUse;
		mVersionNumber = versionNumber;
		mExportability = exportability;
	}
}
