package com.landicorp.android.eptapi.algorithm;

/**
 * RSA私钥
 */
public class RSAPrivateKey {
	/**
	 * RSA模数
	 */
	byte[] modulus;
	/**
	 * 公钥指数
	 */
	byte[] pubExp;
	/**
	 * 私钥指数
	 */
	byte[] exponent;
	/**
	 * 质数模数
	 */
	byte[][] prime;
	/**
	 * 质数模数指数
	 */
	byte[][] prmExp;
	/**
	 * 系数
	 */
	byte[] coefficient;
	/**
	 * 模数位数
	 */
	int bits;

	/**
	 * Buffers are preallocated at maximum size. For example, each prime is EM_MAX_RSA_PRIME_LEN =
	 * (1024 + 7) / 8 = 128 bytes. bits stays 0 until something sets it.
	 */
	public RSAPrivateKey() {
		modulus = new byte[Algorithm.EM_MAX_RSA_MODULUS_BITS];
		pubExp = new byte[Algorithm.EM_MAX_RSA_MODULUS_BITS];
		exponent = new byte[Algorithm.EM_MAX_RSA_MODULUS_BITS];
		prime = new byte[2][Algorithm.EM_MAX_RSA_PRIME_LEN];
		prmExp = new byte[2][Algorithm.EM_MAX_RSA_PRIME_LEN];
		coefficient = new byte[Algorithm.EM_MAX_RSA_PRIME_LEN];
	}

	/**
	 * 获取模数位数
	 * @return RSA模数位数
	 */
	public int getBits() {
		return bits;
	}

	/**
	 * 获取RSA模数
	 * @return RSA模数
	 */
	public byte[] getModulus() {
		// The getters return the internal arrays, not copies, so writing to a returned array
		// changes this key.
		return modulus;
	}

	/**
	 * 获取公钥指数
	 * @return 公钥指数
	 */
	public byte[] getPublicExponent() {
		return pubExp;
	}

	/**
	 * 获取私钥指数
	 * @return 私钥指数
	 */
	public byte[] getExponent() {
		return exponent;
	}

	/**
	 * 获取质数模数
	 * @return 质数模数
	 */
	public byte[][] getPrime() {
		return prime;
	}

	/**
	 * 获取质数模数指数
	 * @return 质数模数指数
	 */
	public byte[][] getPrimeExponent() {
		return prmExp;
	}

	/**
	 * 获取系数
	 * @return 系数
	 */
	public byte[] getCoefficient() {
		return coefficient;
	}

	/**
	 * 获取RSA公钥
	 * @return RSA公钥
	 */
	public RSAPublicKey obtainPublicKey() {
		// The public key gets its own copies of modulus and pubExp. Copying
		// EM_MAX_RSA_MODULUS_BITS entries relies on both classes sizing these arrays identically.
		RSAPublicKey pubKey = new RSAPublicKey();
		pubKey.bits = bits;
		System.arraycopy(modulus, 0, pubKey.modulus, 0,
				Algorithm.EM_MAX_RSA_MODULUS_BITS);
		System.arraycopy(pubExp, 0, pubKey.exponent, 0,
				Algorithm.EM_MAX_RSA_MODULUS_BITS);
		return pubKey;
	}
}
