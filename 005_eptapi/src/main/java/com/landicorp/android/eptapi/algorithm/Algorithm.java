/*
 * Static front end for cryptographic operations: random numbers, TDES, MAC, AES, RSA,
 * SHA-1/256/512, SMS4, SM3 and SM2. Each method checks its inputs with Precondition, then returns
 * IAlgorithm's int result unchanged. Results come back through the BytesBuffer arguments. The mode
 * constants occupy separate bit fields: direction or algorithm in the low byte, chaining or
 * padding in the second byte. The RSA size constants set the fixed array sizes that RSAPrivateKey
 * and RSAPublicKey use.
 */
package com.landicorp.android.eptapi.algorithm;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

/**
 * <b>功能描述：</b>该类提供各种加密算法。
 * 
 */

public class Algorithm {
	/**
	 * Private so the class is only used through its static methods.
	 */
	private Algorithm() {

	}

	public final static int EM_RSA_EXP_3 = 3; //!< 3 code for public exponent
	/**
	 * The SM2 IDA below is sixteen bytes, so it does not depend on this exponent.
	 */
	public final static int EM_RSA_EXP_10001 = 0x10001; //!< 0x10001 code for
														// public exponent

	public final static int EM_MIN_RSA_MODULUS_BITS = 508; //!< The Min bits of
															// RSA modulus.

	public final static int EM_MAX_RSA_MODULUS_BITS = 2048; //!< The Max bits
															// of RSA modulus.

	public final static int EM_MAX_RSA_MODULUS_LEN = ((EM_MAX_RSA_MODULUS_BITS + 7) / 8); //!<
																							// The
																							// byte
																							// length
																							// of
																							// Max
																							// bits
																							// of
																							// RSA
																							// modulus.

	public final static int EM_MAX_RSA_PRIME_BITS = ((EM_MAX_RSA_MODULUS_BITS + 1) / 2); //!<
																							// The
																							// Max
																							// bits
																							// of
																							// RSA
																							// Prime.

	public final static int EM_MAX_RSA_PRIME_LEN = ((EM_MAX_RSA_PRIME_BITS + 7) / 8); //!<
																						// The
																						// Max
																						// byte
																						// length
																						// of
																						// RSA
																						// Prime.

	public final static long EM_alg_TDESENCRYPT = 0x0000; //!< DES mode:
															// Encrypt.
	public final static long EM_alg_TDESDECRYPT = 0x0001; //!< DES mode:
															// Decrypt.

	public final static long EM_alg_TDESTECBMODE = 0x0000; //!< TDES mode: TECB.
	/**
	 * Chaining sits in bit 8 and direction in bit 0. OR-ing them gives combined values, e.g.
	 * EM_alg_TDESDECRYPT | EM_alg_TDESTCBCMODE = 0x0001 | 0x0100 = 0x0101.
	 */
	public final static long EM_alg_TDESTCBCMODE = 0x0100; //!< TDES mode: TCBC.

	/**
	 * The default is 0x0000, which also equals EM_alg_TDESENCRYPT, so a bare default selects
	 * encrypt with TECB.
	 */
	public final static long EM_alg_TDESDEFAULTMODE = EM_alg_TDESTECBMODE; //!<
																			// TDES
																			// Default
																			// mode.

	public final static long EM_alg_MACALGORITHM1 = 0x0000; //!< MAC algorithms
															// mode : Algorithm
															// 1.
	public final static long EM_alg_MACALGORITHM2 = 0x0001; //!< MAC algorithms
															// mode : Algorithm
															// 2.
	public final static long EM_alg_MACALGORITHM3 = 0x0002; //!< MAC algorithms
															// mode : Algorithm
															// 3.
	public final static long EM_alg_MACALGORITHM4 = 0x0003; //!< MAC algorithms
															// mode : Algorithm
															// 4.
	public final static long EM_alg_MACALGORITHM5 = 0x0004; //!< MAC algorithms
															// mode : Algorithm
															// 5.
	public final static long EM_alg_MACALGORITHM6 = 0x0005; //!< MAC algorithms
															// mode : Algorithm
															// 6.

	public final static long EM_alg_MACALGORITHMDEFAULT = 0x0002; //!< MAC
																	// algorithms
																	// mode
																	// default
																	// :
																	// Algorithm3.

	public final static long EM_alg_MACPADMODE1 = 0x0000; //!< MAC pad mode 1.
	/**
	 * Pad modes live in the second byte and algorithms in the low byte, e.g. algorithm 4 with pad
	 * mode 2 is 0x0003 | 0x0100 = 0x0103.
	 */
	public final static long EM_alg_MACPADMODE2 = 0x0100; //!< MAC pad mode 2.
	public final static long EM_alg_MACPADMODE3 = 0x0200; //!< MAC pad mode 3.

	/**
	 * Together with EM_alg_MACALGORITHMDEFAULT (0x0002, the same value as EM_alg_MACALGORITHM3),
	 * the default pair is 0x0002 | 0x0000 = 0x0002.
	 */
	public final static long EM_alg_MACPADMODEDEFAULT = EM_alg_MACPADMODE1; //!<
																			// MAC
																			// default
																			// pad
																			// mode.

