/*
 * Stand-in for the 1D barcode encoder of the terminal's native library eptand_jni (a host
 * library, not part of this project), as eptapi.utils.OdCode calls it. For now it only lets the
 * project build: every encoding fails.
 */
package com.landicorp.android.eptapi.utils;

class IODCode {
	private static final int ERROR = -1;

	int create1DCode(String data, int ecType, BytesBuffer buffer) {
		return ERROR;
	}

	int create1DCodeWithExpectedWHBuff(BytesBuffer buffer, int ecType, int codeWidth, int expectedWidth,
			int expectedHeight, String data) {
		return ERROR;
	}

	int create1DCodeWithExpectedWHFile(String filePath, int ecType, int codeWidth, int expectedWidth,
			int expectedHeight, String data) {
		return ERROR;
	}
}
