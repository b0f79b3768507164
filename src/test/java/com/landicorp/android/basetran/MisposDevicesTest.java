/*
 * Contains Robolectric tests that drive the misPOS SDK against a simulated terminal, bank and link
 * devices held by MisposTestSupport. Each test gets a fresh support object, which is closed
 * afterwards. t.ok and t.okBase return a transaction's result data. t.run returns its outcome,
 * compared as "failed code message".
 */
package com.landicorp.android.basetran;

import static com.landicorp.host.link.LinkTestSupport.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;

import com.landicorp.android.basetran.landi.LandiTransData;
import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.mispos.DeviceManager;
import com.landicorp.android.mispos.UpdateTerminal;
import com.landicorp.android.misposprinter.MPosPrintLine;
import com.landicorp.android.misposprinter.MPosPrintNewData;
import com.landicorp.android.util.MisposAppPara;
import com.landicorp.android.util.NetUtils;
import com.landicorp.host.JBigKit;
import com.landicorp.host.link.AudioJackReader;
import com.landicorp.host.link.BluetoothPrinter;
import com.landicorp.host.link.LinkDevice;
import com.landicorp.host.link.ShadowLinkBluetoothAdapter;
import com.landicorp.host.mispos.MisposBank;
import com.landicorp.host.mispos.MisposTerminal;
import com.landicorp.host.mispos.MisposTestSupport;
import com.landicorp.robert.comm.api.HeadsetPlugReceiver;
import com.landicorp.sdcard.SDCard;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
public class MisposDevicesTest {
	/**
	 * A new support object is built before each test and closed after it, so no test sees
	 * another's devices or connection.
	 */
	private MisposTestSupport t;

	@Before
	public void setUp() throws Exception {
		t = new MisposTestSupport();
	}

	@After
	public void tearDown() throws Exception {
		t.close();
	}

	/** A white bitmap with a black bar from x0 to x1 (not included) on row y. */
	private static Bitmap bar(int w, int h, int x0, int x1, int y) {
		// For example, bar(16, 4, 0, 8, 1) blackens columns 0–7 of row 1 and leaves the rest
		// white.
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		for (int x = x0; x < x1; x++) {
			bm.setPixel(x, y, Color.BLACK);
		}
		return bm;
	}

	/**
	 * Builds the expected dot row: row(32, 0, 8) gives eight '#' then 24 '.', and equal ends give
	 * all dots.
	 */
	private static String row(int dots, int black0, int black1) {
		char[] c = new char[dots];
		Arrays.fill(c, '.');
		Arrays.fill(c, black0, black1, '#');
		return new String(c);
	}

	@Test
	public void terminalInformationParametersAndMerchantName() throws Exception {
		assertTrue(t.connect());
		// The bank knows this merchant number by name, so the parameter download after setting the
		// same number must return that name.
		t.bank.merchant("898100099990001", "测试商户");
		t.ok(l -> t.trans.setTermParaTran(l, "6000030000", "20000002", "898100099990001", "13800000000"));
		assertEquals("测试商户", t.ok(l -> t.trans.paraDownloadTran(l)).getMerchantName());
		LandiTransData info = t.ok(l -> t.trans.getTerminalMsgTran(l));
		assertEquals("20000002", info.getTerminalNo());
		assertEquals("M35", info.getProductType());
		assertEquals("100", info.getDumpEnergy());
	}

