package com.landicorp.android.scan.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the charset of the bytes of a decoded barcode: text that is valid UTF-8 is UTF-8, else
 * text that is valid GBK is GBK (the Chinese codes the terminal meets), else nothing is found.
 */
public class FileEncodingDetect {

	private static final String[] CANDIDATES = { "UTF-8", "GBK" };
	private static FileEncodingDetect instance = null;

	public static FileEncodingDetect getInstance() {
		if (instance == null) {
			instance = new FileEncodingDetect();
		}
		return instance;
	}

	/**
	 * Returns the charset name, or null when no candidate reads the bytes without error.
	 */
	public String detectEncoding(byte[] data) {
		for (String name : CANDIDATES) {
			try {
				Charset.forName(name).newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(data));
				return name;
			} catch (CharacterCodingException e) {
				// try the next candidate
			}
		}
		return null;
	}
}