	public final static long EM_alg_AES_ENCRYPT = 0x0000; //!< AES mode: Encrypt.
	/**
	 * Decrypt occupies bit 0, like the TDES and SMS4 direction flags.
	 */
	public final static long EM_alg_AES_DECRYPT = 0x0001; //!< AES mode: Decrypt.
	public final static long EM_alg_AES_ECBMODE = 0x0000; //!< AES mode: ECB.
	public final static long EM_alg_AES_CBCMODE = 0x0100; //!< AES mode: CBC.
	/**
	 * MAC mode uses 0x0200 in the same field as ECB (0x0000) and CBC (0x0100), so it is a third
	 * choice in that byte, not an extra bit.
	 */
	public final static long EM_alg_AES_MACMODE = 0x0200; //!< AES mode: MAC.

	public final static long EM_alg_SMS4ENCRYPT = 0x0000; //!< SMS4 mode:
															// Encrypt.
	public final static long EM_alg_SMS4DECRYPT = 0x0001; //!< SMS4 mode:
															// Decrypt.
	public final static long EM_alg_SMS4TECBMODE = 0x0000; //!< SMS4 mode: TECB.
	/**
	 * SMS4 follows the TDES layout: e.g. decrypt with TCBC is 0x0001 | 0x0100 = 0x0101.
	 */
	public final static long EM_alg_SMS4TCBCMODE = 0x0100; //!< SMS4 mode: TCBC.

	/**
	 * These flags sit in bit 16, above the direction and chaining bytes used by the other modes.
	 */
	public final static long EM_alg_DESENCRYPTMODE = 0x00000000; //!< Use by
																	// EP_ALG_DES.
																	// 加密标识
	public final static long EM_alg_SMS4ENCRYPTMODE = 0x00010000; //!< Use by
																	// EP_ALG_SMS4.
																	// 加密标识

	public final static long EM_alg_SMS2VER2010 = 0x0000; //!< SM2 Sign Algorithm:
															// Version in 2010.
	public final static long EM_alg_SMS2VER2012 = 0x0001; //!< SM2 Sign Algorithm:
															// Version in 2012.

	public final static long EM_alg_SMS2VERDEFAULT = EM_alg_SMS2VER2012; //!<SM2
																			// Sign
																			// Default
																			// Version:
																			// Version
																			// in
																			// 2012.

	/**
	 * SM2签名时传入的默认各方的标识信息IDA<br>
	 * 1234567812345678.
	 */
	public final static byte[] EM_DEFAULT_SM2_IDA = { 0x31, 0x32, 0x33, 0x34,
			0x35, 0x36, 0x37, 0x38, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
			0x38 };


	/**
	 * 获取随机数
	 * @param rndLen 要获取的随机数长度
	 * @param rndBuf 获取到的随机数
	 */
	public static int getRandom(int rndLen, BytesBuffer rndBuf) {
		// rndLen is not checked here. Any int, including zero or a negative value, goes to
		// IAlgorithm as given.
		Precondition.checkNotNull(rndBuf);
		return IAlgorithm.getRandom(rndLen, rndBuf);
	}

	/**
	 * Key and input must be non-empty and the output buffer non-null. The mode value is passed
	 * unchecked.
	 */
	public static int TDES(long mode, byte[] key, byte[] in, BytesBuffer out) {
		Precondition.checkNotEmpty(key);
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(out);
		return IAlgorithm.TDES(mode, key, in, out);
	}

	/**
	 * The MAC goes into the buffer and the int status is returned. Pass the algorithm and pad mode
	 * OR-ed into one long.
	 */
	public static int calcMAC(long mode, byte[] key, byte[] in, BytesBuffer mac) {
		Precondition.checkNotEmpty(key);
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(mac);
		return IAlgorithm.calcMAC(mode, key, in, mac);
	}

	/**
	 * AES modes use the same layout: e.g. EM_alg_AES_DECRYPT | EM_alg_AES_CBCMODE = 0x0101.
	 */
	public static int AES(long mode, byte[] key, byte[] in, BytesBuffer out) {
		Precondition.checkNotEmpty(key);
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(out);
		return IAlgorithm.AES(mode, key, in, out);
	}

	/**
	 * Only non-null is checked for the key object. Its arrays are always fully allocated, so the
	 * check cannot see an unset modulus.
	 */
	public static int RSAPublicCalc(RSAPublicKey rsaPubKey, byte[] in,
			BytesBuffer out) {
		Precondition.checkNotNull(rsaPubKey);
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(out);
		return IAlgorithm.RSAPublicCalc(rsaPubKey, in, out);
	}

	/**
	 * As with the public variant, the contents of the key are not checked here, only that the
	 * object exists.
	 */
	public static int RSAPrivateCalc(RSAPrivateKey rsaPriKey, byte[] in,
			BytesBuffer out) {
		Precondition.checkNotNull(rsaPriKey);
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(out);
		return IAlgorithm.RSAPrivateCalc(rsaPriKey, in, out);
	}

