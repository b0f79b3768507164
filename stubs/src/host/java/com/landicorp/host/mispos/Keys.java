package com.landicorp.host.mispos;

import com.landicorp.android.m35class.ByteUtils;
import com.landicorp.host.link.MposReader;

import java.security.GeneralSecurityException;

/**
 * Key helpers of the misPOS stand-ins, over the mPOS reader stand-in's 3DES and check value:
 * double-length keys, check values as the hex of their first 4 bytes.
 */
class Keys {

	static byte[] tdes(byte[] key, byte[] data, boolean encrypt) {
		try {
			return MposReader.des(key, data, encrypt);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String checkValue(byte[] key) {
		try {
			return ByteUtils.byteArray2HexString(MposReader.kcv(key)).substring(0, 8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
