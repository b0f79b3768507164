package com.landicorp.examples;

import android.content.Context;

import com.landicorp.android.eptapi.algorithm.Algorithm;

/**
 * An app's short use of the terminal's device API (eptapi).
 * Input: a DES/3DES key and data, both in hex; the data is a whole number of 8-byte blocks.
 */
public class EptapiExample {

	public static String run(Context context, String... input) {
		byte[] key = hex(input[0]);
		byte[] data = hex(input[1]);
		StringBuilder out = new StringBuilder();

		byte[] cipher = new byte[data.length];
		int ret = Algorithm.TDES(Algorithm.EM_alg_TDESENCRYPT, key, data, cipher);
		out.append("TDES ").append(ret).append(' ').append(hex(cipher)).append('\n');

		byte[] mac = new byte[8];
		ret = Algorithm.calcMAC(Algorithm.EM_alg_MACALGORITHMDEFAULT, key, data, mac);
		out.append("MAC ").append(ret).append(' ').append(hex(mac)).append('\n');

		byte[] digest = new byte[32];
		ret = Algorithm.SHA256(data, digest);
		out.append("SHA256 ").append(ret).append(' ').append(hex(digest)).append('\n');
		return out.toString();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
