/*
 * Drives CommunicationManagerBase over the audio jack channel against an AudioJackReader plugged
 * in by the test. It covers open, data exchange and close, resending after a dropped frame,
 * calibration, headset plug detection and a file download. setUp resets LinkTestSupport, plugs in
 * a reader and only then takes the manager from getInstance. Every manager call and every wait on
 * events goes through offMain, and tearDown closes the manager's resources after each test.
 * Outcomes arrive as strings from Events.next, in the order the test asserts them.
 */
package com.landicorp.robert.comm.api;

import static com.landicorp.host.link.LinkTestSupport.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.host.link.AudioJackReader;
import com.landicorp.host.link.LinkDevice;
import com.landicorp.host.link.LinkTestSupport;
import com.landicorp.host.link.LinkTestSupport.Events;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioJackTest {
	/**
	 * Three bytes sent in every exchange; the received event shows them as hex 0102A0, and the
	 * reader records them as its first message.
	 */
	private static final List<Byte> COMMAND = Arrays.asList((byte) 0x01, (byte) 0x02, (byte) 0xA0);

	private Context context;
	private AudioJackReader reader;
	private CommunicationManagerBase manager;

	@Before
	public void setUp() throws Exception {
		LinkTestSupport.reset();
		context = RuntimeEnvironment.getApplication();
		reader = new AudioJackReader();
		reader.plugIn();
		manager = offMain(() -> CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context));
	}

	@After
	public void tearDown() throws Exception {
		offMain(() -> {
			manager.closeResource();
			return null;
		});
	}

	@Test
	public void openExchangeAndCloseThroughTheModem() throws Exception {
		Events events = new Events();
		// openDevice and exchangeData return 0 when they start; the outcome follows as events,
		// first "sent", then the received bytes.
		assertEquals(0, (int) offMain(() -> manager.openDevice(null, events)));
		assertEquals(0, (int) offMain(() -> manager.exchangeData(COMMAND, 10000, events)));
		assertEquals("sent", offMain(() -> events.next(10)));
		assertEquals("received 0102A0", offMain(() -> events.next(10)));
		assertArrayEquals(new byte[] { 0x01, 0x02, (byte) 0xA0 }, reader.received.get(0));
		offMain(() -> {
			manager.closeDevice();
			return null;
		});
		// After closeDevice the manager reports that it is no longer connected.
		assertFalse(manager.isConnected());
	}

	@Test
	public void unacknowledgedDataArePlayedAgainAfterTheAckTime() throws Exception {
		// Replaces the reader from setUp with one that swallows the first DATA frame it sees, so
		// nothing answers that frame; every later frame goes to the normal handling.
		reader = new AudioJackReader() {
			private boolean dropped = false;

			@Override
			protected void onFrame(byte[] frame) {
				if (frame[1] == DATA && !dropped) {
					dropped = true;
				} else {
					super.onFrame(frame);
				}
			}
		};
		reader.plugIn();
		Events events = new Events();
		assertEquals(0, (int) offMain(() -> manager.openDevice(null, events)));
		assertEquals(0, (int) offMain(() -> manager.exchangeData(COMMAND, 10000, events)));
		assertEquals("sent", offMain(() -> events.next(10)));
		assertEquals("received 0102A0", offMain(() -> events.next(10)));
		// The exchange still completes, and the reader holds a single message: the copy played
		// again after the first was dropped.
		assertEquals(1, reader.received.size());
	}

	@Test
	public void calibrationFindsAWaveTheReaderAnswers() throws Exception {
		Events events = new Events();
		// Calibration returns true at once; its result comes later as "calibrated 0", and the
		// parameter the events collected names the square wave at send volume 1.0.
		assertTrue(offMain(() -> manager.calibrateCommParameter(null, events)));
		assertEquals("calibrated 0", offMain(() -> events.next(20)));
		AudioCommParam found = events.parameter.getAudioCommParam();
		assertEquals(CSetting.WAVE_SHAPE_SQUARE, found.XCP_getWave());
		assertEquals(1.0f, found.XCP_getSendVolume(), 0);
	}

	@Test
	public void unpluggingIsDetectedAndEndsTheLink() throws Exception {
		LinkedBlockingQueue<Boolean> plugged = new LinkedBlockingQueue<Boolean>();
		// The listener queues each plug report; poll returns null after 5 seconds without one, and
		// that null fails the equality check.
		HeadsetPlugReceiver.getInstance().setListener(detected -> plugged.add(detected));
		assertEquals(0, (int) offMain(() -> manager.openDevice(null, new Events())));
		assertEquals(Boolean.TRUE, offMain(() -> plugged.poll(5, TimeUnit.SECONDS)));
		// Unplugging the reader must bring a false report and leave the manager disconnected.
		reader.unplug();
		assertEquals(Boolean.FALSE, offMain(() -> plugged.poll(5, TimeUnit.SECONDS)));
		assertFalse(manager.isConnected());
	}

	@Test
	public void genericDownloadRunsOverTheAudioJack() throws Exception {
		// 1500 bytes: a 16-byte text header followed by zeros, written to the app's files dir so
		// that downLoad can read it by path.
		byte[] firmware = new byte[1500];
		System.arraycopy("USER-APP--------".getBytes(), 0, firmware, 0, 16);
		File path = new File(context.getFilesDir(), "user.bin");
		FileOutputStream out = new FileOutputStream(path);
		out.write(firmware);
		out.close();
		Events events = new Events();
		assertEquals(0, (int) offMain(() -> manager.openDevice(null, events)));
		offMain(() -> {
			new download().downLoad(manager, path.getPath(), events);
			return null;
		});
		// The reader must then hold one file of type 'U', marked complete, with exactly the 1500
		// bytes written.
		assertEquals("download complete", offMain(() -> events.next(30)));
		LinkDevice.ReceivedFile file = reader.files.get(0);
		assertEquals('U', file.type);
		assertTrue(file.complete);
		assertArrayEquals(firmware, file.data.toByteArray());
	}
}
