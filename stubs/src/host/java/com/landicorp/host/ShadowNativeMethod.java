package com.landicorp.host;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.landicorp.android.scan.decode.Result;
import com.landicorp.android.scan.scanDecoder.ScanDecoderParameter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the barcode decode library jni_decode behind
 * com.landicorp.android.scan.decode.nativeMethod: a Robolectric shadow that skips the
 * System.loadLibrary block and hands decoding on to ZXing (com.google.zxing:core). A decode reads
 * the luminance plane of the frame it is given (the first width x height bytes, as in NV21), looks
 * only for the symbologies of the CODE_* mask set by EnableCodeOrder, and returns the
 * decode.Result the callers read (UTF-8 bytes in RESULT_BYTES_MODE, else text; the CODE_* bit of
 * the symbology; the length in bytes), or null when no code is found. The laser decode reads only
 * 1-D codes, in a band of rows across the middle of the image where the laser line lies.
 * InitDecoder is where the library activates its licence: no licence can be had here, so it
 * refuses every time with the library's licence-failed code 4.
 */
@Implements(className = "com.landicorp.android.scan.decode.nativeMethod", isInAndroidSdk = false)
public class ShadowNativeMethod {
	private static final int LICENCE_FAILED = 4;
	/** Date-coded version: new enough to report beep mode and code type. */
	private static final int JNI_LIB_VERSION = 1140511;
	private static final int LASER_BAND_ROWS = 40;

	/** CODE_* bit of each symbology ZXing reads. */
	private static final Map<BarcodeFormat, Long> CODE_BITS = new EnumMap<>(BarcodeFormat.class);
	static {
		CODE_BITS.put(BarcodeFormat.AZTEC, ScanDecoderParameter.CODE_2D_AZTEC);
		CODE_BITS.put(BarcodeFormat.CODABAR, ScanDecoderParameter.CODE_1D_CODABAR);
		CODE_BITS.put(BarcodeFormat.CODE_128, ScanDecoderParameter.CODE_1D_CODE_128);
		CODE_BITS.put(BarcodeFormat.CODE_39, ScanDecoderParameter.CODE_1D_CODE_39);
		CODE_BITS.put(BarcodeFormat.CODE_93, ScanDecoderParameter.CODE_1D_CODE_93);
		CODE_BITS.put(BarcodeFormat.DATA_MATRIX, ScanDecoderParameter.CODE_2D_DATA_MATRIX);
		CODE_BITS.put(BarcodeFormat.ITF, ScanDecoderParameter.CODE_1D_INTERLEAVED_2_OF_5);
		CODE_BITS.put(BarcodeFormat.MAXICODE, ScanDecoderParameter.CODE_2D_MAXICODE);
		CODE_BITS.put(BarcodeFormat.PDF_417, ScanDecoderParameter.CODE_2D_PDF417);
		CODE_BITS.put(BarcodeFormat.QR_CODE, ScanDecoderParameter.CODE_2D_QR_CODE);
		CODE_BITS.put(BarcodeFormat.RSS_14, ScanDecoderParameter.CODE_1D_REDUCED_SPACE_SYMBOLOGY);
		CODE_BITS.put(BarcodeFormat.RSS_EXPANDED, ScanDecoderParameter.CODE_1D_REDUCED_SPACE_SYMBOLOGY);
		CODE_BITS.put(BarcodeFormat.EAN_8, ScanDecoderParameter.CODE_1D_UPC_EAN_JAN);
		CODE_BITS.put(BarcodeFormat.EAN_13, ScanDecoderParameter.CODE_1D_UPC_EAN_JAN);
		CODE_BITS.put(BarcodeFormat.UPC_A, ScanDecoderParameter.CODE_1D_UPC_EAN_JAN);
		CODE_BITS.put(BarcodeFormat.UPC_E, ScanDecoderParameter.CODE_1D_UPC_EAN_JAN);
	}
	private static final Set<BarcodeFormat> ONE_D = EnumSet.of(BarcodeFormat.CODABAR, BarcodeFormat.CODE_128,
			BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.ITF, BarcodeFormat.RSS_14,
			BarcodeFormat.RSS_EXPANDED, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A,
			BarcodeFormat.UPC_E);

	private static long codeOrder = -1L;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected Result nativeDecode(int libID, byte[] data, int width, int height, int resultMode) {
		return decode(data, width, height, 0, height, resultMode, false);
	}

	@Implementation
	protected Result nativeDecodeLaser(int libID, byte[] data, int width, int height, int resultMode) {
		int rows = Math.min(height, LASER_BAND_ROWS);
		return decode(data, width, height, (height - rows) / 2, rows, resultMode, true);
	}

	@Implementation
	protected int nativeInitDecoder(int libID, int maxDecodeCounts, String path) {
		return LICENCE_FAILED;
	}

	@Implementation
	protected int nativeExitDecoder(int libID) {
		return 0;
	}

	@Implementation
	protected int nativeEnableCodeOrder(long order) {
		codeOrder = order;
		return 0;
	}

	/** The host has a speaker. */
	@Implementation
	protected int nativeGetBeepMode(int param) {
		return ScanDecoderParameter.USE_SPEAKER;
	}

	@Implementation
	protected int nativeGetJniLibVersion(int param) {
		return JNI_LIB_VERSION;
	}

	@Implementation
	protected int nativeGetDecodeLibID(int param) {
		return ScanDecoderParameter.LIB_ID_HONEYWELL;
	}

	private static Result decode(byte[] data, int width, int height, int top, int rows, int resultMode,
			boolean oneDOnly) {
		if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		for (Map.Entry<BarcodeFormat, Long> e : CODE_BITS.entrySet()) {
			if ((codeOrder & e.getValue()) != 0 && (!oneDOnly || ONE_D.contains(e.getKey()))) {
				formats.add(e.getKey());
			}
		}
		if (formats.isEmpty()) {
			return null;
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, top, width, rows, false);
		com.google.zxing.Result found;
		try {
			found = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (NotFoundException e) {
			return null;
		}
		int codeType = (int) (long) CODE_BITS.get(found.getBarcodeFormat());
		byte[] bytes = found.getText().getBytes(StandardCharsets.UTF_8);
		if (resultMode == Result.RESULT_BYTES_MODE) {
			return new Result(bytes, codeType, bytes.length);
		}
		return new Result(found.getText(), codeType, bytes.length);
	}
}