	/**
	 * Only rsaPriKey is checked. bits and publicExponent reach IAlgorithm as given, so the 508 and
	 * 2048 bounds declared above are not enforced at this layer.
	 */
	public static int generateRSAKey(int bits, int publicExponent,
			RSAPrivateKey rsaPriKey) {
		Precondition.checkNotNull(rsaPriKey);
		return IAlgorithm.generateRSAKey(bits, publicExponent, rsaPriKey);
	}

	/**
	 * The digest goes into md. Empty input is rejected before hashing, so an empty message cannot
	 * be hashed through this method.
	 */
	public static int SHA1(byte[] in, BytesBuffer md) {
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(md);
		return IAlgorithm.SHA1(in, md);
	}

	public static int SHA256(byte[] in, BytesBuffer md) {
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(md);
		return IAlgorithm.SHA256(in, md);
	}
	public static int SHA512(byte[] in, BytesBuffer md) {
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(md);
		return IAlgorithm.SHA512(in, md);
	}

	/**
	 * Key and input are checked the same way as TDES. The mode value is passed through unchecked.
	 */
	public static int SMS4(long mode, byte[] key, byte[] in, BytesBuffer out) {
		Precondition.checkNotEmpty(key);
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(out);
		return IAlgorithm.SMS4(mode, key, in, out);
	}

	/**
	 * Uses the same argument checks as SMS4; the MAC is returned through out.
	 */
	public static int SMS4CalculateMac(long mode, byte[] key, byte[] in,
			BytesBuffer out) {
		Precondition.checkNotEmpty(key);
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(out);
		return IAlgorithm.SMS4CalculateMac(mode, key, in, out);
	}

	/**
	 * Like the SHA methods, this needs non-empty input and a non-null md buffer.
	 */
	public static int SM3(byte[] in, BytesBuffer md) {
		Precondition.checkNotEmpty(in);
		Precondition.checkNotNull(md);
		return IAlgorithm.SM3(in, md);
	}

	public static int genSm2Keys(int bits, BytesBuffer pubKey,
			BytesBuffer priKey) {
		// The only method here that checks a numeric argument: bits must be greater than zero
		// before both buffers are checked.
		Precondition.checkArgument(bits>0);
		Precondition.checkNotNull(pubKey);
		Precondition.checkNotNull(priKey);
		return IAlgorithm.genSm2Keys(bits, pubKey, priKey);
	}

	/**
	 * No check is made. verType is meant to be EM_alg_SMS2VER2010 (0x0000) or EM_alg_SMS2VER2012
	 * (0x0001), but other values pass through.
	 */
	public static int sm2SetVersion(long verType) {
		return IAlgorithm.sm2SetVersion(verType);
	}

	public static int sm2Encrypt(byte[] dataToEnc, byte[] pubKey,
			BytesBuffer resData) {
		Precondition.checkNotEmpty(dataToEnc);
		Precondition.checkNotEmpty(pubKey);
		Precondition.checkNotNull(resData);
		return IAlgorithm.sm2Encrypt(dataToEnc, pubKey, resData);
	}

	public static int sm2Decrypt(byte[] dataToDec, byte[] priKey,
			BytesBuffer resData) {
		Precondition.checkNotEmpty(dataToDec);
		Precondition.checkNotEmpty(priKey);
		Precondition.checkNotNull(resData);
		return IAlgorithm.sm2Decrypt(dataToDec, priKey, resData);
	}

	/**
	 * uida can be EM_DEFAULT_SM2_IDA. The result is written into ecidHBuf, whose name matches the
	 * ecidH argument taken by sm2SignEnd and sm2VerifyEnd.
	 */
	public static int sm2SignHash(byte[] uida, byte[] ecidH, byte[] pubKey,
			BytesBuffer ecidHBuf) {
		Precondition.checkNotEmpty(uida);
		Precondition.checkNotEmpty(ecidH);
		Precondition.checkNotEmpty(pubKey);
		Precondition.checkNotNull(ecidHBuf);
		return IAlgorithm.sm2SignHash(uida, ecidH, pubKey, ecidHBuf);
	}

	public static int sm2SignEnd(byte[] ecidH, byte[] priKey, BytesBuffer sign) {
		Precondition.checkNotEmpty(ecidH);
		Precondition.checkNotEmpty(priKey);
		Precondition.checkNotNull(sign);
		return IAlgorithm.sm2SignEnd(ecidH, priKey, sign);
	}

	/**
	 * There is no output buffer, so the outcome is carried only by the returned int.
	 */
	public static int sm2VerifyEnd(byte[] ecidH, byte[] sign, byte[] pubKey) {
		Precondition.checkNotEmpty(ecidH);
		Precondition.checkNotEmpty(sign);
		Precondition.checkNotEmpty(pubKey);

		return IAlgorithm.sm2VerifyEnd(ecidH, sign, pubKey);
	}
}
