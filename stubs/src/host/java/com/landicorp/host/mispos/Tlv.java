package com.landicorp.host.mispos;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The misPOS terminal's TLV: one-byte tags, BER lengths (below 128 one byte, else 81 or 82 and
 * the length); a repeated tag keeps the last value.
 */
class Tlv {

	static Map<Integer, byte[]> parse(byte[] data) {
		Map<Integer, byte[]> m = new TreeMap<Integer, byte[]>();
		int i = 0;
		while (i + 2 <= data.length) {
			int tag = data[i++] & 0xFF;
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int n = length & 0x7F;
				length = 0;
				for (int k = 0; k < n && i < data.length; k++) {
					length = length << 8 | (data[i++] & 0xFF);
				}
			}
			if (i + length > data.length) {
				break;
			}
			byte[] value = new byte[length];
			System.arraycopy(data, i, value, 0, length);
			m.put(tag, value);
			i += length;
		}
		return m;
	}

	static byte[] one(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int n = value.length;
		if (n >= 0x100) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n >= 0x80) {
			out.write(0x81);
		}
		out.write(n);
		out.write(value, 0, n);
		return out.toByteArray();
	}

	static byte[] build(Map<Integer, byte[]> m) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : m.entrySet()) {
			byte[] b = one(e.getKey(), e.getValue());
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}
}
