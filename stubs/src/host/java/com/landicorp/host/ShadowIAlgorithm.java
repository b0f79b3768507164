/*
 * Each shadowed call checks its buffers, runs the JDK primitive and copies the result into the
 * caller's output array, returning 0 or -1. TDES and AES go through crypt and cipher, which use
 * ECB, or CBC with a zero IV, without padding, so the input must be whole blocks. calcMAC pads the
 * data first, then keeps the last CBC block. The RSA calls read and write the key objects' private
 * fields by reflection, and modPow writes its result right-aligned and zero-filled to the key's
 * byte length.
 */
package com.landicorp.host;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.landicorp.android.eptapi.algorithm.RSAPrivateKey;
import com.landicorp.android.eptapi.algorithm.RSAPublicKey;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the terminal's native library eptand_jni as far as
 * com.landicorp.android.eptapi.algorithm.IAlgorithm uses it: a Robolectric shadow that skips the
 * System.loadLibrary block and does the work with the JDK's crypto. Returns 0 on success, -1 on a
 * bad argument, as the native layer's return value.
 */
@Implements(className = "com.landicorp.android.eptapi.algorithm.IAlgorithm", isInAndroidSdk = false)
public class ShadowIAlgorithm {
	private static final SecureRandom RANDOM = new SecureRandom();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int getRandom(int nBytes, byte[] pbOutData) {
		if (nBytes < 0 || pbOutData == null || pbOutData.length < nBytes) {
			return -1;
		}
		byte[] r = new byte[nBytes];
		RANDOM.nextBytes(r);
		System.arraycopy(r, 0, pbOutData, 0, nBytes);
		return 0;
	}

	/** DES for an 8-byte key, 3DES for 16 or 24 bytes; bit 0 decrypts, 0x100 chains (zero IV). */
	@Implementation
	protected static int TDES(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData) {
		return crypt(desName(pbKey), 8, (alg & 1) != 0, (alg & 0x100) != 0, pbKey, pbInData, pbOutData);
	}

