/*
 * Exercises the serial-line devices over Robolectric shadows. ShadowSerialPort.DEVICES maps a
 * device path to a simulated device, and ShadowIModem.LINES maps a dialled number to a socket
 * address. SerialPort is tested at the byte level, the scanners through their listeners, and the
 * modem against a local socket that answers like a host. Scan results go into the shared scanned
 * list, which awaitScans fills by idling the main looper; JUnit makes a fresh instance for each
 * test, so the list starts empty each time.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.host.ShadowIModem;
import com.landicorp.host.ShadowSerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {
	private final List<String> scanned = new ArrayList<String>();

	@Test
	public void serialPortReadsAndWritesTheDeviceNamedOnly() {
		// Only paths put in DEVICES can be opened; /dev/ttyS9 is not there, so opening it fails
		// with ERROR_DEVICE_DISABLE.
		ShadowSerialPort.DEVICES.put("/dev/ttyS1", new ShadowSerialPort.BRScanner());
		SerialPort port = new SerialPort("/dev/ttyS1");
		assertEquals(SerialPort.ERROR_DEVICE_DISABLE, new SerialPort("/dev/ttyS9").open());
		// Reading before open returns -1.
		assertEquals(-1, port.read(new byte[1], 10));
		assertEquals(0, port.open());
		// A second SerialPort on a path already open is refused with the Scanner constant for an
		// open device.
		assertEquals(Scanner.ERROR_IS_ALEADY_OPEN, new SerialPort("/dev/ttyS1").open());
		assertEquals(0, port.init(SerialPort.BPS_115200, SerialPort.PAR_NOPAR, SerialPort.DBS_8));
		// A frame with a broken check sum is refused, a good one acknowledged and echoed.
		byte[] frame = { 0x02, 2, 0, 'O', 'K', 0, 0, 0x03, 0x02, 2, 0, 'O', 'K', (byte) 0x9A, 0, 0x03 };
		// The first frame, bytes 0 to 7, carries zero check bytes; the second, bytes 8 to 15,
		// differs only in them.
		assertEquals(8, port.write(frame, 0, 8, 100));
		byte[] in = new byte[9];
		// The refusal is the single byte 0x15.
		assertEquals(1, port.read(in, 100));
		assertEquals(0x15, in[0]);
		assertEquals(8, port.write(frame, 8, 8, 100));
		// The good frame yields nine bytes starting with 0x05, with the payload OK at offsets 4
		// and 5.
		assertEquals(9, port.read(in, 100));
		assertEquals(0x05, in[0]);
		assertEquals("OK", new String(in, 4, 2));
		// Nothing more is waiting, so the read ends with 0.
		assertEquals(0, port.read(in, 10));
		assertEquals(0, port.close());
		// With no device at that path the scanner cannot start.
		assertFalse(BRScanner.getInstance("/dev/ttyS9").startScan(null));
	}

	@Test
	public void brScannerStartsScansAndStops() {
		// The simulated scanner is built with the barcode it will report.
		ShadowSerialPort.DEVICES.put(BRScanner.DEVICE_NAME, new ShadowSerialPort.BRScanner("6901234567892"));
		BRScanner scanner = BRScanner.getInstance();
		assertTrue(scanner.startScan(new BRScanner.OnScanListener() {
			public void onScanSuccess(byte[] code) {
				scanned.add(new String(code));
			}

			public void onScanFail(int error) {
				scanned.add("fail " + error);
			}

			public void onCrash() {
			}
		}));
		awaitScans(1);
		assertEquals("6901234567892", scanned.get(0));
		assertTrue(scanner.stopScan());
	}

	@Test
	public void serialScannerReportsEachBarcode() {
		// Two barcodes are queued, so the one scan call below reports both, in order.
		ShadowSerialPort.DEVICES.put("/dev/ttyS2", new ShadowSerialPort.BarcodeScanner("ABC-123", "4006381333931"));
		Scanner scanner = new Scanner("com.landicorp.test", "/dev/ttyS2");
		scanner.setOnScanListener(new Scanner.OnScanListener() {
			public void onScanSuccess(String barcode) {
				scanned.add(barcode);
			}

			public void onScanFail(int error) {
				scanned.add("fail " + error);
			}

			public void onCrash() {
			}
		});
		assertEquals(Scanner.ERROR_NONE, scanner.open());
		scanner.scan();
		awaitScans(2);
		assertEquals("ABC-123", scanned.get(0));
		assertEquals("4006381333931", scanned.get(1));
		scanner.close();
	}

	@Test
	public void modemDialsTalksAndHangsUp() throws Exception {
		// Port 0 takes any free port on the loopback address, with a backlog of one connection.
		final ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket s = host.accept();
					InputStream in = s.getInputStream();
					byte[] b = new byte[64];
					// The host answers the first chunk it reads, prefixed with 'ANSWER ', then
					// waits for the line to drop before closing.
					int n = in.read(b);
					OutputStream out = s.getOutputStream();
					out.write(("ANSWER " + new String(b, 0, n)).getBytes());
					in.read();
					s.close();
				} catch (Exception e) {
				}
			}
		}.start();
		// Only 95555 is mapped to the host, so dialling 12345 gets no carrier.
		ShadowIModem.LINES.put("95555", new InetSocketAddress(InetAddress.getLoopbackAddress(), host.getLocalPort()));
		Modem modem = Modem.getInstance();
		BytesBuffer status = new BytesBuffer();
		assertEquals(0, modem.open());
		assertEquals(0, modem.initDial(Modem.BPS_1200, Modem.PAR_NO, Modem.DBS_8DBS));
		assertEquals(0, modem.dial("ATDT12345"));
		assertEquals(Modem.STATE_NOCARRIER, modem.getLineStatus(status));
		assertEquals(0, modem.dial("ATDT95555"));
		assertEquals(Modem.STATE_OK, modem.getLineStatus(status));
		assertEquals(0, modem.write(1000, "0800".getBytes()));
		byte[] in = new byte[64];
		// The read waits for the host's reply and returns its length.
		int n = modem.read(3000, in, 0, in.length);
		assertEquals("ANSWER 0800", new String(in, 0, n));
		assertEquals(0, modem.dialOff());
		assertEquals(Modem.STATE_NOCARRIER, modem.getLineStatus(status));
		// Once the line is hung up, reads give -1.
		assertEquals(-1, modem.read(100, in, 0, in.length));
		modem.close();
		host.close();
	}

	/** Events come from the devices' threads through the main looper. */
	private void awaitScans(int count) {
		// At most 500 rounds of 10 ms, about five seconds; each round runs the callbacks posted to
		// the main looper.
		for (int i = 0; i < 500 && scanned.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the count check below then decides.
				break;
			}
		}
		// Exactly count results are expected, so an extra failure report also fails the test.
		assertEquals(count, scanned.size());
	}
}
