/*
 * Runs the link SDK steps in a fixed order: search, open, exchange, download, close, then print to
 * the Bluetooth printer. Every SDK callback pushes a string onto one shared queue. The calling
 * thread polls that queue and appends each event to the returned log. A poll that times out
 * returns null, which is logged as "null" and ends that wait. A failed open returns the log at
 * once.
 */
package com.landicorp.examples;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.tms_for_noack.L_DownloadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's short use of the link SDK (003): search the card readers, open one over Bluetooth or
 * the audio jack, exchange a command, download a firmware file, print a slip on a Bluetooth
 * printer, close. Input: the channel (bluetooth or audio), the command in hex, the firmware file
 * (its first 16 bytes name the type, e.g. CTRL) and the printer's Bluetooth address. The reader
 * used over Bluetooth is the first paired one. Runs off the main thread.
 */
public class CommExample {

	public static String run(Context context, String... input) throws InterruptedException {
		// Any first input other than "audio" selects Bluetooth.
		boolean audio = "audio".equals(input[0]);
		final StringBuilder out = new StringBuilder();
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

		CommunicationManagerBase.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo devInfo) {
				events.add("found " + devInfo.getDevChannel() + " " + devInfo.getName() + " " + devInfo.getIdentifier());
			}

			public void discoverComplete() {
				events.add("search complete");
			}
		}, true, true, 3000, context);
		String event;
		// Each event is awaited for up to 10 s. The loop stops on "search complete" or on a silent
		// poll.
		do {
			event = events.poll(10, TimeUnit.SECONDS);
			out.append(event).append('\n');
		} while (event != null && !event.equals("search complete"));

		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(
				audio ? DeviceCommunicationChannel.AUDIOJACK : DeviceCommunicationChannel.BLUETOOTH, context);
		// Over Bluetooth the first bonded device is used. The audio jack is opened with a null
		// identifier.
		String reader = audio ? null : manager.getBondedDevices().get(0).getIdentifier();
		CommunicationCallBack callback = new CommunicationCallBack() {
			public void onSendOK() {
				events.add("sent");
			}

			public void onProgress(byte[] commBytes) {
				events.add("progress " + hex(commBytes));
			}

			public void onReceive(byte[] data) {
				events.add("received " + hex(data));
			}

			public void onTimeout() {
				events.add("timeout");
			}

			public void onError(int err, String message) {
				events.add("error " + err + " " + message);
			}
		};
		int ret = manager.openDevice(reader, callback, CommunicationMode.MODE_DUPLEX);
		out.append("open ").append(audio ? "audio jack" : reader).append(' ').append(ret).append('\n');
		// A nonzero open result stops the run, leaving only the search and open lines in the log.
		if (ret != 0) {
			return out.toString();
		}

		ret = manager.exchangeData(bytes(input[1]), 20000, callback);
		out.append("exchange ").append(ret).append('\n');
		// "sent" and "progress" events are logged, and the wait ends on the first received data,
		// error or timeout, or after 30 s of silence.
		do {
			event = events.poll(30, TimeUnit.SECONDS);
			out.append(event).append('\n');
		} while (event != null && !event.startsWith("received") && !event.startsWith("error") && !event.equals("timeout"));

		L_DownloadCallback downloadCallback = new L_DownloadCallback() {
			public void onDownloadComplete() {
				events.add("download complete");
			}

			public void onDownloadProgress(int progress, int fileSize) {
				events.add("download " + progress + "/" + fileSize);
			}

			public void onDownloadError(int error) {
				events.add("download error " + error);
			}
		};
		// Over the audio jack the firmware goes through a separate download object given the
		// manager. Over Bluetooth it goes through the manager itself.
		if (audio) {
			new download().downLoad(manager, input[2], downloadCallback);
		} else {
			manager.downLoad(input[2], downloadCallback);
		}
		// Progress events such as "download 100/5000" match neither end prefix, so the loop keeps
		// waiting through them.
		do {
			event = events.poll(60, TimeUnit.SECONDS);
			out.append(event).append('\n');
		} while (event != null && !event.startsWith("download complete") && !event.startsWith("download error"));
		manager.closeDevice();

		// For example, command "0102" gives the slip text "SLIP 0102\n", encoded with the
		// platform's default charset.
		String slip = "SLIP " + input[1] + "\n";
		ret = manager.printer(input[3], slip.getBytes());
		out.append("print ").append(ret).append('\n');
		return out.toString();
	}

	/**
	 * Reads two hex digits per byte. A trailing odd digit is ignored, so "ABC" gives [0xAB], and a
	 * non-hex pair throws NumberFormatException.
	 */
	static List<Byte> bytes(String hex) {
		List<Byte> list = new ArrayList<Byte>();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			list.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return list;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Formatter prints a negative Byte unsigned, so (byte) 0xAB becomes "AB" rather than a
			// sign-extended value.
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
