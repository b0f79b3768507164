/*
 * Checks the Algorithm helpers against known vectors for triple DES, two MAC modes, SHA-1, SHA-256
 * and AES-128, and round-trips an RSA key pair generated at run time. Each call writes into a
 * caller-sized output array and returns 0 on success, which every test asserts before comparing
 * bytes.
 */
package com.landicorp.android.eptapi.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {
	/**
	 * A 16-byte double-length key whose halves differ, so MAC algorithm 3 does real triple-DES
	 * work.
	 */
	private static final byte[] KEY = hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
	/**
	 * 24 bytes, exactly three 8-byte blocks, so the MAC vectors involve no padding ambiguity.
	 */
	private static final byte[] NOW_IS_THE_TIME = "Now is the time for all ".getBytes();

	@Test
	public void tdesEncryptsAndDecryptsKnownVector() {
		// DES vector "Now is t" under 0123456789ABCDEF; a 3DES key with K1 == K2 gives the same.
		byte[] out = new byte[8];
		assertEquals(0, Algorithm.TDES(Algorithm.EM_alg_TDESENCRYPT, hexString2Bytes("0123456789ABCDEF0123456789ABCDEF"), hexString2Bytes("4E6F772069732074"), out));
		assertArrayEquals(hexString2Bytes("3FA40E8A984D4815"), out);
		byte[] back = new byte[8];
		// Because the encryption key repeats one half, single DES with that half decrypts the
		// result.
		assertEquals(0, Algorithm.TDES(Algorithm.EM_alg_TDESDECRYPT, hexString2Bytes("0123456789ABCDEF"), out, back));
		assertArrayEquals(hexString2Bytes("4E6F772069732074"), back);
	}

	@Test
	public void macAlgorithmsGiveKnownVectors() {
		byte[] mac = new byte[8];
		assertEquals(0, Algorithm.calcMAC(Algorithm.EM_alg_MACALGORITHM1, hexString2Bytes("0123456789ABCDEF"), NOW_IS_THE_TIME, mac));
		assertArrayEquals(hexString2Bytes("70A30640CC76DD8B"), mac);
		assertEquals(0, Algorithm.calcMAC(Algorithm.EM_alg_MACALGORITHM3, KEY, NOW_IS_THE_TIME, mac));
		assertArrayEquals(hexString2Bytes("A1C72E74EA3FA9B6"), mac);
	}

	@Test
	public void shaDigestsKnownVectors() {
		byte[] sha1 = new byte[20];
		byte[] sha256 = new byte[32];
		// The SHA-1 and SHA-256 digests of "abc" given as examples in FIPS 180.
		assertEquals(0, Algorithm.SHA1("abc".getBytes(), sha1));
		assertEquals(0, Algorithm.SHA256("abc".getBytes(), sha256));
		assertArrayEquals(hexString2Bytes("A9993E364706816ABA3E25717850C26C9CD0D89D"), sha1);
		assertArrayEquals(hexString2Bytes("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"), sha256);
	}

	@Test
	public void aesGivesFipsVector() {
		byte[] out = new byte[16];
		assertEquals(0, Algorithm.AES(Algorithm.EM_alg_AES_ENCRYPT, hexString2Bytes("000102030405060708090A0B0C0D0E0F"), hexString2Bytes("00112233445566778899AABBCCDDEEFF"), out));
		assertArrayEquals(hexString2Bytes("69C4E0D86A7B0430D8CDB78070B4C55A"), out);
	}

	@Test
	public void generatedRsaKeyRoundTrips() {
		RSAPrivateKey key = new RSAPrivateKey();
		// 1024 bits with the exponent constant, so the modulus fills 128 bytes.
		assertEquals(0, Algorithm.generateRSAKey(1024, Algorithm.EM_RSA_EXP_10001, key));
		assertEquals(1024, key.getBits());
		RSAPublicKey pub = new RSAPublicKey();
		// Builds the public key from the private key's modulus and public exponent, copying as
		// many bytes as the public arrays hold.
		System.arraycopy(key.modulus, 0, pub.modulus, 0, pub.modulus.length);
		System.arraycopy(key.pubExp, 0, pub.exponent, 0, pub.exponent.length);
		pub.bits = key.bits;
		byte[] in = new byte[128];
		// A 128-byte block holding 42 is far below the modulus, so the private then public
		// operation must return it unchanged.
		in[127] = 42;
		byte[] signed = new byte[128];
		byte[] back = new byte[128];
		assertEquals(0, Algorithm.RSAPrivateCalc(key, in, signed));
		assertEquals(0, Algorithm.RSAPublicCalc(pub, signed, back));
		assertArrayEquals(in, back);
	}
}
