package com.landicorp.host.mispos;

import com.landicorp.android.m35class.ByteUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key helpers of the misPOS stand-ins: double-length 3DES and check values (the first 4 bytes of
 * zeros encrypted), with the JDK's crypto.
 */
class Keys {

	static byte[] tdes(byte[] key, byte[] data, boolean encrypt) {
		try {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String checkValue(byte[] key) {
		return ByteUtils.byteArray2HexString(tdes(key, new byte[8], true)).substring(0, 8);
	}
}
