package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * TLV数据列表，按加入顺序保存；toString为各项十六进制字符串的连接
 */
public class TLVDataList {
	private List<TLVData> list = new ArrayList<TLVData>();

	/**
	 * Parses a hex string of consecutive BER-TLV items; parsing stops at the first item that
	 * cannot be read, and an item cut short by the end is kept as invalid.
	 */
	public static TLVDataList fromBinary(String hex) {
		TLVDataList ret = new TLVDataList();
		byte[] data = BytesUtil.hexString2Bytes(hex);
		int offset = 0;
		TLVData tlv;
		while ((tlv = TLVData.parse(data, offset)) != null) {
			ret.addTLV(tlv);
			if (!tlv.isValid()) {
				break;
			}
			offset += tlv.getTLLength() + tlv.getLength();
		}
		return ret;
	}

	public void addTLV(TLVData tlv) {
		list.add(tlv);
	}

	/**
	 * @return the first item with the tag (case ignored), or null
	 */
	public TLVData getTLV(String tag) {
		for (TLVData tlv : list) {
			if (tlv.getTag().equalsIgnoreCase(tag)) {
				return tlv;
			}
		}
		return null;
	}

	public boolean contains(String tag) {
		return getTLV(tag) != null;
	}

	public int size() {
		return list.size();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (TLVData tlv : list) {
			b.append(tlv.toString());
		}
		return b.toString();
	}
}
