/*
 * Computes and checks an 8-byte message MAC with the pinpad. calculateMac XOR-folds the data,
 * leaving out its last 8 bytes, into one 8-byte block and feeds the hex text of that block to
 * pinpad.calcMAC in two chained rounds. checkMac recomputes the MAC over the same buffer and
 * compares it with the buffer's trailing bytes. The pinpad is opened per call and closed on each
 * return path after a successful open.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;

public class ECBMacCaculator implements MacCalculator {
	public ECBMacCaculator(Pinpad pinpad) {
		this.pinpad = pinpad;
	}

	private Pinpad pinpad;

	@Override
	public byte[] calculateMac(ISO8583Packet packet, byte[] data) {
		if (!pinpad.open())
			return null;
		byte[] xor = new byte[8];
		// Byte i is folded into xor[i % 8]; for example, data[9] is XORed into xor[1].
		for (int i = 0; i < data.length - 8; i++) {
			xor[i & 7] ^= data[i];
		}
		String hex = BytesUtil.bytes2HexString(xor);
		String firstHalf = hex.substring(0, 8);
		xor = pinpad.calcMAC(0, 108, firstHalf.getBytes());
		if (xor == null) {
			pinpad.close();
			return null;
		}
		String secondHalf = hex.substring(8);
		byte[] secondHalfBytes = secondHalf.getBytes();
		for (int i = 0; i < 8; i++) {
			xor[i] ^= secondHalfBytes[i];
		}
		xor = pinpad.calcMAC(0, 108, xor);
		if (xor == null) {
			pinpad.close();
			return null;
		}
		hex = BytesUtil.bytes2HexString(xor);
		pinpad.close();
		return hex.substring(0, 8).getBytes();
	}

	@Override
	public boolean checkMac(ISO8583Packet packet, byte[] data) {
		byte[] mac = calculateMac(packet, data);

		if (mac == null)
			return false;
		// The result is 8 ASCII hex characters, so it is matched against the last 8 bytes of data.
		int offset = data.length - mac.length;

		for (int i = 0; i < mac.length; i++) {
			if (mac[i] != data[i + offset])
				return false;
		}

		return true;
	}
}
