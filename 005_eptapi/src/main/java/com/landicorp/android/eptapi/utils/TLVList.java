package com.landicorp.android.eptapi.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * EMV data objects in BER-TLV form. A length below 0x80 takes one byte; longer ones are 0x81 or
 * 0x82 followed by one or two length bytes.
 */
public class TLVList {
	private List<TLV> list = new ArrayList<TLV>();

	public void addTLV(TLV tlv) {
		list.add(tlv);
	}

	public byte[] toBinary() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (TLV tlv : list) {
			byte[] tag = BytesUtil.hexString2Bytes(tlv.getTag());
			byte[] value = tlv.getBytesValue() == null ? new byte[0] : tlv.getBytesValue();
			out.write(tag, 0, tag.length);
			int len = value.length;
			if (len > 0xFF) {
				out.write(0x82);
				out.write(len >> 8);
			} else if (len > 0x7F) {
				out.write(0x81);
			}
			out.write(len & 0xFF);
			out.write(value, 0, len);
		}
		return out.toByteArray();
	}
}
