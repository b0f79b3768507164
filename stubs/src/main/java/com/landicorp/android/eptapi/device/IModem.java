/*
 * Stand-in for the modem driver of the terminal's native library eptand_jni (a host library,
 * not part of this project), as eptapi.device.Modem calls it: the JNI declarations only. On the
 * host the Robolectric shadow com.landicorp.host.ShadowIModem simulates the modem behind them.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;

class IModem {
	/**
	 * An open modem device; the driver calls take its value.
	 */
	static class DeviceHandle {
		private int error;
		private int value;

		static native DeviceHandle open(String deviceName);

		int getError() {
			return error;
		}

		int getValue() {
			return value;
		}

		native void close();
	}

	native int initDial(int handle, int bps, int par, int dbs);

	native int initSdlc(int handle, int bps, int sdlcAD, int sst);

	native int dial(int handle, String atCmd);

	native int getLineStatus(int handle, BytesBuffer sts);

	native int ringDetect(int handle);

	native int answer(int handle, int bps, BytesBuffer sts);

	native int dialOff(int handle);

	native int clearInputBuffer(int handle);

	native boolean isInputBufferEmpty(int handle);

	native int ioctl(int handle, int cmd, String str);

	native int write(int handle, int timeout, byte[] data);

	native int read(int handle, int timeout, byte[] data, int offset, int len);
}
