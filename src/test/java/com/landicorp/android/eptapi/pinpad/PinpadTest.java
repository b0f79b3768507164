/*
 * Drives Pinpad through its key-loading, key-use and PIN-entry calls and checks the bytes it
 * returns against values worked out here with Algorithm.TDES. Each test takes a key area of its
 * own through openFormatted, which loads TRANSPORT_KEY as main key 1; every later key is sent
 * enciphered under a key already loaded. PIN entry is asynchronous: the listener turns each
 * callback into a string on the events queue, and next takes them off in order.
 * PinpadDevice.typedPin sets the digits the device reports; the timeout test sets it to null and
 * waits for the timeout error.
 */
package com.landicorp.android.eptapi.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.landicorp.android.eptapi.algorithm.Algorithm;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.PinpadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;

@RunWith(RobolectricTestRunner.class)
public class PinpadTest {
	private static final byte[] TRANSPORT_KEY = hexString2Bytes("11111111111111112222222222222222");
	/** The ISO 9797-1 example key; its retail MAC of "Now is the time for all " is A1C72E74EA3FA9B6. */
	private static final byte[] KEY = hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
	/** Acts as the single DES key 0123456789ABCDEF. */
	private static final byte[] DATA_KEY = hexString2Bytes("0123456789ABCDEF0123456789ABCDEF");
	private static final byte[] NOW_IS_THE_TIME = "Now is the time for all ".getBytes();
	/**
	 * Key index of the data-encryption key, used by both encryptData and decryptData so the round
	 * trip can be checked.
	 */
	private static final int DATA_KEY_ID = 120;

