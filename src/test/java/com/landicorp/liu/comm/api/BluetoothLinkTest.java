/*
 * Exercises the link SDK's Bluetooth managers against simulated peers. setUp clears the singletons
 * and adds the BluetoothCardReader READER to the adapter's peers. open gets a manager for a
 * channel and opens READER master-slave, and tearDown releases whatever manager the test left in
 * the field. Every SDK call goes through offMain, and callbacks land in an Events queue that is
 * read line by line with a time limit. The reader records each payload and each file it receives,
 * and its application hook or an overridden onFrame shapes the answer, NAK or silence that a test
 * needs.
 */
package com.landicorp.liu.comm.api;

import static com.landicorp.host.link.LinkTestSupport.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.host.link.AudioJackReader;
import com.landicorp.host.link.BluetoothCardReader;
import com.landicorp.host.link.BluetoothPrinter;
import com.landicorp.host.link.LinkDevice;
import com.landicorp.host.link.LinkTestSupport;
import com.landicorp.host.link.LinkTestSupport.Events;
import com.landicorp.host.link.ShadowLinkBluetoothAdapter;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
	private static final String READER = "00:15:83:00:00:01";
	/**
	 * COMMAND is sent in each exchange; the default reader's answer comes back as the same bytes,
	 * seen as "received F600075344".
	 */
	private static final byte[] COMMAND = { (byte) 0xF6, 0x00, 0x07, 0x53, 0x44 };

	private Context context;
	private BluetoothCardReader reader;
	/**
	 * tearDown closes whatever manager is stored here, so every test that opens a link keeps it in
	 * this field.
	 */
	private CommunicationManagerBase manager;

	@Before
	public void setUp() {
		LinkTestSupport.reset();
		context = RuntimeEnvironment.getApplication();
		reader = new BluetoothCardReader(READER, "M35-READER");
		ShadowLinkBluetoothAdapter.addPeer(reader, true);
	}

	@After
	public void tearDown() throws Exception {
		if (manager != null) {
			offMain(() -> {
				manager.closeResource();
				return null;
			});
		}
	}

	private int open(DeviceCommunicationChannel channel, Events events) throws Exception {
		// getInstance and openDevice both run off the main thread; openDevice's return code, 0 on
		// success in these tests, is passed back.
		manager = offMain(() -> CommunicationManagerBase.getInstance(channel, context));
		return offMain(() -> manager.openDevice(READER, events, CommunicationMode.MODE_MASTERSLAVE));
	}

	/**
	 * exchangeData takes a List<Byte>, so arrays are boxed byte by byte.
	 */
	private static List<Byte> list(byte[] bytes) {
		List<Byte> list = new ArrayList<Byte>();
		for (byte b : bytes) {
			list.add(b);
		}
		return list;
	}

	/** BluetoothManager runs onSendOK and onReceive each on a thread of its own, in no fixed order. */
	private static void assertSentAndReceived(Events events, String received) throws Exception {
		List<String> lines = Arrays.asList(offMain(() -> events.next(10)), offMain(() -> events.next(10)));
		// Sorting puts the "received" line before "sent", because 'r' sorts before 's', so either
		// order of arrival passes.
		Collections.sort(lines);
		assertEquals(Arrays.asList(received, "sent"), lines);
	}

	private File write(String name, byte[] content) throws Exception {
		File path = new File(context.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(path);
		out.write(content);
		out.close();
		return path;
	}

	/** Downloads a CTRL file over the channel and checks that the reader has it whole. */
	private void downloadOver(DeviceCommunicationChannel channel) throws Exception {
		byte[] firmware = new byte[6000];
		// Seed 1 gives the same firmware bytes on every run, and the first 16 bytes are
		// overwritten with a CTRL header; the reader must record a complete type 'C' file holding
		// exactly these 6000 bytes.
		new Random(1).nextBytes(firmware);
		System.arraycopy("CTRL-V1.00------".getBytes(), 0, firmware, 0, 16);
		File path = write("ctrl.bin", firmware);
		Events events = new Events();
		assertEquals(0, open(channel, events));
		offMain(() -> {
			manager.downLoad(path.getPath(), events);
			return null;
		});
		assertEquals("download complete", offMain(() -> events.next(20)));
		LinkDevice.ReceivedFile file = reader.files.get(0);
		assertEquals('C', file.type);
		assertTrue(file.complete);
		assertArrayEquals(firmware, file.data.toByteArray());
	}

	@Test
	public void searchReportsAudioJackAndBluetoothDevicesAndThePairedOnes() throws Exception {
		new AudioJackReader().plugIn();
		List<String> found = new ArrayList<String>();
		Events done = new Events();
		// searchDevices returns 0 at once and signals its end through discoverComplete, which is
		// put on done's queue so the test can wait for it.
		assertEquals(0, (int) offMain(() -> CommunicationManagerBase.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo devInfo) {
				found.add(devInfo.getDevChannel() + " " + devInfo.getIdentifier());
			}

			public void discoverComplete() {
				done.lines.add("complete");
			}
		}, true, true, 2000, context)));
		assertEquals("complete", offMain(() -> done.next(10)));
		// The audio jack plugged in above is reported first and has no identifier; the Bluetooth
		// device found is READER.
		assertEquals(Arrays.asList("AUDIOJACK null", "BLUETOOTH " + READER), found);
		// READER, which setUp added as a peer with true, is the first of the bonded devices.
		assertEquals(READER, BluetoothManager.getInstance().getBondedDevices().get(0).getIdentifier());
	}

	@Test
	public void exchangeWaitsForAckThenDeliversTheAnswer() throws Exception {
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		assertTrue(manager.isConnected());
		// exchangeData returns 0 once the exchange is under way; the answer arrives later through
		// events.
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 5000, events)));
		assertSentAndReceived(events, "received F600075344");
		// The payload the reader recorded equals COMMAND, so framing on the phone and unframing on
		// the reader leave the bytes intact.
		assertArrayEquals(COMMAND, reader.received.get(0));
		offMain(() -> {
			manager.closeDevice();
			return null;
		});
		assertFalse(manager.isConnected());
	}

	@Test
	public void nakMakesThePhoneResendUpToThreeTimes() throws Exception {
		final int[] naks = { 1 };
		// This reader answers each DATA frame with a NAK while naks[0], decremented on each check,
		// is still above zero, and hands all other frames to the normal handling.
		reader = new BluetoothCardReader(READER, "M35-READER") {
			@Override
			protected void onFrame(byte[] frame) {
				if (frame[1] == DATA && naks[0]-- > 0) {
					transmit(frame(NAK, 0, null, ETX));
				} else {
					super.onFrame(frame);
				}
			}
		};
		ShadowLinkBluetoothAdapter.addPeer(reader, true);
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 5000, events)));
		assertSentAndReceived(events, "received F600075344");
		// The NAK'd frame never reached super.onFrame, so only the resent copy was recorded: one
		// payload.
		assertEquals(1, reader.received.size());
		naks[0] = 10;
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 5000, events)));
		// With 10 NAKs in store, the phone gives up and reports error 8.
		assertEquals("error 8", offMain(() -> events.next(10)));
		// The count fell from 10 to 6 because the checks saw 10, 9, 8 and 7: the first send and
		// three resends, four frames in all, with no fifth.
		assertEquals(6, naks[0]);
	}

	@Test
	public void unansweredCommandTimesOut() throws Exception {
		// An application that returns null leaves the command unanswered, and with 1000 passed to
		// exchangeData the exchange ends with onTimeout after onSendOK.
		reader.application = data -> null;
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 1000, events)));
		assertEquals("sent", offMain(() -> events.next(10)));
		assertEquals("timeout", offMain(() -> events.next(10)));
	}

	@Test
	public void rawLinkSendsBytesAsTheyAre() throws Exception {
		// On the raw channel the reader's answer 90 00 arrives as it was sent, with onSendOK
		// reported before onReceive.
		reader.application = data -> new byte[] { (byte) 0x90, 0x00 };
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH_RAW, events));
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 5000, events)));
		assertEquals("sent", offMain(() -> events.next(10)));
		assertEquals("received 9000", offMain(() -> events.next(10)));
		assertArrayEquals(COMMAND, reader.received.get(0));
	}

	@Test
	public void noAckLinkFramesTheDataAndTakesFramedAnswers() throws Exception {
		// With waitAck off on the reader, the no-ack channel still frames the command, the reader
		// unframes it back to COMMAND, and its framed answer comes back as the same bytes.
		reader.waitAck = false;
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK, events));
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 5000, events)));
		assertEquals("sent", offMain(() -> events.next(10)));
		assertEquals("received F600075344", offMain(() -> events.next(10)));
		assertArrayEquals(COMMAND, reader.received.get(0));
	}

	@Test
	public void calibrationFindsAndKeepsTheParametersThatConnect() throws Exception {
		// Calibration needs only the manager, not an open link.
		manager = offMain(() -> CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, context));
		Events events = new Events();
		// An address the adapter cannot take is refused and leaves calibration free.
		assertFalse(offMain(() -> manager.calibrateCommParameter("00:15:83:00:00:0a", events)));
		// The refused address still gets a callback, with result -1, before the real calibration
		// starts.
		assertEquals("calibrated -1", offMain(() -> events.next(10)));
		assertTrue(offMain(() -> manager.calibrateCommParameter(READER, events)));
		assertEquals("calibrated 0", offMain(() -> events.next(10)));
		BluetoothCommParam found = events.parameter.getBluetoothCommParam();
		CommParameter saved = new CommParameter();
		// The parameters found are written to btCommParams.xml under the files directory; loading
		// that file back gives the same parameter number.
		assertTrue(saved.load(new File(context.getFilesDir(), "btCommParam/btCommParams.xml").getPath()));
		assertEquals(found.getBluetoothParamNumber(), saved.getBluetoothCommParam().getBluetoothParamNumber());
		assertEquals(3, found.XCP_getRfCommMethod());
	}

	@Test
	public void firmwareDownloadThroughBluetoothManager() throws Exception {
		downloadOver(DeviceCommunicationChannel.BLUETOOTH);
	}

	@Test
	public void aMissingFileEndsTheDownloadAndFreesTheLink() throws Exception {
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		offMain(() -> {
			manager.downLoad(new File(context.getFilesDir(), "missing.bin").getPath(), events);
			return null;
		});
		// The missing file is reported through onDownloadError as -4.
		assertEquals("download error -4", offMain(() -> events.next(10)));
		// A following exchange succeeding shows that the failed download released what it held on
		// the link.
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 5000, events)));
		assertSentAndReceived(events, "received F600075344");
	}

	@Test
	public void firmwareDownloadOverTheRawLinkWithLandiDownload() throws Exception {
		downloadOver(DeviceCommunicationChannel.BLUETOOTH_RAW);
	}

	@Test
	public void printingSendsTheSlipWithALineFeed() throws Exception {
		BluetoothPrinter printer = new BluetoothPrinter("00:15:83:00:00:02", "BT-PRINTER");
		ShadowLinkBluetoothAdapter.addPeer(printer, false);
		CommunicationManagerBase bluetooth = offMain(() -> CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, context));
		// The printer peer, added with false, is reached through printer() without any openDevice;
		// it receives the slip with a line feed appended, and an unparseable address returns -1.
		assertEquals(0, (int) offMain(() -> bluetooth.printer(printer.address(), "SLIP".getBytes())));
		assertArrayEquals("SLIP\n".getBytes(), printer.printed());
		assertEquals(-1, (int) offMain(() -> bluetooth.printer("not an address", "SLIP".getBytes())));
	}

	@Test
	public void aLinkDropWhileTheDataTimerHoldsTheReconnectLockDoesNotDeadlock() throws Exception {
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		// The private monitor, sending lock and control thread are read by reflection so the test
		// can stand in for the data timer.
		Object reconnectLock = ReflectionHelpers.getField(manager, "reconnectObjectLock");
		Lock sendingLock = ReflectionHelpers.getField(manager, "mSendingLock");
		Thread control = ReflectionHelpers.getField(manager, "mCtrlThread");
		boolean timerGotTheSendingLock;
		// The test stands where WaitDataTimeoutTask stands when it fires: holding
		// reconnectObjectLock, about to take mSendingLock.
		synchronized (reconnectLock) {
			ShadowLinkBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
			// Disabling the adapter drops the link; the loop then waits up to about 5 seconds (500
			// × 10 ms) for the control thread to block on the monitor this thread holds.
			adapter.setEnabled(false); // the link drops; the control thread handles the disconnect
			for (int i = 0; i < 500 && control.getState() != Thread.State.BLOCKED; i++) {
				Thread.sleep(10);
			}
			assertEquals(Thread.State.BLOCKED, control.getState());
			// If the blocked control thread held mSendingLock, tryLock would fail after 5 seconds;
			// the lock is released at once so the control thread can take it once the monitor is
			// freed.
			timerGotTheSendingLock = sendingLock.tryLock(5, TimeUnit.SECONDS);
			if (timerGotTheSendingLock) {
				sendingLock.unlock();
			}
		}
		assertTrue("the control thread waits for reconnectObjectLock while holding mSendingLock", timerGotTheSendingLock);
		// Once the monitor is released, the disconnect is reported as error 20.
		assertEquals("error 20", offMain(() -> events.next(10)));
	}

	@Test
	public void aShutdownTheDeviceNeverAnswersStillCloses() throws Exception {
		reader = new BluetoothCardReader(READER, "M35-READER") {
			@Override
			protected void onFrame(byte[] frame) {
				// This reader drops SHUTDOWN frames, so a close that waits for their reply never
				// gets one.
				if (frame[1] != SHUTDOWN) {
					super.onFrame(frame);
				}
			}
		};
		ShadowLinkBluetoothAdapter.addPeer(reader, true);
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		BluetoothManager bluetooth = (BluetoothManager) manager;
		// The close runs on its own thread so a hung close can be told apart from one that
		// returns; the join runs off the main thread with a 20-second limit.
		Thread closer = new Thread(() -> bluetooth.closeDevice(true));
		closer.start();
		offMain(() -> {
			closer.join(20000);
			return null;
		});
		boolean stuck = closer.isAlive();
		if (stuck) {
			// Lets the stuck close end, so tearDown is not held up behind it.
			((ConditionVariable) ReflectionHelpers.getField(bluetooth, "mShutDownCondition")).open();
			offMain(() -> {
				closer.join();
				return null;
			});
		}
		assertFalse("closeDevice(true) still waits for the shutdown reply", stuck);
		assertFalse(manager.isConnected());
	}

	@Test
	public void aConfigDownloadOfAMissingShortOrUnmatchedFileFreesTheLink() throws Exception {
		// The three downloads below, each with H1S1 as the third argument, are a missing file, a
		// 10-byte file and 200 zero bytes, expected to fail with -4, -1 and -18 in that order.
		File shortFile = write("short.uns", new byte[10]);
		// A header with no sub-file records: nothing matches H1S1.
		File unmatched = write("unmatched.uns", new byte[200]);
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		String[] paths = { new File(context.getFilesDir(), "missing.uns").getPath(), shortFile.getPath(), unmatched.getPath() };
		for (String path : paths) {
			offMain(() -> {
				manager.downLoad(path, events, "H1S1");
				return null;
			});
		}
		assertEquals(Arrays.asList("download error -4", "download error -1", "download error -18"),
				Arrays.asList(offMain(() -> events.next(10)), offMain(() -> events.next(10)), offMain(() -> events.next(10))));
		// After the three failures an ordinary exchange still goes through.
		assertEquals(0, (int) offMain(() -> manager.exchangeData(list(COMMAND), 5000, events)));
		assertSentAndReceived(events, "received F600075344");
	}

	@Test
	public void abroadDownloadSendsNoEmptySubFramesAndMarksTheFileEnd() throws Exception {
		reader = new BluetoothCardReader(READER, "M35-READER") {
			@Override
			protected void onFrame(byte[] frame) {
				super.onFrame(frame);
				if (frame[1] == DATA && frame[4] == 0 && frame[5] == 5 && frame[6] == 0x60) {
					send(new byte[] { 0x60, 0x05 }); // the finish command is answered
				}
			}
		};
		// The abroad handshakes: probe 80, start 70 (no CRC kept, start from frame 0), 06 42.
		reader.application = data -> {
			switch (data[0]) {
			case (byte) 0x80:
				return new byte[] { (byte) 0x80, 0x01 };
			case 0x70:
				return new byte[] { 0x70, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
			case 0x06:
				return new byte[] { 0x06, 0x42 };
			default:
				return null;
			}
		};
		ShadowLinkBluetoothAdapter.addPeer(reader, true);
		// A frame and a quarter: the second frame holds one full 1024-byte sub-frame.
		byte[] file = new byte[5120];
		// With 1024-byte sub-frames, 5120 bytes make five sub-frames, four in the first frame and
		// one in the second, none of them empty.
		new Random(1).nextBytes(file);
		System.arraycopy("LANDI-UNS-------".getBytes(), 0, file, 0, 16);
		File path = write("abroad.uns", file);
		Events events = new Events();
		assertEquals(0, open(DeviceCommunicationChannel.BLUETOOTH, events));
		// bAbroadVersion is set by reflection after open, so downLoad takes the abroad path with
		// the handshakes answered above.
		ReflectionHelpers.setField(manager, "bAbroadVersion", true);
		offMain(() -> {
			manager.downLoad(path.getPath(), events);
			return null;
		});
		assertEquals("download complete", offMain(() -> events.next(30)));
		// The sub-frames are the payloads that begin with the frame number's high byte, 0.
		List<String> headers = new ArrayList<String>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] payload : reader.received) {
			if (payload[0] == 0) {
				// Each header line is payload[1], then payload[2] read unsigned (so 0x80 shows as
				// 128), then the data length, which is the payload less its 4 header bytes.
				headers.add(payload[1] + " " + (payload[2] & 0xFF) + " " + (payload.length - 4));
				data.write(payload, 4, payload.length - 4);
			}
		}
		// payload[1] is 0 for the four sub-frames of the first frame and 1 for the single
		// sub-frame of the second; the last sub-frame of each frame carries 128.
		assertEquals(Arrays.asList("0 0 1024", "0 0 1024", "0 0 1024", "0 128 1024", "1 128 1024"), headers);
		// The sub-frame data joined together equals the whole file, header included, so nothing is
		// sent twice or left out.
		assertArrayEquals(file, data.toByteArray());
	}
}
