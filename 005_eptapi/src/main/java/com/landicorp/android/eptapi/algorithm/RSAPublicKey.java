/*
 * Holds an RSA public key as a bit count plus a modulus and an exponent, each in a 256-byte array.
 * Setters zero the array and right-align the input in it. Getters return the internal arrays
 * directly.
 */
package com.landicorp.android.eptapi.algorithm;

import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Arrays;

public class RSAPublicKey 
{
	/**
	 * Set by setBits or by RSAPrivateKey.obtainPublicKey, and never computed from the modulus.
	 */
	int bits;
	byte modulus[]  = new byte[Algorithm.EM_MAX_RSA_MODULUS_LEN];/**< RSA params : modulus */
	byte exponent[] = new byte[Algorithm.EM_MAX_RSA_MODULUS_LEN];/**< RSA params : public exponent */

	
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
	 * A 3-byte exponent such as 0x01 0x00 0x01 gives offset 253, so it fills bytes 253..255. Input
	 * longer than 256 bytes is cut to its first 256 bytes.
	 */
	public void setModulus(byte[] pModulus) {
		Precondition.checkNotEmpty(pModulus);
		Arrays.fill(modulus, (byte)0x00);
		int len = Math.min(Algorithm.EM_MAX_RSA_MODULUS_LEN, pModulus.length);
		int offset = Algorithm.EM_MAX_RSA_MODULUS_LEN - len;
		System.arraycopy(pModulus, 0, modulus, offset, len);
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
	
	
	
}
