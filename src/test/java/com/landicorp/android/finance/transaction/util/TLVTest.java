/*
 * Checks TLVData and TLVDataList against hand-built hex. It covers parsing a TLV string, writing
 * it back unchanged, and cutting values out of a record by a tag-and-length format list.
 */
package com.landicorp.android.finance.transaction.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * The IC card data of the PBOC transactions: TLV strings read and written.
 */
public class TLVTest {

	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}

	@Test
	public void tlvStringsParseAndWriteBack() {
		// Tag 70 uses a long-form length: 81 says one length byte follows, and 80 is 128, matching
		// the 128 repeated AB bytes.
		String data = "9F26080102030405060708" + "7081" + "80" + repeat("AB", 128) + "8A023030";
		TLVDataList list = TLVDataList.fromBinary(data);
		assertEquals(3, list.size());
		// The lowercase tag still finds 9F26, so lookup ignores case.
		assertEquals("0102030405060708", list.getTLV("9f26").getValue());
		assertEquals(128, list.getTLV("70").getLength());
		assertEquals("3030", list.getTLV("8A").getValue());
		// Writing back reproduces the input exactly, including the two-byte long-form length of
		// tag 70.
		assertEquals(data, list.toString());
		assertEquals("9F270180", TLVData.fromData("9f27", new byte[]{(byte) 0x80}).toString());
		// Length 08 promises eight bytes but only one follows, so the item is marked invalid.
		assertFalse(TLVDataList.fromBinary("9F260811").getTLV("9F26").isValid());
	}

	@Test
	public void dataObjectListsSplitARecord() {
		// The format lists tags and lengths with no values (9A of 3 bytes, 9F21 of 2), and the
		// record holds the five value bytes back to back.
		byte[] format = BytesUtil.hexString2Bytes("9A039F2102");
		byte[] record = BytesUtil.hexString2Bytes("2401151230");
		TLVData date = TLVData.fromRawData(format, 0, record, 0);
		// The next item starts after the first tag-and-length in the format (2 bytes) and after
		// the first value in the record (3 bytes).
		TLVData time = TLVData.fromRawData(format, date.getTLLength(), record, date.getLength());
		assertEquals("9A03240115", date.toString());
		assertEquals("9F21021230", time.toString());
		// At record offset 4 only one byte remains, short of the two that 9F21 needs.
		assertFalse(TLVData.fromRawData(format, 2, record, 4).isValid());
	}
}
