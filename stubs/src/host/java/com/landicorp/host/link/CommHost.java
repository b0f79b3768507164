package com.landicorp.host.link;

import android.content.Context;
import android.os.Looper;

import com.landicorp.examples.CommExample;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Host start "comm": puts a card reader (bonded, READER) and a slip printer (PRINTER) in
 * Bluetooth range and a card reader on the audio jack, runs the link SDK's example, then prints
 * what the devices received.
 */
public class CommHost {

	public static final String READER = "00:15:83:00:00:01";

	public static final String PRINTER = "00:15:83:00:00:02";

	public static String run(Context context, String... input) throws Exception {
		BluetoothCardReader bluetoothReader = new BluetoothCardReader(READER, "M35-READER");
		BluetoothPrinter printer = new BluetoothPrinter(PRINTER, "BT-PRINTER");
		AudioJackReader audioReader = new AudioJackReader();
		ShadowLinkBluetoothAdapter.clearPeers();
		ShadowLinkBluetoothAdapter.addPeer(bluetoothReader, true);
		ShadowLinkBluetoothAdapter.addPeer(printer, false);
		audioReader.plugIn();
		StringBuilder out = new StringBuilder(offMainThread(() -> CommExample.run(context, input)));
		LinkDevice reader = "audio".equals(input[0]) ? audioReader : bluetoothReader;
		for (byte[] data : reader.received) {
			out.append("reader received ").append(MposReader.hex(data)).append('\n');
		}
		for (LinkDevice.ReceivedFile file : reader.files) {
			out.append("reader file type ").append(file.type).append(' ').append(file.data.size()).append(" bytes")
					.append(file.complete ? ", CRC16 correct" : ", incomplete").append('\n');
		}
		out.append("printer printed ").append(new String(printer.printed()).trim()).append('\n');
		audioReader.unplug();
		return out.toString();
	}

	/**
	 * Runs the work on its own thread, as an app does, while the main looper runs the broadcasts
	 * and posts it waits for.
	 */
	public static <T> T offMainThread(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<T>(work);
		new Thread(task, "host-work").start();
		while (!task.isDone()) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return task.get(0, TimeUnit.SECONDS);
	}
}
