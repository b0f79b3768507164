/*
 * Stand-in for the terminal's pinpad library com.landicorp.pinpad (a host library, not part of this
 * project), as far as eptapi.pinpad.Pinpad uses it: one simulated built-in pinpad, "IPP". Its key
 * areas keep their keys while the process runs and use them with the JDK's crypto (DES/3DES, MAC,
 * ISO 9564 format 0 PIN blocks). The keypad is typedPin, which the launcher or a test sets.
 */
package com.landicorp.pinpad;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Results are 0 or the library's error codes, the values eptapi.pinpad.Pinpad names.
 */
public class PinpadDevice {
	/**
	 * The keys the cardholder presses at each PIN entry: its digits, then ENTER. Null: nobody
	 * types, and the entry waits for an injected key or times out.
	 */
	public static volatile String typedPin;

	private static final String NAME = "IPP";
	private static final int ERROR_INVALID_ARGUMENT = 0x21;
	private static final int ERROR_UNSUPPORTED_FUNC = 0x25;
	private static final int ERROR_BUSY = 0x26;
	private static final int ERROR_NO_SUCH_KEY = 0x27;
	private static final int ERROR_BAD_STATUS = 0x2E;
	private static final int ERROR_NO_SUCH_KAP = 0x32;
	private static final int ERROR_KAP_ALREADY_EXIST = 0x33;

	/** PinEntryEvent.mState: a key, the PIN block, a timeout, a cancel, a PIN kept inside. */
	private static final int STATE_KEY = 0;
	private static final int STATE_PIN_BLOCK = 1;
	private static final int STATE_TIMEOUT = 3;
	private static final int STATE_CANCELLED = 4;
	private static final int STATE_OFFLINE_PIN = 5;
	private static final byte MODE_ONLINE = 0;
	private static final int KEY_ENTER = 13;
	private static final int KEY_CANCEL = 27;
	private static final int KEY_CLEAR = 101;
	/** Sent for every digit key, so that the PIN never leaves the pinpad. */
	private static final int KEY_DIGIT = '*';

	private static final SecureRandom RANDOM = new SecureRandom();
	/** The pinpad's memory: key areas by region and number, each with its keys by index. */
	private static final Map<String, KeyArea> AREAS = new HashMap<String, KeyArea>();
	private static PinEntry entry;
	/** The PIN of the last offline entry, kept inside for the card's VERIFY. */
	private static String offlinePin;

	private byte[] macKey;
	private MacMode macMode;
	private byte[] macIv;
	private ByteArrayOutputStream macData;

	private static class KeyArea {
		int mode;
		final Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
	}

	public static PinpadDevice openDevice(String name) {
		return NAME.equals(name) ? new PinpadDevice() : null;
	}

	public void closeDevice() {
	}

	private static synchronized KeyArea area(KapId kapId) {
		return AREAS.get(kapId.mRegionId + "/" + kapId.mKapNum);
	}

	/** The key's value, or null with the error in err[0]. */
	private static synchronized byte[] key(KeyHandle handle, int[] err) {
		KeyArea area = area(handle.mKapId);
		byte[] key = area == null ? null : area.keys.get(handle.mKeyIndex);
		err[0] = area == null ? ERROR_NO_SUCH_KAP : ERROR_NO_SUCH_KEY;
		return key;
	}

	private static synchronized int store(KeyHandle handle, byte[] value) {
		KeyArea area = area(handle.mKapId);
		if (area == null) {
			return ERROR_NO_SUCH_KAP;
		}
		if (value == null || (value.length != 8 && value.length != 16 && value.length != 24)) {
			return ERROR_INVALID_ARGUMENT;
		}
		area.keys.put(handle.mKeyIndex, value);
		return 0;
	}

	public int getKapInfo(KapId kapId, KapInfo info) {
		return area(kapId) == null ? ERROR_NO_SUCH_KAP : 0;
	}

	public int createKap(KapId kapId, String name, byte[] data) {
		synchronized (PinpadDevice.class) {
			if (area(kapId) != null) {
				return ERROR_KAP_ALREADY_EXIST;
			}
			AREAS.put(kapId.mRegionId + "/" + kapId.mKapNum, new KeyArea());
			return 0;
		}
	}

	/** Deletes every key of the area and puts it back in setting mode. */
	public int formatKap(KapId kapId, byte[] data) {
		synchronized (PinpadDevice.class) {
			KeyArea area = area(kapId);
			if (area == null) {
				return ERROR_NO_SUCH_KAP;
			}
			area.keys.clear();
			area.mode = 0;
			return 0;
		}
	}

