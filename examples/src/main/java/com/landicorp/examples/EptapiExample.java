package com.landicorp.examples;

import android.content.Context;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.algorithm.Algorithm;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * An app's short use of the terminal's device API (eptapi): the crypto calls, then a login to the
 * device service, a printed receipt and the card swiped on the magnetic reader.
 * Input: a DES/3DES key and data, both in hex (the data a whole number of 8-byte blocks), and the
 * receipt text, '|' between its lines. The printer and the reader answer later, on the main
 * thread: the example is done when both have.
 */
public class EptapiExample {
	private final StringBuilder out = new StringBuilder();
	private int pending;

	public static EptapiExample run(Context context, String... input) throws Exception {
		EptapiExample example = new EptapiExample();
		example.crypto(BytesUtil.hexString2Bytes(input[0]), BytesUtil.hexString2Bytes(input[1]));
		DeviceService.login(context);
		example.print(input[2].split("\\|"));
		example.swipe();
		return example;
	}

	private void crypto(byte[] key, byte[] data) {
		byte[] cipher = new byte[data.length];
		int ret = Algorithm.TDES(Algorithm.EM_alg_TDESENCRYPT, key, data, cipher);
		out.append("TDES ").append(ret).append(' ').append(BytesUtil.bytes2HexString(cipher)).append('\n');

		byte[] mac = new byte[8];
		ret = Algorithm.calcMAC(Algorithm.EM_alg_MACALGORITHMDEFAULT, key, data, mac);
		out.append("MAC ").append(ret).append(' ').append(BytesUtil.bytes2HexString(mac)).append('\n');

		byte[] digest = new byte[32];
		ret = Algorithm.SHA256(data, digest);
		out.append("SHA256 ").append(ret).append(' ').append(BytesUtil.bytes2HexString(digest)).append('\n');
	}

	private void print(final String[] receipt) throws Exception {
		pending++;
		new Printer.Progress() {
			@Override
			public void doPrint(Printer printer) throws Exception {
				printer.printMid("RECEIPT");
				for (String line : receipt) {
					printer.println(line);
				}
				printer.feedLine(2);
			}

			@Override
			public void onFinish(int error) {
				done("PRINT " + error);
			}

			@Override
			public void onCrash() {
				done("PRINT service crashed");
			}
		}.start();
	}

	private void swipe() throws Exception {
		pending++;
		MagCardReader.getInstance().searchCard(new MagCardReader.OnSearchListener() {
			@Override
			public void onCardStriped(boolean[] hasTrack, String[] track) {
				done("TRACK2 " + track[1]);
			}

			@Override
			public void onFail(int errcode) {
				done("SWIPE failed " + errcode);
			}

			@Override
			public void onCrash() {
				done("SWIPE service crashed");
			}
		});
	}

	private synchronized void done(String result) {
		out.append(result).append('\n');
		if (--pending == 0) {
			DeviceService.logout();
		}
	}

	public synchronized boolean isDone() {
		return pending == 0;
	}

	@Override
	public synchronized String toString() {
		return out.toString();
	}
}
