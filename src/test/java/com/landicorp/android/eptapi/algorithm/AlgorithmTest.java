package com.landicorp.android.eptapi.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {
	private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] NOW_IS_THE_TIME = "Now is the time for all ".getBytes();

	@Test
	public void tdesEncryptsAndDecryptsKnownVector() {
		// DES vector "Now is t" under 0123456789ABCDEF; a 3DES key with K1 == K2 gives the same.
		byte[] out = new byte[8];
		assertEquals(0, Algorithm.TDES(Algorithm.EM_alg_TDESENCRYPT, hex("0123456789ABCDEF0123456789ABCDEF"), hex("4E6F772069732074"), out));
		assertArrayEquals(hex("3FA40E8A984D4815"), out);
		byte[] back = new byte[8];
		assertEquals(0, Algorithm.TDES(Algorithm.EM_alg_TDESDECRYPT, hex("0123456789ABCDEF"), out, back));
		assertArrayEquals(hex("4E6F772069732074"), back);
	}

	@Test
	public void cbcModeChainsBlocks() {
		byte[] ecb = new byte[16];
		byte[] cbc = new byte[16];
		byte[] twice = hex("00000000000000000000000000000000");
		Algorithm.TDES(Algorithm.EM_alg_TDESENCRYPT, KEY, twice, ecb);
		Algorithm.TDES(Algorithm.EM_alg_TDESENCRYPT | Algorithm.EM_alg_TDESTCBCMODE, KEY, twice, cbc);
		assertArrayEquals(java.util.Arrays.copyOf(ecb, 8), java.util.Arrays.copyOf(cbc, 8));
		assertNotEquals(new BigInteger(1, ecb), new BigInteger(1, cbc));
	}

	@Test
	public void macAlgorithmsGiveKnownVectors() {
		byte[] mac = new byte[8];
		assertEquals(0, Algorithm.calcMAC(Algorithm.EM_alg_MACALGORITHM1, hex("0123456789ABCDEF"), NOW_IS_THE_TIME, mac));
		assertArrayEquals(hex("70A30640CC76DD8B"), mac);
		assertEquals(0, Algorithm.calcMAC(Algorithm.EM_alg_MACALGORITHM3, KEY, NOW_IS_THE_TIME, mac));
		assertArrayEquals(hex("A1C72E74EA3FA9B6"), mac);
	}

	@Test
	public void wrongLengthsAreRefused() {
		assertNotEquals(0, Algorithm.TDES(Algorithm.EM_alg_TDESENCRYPT, KEY, new byte[7], new byte[8]));
		assertNotEquals(0, Algorithm.AES(Algorithm.EM_alg_AES_ENCRYPT, new byte[16], new byte[15], new byte[16]));
	}

	@Test
	public void shaDigestsKnownVectors() {
		byte[] sha1 = new byte[20];
		byte[] sha256 = new byte[32];
		assertEquals(0, Algorithm.SHA1("abc".getBytes(), sha1));
		assertEquals(0, Algorithm.SHA256("abc".getBytes(), sha256));
		assertArrayEquals(hex("A9993E364706816ABA3E25717850C26C9CD0D89D"), sha1);
		assertArrayEquals(hex("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"), sha256);
	}

	@Test
	public void aesGivesFipsVector() {
		byte[] out = new byte[16];
		assertEquals(0, Algorithm.AES(Algorithm.EM_alg_AES_ENCRYPT, hex("000102030405060708090A0B0C0D0E0F"), hex("00112233445566778899AABBCCDDEEFF"), out));
		assertArrayEquals(hex("69C4E0D86A7B0430D8CDB78070B4C55A"), out);
	}

	@Test
	public void generatedRsaKeyRoundTrips() {
		RSAPrivateKey key = new RSAPrivateKey();
		assertEquals(0, Algorithm.generateRSAKey(1024, Algorithm.EM_RSA_EXP_10001, key));
		assertEquals(1024, key.getBits());
		RSAPublicKey pub = new RSAPublicKey();
		System.arraycopy(key.modulus, 0, pub.modulus, 0, pub.modulus.length);
		System.arraycopy(key.pubExp, 0, pub.exponent, 0, pub.exponent.length);
		pub.bits = key.bits;
		byte[] in = new byte[128];
		in[127] = 42;
		byte[] signed = new byte[128];
		byte[] back = new byte[128];
		assertEquals(0, Algorithm.RSAPrivateCalc(key, in, signed));
		assertEquals(0, Algorithm.RSAPublicCalc(pub, signed, back));
		assertArrayEquals(in, back);
	}

	static byte[] hex(String s) {
		byte[] b = new BigInteger("01" + s, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}
}
