/*
 * Drives each device front end against the simulated service that DeviceServiceCase starts. The
 * name and value pairs passed to start set what a device reads. Each job runs through the device's
 * public API, and its result is checked through the listener it calls back or through what the
 * service recorded, such as printed lines, display text, time or USB state. Callbacks arrive after
 * the call that starts a job, so their results are gathered in lists and await blocks until they
 * are there. Every test calls start first; as the first test shows, a request made after logout
 * throws RequestException.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.DeviceServiceCase;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.QrCode;
import com.landicorp.android.eptapi.utils.SystemInfomation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends DeviceServiceCase {

	@Test
	public void loginOpensTheSessionThatRequestsNeed() throws Exception {
		// start opens the session, and getStatus answering ERROR_NONE shows that requests go
		// through while it is open.
		start();
		assertEquals(Printer.ERROR_NONE, Printer.getInstance().getStatus());
		// After logout the same request must throw RequestException; reaching fail means the
		// session outlived logout.
		DeviceService.logout();
		try {
			Printer.getInstance().getStatus();
			fail();
		} catch (RequestException e) {
		}
	}

	@Test
	public void printRendersTextBarcodeAndQrCodeIntoLines() throws Exception {
		start();
		// onFinish runs after start returns, so its error code is collected here and waited for
		// below.
		final List<Integer> result = new ArrayList<Integer>();
		new Printer.Progress() {
			@Override
			public void doPrint(Printer printer) throws Exception {
				// An image file that cannot be read prints nothing.
				printer.printImage(Printer.Alignment.CENTER, "/no/such.bmp");
				printer.printMid("SHOP");
				printer.println("Coffee  2.50");
				// The 2x1 scale doubles each character's width, halving the characters a line
				// holds from 32 to 16, which is why the next line wraps after 'TOTAL 2.50 PAID '.
				printer.setFormat(Printer.Format.asc(Printer.Format.ASC_DOT24x12, Printer.Format.ASC_SC2x1));
				printer.println("TOTAL 2.50 PAID BY CARD");
				printer.printBarCode(Printer.Alignment.LEFT, "12345");
				printer.printQrCode(0, new QrCode("receipt 0001"), 64);
				printer.feedLine(1);
			}

			@Override
			public void onFinish(int error) {
				result.add(error);
			}

			@Override
			public void onCrash() {
			}
		}.start();
		// Blocks until onFinish has reported; 0 means the job ran to its end.
		await(() -> !result.isEmpty());
		assertEquals(0, (int) result.get(0));
		List<String> lines = service.printedLines();
		// printMid centres the text: (32 − 4) / 2 = 14 spaces come before the four letters of
		// SHOP.
		assertEquals("              SHOP", lines.get(0));
		assertEquals("Coffee  2.50", lines.get(1));
		// Sixteen characters fit at double width, so the line breaks after the space that ends
		// 'PAID ', and 'BY CARD' goes on the next line.
		assertEquals("TOTAL 2.50 PAID ", lines.get(2));
		assertEquals("BY CARD", lines.get(3));
		// Code 128 starts with bars 11010
		assertTrue(lines.get(4).trim().startsWith("██ █  "));
		// The barcode fills two lines with the same row of bars.
		assertEquals(lines.get(4), lines.get(5));
		// Four text lines and two barcode lines, then 32 lines for the 64-dot QR code at two dot
		// rows a line, then the one line fed at the end.
		assertEquals(6 + 32 + 1, lines.size());
		// the top edge of the QR code's finder patterns, two dot rows a line
		assertTrue(lines.get(6 + 6).trim().startsWith("██▀▀▀▀▀▀▀▀▀▀██"));
		// The fed line is empty and comes last.
		assertEquals("", lines.get(6 + 32));
	}

	@Test
	public void magneticReaderReturnsTheTracksSwiped() throws Exception {
		start("track1", "B6222021234567890123^ZHANG/SAN^4912101", "track2", "6222021234567890123=4912101",
				"track3", "996222021234567890123=1561560000");
		final List<String[]> tracks = new ArrayList<String[]>();
		final List<boolean[]> present = new ArrayList<boolean[]>();
		// Tracks are enabled or disabled before the search starts, and the search reports them as
		// set here.
		MagCardReader reader = MagCardReader.getInstance();
		reader.disableTrack(MagCardReader.TRK1);
		reader.enableTrack(MagCardReader.TRK2);
		reader.enableTrack(MagCardReader.TRK3);
		reader.searchCard(new MagCardReader.OnSearchListener() {
			@Override
			public void onCardStriped(boolean[] hasTrack, String[] track) {
				present.add(hasTrack);
				tracks.add(track);
			}

			@Override
			public void onFail(int errcode) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !tracks.isEmpty());
		// Track 1 is not enabled, so it is reported empty.
		assertArrayEquals(new boolean[] { false, true, true }, present.get(0));
		assertArrayEquals(new String[] { "", "6222021234567890123=4912101", "996222021234567890123=1561560000" },
				tracks.get(0));
	}

	@Test
	public void cashBoxOpensUnlessItsKeyLocksIt() throws Exception {
		start();
		final List<Integer> results = new ArrayList<Integer>();
		// Both outcomes go through the one listener: 0 for an opened box, the error code for a
		// failure.
		CashBox box = new CashBox("COM1");
		box.setOnBoxOpenListener(new CashBox.OnBoxOpenListener() {
			@Override
			public void onBoxOpened() {
				results.add(0);
			}

			@Override
			public void onBoxOpenFail(int error) {
				results.add(error);
			}

			@Override
			public void onCrash() {
			}
		});
		// The first open comes while the key is unlocked and succeeds.
		box.openBox();
		// With the key locked, the second open must fail with ERROR_FAIL.
		assertTrue(box.setCashBoxKey(true));
		box.openBox();
		// Both results arrive asynchronously; the list keeps them in arrival order for the checks
		// below.
		await(() -> results.size() == 2);
		assertEquals(0, (int) results.get(0));
		assertEquals(CashBox.ERROR_FAIL, (int) results.get(1));
	}

	@Test
	public void innerScannerReturnsTheBarcodeScanned() throws Exception {
		start("barcode", "6901234567892");
		final List<String> codes = new ArrayList<String>();
		InnerScanner.getInstance().setOnScanListener(new InnerScanner.OnScanListener() {
			@Override
			public void onScanSuccess(String code) {
				codes.add(code);
			}

			@Override
			public void onScanFail(int error) {
				codes.add("error " + error);
			}

			@Override
			public void onCrash() {
			}
		});
		// The scanner reports the barcode that was given to start.
		InnerScanner.getInstance().start(10);
		await(() -> !codes.isEmpty());
		assertEquals("6901234567892", codes.get(0));
	}

	@Test
	public void idCardReaderReadsTheCardPlaced() throws Exception {
		// The card fields are split by '|' in the order name, sex, nation, birthday, address, ID
		// number, department, sign date and expiry date, matching the getters checked below; the
		// photo is given as hex.
		start("idcard", "张三|1|01|19900101|北京市东城区|110101199001011234|北京市公安局|20200101|20300101",
				"idcard.photo", "424D0102");
		final List<byte[]> passed = new ArrayList<byte[]>();
		IDCardReader.getInstance().searchCard(new IDCardReader.OnSearchListener() {
			@Override
			public void onCardPass(byte[] cardData) {
				passed.add(cardData);
			}

			@Override
			public void onFail(int errorCode) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !passed.isEmpty());
		// readCardInfo is called only after onCardPass has reported the card read.
		IDCardReader.IDCardInfo info = IDCardReader.getInstance().readCardInfo();
		assertTrue(info.isValid());
		assertEquals("张三", info.getName());
		// Sex and nation are given as codes and come back as text: 1 as 男 and 01 as 汉.
		assertEquals("男", info.getSex());
		assertEquals("汉", info.getNation());
		assertEquals("19900101", info.getBirthday());
		assertEquals("北京市东城区", info.getAddress());
		assertEquals("110101199001011234", info.getIdCode());
		assertEquals("北京市公安局", info.getDepartment());
		assertEquals("20200101", info.getSignDate());
		assertEquals("20300101", info.getExpiredDate());
		// The photo hex 424D0102 comes back as its four bytes.
		assertArrayEquals(new byte[] { 0x42, 0x4D, 1, 2 }, info.getPicture());
	}

	@Test
	public void ledDisplayShowsTheAmountAndLights() throws Exception {
		start();
		Digled led = Digled.getInstance();
		// The display has two lines of eight characters each.
		assertEquals(2, led.getLineNumber());
		assertEquals(8, led.getLineMax(1));
		// 12.5 formats to the five characters '12.50', and right-aligned in eight it gets three
		// leading spaces.
		assertTrue(led.dispaly(1, Digled.ALIGN_RIGHT, "%.2f", 12.5f));
		assertEquals("   12.50", service.display()[0]);
		// 1234567.50 needs ten characters, more than the eight a line holds, so the call returns
		// false.
		assertFalse(led.dispaly(2, Digled.ALIGN_LEFT, "%.2f", 1234567.5f));
		assertTrue(led.setLightStatus(Digled.LIGHT_AMOUT, Digled.LIGHT_ON));
		assertEquals(Digled.LIGHT_ON, led.getLightStatus(Digled.LIGHT_AMOUT));
		// getLightType lists the lights the display has, in this order.
		assertArrayEquals(new int[] { Digled.LIGHT_AMOUT, Digled.LIGHT_BALANCE }, led.getLightType());
	}

	@Test
	public void signPanelGivesTheSignatureMade() throws Exception {
		// The signature the pad returns is given as hex.
		start("sign", "424D00FF");
		SignPanel panel = SignPanel.getInstance("SIGNPAD");
		// The device is opened before startSign and closed only after endSign, at the end of the
		// test.
		assertTrue(panel.openDevice());
		final List<String> events = new ArrayList<String>();
		panel.startSign("0001", 30, new SignPanel.OnSignListener() {
			@Override
			public void onSigned() {
				events.add("signed");
			}

			@Override
			public void onFail(int errorCode) {
				events.add("fail " + errorCode);
			}

			@Override
			public void onDisconnected() {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onTimeout() {
				events.add("timeout");
			}

			@Override
			public void onCmdResp(int cmd, int error) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !events.isEmpty());
		assertEquals("signed", events.get(0));
		BytesBuffer signature = new BytesBuffer();
		IntegerBuffer seq = new IntegerBuffer();
		// getSignData fills both buffers: the signature bytes given to start and the sequence
		// number 1.
		assertTrue(panel.getSignData(signature, seq));
		assertArrayEquals(new byte[] { 0x42, 0x4D, 0, (byte) 0xFF }, signature.getData());
		assertEquals(1, seq.getData());
		panel.endSign();
		panel.closeDevice();
	}

	@Test
	public void signPanelCodesItsPictureInJbigAndForThePrinter() throws Exception {
		start();
		// The temporary file is deleted when the JVM exits.
		File file = File.createTempFile("sign", ".bmp");
		file.deleteOnExit();
		// A QR code image written as BMP serves as the black-and-white picture to compress.
		assertTrue(new QrCode("signed 0001").convertToImage(file.getPath(), 60));
		byte[] bmp = Files.readAllBytes(file.toPath());
		BytesBuffer jbig = new BytesBuffer();
		assertTrue(SignPanel.jbigCompression(bmp, jbig, SignPanel.DataType.BMP));
		BytesBuffer back = new BytesBuffer();
		assertTrue(SignPanel.jbigDecompression(jbig.getData(), SignPanel.DataType.BMP, back));
		// Pictures are compared through picture, so only the dots as printed must match, not every
		// byte of the BMP file.
		assertArrayEquals(picture(bmp), picture(back.getData()));
		// Decompressing the same data as PBM and compressing that PBM again must give exactly the
		// same JBIG bytes.
		assertTrue(SignPanel.jbigDecompression(jbig.getData(), SignPanel.DataType.PBM, back));
		BytesBuffer again = new BytesBuffer();
		assertTrue(SignPanel.jbigCompression(back.getData(), again, SignPanel.DataType.PBM));
		assertArrayEquals(jbig.getData(), again.getData());
		// back is reused: transBitmapToPrinter fills it with a picture that must print the same as
		// the original BMP.
		assertTrue(SignPanel.transBitmapToPrinter(jbig.getData(), back));
		assertArrayEquals(picture(bmp), picture(back.getData()));
	}

	/** The picture as the printer prints it. */
	private static byte[] picture(byte[] bmp) {
		return PrintableImage.create(new ByteArrayInputStream(bmp)).getImageData();
	}

	@Test
	public void systemTimeAndUsbStorageAreSet() throws Exception {
		start();
		// 1700000000000 ms since the epoch; the service must record exactly that time.
		Date date = new Date(1700000000000L);
		assertTrue(SystemInfomation.setCurrentDateTime(date));
		assertEquals(date.getTime(), (long) service.time());
		// enable and disable each return true and flip the state the service records.
		assertTrue(UsbMassStorage.getInstance().enable());
		assertTrue(service.usbStorage());
		assertTrue(UsbMassStorage.getInstance().disable());
		assertFalse(service.usbStorage());
	}

	@Test
	public void wifiDockPairsWithTheDockInReach() throws Exception {
		// The dock type given to start is the one pair finds in reach.
		start("dock", "WIFI");
		final List<Integer> results = new ArrayList<Integer>();
		WifiDocker.getInstance().pair(new WifiDocker.OnPairResultListener() {
			@Override
			public void onPaired() {
				results.add(0);
			}

			@Override
			public void onError(int errorCode) {
				results.add(errorCode);
			}
		});
		await(() -> !results.isEmpty());
		// onPaired adds 0 and onError adds its code, so the first result must be 0.
		assertEquals(0, (int) results.get(0));
		// addNetwork returning 0 is taken as success.
		assertEquals(0, WifiDocker.getInstance().addNetwork("shop"));
	}
}
