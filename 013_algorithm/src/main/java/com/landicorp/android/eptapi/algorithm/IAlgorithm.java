/*
 * Native entry points behind Algorithm's static wrappers for random bytes, 3DES, MAC, AES, RSA and
 * SHA digests; results go into caller-supplied arrays or key objects, and an int status is
 * returned.
 */
package com.landicorp.android.eptapi.algorithm;

class IAlgorithm {
	static {
		// Runs on first use of the class, so every native method is bound before it is called; if
		// loading fails, an error is thrown.
		System.loadLibrary("eptand_jni");
	}
	
	public static native int getRandom(int nBytes, byte[] pbOutData);
	
	public static native int TDES(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData);
	
	public static native int calcMAC(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData);
	
	public static native int AES(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData);
	
	public static native int RSAPublicCalc(RSAPublicKey pPbk, byte[] pIn, byte[] pOut);
	
	public static native int RSAPrivateCalc(RSAPrivateKey pPvk, byte[] pIn, byte[] pOut);
	
	public static native int generateRSAKey(int bits, int uiExp, RSAPrivateKey pvk);
	
	public static native int SHA1(byte[] pucText, byte[] pucMdig);
	public static native int SHA256(byte[] pucText, byte[] pucMdig);
	public static native int SHA512(byte[] pucText, byte[] pucMdig);

}
