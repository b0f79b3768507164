/*
 * Stand-in for the terminal's pinpad library com.landicorp.pinpad (a host library, not part of this
 * project), as far as eptapi.pinpad.Pinpad uses it. For now it only lets the project build.
 */
package com.landicorp.pinpad;

/**
 * No pinpad is reached yet: openDevice finds none, so Pinpad.open fails.
 */
public class PinpadDevice {
	private static final int ERROR = -1;

	public static PinpadDevice openDevice(String name) {
		return null;
	}

	public void closeDevice() {
	}

	public int getKapInfo(KapId kapId, KapInfo info) {
		return ERROR;
	}

	public int createKap(KapId kapId, String name, byte[] data) {
		return ERROR;
	}

	public int formatKap(KapId kapId, byte[] data) {
		return ERROR;
	}

	public int switchKapToWorkMode(KapId kapId) {
		return ERROR;
	}

	public int getKapMode(KapId kapId, IntWraper mode) {
		return ERROR;
	}

	public int startPinEntry(PinEntryEventListener listener, PinEntryCfg cfg) {
		return ERROR;
	}

	public int injectPinEntryFuncKey(int key) {
		return ERROR;
	}

	public int cancelPinEntry(char reason) {
		return ERROR;
	}

	public int macInit(MacMode mode, byte[] iv, char keyType, KeyHandle key) {
		return ERROR;
	}

	public int macLoadData(byte[] data) {
		return ERROR;
	}

	public int macGenerate(byte[] mac) {
		return ERROR;
	}

	public int getKcv(KeyHandle key, byte[] kcv) {
		return ERROR;
	}

	public int encryptMagTrackData(KeyHandle key, char type, boolean routeEnc, byte[] in, IntWraper outLen,
			byte[] out) {
		return ERROR;
	}

	public int calculateDes(KeyHandle key, DesMode mode, byte[] iv, byte[] in, IntWraper outLen, byte[] out) {
		return ERROR;
	}

	public int resetPinpad(PinpadCfg cfg) {
		return ERROR;
	}

	public int loadPlainTextKey(KeyHandle key, KeyCfg cfg, byte[] value) {
		return ERROR;
	}

	public int loadEncKey(KeyHandle encKey, KeyHandle key, int format, KeyCfg cfg, byte[] value) {
		return ERROR;
	}

	public int generateKey(char type, KeyHandle mainKey, byte[] random, KeyCfg cfg, KeyHandle key, byte[] a,
			byte[] b) {
		return ERROR;
	}

	public int checkKey(KeyHandle key, BooleanWraper exists, KeyInfo info) {
		return ERROR;
	}

	public int deleteKey(KeyHandle key) {
		return ERROR;
	}

	public int getPinpadInfo(PinpadInfo info) {
		return ERROR;
	}

	public int setPinpadSerialNum(byte[] serialNum) {
		return ERROR;
	}

	public int getRandom(int len, byte[] out) {
		return ERROR;
	}

	public int dispPinpad(int line, String text) {
		return ERROR;
	}

	public int getTusn(int type, byte[] data, TusnInfo info) {
		return ERROR;
	}
}