	@Test
	public void eSignatureIsCompressedWithJbigAndUploaded() throws Exception {
		assertTrue(t.connect());
		t.ok(l -> t.trans.loginTran(l));
		LandiTransData p = t.ok(l -> t.trans.consumeTran(l, 1));
		t.ok(l -> t.trans.signUpTran(p, bar(120, 40, 10, 60, 20), l));
		byte[] image = JBigKit.decode(t.bank.signatures.get(p.getRefNo()));
		assertEquals(256, (image[2] & 0xFF) << 8 | (image[3] & 0xFF));
		assertEquals(80, image[7]);
		// A fixed seed keeps the noise the same on every run. Random black and white pixels
		// compress badly enough that the upload is refused as too large.
		Random noise = new Random(1);
		Bitmap scribble = Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 240 * 80; i++) {
			scribble.setPixel(i % 240, i / 240, noise.nextBoolean() ? Color.BLACK : Color.WHITE);
		}
		assertEquals("failed  图片数据过大", t.run(l -> t.trans.signUpTran(p, scribble, l)));
	}

	@Test
	public void cardNumberAndIcCardApdus() throws Exception {
		assertTrue(t.connect());
		assertEquals(MisposTestSupport.PAN, t.okBase(l -> t.base.misReadCardTran(new TLVField(), l)).getCardNo());
		// An APDU sent before power-up is refused, so the card state matters.
		assertEquals("failed 02 IC卡未上电", t.run(l -> t.trans.icSendApdu(new byte[] { 0, (byte) 0xB2, 1, 0x0C, 0 }, l)));
		assertEquals("3B6A00000031C0A1000012", t.ok(l -> t.trans.icPowerUp(l)).getIc_atr());
		// Sends READ RECORD (00 B2) for record 1, with P2 0x0C. The answer must hold tag 5A with
		// the PAN padded by F and end with status 9000.
		String record = t.ok(l -> t.trans.icSendApdu(new byte[] { 0, (byte) 0xB2, 1, 0x0C, 0 }, l)).getIc_apdu();
		assertTrue(record, record.contains("5A0A" + MisposTestSupport.PAN + "F") && record.endsWith("9000"));
		t.ok(l -> t.trans.icPowerDown(l));
	}

	@Test
	public void printingTextAndBitmapsWithJbigAndInPackets() throws Exception {
		assertTrue(t.connect());
		MPosPrintNewData slip = new MPosPrintNewData();
		slip.addTextLine(MPosPrintLine.LEFT, MPosPrintLine.NORMAL, 5, MPosPrintLine.F_24_24, "第一行");
		slip.addImageLine(0, 16, 4, bar(16, 4, 0, 8, 1), false);
		slip.addTextLine(MPosPrintLine.LEFT, MPosPrintLine.NORMAL, 5, MPosPrintLine.F_24_24, "last");
		t.okBase(l -> t.base.printLoopM36Tran(new TLVField(), slip, l));
		// Text lines come back as text and image lines as dot rows.
		assertEquals(Arrays.asList("第一行", row(32, 0, 0), row(32, 0, 8), row(32, 0, 0), row(32, 0, 0), "last"), t.terminal.printed);
		t.terminal.printed.clear();
		// Offset 8 plus width 16 gives 24-dot rows, and the bar's columns 4–11 land at 12–19 on
		// row 2.
		t.ok(l -> t.trans.printBmptran(8, 16, 4, bar(16, 4, 4, 12, 2), l));
		assertEquals(Arrays.asList(row(24, 0, 0), row(24, 0, 0), row(24, 12, 20), row(24, 0, 0)), t.terminal.printed);
		// 380 + 16 = 396 exceeds the 384-dot limit, so the request is refused.
		assertEquals("failed  偏移量和打印图片宽度不能超过384个像素", t.run(l -> t.trans.printBmptran(380, 16, 4, bar(16, 4, 0, 1, 0), l)));
		t.terminal.printed.clear();
		// Each row is 2 bytes read most significant bit first, with a set bit printing black. FF
		// 00 blackens dots 0–7, shown at 4–11 after offset 4. 00 F0 blackens dots 8–11, shown at
		// 12–15.
		t.okBase(l -> t.base.printBmptran(new TLVField(), 4, 16, 2, new byte[] { (byte) 0xFF, 0, 0, (byte) 0xF0 }, l));
		assertEquals(Arrays.asList(row(20, 4, 12), row(20, 12, 16)), t.terminal.printed);
	}

	@Test
	public void firmwareUpdateThroughTheTransactionAndTheRawCommand() throws Exception {
		assertTrue(t.connect());
		byte[] firmware = new byte[5000];
		new Random(2).nextBytes(firmware);
		// The first 16 bytes carry the header that names the firmware type.
		System.arraycopy("CTRL-V2.00------".getBytes(), 0, firmware, 0, 16);
		File file = new File(t.context.getFilesDir(), "ctrl.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(firmware);
		out.close();
		t.okBase(l -> t.base.updateTran(file.getPath(), new TLVField(), l));
		assertTrue(t.progress.contains("CEFE"));
		LinkDevice.ReceivedFile received = t.device.files.get(0);
		assertTrue(received.complete);
		assertArrayEquals(firmware, received.data.toByteArray());
		// Changing one byte means the second update must resend the file, and the same received
		// record must end complete with the new content.
		firmware[4000]++;
		out = new FileOutputStream(file);
		out.write(firmware);
		out.close();
		LinkedBlockingQueue<String> end = new LinkedBlockingQueue<String>();
		assertTrue(t.connect());
		// updateFirmware is started off the main thread and its outcome is awaited there for up to
		// 30 s.
		offMain(() -> {
			UpdateTerminal.updateFirmware(file.getPath(), new UpdateTerminal.UpdateCallback() {
				public void onSucc() {
					end.add("done");
				}

				public void onProgress(int current, int total) {
				}

				public void onError(String rspCode, String rspMsg) {
					end.add(rspMsg);
				}
			});
			return null;
		});
		assertEquals("done", offMain(() -> end.poll(30, TimeUnit.SECONDS)));
		assertTrue(received.complete);
		assertArrayEquals(firmware, received.data.toByteArray());
	}

	@Test
	public void audioTuningThenSignInOverTheAudioJack() throws Exception {
		AudioJackReader reader = new AudioJackReader();
		// The terminal sits behind a simulated audio jack reader and shares the default terminal's
		// card.
		new MisposTerminal(reader, t.terminal.card);
		reader.plugIn();
		DeviceManager manager = DeviceManager.getInstance();
		assertTrue(HeadsetPlugReceiver.getInstance().isDetected());
		// isAudioIn is private in DeviceManager, so it is read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(manager, "isAudioIn"));
		t.okBase(l -> t.base.audioAdapter(l));
		// Audio tuning must leave a file named after the device model under TestApp on the SD
		// card.
		assertTrue(new File(new SDCard().getSDCardPath() + "TestApp/" + Build.MODEL + "/" + Build.MODEL + ".xml").exists());
		assertTrue(offMain(() -> t.trans.openM15Device(null)));
		assertEquals("000001", t.ok(l -> t.trans.loginTran(l)).getBatchNo());
		offMain(() -> t.trans.closeDevice());
		reader.unplug();
		// Idling the main looper delivers the unplug before isAudioIn is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse((Boolean) ReflectionHelpers.getField(manager, "isAudioIn"));
	}

	@Test
	public void slipPrinterOverBluetooth() throws Exception {
		BluetoothPrinter printer = new BluetoothPrinter("00:15:83:00:00:02", "BT-PRINTER");
		ShadowLinkBluetoothAdapter.addPeer(printer, false);
		t.trans.init(t.context);
		assertTrue(offMain(() -> DeviceManager.getInstance().printSlip(printer.address(), "SLIP".getBytes())));
		// The printer receives the slip with a newline added after "SLIP".
		assertArrayEquals("SLIP\n".getBytes(), printer.printed());
	}

	@Test
	public void socketHelperWaitsSecondsForTheWholeAnswer() throws Exception {
		// Listens on a free port on the loopback address with a backlog of 1.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		com.landicorp.android.util.MisposAppPara.getInstance().setValue("SOKET_PORT", String.valueOf(server.getLocalPort()));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				new DataInputStream(s.getInputStream()).readFully(new byte[3]);
				OutputStream out = s.getOutputStream();
				// The answer's first two bytes, read big-endian, give 4, and four bytes follow (1,
				// 2, 3, 4), split across two writes 300 ms apart. The helper must return all six
				// bytes. The request {0, 1, 9} has the same shape.
				out.write(new byte[] { 0, 4, 1 });
				out.flush();
				Thread.sleep(300);
				out.write(new byte[] { 2, 3, 4 });
				out.flush();
			} catch (Exception e) {
				// A failure here ends the server thread. The test then fails on the assertion
				// instead.
				throw new IllegalStateException(e);
			}
		}).start();
		assertArrayEquals(new byte[] { 0, 4, 1, 2, 3, 4 }, NetUtils.sendSoketData(new byte[] { 0, 1, 9 }));
		server.close();
	}

	/** A BKS key store, password "pw", with a new key under the name and its self-signed certificate. */
	private static KeyStore keyStore(String name) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair pair = g.generateKeyPair();
		X509V1CertificateGenerator c = new X509V1CertificateGenerator();
		c.setSerialNumber(BigInteger.ONE);
		c.setIssuerDN(new X500Principal("CN=" + name));
		c.setSubjectDN(new X500Principal("CN=" + name));
		// The certificate starts a minute back so it is already valid, and it lasts an hour.
		c.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		c.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		c.setPublicKey(pair.getPublic());
		c.setSignatureAlgorithm("SHA256withECDSA");
		KeyStore ks = KeyStore.getInstance("BKS");
		// A KeyStore must be loaded before entries can be set, and loading with null creates it
		// empty.
		ks.load(null, null);
		ks.setKeyEntry(name, pair.getPrivate(), "pw".toCharArray(), new Certificate[] { c.generate(pair.getPrivate()) });
		return ks;
	}

	/** A BKS key store, password "pw", trusting the certificate of the other's key. */
	private static KeyStore trusting(KeyStore other, String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("BKS");
		ks.load(null, null);
		// Only the other store's certificate is copied, so this store trusts that key without
		// holding it.
		ks.setCertificateEntry(name, other.getCertificate(name));
		return ks;
	}

	private static byte[] bytes(KeyStore ks) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The store is saved with password "pw", which is the form sendSSLSoketData takes: bytes
		// plus password.
		ks.store(out, "pw".toCharArray());
		return out.toByteArray();
	}

	@Test
	public void sslSocketHelperSignsInAndAsksTheBalanceOverTls() throws Exception {
		// The bank presents its own key and trusts only the terminal's certificate, so the TLS
		// session needs both sides to authenticate.
		KeyStore bankKey = keyStore("bank"), terminalKey = keyStore("terminal");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(bankKey, "pw".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusting(terminalKey, "terminal"));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		MisposBank bank = new MisposBank(tls.getServerSocketFactory());
		bank.account(MisposTestSupport.PAN, 12345);
		MisposAppPara.getInstance().setValue(MisposAppPara.SOKET_PORT, String.valueOf(bank.port()));
		// The terminal sends its key store and a store that trusts the bank's certificate.
		byte[] certificate = bytes(terminalKey), ca = bytes(trusting(bankKey, "bank"));
		t.trans.setCommnucation(data -> NetUtils.sendSSLSoketData(data, certificate, "pw", ca, "pw"));
		assertTrue(t.connect());
		t.ok(l -> t.trans.loginTran(l));
		// The account holds 12345 in cents, which the balance reports as "123.45".
		assertEquals("123.45", t.ok(l -> t.trans.balanceTran(l)).getAmount());
		bank.close();
	}
}