	/**
	 * Filled by the listener callbacks; the blocking queue lets next wait for each event as it
	 * arrives.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final Pinpad.OnPinInputListener listener = new Pinpad.OnPinInputListener() {
		public void onInput(int inputedCnt, int key) {
			// Only the count of digits is recorded, so entering "1234" gives four events, "input
			// 1" to "input 4".
			events.add("input " + inputedCnt);
		}

		public void onConfirm(byte[] pin, boolean isEmpty) {
			// An online result arrives as the hex text of the enciphered PIN block, which the test
			// turns back into bytes; an empty entry is recorded as "empty".
			events.add(isEmpty ? "empty" : new String(pin));
		}

		public void onError(int errorCode) {
			events.add("error " + errorCode);
		}

		public void onCancel() {
			events.add("cancel");
		}
	};

	@Test
	public void keysAreLoadedCheckedAndUsed() {
		Pinpad pinpad = openFormatted(1);
		// Main key 2 is KEY, sent enciphered under main key 1 and checked against its four-byte
		// KCV.
		assertTrue(pinpad.loadEncryptMainKey(1, 2, tdes(Algorithm.EM_alg_TDESENCRYPT, TRANSPORT_KEY, KEY), kcv(KEY)));
		// Work keys are loaded under main key 2, so each is sent enciphered with KEY; the MAC key
		// is KEY itself and the other two are DATA_KEY.
		assertTrue(pinpad.loadWorkKey(2, Pinpad.KEYTYPE_MAC_KEY, Pinpad.KEYOFFSET_MACKEY, tdes(Algorithm.EM_alg_TDESENCRYPT, KEY, KEY)));
		assertTrue(pinpad.loadWorkKey(2, Pinpad.KEYTYPE_TD_KEY, Pinpad.KEYOFFSET_TDKEY, tdes(Algorithm.EM_alg_TDESENCRYPT, KEY, DATA_KEY)));
		assertTrue(pinpad.loadWorkKey(2, Pinpad.KEYTYPE_ENC_DEC_KEY, DATA_KEY_ID, tdes(Algorithm.EM_alg_TDESENCRYPT, KEY, DATA_KEY)));

		assertArrayEquals(kcv(KEY), pinpad.calcKCV(Pinpad.KEYOFFSET_MACKEY));
		// Mode 0x00 with the MAC key equal to KEY must reproduce the reference value for this
		// sentence.
		assertArrayEquals(hexString2Bytes("A1C72E74EA3FA9B6"), pinpad.calcMAC(0x00, Pinpad.KEYOFFSET_MACKEY, NOW_IS_THE_TIME));
		byte[] cipher = pinpad.encryptData(DATA_KEY_ID, NOW_IS_THE_TIME);
		// 24 plain bytes give 24 cipher bytes: the input is already three whole 8-byte blocks and
		// nothing is added.
		assertArrayEquals(hexString2Bytes("3FA40E8A984D48156A271787AB8883F9893D51EC4B563B53"), cipher);
		assertArrayEquals(NOW_IS_THE_TIME, pinpad.decryptData(DATA_KEY_ID, cipher));
		// Track data is padded with zeros to whole blocks.
		byte[] track = "6225880123456789=2512".getBytes();
		// The 21-byte track becomes 24 bytes, three blocks, enciphered with DATA_KEY, the key
		// loaded at KEYOFFSET_TDKEY.
		assertArrayEquals(tdes(Algorithm.EM_alg_TDESENCRYPT, DATA_KEY, Arrays.copyOf(track, 24)),
				pinpad.encryptMagTrack(0, Pinpad.KEYOFFSET_TDKEY, track));
		assertTrue(pinpad.close());
	}

	@Test
	public void onlinePinEntryGivesTheFormat0BlockAndOfflineKeepsThePin() throws Exception {
		Pinpad pinpad = openFormatted(2);
		// Loaded under main key 1, so the PIN key inside the device is KEY, the key used below to
		// decipher the block.
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, Pinpad.KEYOFFSET_PINKEY, tdes(Algorithm.EM_alg_TDESENCRYPT, TRANSPORT_KEY, KEY)));
		pinpad.setOnPinInputListener(listener);
		PinpadDevice.typedPin = "1234";
		// PAN field of the format 0 block: four zero nibbles, then the twelve PAN digits.
		byte[] panField = hexString2Bytes("0000400012345678");
		pinpad.inputOnlinePin(panField, Pinpad.KEYOFFSET_PINKEY);
		for (int i = 1; i <= 4; i++) {
			assertEquals("input " + i, next());
		}
		byte[] block = tdes(Algorithm.EM_alg_TDESDECRYPT, KEY, hexString2Bytes(next()));
		// Format 0 XORs the PIN field 041234FFFFFFFFFF with the PAN field: 34^40 gives 74, FF^12
		// gives ED and so on, giving 041274FFEDCBA987.
		assertArrayEquals(hexString2Bytes("041274FFEDCBA987"), block);

		// With no digits typed, the entry is confirmed with isEmpty set rather than reported as an
		// error.
		PinpadDevice.typedPin = "";
		pinpad.inputOfflinePin();
		assertEquals("empty", next());
	}

	@Test
	public void wrongCheckValuesUnknownKeysAndAreasAreRefused() {
		// Only the "IPP" device name opens here; "COM1" is refused.
		assertFalse(new Pinpad(3, "COM1").open());
		Pinpad pinpad = new Pinpad(3, "IPP");
		assertTrue(pinpad.open());
		// Area 3 is open but not yet formatted, so loading a key fails with ERROR_NO_SUCH_KAP.
		assertFalse(pinpad.loadMainKey(1, TRANSPORT_KEY));
		assertEquals(Pinpad.ERROR_NO_SUCH_KAP, pinpad.getLastError());

		pinpad = openFormatted(3);
		// The check value belongs to DATA_KEY, not to KEY, so the load is refused with
		// ERROR_ERROR.
		assertFalse(pinpad.loadEncryptMainKey(1, 2, tdes(Algorithm.EM_alg_TDESENCRYPT, TRANSPORT_KEY, KEY), kcv(DATA_KEY)));
		assertEquals(Pinpad.ERROR_ERROR, pinpad.getLastError());
		// Nothing was loaded at KEYOFFSET_MACKEY in this area, so calcMAC returns null and records
		// ERROR_NO_SUCH_KEY.
		assertNull(pinpad.calcMAC(0x00, Pinpad.KEYOFFSET_MACKEY, NOW_IS_THE_TIME));
		assertEquals(Pinpad.ERROR_NO_SUCH_KEY, pinpad.getLastError());
	}

	@Test
	public void keysAreGeneratedAndDeletedInTheirArea() {
		Pinpad pinpad = openFormatted(4);
		IntWraper mode = new IntWraper();
		assertTrue(pinpad.getKapMode(mode));
		// The area left by openFormatted, with main key 1 loaded, is in work mode.
		assertTrue(pinpad.isWorkMode(mode));
		byte[] random = pinpad.getRandom();
		assertNotNull(random);
		assertTrue(pinpad.generateKey(1, Pinpad.KEYTYPE_MAC_KEY, Pinpad.KEYOFFSET_MACKEY, random));
		// The generated key is the random value enciphered under main key 1, so its KCV is that of
		// TDES(TRANSPORT_KEY, random).
		assertArrayEquals(kcv(tdes(Algorithm.EM_alg_TDESENCRYPT, TRANSPORT_KEY, random)), pinpad.calcKCV(Pinpad.KEYOFFSET_MACKEY));

		BooleanWraper exists = new BooleanWraper();
		assertTrue(pinpad.deleteKey(Pinpad.KEYOFFSET_MACKEY));
		// checkKeyInfo succeeds for an empty slot and reports the absence through exists; deleting
		// the same slot again fails.
		assertTrue(pinpad.checkKeyInfo(Pinpad.KEYOFFSET_MACKEY, exists, new KeyInfo()));
		assertFalse(exists.getBooleanValue());
		assertFalse(pinpad.deleteKey(Pinpad.KEYOFFSET_MACKEY));
		assertTrue(pinpad.format());
		assertTrue(pinpad.getKapMode(mode));
		// A freshly formatted area without main key 1 is not in work mode, unlike the one
		// openFormatted returned.
		assertFalse(pinpad.isWorkMode(mode));
	}

	@Test
	public void pinEntryTimesOutIsCancelledOrNeedsItsKey() throws Exception {
		Pinpad pinpad = openFormatted(5);
		pinpad.setOnPinInputListener(listener);
		pinpad.inputOnlinePin(Pinpad.KEYOFFSET_PINKEY);
		// A missing PIN key is reported through onError, not by the call itself.
		assertEquals("error " + Pinpad.ERROR_NO_SUCH_KEY, next());

		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, Pinpad.KEYOFFSET_PINKEY, KEY));
		PinpadDevice.typedPin = null;
		// A one-unit timeout with no digits arriving ends the entry with EXTEND_ERR_INPUT_TIMEOUT.
		pinpad.setTimeout(1);
		pinpad.inputOnlinePin(Pinpad.KEYOFFSET_PINKEY);
		assertEquals("error " + Pinpad.EXTEND_ERR_INPUT_TIMEOUT, next());
		pinpad.inputOnlinePin(Pinpad.KEYOFFSET_PINKEY);
		// cancelInput succeeds while an entry is waiting and fires onCancel; with none left it
		// returns false.
		assertTrue(pinpad.cancelInput());
		assertEquals("cancel", next());
		assertFalse(pinpad.cancelInput());
	}

	/** A key area of its own for each test, with the transport key as main key 1. */
	private static Pinpad openFormatted(int kap) {
		Pinpad pinpad = new Pinpad(kap, "IPP");
		assertTrue(pinpad.open());
		assertTrue(pinpad.format());
		// Main key 1 is loaded in plain; each test's later keys are enciphered under it or under
		// keys loaded through it.
		assertTrue(pinpad.loadMainKey(1, TRANSPORT_KEY));
		return pinpad;
	}

	private String next() throws InterruptedException {
		// Waits up to five seconds, so a callback that never comes fails the test instead of
		// hanging it.
		String event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no pin entry event", event);
		return event;
	}

	private static byte[] tdes(long alg, byte[] key, byte[] data) {
		byte[] out = new byte[data.length];
		// The output has the input's length; TDES returning 0 means success.
		assertEquals(0, Algorithm.TDES(alg, key, data, out));
		return out;
	}

	private static byte[] kcv(byte[] key) {
		// Key check value: the first four bytes of eight zero bytes enciphered under the key.
		return Arrays.copyOf(tdes(Algorithm.EM_alg_TDESENCRYPT, key, new byte[8]), 4);
	}
}
