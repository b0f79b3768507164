package com.landicorp.android.eptapi.algorithm;

/**
 * RSA公钥
 */
public class RSAPublicKey {
	/**
	 * RSA模数
	 */
	byte[] modulus;
	/**
	 * 公钥指数
	 */
	byte[] exponent;
	/**
	 * 模数位数
	 */
	int bits;

	public RSAPublicKey() {
		// These lengths must equal the private key's arrays, because obtainPublicKey copies that
		// full length into them.
		modulus = new byte[Algorithm.EM_MAX_RSA_MODULUS_BITS];
		exponent = new byte[Algorithm.EM_MAX_RSA_MODULUS_BITS];
	}

	/**
	 * 获取模数位数
	 * @return 模数位数
	 */
	public int getBits() {
		return bits;
	}

	/**
	 * 获取RSA模数
	 * @return RSA模数
	 */
	public byte[] getModulus() {
		return modulus;
	}

	/**
	 * 获取公钥指数
	 * @return 公钥指数
	 */
	public byte[] getExponent() {
		return exponent;
	}
}