	/** ISO 9797-1 MAC algorithms 1 to 3 (low bits 0..2) with padding methods 1 to 3 (0x100 steps). */
	@Implementation
	protected static int calcMAC(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData) {
		int macAlg = (int) (alg & 0xFF);
		int pad = (int) ((alg >> 8) & 0xFF);
		if (pbKey == null || pbInData == null || pbOutData == null || pbOutData.length < 8 || macAlg > 2 || pad > 2) {
			return -1;
		}
		byte[] data = pad(pbInData, pad);
		if (data == null) {
			return -1;
		}
		try {
			byte[] k1 = macAlg == 0 ? pbKey : copy(pbKey, 0, 8);
			byte[] chain = cipher(desName(k1), true, true, k1, data);
			byte[] mac = copy(chain, chain.length - 8, 8);
			if (macAlg > 0) {
				if (pbKey.length < 16) {
					return -1;
				}
				byte[] k2 = copy(pbKey, 8, 8);
				if (macAlg == 2) {
					mac = cipher("DES", false, false, k2, mac);
					mac = cipher("DES", true, false, k1, mac);
				} else {
					mac = cipher("DES", true, false, k2, mac);
				}
			}
			System.arraycopy(mac, 0, pbOutData, 0, 8);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Bit 0 decrypts, 0x100 chains, 0x200 gives the CBC-MAC (the last cipher block). */
	@Implementation
	protected static int AES(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData) {
		if ((alg & 0x200) == 0) {
			return crypt("AES", 16, (alg & 1) != 0, (alg & 0x100) != 0, pbKey, pbInData, pbOutData);
		}
		if (pbInData == null || pbOutData == null || pbOutData.length < 16 || pbInData.length % 16 != 0) {
			return -1;
		}
		try {
			byte[] chain = cipher("AES", true, true, pbKey, pbInData);
			System.arraycopy(chain, chain.length - 16, pbOutData, 0, 16);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static int RSAPublicCalc(RSAPublicKey pPbk, byte[] pIn, byte[] pOut) {
		return modPow(field(pPbk, "modulus"), field(pPbk, "exponent"), bits(pPbk), pIn, pOut);
	}

	@Implementation
	protected static int RSAPrivateCalc(RSAPrivateKey pPvk, byte[] pIn, byte[] pOut) {
		return modPow(field(pPvk, "modulus"), field(pPvk, "exponent"), bits(pPvk), pIn, pOut);
	}

	@Implementation
	protected static int generateRSAKey(int bits, int uiExp, RSAPrivateKey pvk) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(uiExp)));
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
			put(field(pvk, "modulus"), k.getModulus());
			put(field(pvk, "pubExp"), k.getPublicExponent());
			put(field(pvk, "exponent"), k.getPrivateExponent());
			byte[][] prime = (byte[][]) get(pvk, "prime");
			byte[][] prmExp = (byte[][]) get(pvk, "prmExp");
			put(prime[0], k.getPrimeP());
			put(prime[1], k.getPrimeQ());
			put(prmExp[0], k.getPrimeExponentP());
			put(prmExp[1], k.getPrimeExponentQ());
			put(field(pvk, "coefficient"), k.getCrtCoefficient());
			Field f = pvk.getClass().getDeclaredField("bits");
			f.setAccessible(true);
			f.setInt(pvk, bits);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static int SHA1(byte[] pucText, byte[] pucMdig) {
		return digest("SHA-1", pucText, pucMdig);
	}

	@Implementation
	protected static int SHA256(byte[] pucText, byte[] pucMdig) {
		return digest("SHA-256", pucText, pucMdig);
	}

	@Implementation
	protected static int SHA512(byte[] pucText, byte[] pucMdig) {
		return digest("SHA-512", pucText, pucMdig);
	}

	private static String desName(byte[] key) {
		return key != null && key.length == 8 ? "DES" : "DESede";
	}

	private static int crypt(String name, int block, boolean decrypt, boolean cbc, byte[] key, byte[] in, byte[] out) {
		if (key == null || in == null || out == null || in.length % block != 0 || out.length < in.length) {
			return -1;
		}
		try {
			byte[] r = cipher(name, !decrypt, cbc, key, in);
			System.arraycopy(r, 0, out, 0, r.length);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	private static byte[] cipher(String name, boolean encrypt, boolean cbc, byte[] key, byte[] in) throws Exception {
		if (name.equals("DESede") && key.length == 16) {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			key = k;
		}
		Cipher c = Cipher.getInstance(name + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		SecretKeySpec spec = new SecretKeySpec(key, name);
		if (cbc) {
			c.init(mode, spec, new IvParameterSpec(new byte[name.equals("AES") ? 16 : 8]));
		} else {
			c.init(mode, spec);
		}
		return c.doFinal(in);
	}

	private static byte[] pad(byte[] in, int method) {
		if (method == 2) {
			byte[] len = BigInteger.valueOf(in.length * 8L).toByteArray();
			byte[] block = new byte[8];
			System.arraycopy(len, 0, block, 8 - len.length, len.length);
			byte[] rest = pad(in, 0);
			byte[] r = new byte[8 + rest.length];
			System.arraycopy(block, 0, r, 0, 8);
			System.arraycopy(rest, 0, r, 8, rest.length);
			return r;
		}
		int n = method == 1 ? in.length + 1 : in.length;
		byte[] r = new byte[Math.max(8, (n + 7) / 8 * 8)];
		System.arraycopy(in, 0, r, 0, in.length);
		if (method == 1) {
			r[in.length] = (byte) 0x80;
		}
		return r;
	}

	private static int modPow(byte[] modulus, byte[] exponent, int bits, byte[] in, byte[] out) {
		if (modulus == null || exponent == null || in == null || out == null) {
			return -1;
		}
		BigInteger n = new BigInteger(1, modulus);
		BigInteger x = new BigInteger(1, in);
		if (n.signum() == 0 || x.compareTo(n) >= 0) {
			return -1;
		}
		int len = bits > 0 ? (bits + 7) / 8 : (n.bitLength() + 7) / 8;
		if (out.length < len) {
			return -1;
		}
		byte[] r = new byte[len];
		put(r, x.modPow(new BigInteger(1, exponent), n));
		System.arraycopy(r, 0, out, 0, len);
		return 0;
	}

	private static int digest(String name, byte[] in, byte[] out) {
		try {
			byte[] d = MessageDigest.getInstance(name).digest(in);
			if (out == null || out.length < d.length) {
				return -1;
			}
			System.arraycopy(d, 0, out, 0, d.length);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Writes v big-endian, right-aligned, into the whole of dst (as the native key buffers hold it). */
	private static void put(byte[] dst, BigInteger v) {
		byte[] b = v.toByteArray();
		int off = b.length > dst.length ? b.length - dst.length : 0;
		java.util.Arrays.fill(dst, (byte) 0);
		System.arraycopy(b, off, dst, dst.length - (b.length - off), b.length - off);
	}

	private static byte[] copy(byte[] src, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(src, off, r, 0, len);
		return r;
	}

	private static byte[] field(Object key, String name) {
		return (byte[]) get(key, name);
	}

	private static int bits(Object key) {
		return (Integer) get(key, "bits");
	}

	private static Object get(Object key, String name) {
		try {
			Field f = key.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
