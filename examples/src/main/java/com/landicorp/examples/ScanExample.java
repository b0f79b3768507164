/*
 * Runs three barcode paths in turn: the full-screen ScanDecoder, the headless ScanModule, and
 * DecodeEngine on an image file. Each one is created, used and released before the next starts.
 * One ResultCallback, shared by both scanners, appends results to the log. Return codes are turned
 * into text by indexing the code arrays.
 */
package com.landicorp.examples;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landicorp.android.scan.decode.DecodeEngine;
import com.landicorp.android.scan.scanDecoder.ScanDecoder;
import com.landicorp.android.scan.scanDecoder.ScanModule;

/**
 * An app's short use of the barcode scan SDK: the full-screen scan (ScanDecoder), the headless
 * scan (ScanModule) and the decode of an image buffer (DecodeEngine), printing what each returns.
 * Input: the path of an image to decode.
 */
public class ScanExample {
	/**
	 * Each index is a return code, so Create returning 3 logs "3 camera failed".
	 */
	private static final String[] CREATE_CODES = { "ok", "decoder init failed", "already created", "camera failed",
			"licence activation failed", "decode library not found" };
	private static final String[] ENGINE_CODES = { "ok", "decoder init failed", "already inited",
			"licence activation failed", "", "decode library not found" };

	public static String run(Activity activity, String... input) {
		final StringBuilder out = new StringBuilder();
		// Both scanners report through this callback, so their results, cancels and timeouts land
		// in the same log.
		ScanDecoder.ResultCallback cb = new ScanDecoder.ResultCallback() {
			public void onResult(String result) {
				out.append("onResult ").append(result).append('\n');
			}

			public void onCancel() {
				out.append("onCancel\n");
			}

			public void onTimeout() {
				out.append("onTimeout\n");
			}
		};

		ScanDecoder decoder = new ScanDecoder(activity);
		int ret = decoder.Create(ScanDecoder.CAMERA_ID_BACK, cb);
		out.append("ScanDecoder.Create ").append(ret).append(' ').append(CREATE_CODES[ret]).append('\n');
		Map<String, String> par = new HashMap<String, String>();
		// Scanner parameters travel as strings in a map keyed by ScanDecoder's constants.
		par.put(ScanDecoder.PAR_SCAN_TIMEOUT, "10000");
		out.append("ScanDecoder.startScanDecode ").append(decoder.startScanDecode(activity, par)).append('\n');
		decoder.Destroy();

		ScanModule module = new ScanModule();
		ret = module.init(cb);
		// ScanModule.init's code is also turned into text through CREATE_CODES.
		out.append("ScanModule.init ").append(ret).append(' ').append(CREATE_CODES[ret]).append('\n');
		out.append("ScanModule.startScan ").append(module.startScan(activity)).append('\n');
		module.exit();

		Bitmap image = BitmapFactory.decodeFile(input[0]);
		// decodeFile returns null for a missing or unreadable file. The run then stops with only
		// the two scanner results logged.
		if (image == null) {
			return out.append("cannot read image ").append(input[0]).append('\n').toString();
		}
		int width = image.getWidth();
		int height = image.getHeight();
		out.append("image ").append(width).append('x').append(height).append('\n');
		DecodeEngine engine = DecodeEngine.getInstance();
		ret = engine.init();
		out.append("DecodeEngine.init ").append(ret).append(' ').append(ENGINE_CODES[ret]).append('\n');
		// The engine receives the grey frame together with its dimensions, since the byte array
		// alone does not carry the width.
		out.append("DecodeEngine.decode ").append(engine.decode(luminance(image), width, height)).append('\n');
		engine.exit();
		return out.toString();
	}

	/** The image's luminance, one byte a pixel, as the decoder reads a frame. */
	static byte[] luminance(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		// Pixels come back packed as ARGB, row after row, with a stride of one row width.
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] luma = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Alpha is ignored, and the 299/587/114 weights sum to 1000, keeping the result in
			// 0–255. White gives 255 and pure red gives 299·255/1000 = 76. The byte cast stores
			// 255 as -1.
			luma[i] = (byte) ((299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000);
		}
		return luma;
	}
}
