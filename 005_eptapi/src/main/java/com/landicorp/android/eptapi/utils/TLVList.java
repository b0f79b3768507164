package com.landicorp.android.eptapi.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * EMV data objects in BER-TLV form. A length below 0x80 takes one byte; longer ones are 0x81 or
 * 0x82 followed by one or two length bytes.
 */
public class TLVList implements BinaryData {
	private List<TLV> list = new ArrayList<TLV>();

	public void addTLV(TLV tlv) {
		list.add(tlv);
	}

	@Override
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

	/**
	 * Reads the objects of the data after those held. A tag whose first byte has the low five
	 * bits set goes on while its bytes have bit 8 set. Returns false, keeping what was read, when
	 * the data ends inside an object.
	 */
	@Override
	public boolean fromBinary(byte[] data) {
		int i = 0;
		while (i < data.length) {
			int start = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i] & 0x80) != 0) {
					i++;
				}
				i++;
			}
			if (i >= data.length) {
				return false;
			}
			String tag = BytesUtil.bytes2HexString(BytesUtil.subBytes(data, start, i - start));
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				if (i + n > data.length) {
					return false;
				}
				len = BytesUtil.bytesToInt(BytesUtil.subBytes(data, i, n));
				i += n;
			}
			if (i + len > data.length) {
				return false;
			}
			list.add(new TLV(tag, BytesUtil.subBytes(data, i, len)));
			i += len;
		}
		return true;
	}
}
