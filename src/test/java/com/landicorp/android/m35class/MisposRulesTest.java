/*
 * Checks the reader link's message rules: frame layout and its random check, TLV length encoding,
 * price conversion, print data serialization, persisted settings, progress callbacks and 1-bit
 * bitmap conversion. Several of these rely on static state in MessageDefine and CoreData. tearDown
 * resets that state after every test, so one test's random, length flag or callback cannot leak
 * into the next.
 */
package com.landicorp.android.m35class;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.landicorp.android.basetran.landi.LandiTransData;
import com.landicorp.android.mispos.CallbackFun;
import com.landicorp.android.misposprinter.MPosPrintData;
import com.landicorp.android.misposprinter.MPosPrintLine;
import com.landicorp.android.misposprinter.PrintableImage;
import com.landicorp.android.util.BitmapUtil;
import com.landicorp.android.util.MisposUtils;
import com.landicorp.android.util.SyncedSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MisposRulesTest {

	@After
	public void tearDown() {
		MessageDefine.clearRandom();
		CoreData.checkLenth = false;
		CoreData.transCB = null;
	}

	@Test
	public void frameLayoutLengthAndRandom() throws Exception {
		TLVField f = new TLVField();
		f.TRANS_TYPE.setValue(new byte[] { 0x11 });
		byte[] frame = new MessageDefine("01020304", f).toData();
		// The frame is the four random bytes, a 00 byte, a three-byte length of 3, then TLV 03 01
		// 11 carrying the transaction type.
		assertEquals("0102030400000003030111", MisposUtils.bytes2HexString(frame));
		// useRandom sets the random that resolveData expects. A frame with one extra trailing byte
		// no longer matches its length and is refused. So is a frame whose first byte differs.
		MessageDefine.useRandom("01020304");
		assertTrue(new MessageDefine().resolveData(frame));
		assertFalse(new MessageDefine().resolveData(MisposUtils.mergeByte(frame, new byte[1])));
		frame[0] = 9;
		assertFalse(new MessageDefine().resolveData(frame));
		MessageDefine online = new MessageDefine();
		// Here the byte after the random is 01 and the length is 7. The 8583 data comes first: a
		// two-byte length 0002 with its block ABCD. Then TLV 0B 01 30 gives the response code "0".
		assertTrue(online.resolveData(MisposUtils.hexString2Bytes("0102030401000007" + "0002ABCD" + "0B0130"), false));
		assertEquals("0002ABCD", online.data8583.getHexString());
		assertEquals("0", online.tlvField.RESP_CODE.getStringValue());
	}

	@Test
	public void tlvLengthsAndUnknownTags() throws Exception {
		TLVField f = new TLVField();
		byte[] print = new byte[300];
		print[299] = 7;
		f.PRINT_DATA.setValue(print);
		byte[] tlv = f.toTLVByte();
		// 300 bytes need the 82 form, so two length bytes, 012C, follow tag 39.
		assertEquals("3982012C", MisposUtils.bytes2HexString(tlv).substring(0, 8));
		TLVField back = new TLVField();
		// Tags 77 and 81 are unknown; the 81 entry has long-form length 81 00, meaning zero bytes.
		// Both are passed over and the print data still resolves.
		back.resolveData(MisposUtils.mergeByte(tlv, MisposUtils.hexString2Bytes("770101" + "8181" + "00")));
		assertArrayEquals(print, back.PRINT_DATA.getValue());
		// 200 exceeds 127, so the length takes the 81 prefix followed by C8.
		assertEquals("81C8", MisposUtils.bytes2HexString(TlvUtils.makeLength(200)));
		// The second item declares five bytes with only one left, so only the first item is
		// returned.
		assertEquals(1, TlvUtils.parseArrayTLV(MisposUtils.hexString2Bytes("0101AA0205BB")).size());
	}

	@Test
	public void amountsAndRecordConversion() {
		// In double arithmetic 0.1 + 0.2 is 0.30000000000000004, yet formatPrice still yields 30
		// cents in twelve digits.
		assertEquals("000000000030", MisposUtils.formatPrice(0.1 + 0.2));
		assertEquals("1234.05", MisposUtils.resolvePrice(MisposUtils.hexString2Bytes(MisposUtils.formatPrice(1234.05))));
		LandiTransData d = new LandiTransData();
		d.transType = "30";
		d.amount = "-12.34";
		d.tpdu = "6000030000";
		d.ic_card_data = "";
		TLVField f = LandiTransData.unChangeData(d);
		// The negative amount gains a leading 44 byte ahead of its twelve-digit cents field, and
		// changeData turns it back into -12.34.
		assertEquals("44000000001234", f.AMOUNT.getHexString());
		assertTrue(f.IC_CARD_DATA_FILED.isEmpty());
		LandiTransData back = LandiTransData.changeData(f);
		assertEquals("-12.34", back.amount);
		assertEquals("6000030000", back.tpdu);
		f.APDU_CMD.setValue(MisposUtils.hexString2Bytes("31323334" + "9000"));
		// The card number is read from the APDU answer minus its trailing 9000, with bytes 31 32
		// 33 34 taken as ASCII digits.
		assertEquals("1234", LandiTransData.changeData(f, "1").cardNo);
	}

	@Test
	public void printDataRoundTrip() throws Exception {
		MPosPrintData data = new MPosPrintData();
		data.setPageCount(2);
		data.addTextLine(MPosPrintLine.MID, MPosPrintLine.ZOME2X2, 1, 12, MPosPrintLine.F_24_24, "金额");
		data.addQRCodeLine(MPosPrintLine.LEFT, 0, "QR".getBytes());
		MPosPrintData back = new MPosPrintData();
		back.resolveData(data.toData());
		assertEquals(2, back.lines.size());
		// Serializing the parsed copy reproduces the original bytes, so no line attribute is lost
		// in the round trip.
		assertArrayEquals(data.toData(), back.toData());
	}

	@Test
	public void settingsKnowTheirFirstUse() {
		SyncedSettings s = new SyncedSettings(RuntimeEnvironment.getApplication(), "first.dat");
		assertTrue(s.isFirstUse());
		s.setValue("k", "v");
		// isFirstUse turns false once a value has been synced. A fresh instance on the same file
		// sees both that state and the stored value.
		s.sync();
		assertFalse(s.isFirstUse());
		SyncedSettings again = new SyncedSettings(RuntimeEnvironment.getApplication(), "first.dat");
		assertFalse(again.isFirstUse());
		assertEquals("v", again.getValue("k"));
	}

	@Test
	public void progressCodesAndEmptyTextsWithCheckLenth() {
		List<String> codes = new ArrayList<String>();
		CoreData.transCB = new CallbackFun.TransCallBack() {
			public void onTradeResult(TLVField field) {
			}

			public void onTradeFail(String code, String errInfo, TLVField finalData) {
			}

			public void onTradeToApp(String data8583, TLVField extraData) {
			}

			public void onTradeOperMessage(String code, String operMessage, TLVField extraData) {
				codes.add(code + " " + operMessage);
			}
		};
		CallbackFun.onProgress(new byte[] { (byte) 0xCE, (byte) 0xC0 });
		// Tag 49 with length 3 carries the text ABC ahead of code CEE0. That text replaces the
		// built-in message that the bare code CEC0 receives.
		CallbackFun.onProgress(MisposUtils.hexString2Bytes("4903414243CEE0"));
		assertEquals("CEC0 等待用户出示卡片……", codes.get(0));
		assertEquals("CEE0 ABC", codes.get(1));
		CoreData.checkLenth = true;
		TLVField f = new TLVField();
		f.SESSIONID.setValue((String) null);
		// With checkLenth on, an unset SESSIONID is still written, as tag 48 with a zero length.
		assertEquals("4800", MisposUtils.bytes2HexString(f.toTLVByte()));
	}

	@Test
	public void bitmapFilesForThePrinterInBothPolarities() throws Exception {
		Bitmap bm = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		bm.setPixel(0, 0, Color.BLACK);
		bm.setPixel(9, 1, Color.BLACK);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.bmp");
		// The 10-pixel rows are padded to 16 bits, two bytes per row. The black pixel at x 0 sets
		// the top bit of row one. The one at x 9 sets the second bit of row two's second byte.
		new BitmapUtil().save1bBmpFile(bm, file.getPath());
		PrintableImage image = PrintableImage.create(file.getPath());
		assertEquals(16, image.getWidth());
		assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, 0x40 }, image.getImageData());
		new BitmapUtil().save1bBmpxFile(bm, file.getPath());
		// save1bBmpxFile inverts the ten real pixels but leaves the six padding bits clear, hence
		// 7F C0 and FF 80.
		assertArrayEquals(new byte[] { 0x7F, (byte) 0xC0, (byte) 0xFF, (byte) 0x80 }, PrintableImage.create(file.getPath()).getImageData());
	}
}
