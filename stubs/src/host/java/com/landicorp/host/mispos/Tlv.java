package com.landicorp.host.mispos;

import com.landicorp.android.m35class.BERTLV;
import com.landicorp.android.m35class.TlvUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The misPOS terminal's TLV, by tag number, read and written with the SDK's own TlvUtils and
 * BERTLV (one-byte tags, BER lengths); a repeated tag keeps the last value.
 */
class Tlv {

	static Map<Integer, byte[]> parse(byte[] data) {
		Map<Integer, byte[]> m = new TreeMap<Integer, byte[]>();
		for (BERTLV t : TlvUtils.parseArrayTLV(data)) {
			m.put(t.getTagBytes()[0] & 0xFF, t.getValueBytes());
		}
		return m;
	}

	static byte[] one(int tag, byte[] value) {
		return new BERTLV(new byte[] { (byte) tag }, value).toBERTLVByteArray();
	}

	static byte[] build(Map<Integer, byte[]> m) {
		ArrayList<BERTLV> list = new ArrayList<BERTLV>();
		for (Map.Entry<Integer, byte[]> e : m.entrySet()) {
			list.add(new BERTLV(new byte[] { (byte) e.getKey().intValue() }, e.getValue()));
		}
		return TlvUtils.makeTlvHex(list);
	}
}
