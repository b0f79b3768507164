/*
 * Checks SystemInfomation against values set on ShadowSystemInfomation, and OdCode's conversion of
 * 1-D codes into 1-bit BMP images. The BMP check does not compare bytes: decode reads the width
 * and the first stored pixel row from the file, rebuilds the bars and lets ZXing's 1-D reader
 * decode them. A barcode test passes only if the image scans back to its text.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.landicorp.host.ShadowSystemInfomation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoAndOdCodeTest {

	@Test
	public void deviceInfoIsReadFromTheStoredSerialNumber() {
		ShadowSystemInfomation.serialNo = "S2A851.0.2812345678";
		// Two module bits are set; isModuleExist needs every bit asked for, so PINPAD|PRINTERTYPE
		// gives false even though PINPAD is present.
		ShadowSystemInfomation.modules = SystemInfomation.EM_CID_PINPAD | SystemInfomation.EM_CID_MODEM;
		SystemInfomation.DeviceInfo info = SystemInfomation.getDeviceInfo();
		assertEquals("A8", info.getTerminalType());
		assertEquals("1.0.2", info.getVersion());
		assertEquals("12345678", info.getSerialNo());
		assertEquals("S2A851.0.2812345678", info.getHardWareSn());
		assertTrue(SystemInfomation.isModuleExist(SystemInfomation.EM_CID_PINPAD | SystemInfomation.EM_CID_MODEM));
		assertFalse(SystemInfomation.isModuleExist(SystemInfomation.EM_CID_PINPAD | SystemInfomation.EM_CID_PRINTERTYPE));
		assertNotNull(SystemInfomation.getTUSN(0, new byte[8]));
	}

	@Test
	public void oneDimensionalCodesBecomeReadableBitmaps() throws Exception {
		BytesBuffer buffer = new BytesBuffer();
		assertTrue(new OdCode(OdCode.ECTYPE_CODE128, "ABC-123").covertToBmpData(2, 400, 40, buffer));
		// Offset 18 of a BMP holds the image width, here the requested 400.
		assertEquals(400, readInt(buffer.getData(), 18));
		assertEquals("ABC-123", decode(buffer.getData()));

		File file = File.createTempFile("code", ".bmp");
		OdCode ean = new OdCode(OdCode.ECTYPE_EAN13, "4006381333931");
		assertTrue(ean.covertToBmpFile(file.getPath(), 1, 10, 30));
		assertTrue(ean.covertToBmpData(buffer));
		assertEquals("4006381333931", decode(Files.readAllBytes(file.toPath())));
		assertEquals("4006381333931", decode(buffer.getData()));
		// "ABC" has no EAN-13 form, so the conversion reports false.
		assertFalse(new OdCode(OdCode.ECTYPE_EAN13, "ABC").covertToBmpData(buffer));
		file.delete();
	}

	/** Reads the bottom row of a 1-bit BMP back as bars. */
	private static String decode(byte[] bmp) throws Exception {
		// BMP rows are stored bottom-up, so the row at the pixel-data offset read from header
		// offset 10 is the bottom one; 1-bit pixels run from the high bit of each byte.
		int width = readInt(bmp, 18);
		BitArray row = new BitArray(width);
		for (int x = 0; x < width; x++) {
			if ((bmp[readInt(bmp, 10) + x / 8] & (0x80 >> (x % 8))) != 0) {
				row.set(x);
			}
		}
		// The row number 0 and null hints are passed because only this one rebuilt row is decoded.
		return new MultiFormatOneDReader(null).decodeRow(0, row, null).getText();
	}

	private static int readInt(byte[] b, int offset) {
		// BMP header fields are little-endian: the bytes 90 01 00 00 read as 400.
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
	}
}
