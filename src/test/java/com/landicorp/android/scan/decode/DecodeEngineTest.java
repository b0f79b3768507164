package com.landicorp.android.scan.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;

import com.landicorp.android.scan.ScanTestSupport;
import com.landicorp.android.scan.scanDecoder.ScanDecoderParameter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DecodeEngine on an image buffer an app hands in, the code-type mask its init sets, and the
 * charset rule of the decoded bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeEngineTest {
	private final DecodeEngine engine = DecodeEngine.getInstance();

	@After
	public void tearDown() {
		engine.exit();
	}

	/** init as an app calls it is refused at the licence; the test enters where it would leave off. */
	private void enterBehindLicence(int initResult) throws Exception {
		assertEquals(3, initResult);
		ScanTestSupport.setField(DecodeEngine_internal.getInstance(), "isInited", true);
	}

	@Test
	public void decodesTheCodeInAnImageBuffer() throws Exception {
		byte[] image = ScanTestSupport.qrFrame("ORDER 2024-0042");
		enterBehindLicence(engine.init());

		assertEquals("ORDER 2024-0042", engine.decode(image, ScanTestSupport.WIDTH, ScanTestSupport.HEIGHT));
		assertEquals((int) ScanDecoderParameter.CODE_2D_QR_CODE, DecodeEngine.getCodeType());
	}

	@Test
	public void oneDimensionalInitReadsNoQrCode() throws Exception {
		enterBehindLicence(engine.init(true, false));

		assertNull(engine.decode(ScanTestSupport.qrFrame("QR-0001"), ScanTestSupport.WIDTH, ScanTestSupport.HEIGHT));
		assertEquals(0, DecodeEngine.getCodeType());
		assertEquals("6922000012345",
				engine.decode(ScanTestSupport.code128Frame("6922000012345"), ScanTestSupport.WIDTH, ScanTestSupport.HEIGHT));
	}

	@Test
	public void barcodeBytesAreReadInTheirDetectedCharset() {
		byte[] gbk = "中文条码".getBytes(Charset.forName("GBK"));
		assertEquals("中文条码", new Result(gbk, 0, gbk.length).getmBarcodeText());
		byte[] utf8 = "中文条码".getBytes(Charset.forName("UTF-8"));
		assertEquals("中文条码", new Result(utf8, 0, utf8.length).getmBarcodeText());
		// Neither charset reads it: UTF-8 is assumed.
		assertEquals("\uFFFD", new Result(new byte[] { (byte) 0xFF }, 0, 1).getmBarcodeText());
	}
}
