/*
 * Stand-in for the modem driver of the terminal's native library eptand_jni (a host library,
 * not part of this project), as eptapi.device.Modem calls it. For now it only lets the project
 * build: no modem is found.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;

class IModem {
	private static final int ERROR = -1;

	/**
	 * An open modem device; the driver calls take its value.
	 */
	static class DeviceHandle {
		private int error = ERROR;
		private int value = -1;

		static DeviceHandle open(String deviceName) {
			return new DeviceHandle();
		}

		int getError() {
			return error;
		}

		int getValue() {
			return value;
		}

		void close() {
		}
	}

	int initDial(int handle, int bps, int par, int dbs) {
		return ERROR;
	}

	int initSdlc(int handle, int bps, int sdlcAD, int sst) {
		return ERROR;
	}

	int dial(int handle, String atCmd) {
		return ERROR;
	}

	int getLineStatus(int handle, BytesBuffer sts) {
		return ERROR;
	}

	int ringDetect(int handle) {
		return ERROR;
	}

	int answer(int handle, int bps, BytesBuffer sts) {
		return ERROR;
	}

	int dialOff(int handle) {
		return ERROR;
	}

	int clearInputBuffer(int handle) {
		return ERROR;
	}

	boolean isInputBufferEmpty(int handle) {
		return true;
	}

	int ioctl(int handle, int cmd, String str) {
		return ERROR;
	}

	int write(int handle, int timeout, byte[] data) {
		return ERROR;
	}

	int read(int handle, int timeout, byte[] data, int offset, int len) {
		return ERROR;
	}
}
