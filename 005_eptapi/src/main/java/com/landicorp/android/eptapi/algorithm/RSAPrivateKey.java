/*
 * Holds the parts of an RSA private key in byte arrays of fixed size: 256 bytes for modulus and
 * exponents, 128 bytes for each prime, prime exponent and the coefficient. Each setter zeroes its
 * target, then right-aligns the input so that shorter values get leading zero bytes. Getters
 * return the internal arrays themselves, so writing into them changes the key. The fields are
 * package-private so that obtainPublicKey and RSAPublicKey can copy between them directly.
 */
package com.landicorp.android.eptapi.algorithm;

import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Arrays;

public class RSAPrivateKey 
{
	/**
	 * Stored as given. Nothing here derives it from, or checks it against, the modulus length.
	 */
	int bits;      //长度，单位：bit。
	byte modulus[]     = new byte[Algorithm.EM_MAX_RSA_MODULUS_LEN];/**< RSA params : modulus */
	byte pubExp[]      = new byte[Algorithm.EM_MAX_RSA_MODULUS_LEN];/**< RSA params : public exponent */
	byte exponent[]    = new byte[Algorithm.EM_MAX_RSA_MODULUS_LEN];/**< RSA params : private exponent */
	byte prime[][]     = new byte[2][Algorithm.EM_MAX_RSA_PRIME_LEN];/**< RSA params : p q */
	byte prmExp[][]    = new byte[2][Algorithm.EM_MAX_RSA_PRIME_LEN];/**< RSA params : dmp1 dmq1 */
	byte coefficient[] = new byte[Algorithm.EM_MAX_RSA_PRIME_LEN];/**< RSA params : iqmp */
	
	
	public int getBits() {
		return bits;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	public byte[] getModulus() {
		return modulus;
	}

	/**
	 * Input must be non-empty. A 128-byte modulus gives len 128 and offset 256 - 128 = 128, so
	 * bytes 0..127 stay zero. Input longer than 256 bytes keeps only its first 256 bytes.
	 */
	public void setModulus(byte[] pModulus) {
		Precondition.checkNotEmpty(pModulus);
		Arrays.fill(modulus, (byte)0x00);
		int len = Math.min(Algorithm.EM_MAX_RSA_MODULUS_LEN, pModulus.length);
		int offset = Algorithm.EM_MAX_RSA_MODULUS_LEN - len;
		System.arraycopy(pModulus, 0, modulus, offset, len);
	}

	public byte[] getPublicExponent() {
		return pubExp;
	}

	public void setPublicExponent(byte[] pPubExp) {
		Precondition.checkNotEmpty(pPubExp);
		Arrays.fill(pubExp, (byte)0x00);
		int len = Math.min(Algorithm.EM_MAX_RSA_MODULUS_LEN, pPubExp.length);
		int offset = Algorithm.EM_MAX_RSA_MODULUS_LEN - len;
		System.arraycopy(pPubExp, 0, pubExp, offset, len);
	}

	public byte[] getExponent() {
		return exponent;
	}

	public void setExponent(byte[] pExponent) {
		Precondition.checkNotEmpty(pExponent);
		Arrays.fill(exponent, (byte)0x00);
		int len = Math.min(Algorithm.EM_MAX_RSA_MODULUS_LEN, pExponent.length);
		int offset = Algorithm.EM_MAX_RSA_MODULUS_LEN - len;
		System.arraycopy(pExponent, 0, exponent, offset, len);
	}

	public byte[][] getPrime() {
		return prime;
	}

	/**
	 * At most two entries are used, and any beyond prime.length are ignored. A null or empty entry
	 * is skipped without zeroing, so that slot keeps its earlier value. A 64-byte entry lands at
	 * offsets 64..127.
	 */
	public void setPrime(byte[][] pPrime) {
		Precondition.checkNotNullEmpty(pPrime);
		for(int i=0; i<prime.length && i<pPrime.length; i++){
			if(pPrime[i] != null && pPrime[i].length > 0){
				Arrays.fill(prime[i], (byte)0x00);
				int len = Math.min(Algorithm.EM_MAX_RSA_PRIME_LEN, pPrime[i].length);
				int offset = Algorithm.EM_MAX_RSA_PRIME_LEN - len;
				System.arraycopy(pPrime[i], 0, prime[i], offset, len);
			}
		}
	}

	public byte[][] getPrimeExponent() {
		return prmExp;
	}

	/**
	 * Uses the same rules as setPrime: the two slots, skipped null or empty entries and right
	 * alignment within 128 bytes.
	 */
	public void setPrimeExponent(byte[][] pPrimeExponent) {
		Precondition.checkNotNullEmpty(pPrimeExponent);
		for(int i=0; i<prmExp.length && i<pPrimeExponent.length; i++){
			if(pPrimeExponent[i] != null && pPrimeExponent[i].length > 0){
				Arrays.fill(prmExp[i], (byte)0x00);
				int len = Math.min(Algorithm.EM_MAX_RSA_PRIME_LEN, pPrimeExponent[i].length);
				int offset = Algorithm.EM_MAX_RSA_PRIME_LEN - len;
				System.arraycopy(pPrimeExponent[i], 0, prmExp[i], offset, len);
			}
		}
	}

	public byte[] getCoefficient() {
		return coefficient;
	}

	/**
	 * Right-aligned in 128 bytes, not 256, because the coefficient is sized like a prime.
	 */
	public void setCoefficient(byte[] pCoefficient) {
		Precondition.checkNotEmpty(pCoefficient);
		Arrays.fill(coefficient, (byte)0x00);
		int len = Math.min(Algorithm.EM_MAX_RSA_PRIME_LEN, pCoefficient.length);
		int offset = Algorithm.EM_MAX_RSA_PRIME_LEN - len;
		System.arraycopy(pCoefficient, 0, coefficient, offset, len);
	}

	/**
	 * Builds a new public key from bits, modulus and public exponent. Both sides hold 256-byte
	 * arrays, so len is always 256 and the zero padding is copied unchanged. pubExp goes into the
	 * public key's exponent field.
	 */
	public RSAPublicKey obtainPublicKey()
	{
		RSAPublicKey pubKey = new RSAPublicKey();
		pubKey.bits = this.bits;
		int len = Math.min(this.modulus.length, Algorithm.EM_MAX_RSA_MODULUS_LEN);
		System.arraycopy(this.modulus, 0, pubKey.modulus, 0, len);
		len = Math.min(this.pubExp.length, Algorithm.EM_MAX_RSA_MODULUS_LEN);
		System.arraycopy(this.pubExp, 0, pubKey.exponent, 0, len);
		return pubKey;
	}
	
}