	public int switchKapToWorkMode(KapId kapId) {
		KeyArea area = area(kapId);
		if (area == null) {
			return ERROR_NO_SUCH_KAP;
		}
		area.mode = 1;
		return 0;
	}

	public int getKapMode(KapId kapId, IntWraper mode) {
		KeyArea area = area(kapId);
		if (area == null) {
			return ERROR_NO_SUCH_KAP;
		}
		mode.setIntValue(area.mode);
		return 0;
	}

	/**
	 * Online entry (mode 0) ends in the PIN block enciphered with the key given, offline entry
	 * keeps the PIN inside until the EMV kernel takes it. Events come from the pinpad's own thread.
	 */
	public int startPinEntry(PinEntryEventListener listener, PinEntryCfg cfg) {
		int[] err = new int[1];
		byte[] key = cfg.mMode == MODE_ONLINE ? key(cfg.mKeyHandle, err) : null;
		if (cfg.mMode == MODE_ONLINE && key == null) {
			return err[0];
		}
		PinEntry started = new PinEntry(listener, cfg, key);
		String pin = typedPin;
		if (pin != null) {
			for (char c : pin.toCharArray()) {
				started.keys.add((int) c);
			}
			started.keys.add(KEY_ENTER);
		}
		synchronized (PinpadDevice.class) {
			if (entry != null) {
				return ERROR_BUSY;
			}
			entry = started;
		}
		started.start();
		return 0;
	}

	/** ENTER, CANCEL or CLEAR, as if pressed on the keypad. */
	public int injectPinEntryFuncKey(int key) {
		if (key != KEY_ENTER && key != KEY_CANCEL && key != KEY_CLEAR) {
			return ERROR_INVALID_ARGUMENT;
		}
		synchronized (PinpadDevice.class) {
			if (entry == null) {
				return ERROR_BAD_STATUS;
			}
			entry.keys.add(key);
		}
		return 0;
	}

	/**
	 * The PIN of the last offline entry, once: the EMV kernel of the device-service stand-in
	 * sends it to the card.
	 */
	public static synchronized String takeOfflinePin() {
		String pin = offlinePin;
		offlinePin = null;
		return pin;
	}

	public int cancelPinEntry(char reason) {
		synchronized (PinpadDevice.class) {
			if (entry == null) {
				return ERROR_BAD_STATUS;
			}
			entry.keys.add(-1);
		}
		return 0;
	}

	private static class PinEntry extends Thread {
		final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<Integer>();
		private final PinEntryEventListener listener;
		private final PinEntryCfg cfg;
		private final byte[] key;

		PinEntry(PinEntryEventListener listener, PinEntryCfg cfg, byte[] key) {
			this.listener = listener;
			this.cfg = cfg;
			this.key = key;
			setDaemon(true);
		}

