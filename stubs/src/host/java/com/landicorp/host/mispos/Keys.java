package com.landicorp.host.mispos;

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
		return hex(tdes(key, new byte[8], true)).substring(0, 8);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
