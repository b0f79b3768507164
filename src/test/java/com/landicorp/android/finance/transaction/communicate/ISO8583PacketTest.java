/*
 * Checks how ISO8583Packet packs and unpacks messages under a config given as text: BCD against
 * text encoding, response-only field types and errors named by field. packet builds the config
 * XML, loads it through Fixture.files into the shared default PacketFactory and returns a request
 * or response packet set to that config's application and area. Each test uses an area name of its
 * own. sale fills a request with a fixed set of fields.
 */
package com.landicorp.android.finance.transaction.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.transaction.Fixture;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

/**
 * Packs and unpacks ISO8583 messages through the packet config and the packets PacketFactory makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ISO8583PacketTest {
	/**
	 * n is digits, z track digits, ans text and b binary; two dots give a two-digit length, three
	 * a three-digit one; field 62 unpacks as text in responses.
	 */
	private static final String FIELDS = "<field id=\"0\" type=\"n4\"/><field id=\"2\" type=\"n..19\"/>"
			+ "<field id=\"3\" type=\"n6\"/><field id=\"4\" type=\"n12\" align=\"right\"/>"
			+ "<field id=\"35\" type=\"z..37\"/><field id=\"41\" type=\"ans8\"/><field id=\"55\" type=\"b...255\"/>"
			+ "<field id=\"62\" type=\"b...512\" respType=\"ans...512\"/><field id=\"64\" type=\"b64\"/>";

	private static ISO8583Packet packet(String area, boolean response, boolean compress) {
		String xml = "<ISO8583Config compress=\"" + compress + "\"><application>pos</application><area>" + area
				+ "</area>" + FIELDS + "</ISO8583Config>";
		FileOpenHelper helper = Fixture.files(xml);
		PacketFactory factory = PacketFactory.getDefaultFactory();
		factory.addConfig(new ISO8583ConfigLoader().load(RuntimeEnvironment.getApplication(), "packet.xml", helper));
		ISO8583Packet p = (ISO8583Packet) (response ? factory.createResponsePacket(null, null)
				: factory.createPacket(null, null));
		p.setApplicationName("pos");
		p.setArea(area);
		return p;
	}

	private static ISO8583Packet sale(String area, boolean compress) {
		ISO8583Packet p = packet(area, false, compress);
		p.setData("0", "0200");
		p.setData("2", "6222021234567890123");
		p.setData("3", "000000");
		p.setData("4", "1234");
		p.setData("35", "6222021234567890123=2512");
		p.setData("41", "T0000001");
		p.setData("55", "9F26021122");
		p.setData("64", "0000000000000000");
		return p;
	}

	@Test
	public void packsTypeBitmapAndFieldsInBcdAndUnpacksThem() {
		byte[] data = sale("bcd", true).toBinary();
		// Bitmap 7000000020800201 sets bits 2, 3, 4, 35, 41, 55 and 64. Field 2's 19 digits get
		// length 19 and a pad nibble 0, field 4 is right-aligned to 12 digits, '=' in field 35
		// packs as D, field 41 stays ASCII and field 55 gets the two-byte length 0005.
		assertEquals("0200" + "7000000020800201" + "19" + "62220212345678901230" + "000000" + "000000001234"
				+ "24" + "6222021234567890123D2512" + "5430303030303031" + "0005" + "9F26021122"
				+ "0000000000000000", BytesUtil.bytes2HexString(data));

		ISO8583Packet resp = packet("bcd", true, true);
		// The response has the same fields and types, so every value comes back; field 4 keeps its
		// zero padding.
		assertTrue(resp.fromBinary(data));
		assertEquals("0200", resp.getData("0"));
		assertEquals("6222021234567890123", resp.getData("2"));
		assertEquals("000000001234", resp.getData("4"));
		assertEquals("6222021234567890123D2512", resp.getData("35"));
		assertEquals("T0000001", resp.getData("41"));
		assertEquals("9F26021122", resp.getData("55"));
	}

	@Test
	public void uncompressedConfigWritesDigitsAndLengthsAsText() {
		ISO8583Packet p = packet("text", false, false);
		p.setData("0", "0800");
		p.setData("2", "123");
		p.setData("55", "AB");
		// Without compress, the type, the digits and the lengths "03" and "001" are ASCII, while
		// the bitmap and field 55's byte AB stay binary.
		assertEquals(BytesUtil.bytes2HexString("0800".getBytes()) + "4000000000000200"
				+ BytesUtil.bytes2HexString("03123001".getBytes()) + "AB", BytesUtil.bytes2HexString(p.toBinary()));
	}

	@Test
	public void responseTypesOverrideTheRequestTypes() {
		ISO8583Packet p = packet("resp", false, true);
		p.setData("0", "0210");
		// Field 62 is binary in requests, so it is set as the hex of "OK".
		p.setData("62", BytesUtil.bytes2HexString("OK".getBytes()));
		ISO8583Packet resp = packet("resp", true, true);
		assertTrue(resp.fromBinary(p.toBinary()));
		// The response reads 62 as ans, so the same bytes come back as the text "OK".
		assertEquals("OK", resp.getData("62"));
	}

	@Test
	public void badFieldsAreReportedByNumber() {
		ISO8583Packet tooLong = sale("errors", true);
		// Seven digits in an n6 field make packing fail, and toBinary returns null.
		tooLong.setData("3", "1234567");
		assertNull(tooLong.toBinary());
		assertEquals("打包失败, 域[3]错误", tooLong.getError());

		byte[] data = sale("errors", true).toBinary();
		ISO8583Packet resp = packet("errors", true, true);
		// Dropping 4 bytes cuts the last field, the 8-byte field 64, so unpacking fails there.
		assertFalse(resp.fromBinary(BytesUtil.subBytes(data, 0, data.length - 4)));
		assertEquals("解包失败, 域[64]错误", resp.getError());
		// After a failed unpack, earlier fields such as 2 are not readable either.
		assertNull(resp.getData("2"));
	}
}