		/** Waits up to mTimeoutBetweenPinKeys seconds for each key; digits past the longest PIN are ignored. */
		@Override
		public void run() {
			int min = cfg.mLenLimit[0];
			int max = cfg.mLenLimit[cfg.mLenLimit.length - 1];
			StringBuilder pin = new StringBuilder();
			while (true) {
				Integer k;
				try {
					k = keys.poll(cfg.mTimeoutBetweenPinKeys, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					k = null;
				}
				if (k == null) {
					finish(STATE_TIMEOUT, 0, 0, null);
					return;
				}
				if (k == KEY_CANCEL || k < 0) {
					finish(STATE_CANCELLED, 0, k < 0 ? 0 : KEY_CANCEL, null);
					return;
				}
				if (k == KEY_CLEAR) {
					pin.setLength(0);
					event(STATE_KEY, 0, KEY_CLEAR, null);
				} else if (k == KEY_ENTER && pin.length() >= min) {
					if (cfg.mMode != MODE_ONLINE) {
						synchronized (PinpadDevice.class) {
							offlinePin = pin.toString();
						}
						finish(STATE_OFFLINE_PIN, pin.length(), KEY_ENTER, null);
					} else {
						finish(STATE_PIN_BLOCK, pin.length(), KEY_ENTER, pinBlock(pin.toString()));
					}
					return;
				} else if (k >= '0' && k <= '9' && pin.length() < max) {
					pin.append((char) (int) k);
					event(STATE_KEY, pin.length(), KEY_DIGIT, null);
				}
			}
		}

		/**
		 * ISO 9564 format 0: 0, the PIN length, the digits and F padding, XORed with the 8-byte PAN
		 * field and enciphered. Handed over as one byte per nibble, '0' + nibble; an empty PIN gives
		 * an empty block.
		 */
		private byte[] pinBlock(String pin) {
			if (pin.length() == 0) {
				return new byte[0];
			}
			StringBuilder field = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
			while (field.length() < 16) {
				field.append('F');
			}
			byte[] block = new byte[8];
			for (int i = 0; i < 8; i++) {
				block[i] = (byte) (Integer.parseInt(field.substring(2 * i, 2 * i + 2), 16) ^ cfg.mPan[i]);
			}
			try {
				block = des(key, true, null, block);
			} catch (GeneralSecurityException e) {
				return null;
			}
			byte[] out = new byte[16];
			for (int i = 0; i < 16; i++) {
				out[i] = (byte) ('0' + ((block[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F));
			}
			return out;
		}

		private void finish(int state, int count, int keyCode, byte[] pinBlock) {
			synchronized (PinpadDevice.class) {
				entry = null;
			}
			event(state, count, keyCode, pinBlock);
		}

		private void event(int state, int count, int keyCode, byte[] pinBlock) {
			PinEntryEvent event = new PinEntryEvent();
			event.mState = state;
			event.mPinNumInputed = count;
			event.mKeyCode = keyCode;
			event.mPinBlock = pinBlock;
			listener.onPinEntryEvent(event);
		}
	}

	public int macInit(MacMode mode, byte[] iv, char keyType, KeyHandle key) {
		int[] err = new int[1];
		macKey = key(key, err);
		if (macKey == null) {
			return err[0];
		}
		macMode = mode;
		macIv = iv;
		macData = new ByteArrayOutputStream();
		return 0;
	}

	public int macLoadData(byte[] data) {
		if (macData == null) {
			return ERROR_BAD_STATUS;
		}
		macData.write(data, 0, data.length);
		return 0;
	}

	/**
	 * MAC_PADDING_MODE_1 (0x00) pads with zeros, MAC_PADDING_MODE_2 (0x10) with 0x80 and zeros
	 * (ISO 9797-1 methods 1 and 2). MAC_ALG_ISO9797 is CBC-DES for a single-length key and the
	 * retail MAC (ISO 9797-1 algorithm 3) for a longer one; MAC_ALG_AES (1) is the AES CBC-MAC,
	 * cut to 8 bytes. No route key exists here, so route encryption adds nothing.
	 */
	public int macGenerate(byte[] mac) {
		if (macData == null) {
			return ERROR_BAD_STATUS;
		}
		boolean aes = macMode.mAlgorithm == 1;
		byte[] data = pad(macData.toByteArray(), aes ? 16 : 8, macMode.mPadding == 0x10);
		macData = null;
		try {
			byte[] last;
			if (aes) {
				Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(macKey, "AES"), new IvParameterSpec(new byte[16]));
				last = c.doFinal(data);
				last = Arrays.copyOfRange(last, last.length - 16, last.length);
			} else {
				byte[] k1 = Arrays.copyOf(macKey, 8);
				byte[] chain = des(k1, true, macIv == null ? new byte[8] : macIv, data);
				last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
				if (macKey.length > 8) {
					last = des(Arrays.copyOfRange(macKey, 8, 16), false, null, last);
					last = des(macKey.length == 24 ? Arrays.copyOfRange(macKey, 16, 24) : k1, true, null, last);
				}
			}
			System.arraycopy(last, 0, mac, 0, 8);
			return 0;
		} catch (GeneralSecurityException e) {
			return ERROR_INVALID_ARGUMENT;
		}
	}

	/** The key check value: zeros enciphered with the key, as many bytes as kcv holds. */
	public int getKcv(KeyHandle key, byte[] kcv) {
		int[] err = new int[1];
		byte[] value = key(key, err);
		if (value == null) {
			return err[0];
		}
		try {
			System.arraycopy(des(value, true, null, new byte[8]), 0, kcv, 0, Math.min(8, kcv.length));
			return 0;
		} catch (GeneralSecurityException e) {
			return ERROR_INVALID_ARGUMENT;
		}
	}

	/**
	 * The track data, padded with zeros to whole blocks, enciphered with the key (ECB), whatever
	 * the type; no route key exists here.
	 */
	public int encryptMagTrackData(KeyHandle key, char type, boolean routeEnc, byte[] in, IntWraper outLen,
			byte[] out) {
		return calculateDes(key, new DesMode((byte) 0, (byte) 0), null, in, outLen, out);
	}

	/** mOperation 0 enciphers, 1 deciphers; mChainMode 0 is ECB, 1 CBC from iv (zeros when null). */
	public int calculateDes(KeyHandle key, DesMode mode, byte[] iv, byte[] in, IntWraper outLen, byte[] out) {
		int[] err = new int[1];
		byte[] value = key(key, err);
		if (value == null) {
			return err[0];
		}
		byte[] data = pad(in, 8, false);
		if (out.length < data.length) {
			return ERROR_INVALID_ARGUMENT;
		}
		try {
			byte[] chain = mode.mChainMode == 1 ? (iv == null ? new byte[8] : iv) : null;
			data = des(value, mode.mOperation == 0, chain, data);
		} catch (GeneralSecurityException e) {
			return ERROR_INVALID_ARGUMENT;
		}
		System.arraycopy(data, 0, out, 0, data.length);
		outLen.setIntValue(data.length);
		return 0;
	}

	/** Nothing of the PIN entry settings outlives an entry here, so there is nothing to clear. */
	public int resetPinpad(PinpadCfg cfg) {
		return 0;
	}

	public int loadPlainTextKey(KeyHandle key, KeyCfg cfg, byte[] value) {
		return store(key, value == null ? null : value.clone());
	}

	/** Only the normal format (0): the key enciphered with encKey in ECB. */
	public int loadEncKey(KeyHandle encKey, KeyHandle key, int format, KeyCfg cfg, byte[] value) {
		return format == 0 ? derive(encKey, false, key, value) : ERROR_UNSUPPORTED_FUNC;
	}

	/** The new key is the random enciphered with the main key. */
	public int generateKey(char type, KeyHandle mainKey, byte[] random, KeyCfg cfg, KeyHandle key, byte[] a,
			byte[] b) {
		return derive(mainKey, true, key, random);
	}

	private int derive(KeyHandle with, boolean encrypt, KeyHandle key, byte[] value) {
		int[] err = new int[1];
		byte[] k = key(with, err);
		if (k == null) {
			return err[0];
		}
		if (value == null || value.length % 8 != 0) {
			return ERROR_INVALID_ARGUMENT;
		}
		try {
			return store(key, des(k, encrypt, null, value));
		} catch (GeneralSecurityException e) {
			return ERROR_INVALID_ARGUMENT;
		}
	}

	public int checkKey(KeyHandle key, BooleanWraper exists, KeyInfo info) {
		int[] err = new int[1];
		exists.setBooleanValue(key(key, err) != null);
		return exists.getBooleanValue() || err[0] == ERROR_NO_SUCH_KEY ? 0 : err[0];
	}

	public int deleteKey(KeyHandle key) {
		synchronized (PinpadDevice.class) {
			int[] err = new int[1];
			if (key(key, err) == null) {
				return err[0];
			}
			area(key.mKapId).keys.remove(key.mKeyIndex);
			return 0;
		}
	}

	public int getPinpadInfo(PinpadInfo info) {
		return 0;
	}

	/** Nothing here reads the serial number back. */
	public int setPinpadSerialNum(byte[] serialNum) {
		return 0;
	}

	public int getRandom(int len, byte[] out) {
		if (len > out.length) {
			return ERROR_INVALID_ARGUMENT;
		}
		byte[] r = new byte[len];
		RANDOM.nextBytes(r);
		System.arraycopy(r, 0, out, 0, len);
		return 0;
	}

	/** The simulated pinpad has no display: the text is shown nowhere. */
	public int dispPinpad(int line, String text) {
		return 0;
	}

	public int getTusn(int type, byte[] data, TusnInfo info) {
		return 0;
	}

	private static byte[] pad(byte[] in, int block, boolean withBit) {
		int n = withBit ? in.length + 1 : in.length;
		byte[] r = Arrays.copyOf(in, Math.max(block, (n + block - 1) / block * block));
		if (withBit) {
			r[in.length] = (byte) 0x80;
		}
		return r;
	}

	/** DES for an 8-byte key, 3DES for 16 or 24 bytes; ECB when iv is null, else CBC. */
	static byte[] des(byte[] key, boolean encrypt, byte[] iv, byte[] data) throws GeneralSecurityException {
		String name = key.length == 8 ? "DES" : "DESede";
		if (key.length == 16) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher c = Cipher.getInstance(name + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) {
			c.init(mode, new SecretKeySpec(key, name));
		} else {
			c.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}
}
