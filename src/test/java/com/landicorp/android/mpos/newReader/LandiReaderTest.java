/*
 * Tests LandiReader against the MposFixture reader. It covers Bluetooth and audio-jack connection,
 * key loading checked by KCV, MACs and PIN blocks, and swiped, chip and contactless reads through
 * to the EMV second issuance. Results arrive as strings on the Events listener, read in order with
 * a timeout, and the last card read is left in events.card. The key and AID helpers are chained
 * before reads: the PIN, MAC and track keys are sent encrypted under the master key, and chip
 * reads need a loaded AID.
 */
package com.landicorp.android.mpos.newReader;

import static com.landicorp.host.link.LinkTestSupport.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.landicorp.android.m35class.BERTLV;
import com.landicorp.android.m35class.ByteUtils;
import com.landicorp.host.LanZhouBank;
import com.landicorp.host.link.AudioJackReader;
import com.landicorp.host.link.MposFixture;
import com.landicorp.host.link.MposFixture.Events;
import com.landicorp.host.link.MposHost;
import com.landicorp.host.link.MposReader;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.util.TlvUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LandiReaderTest {
	private MposFixture fixture;
	private LandiReader landi;
	private final Events events = new Events();
	/**
	 * Each test instance gets fresh 16-byte random keys, so no check can depend on fixed key
	 * values.
	 */
	private final byte[] master = key(), pinKey = key(), macKey = key(), trackKey = key();

	private static byte[] key() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return key;
	}

	@Before
	public void setUp() throws Exception {
		fixture = new MposFixture();
		landi = LandiReader.getInstance(fixture.context);
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	private void connect() throws Exception {
		landi.connectDeviceWithBluetooth(MposFixture.READER, events);
		assertEquals("connectSuccess", events.next(10));
	}

	private boolean load(PublicInterface.KeyType type, byte[] key, byte[] kek, byte[] kcv) throws Exception {
		// With no key-encryption key the key goes in clear, as the master key does. Otherwise the
		// key is DES-encrypted under the given key before loading.
		byte[] data = kek == null ? key : MposReader.des(kek, key, true);
		return offMain(() -> landi.loadKey(type, data, kcv));
	}

	private static byte[] kcv(byte[] key) throws Exception {
		// The check value sent is the first four bytes of the key's KCV.
		return Arrays.copyOf(MposReader.kcv(key), 4);
	}

	private void connectAndLoadKeys() throws Exception {
		connect();
		// The master key must go first, because the other three keys are loaded encrypted under
		// it.
		assertTrue(load(PublicInterface.KeyType.MASTER_KEY, master, null, kcv(master)));
		assertTrue(load(PublicInterface.KeyType.PIN_KEY, pinKey, master, kcv(pinKey)));
		assertTrue(load(PublicInterface.KeyType.MAC_KEY, macKey, master, kcv(macKey)));
		assertTrue(load(PublicInterface.KeyType.TDK_KEY, trackKey, master, kcv(trackKey)));
	}

	/** Loads the bank's first AID through the reader library, as an app does. */
	private void addAid() throws Exception {
		Events added = new Events();
		// Registers the AID as tag 9F06 and waits for the listener's success event.
		BasicReader.getInstance().AddAid(BasicReader.tlv("9F06", ByteUtils.hexString2ByteArray(LanZhouBank.AIDS[0])),
				new BasicReaderListeners.AddAidListener() {
					public void onError(int errCode, String errDesc) {
						added.lines.add("error");
					}

					public void onAddAidSucc() {
						added.lines.add("added");
					}
				});
		assertEquals("added", added.next(10));
	}

	private String decrypt(byte[] key, String hex) throws Exception {
		// Decrypts with DES under the key, reads the bytes as ASCII and trims surrounding
		// whitespace.
		return new String(MposReader.des(key, ByteUtils.hexString2ByteArray(hex), false), StandardCharsets.US_ASCII).trim();
	}

	private static Map<String, byte[]> tlv(byte[] data) {
		Map<String, byte[]> values = new HashMap<String, byte[]>();
		for (Map.Entry<String, BERTLV> e : TlvUtils.parseTLV(data).entrySet()) {
			// Flattens the parsed TLV into a tag-to-value map for lookup.
			values.put(e.getKey(), e.getValue().getValueBytes());
		}
		return values;
	}

	/** Reads the chip card presented: its field 55 data. */
	private Map<String, byte[]> readChip(CardType type) throws Exception {
		// With both flags on, the read prompts for the card, then for the PIN, then reports
		// success with the card type.
		landi.readCard(1234, 10, "消费", true, true, events);
		assertEquals("notifyReadCard", events.next(10));
		assertEquals("notifyInputPin", events.next(10));
		assertEquals("readCardSuccess " + type, events.next(10));
		return tlv(events.card.getIcTag55Data());
	}

	@Test
	public void connectsOverBluetoothAndTellsWhenTheReaderDropsOut() throws Exception {
		connect();
		assertTrue(landi.isConnect());
		Intent dropped = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Broadcasts an ACL disconnect for the reader's address, the intent Android sends when the
		// link drops.
		dropped.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MposFixture.READER));
		fixture.context.sendBroadcast(dropped);
		assertEquals("deviceDisconnect", events.next(10));
	}

	@Test
	public void connectsOverTheAudioJackAndReadsTheDeviceInfo() throws Exception {
		AudioJackReader jack = new AudioJackReader();
		// A second simulated reader, attached to the jack rather than to the fixture's Bluetooth
		// device, with its battery set to 35.
		MposReader audioReader = new MposReader(MposHost.TERMINAL, 1, fixture.authKey).attach(jack);
		audioReader.battery = 35;
		jack.plugIn();
		landi.connectDeviceWithAudio(events);
		assertEquals("connectSuccess", events.next(20));
		MposDeviceInfo info = landi.getDeviceInfo();
		assertEquals(audioReader.clientSN, info.getCSN());
		assertEquals(audioReader.deviceSN, info.getLandiSn());
		assertEquals(35, info.getBatteryPercent());
		assertEquals("M35", info.getDevType());
		// Closes the fixture before unplugging the jack.
		fixture.close();
		jack.unplug();
	}

	@Test
	public void loadsKeysThatMatchTheirCheckValues() throws Exception {
		connectAndLoadKeys();
		// A check value taken from another key makes the load fail.
		assertFalse(load(PublicInterface.KeyType.PIN_KEY, pinKey, master, kcv(macKey)));
		byte[] single = Arrays.copyOf(key(), 8);
		// An 8-byte single-length MAC key loads when its own check value comes with it.
		assertTrue(load(PublicInterface.KeyType.MAC_KEY, single, master, kcv(single)));
	}

	@Test
	public void macIsComputedWithTheMacKey() throws Exception {
		connectAndLoadKeys();
		byte[] data = "62284804025648900181216071247000012".getBytes();
		// The reader's MAC must equal the one computed with macKey on the host side.
		assertArrayEquals(MposReader.mac(macKey, data), offMain(() -> landi.calMac(data)));
	}

	@Test
	public void aMacOrPinBlockTheReaderRefusesIsNull() throws Exception {
		connectAndLoadKeys();
		byte[] data = "62284804025648900181216071247000012".getBytes();
		assertTrue(offMain(() -> landi.calMac(data)) != null && offMain(() -> landi.encClearPin("8888", MposFixture.PAN)) != null);
		// With the fixture closed the reader no longer answers, and both calls return null.
		fixture.close();
		assertNull(offMain(() -> landi.calMac(data)));
		assertNull(offMain(() -> landi.encClearPin("111111", MposFixture.PAN)));
	}

	@Test
	public void pinIsEncryptedWithThePinKeyFromClearTextOrTheKeypad() throws Exception {
		connectAndLoadKeys();
		// encClearPin returns hex; decrypting it under pinKey must give the PIN block built from
		// the PIN and the PAN.
		String block = offMain(() -> landi.encClearPin("8888", MposFixture.PAN));
		assertArrayEquals(MposReader.pinBlock("8888", MposFixture.PAN),
				MposReader.des(pinKey, ByteUtils.hexString2ByteArray(block), false));
		landi.inputPin(1234, 10, MposFixture.PAN, events);
		// Keypad entry reports success with no card type and leaves the encrypted PIN in
		// events.card.
		assertEquals("readCardSuccess null", events.next(10));
		assertArrayEquals(MposReader.pinBlock(MposFixture.PIN, MposFixture.PAN), MposReader.des(pinKey,
				events.card.getEncrypPin(), false));
	}

	@Test
	public void readsASwipedCardsTracksEncryptedOrPlainThenThePin() throws Exception {
		connectAndLoadKeys();
		MposReader.Card card = fixture.present(CardType.MAGNETIC_CARD);
		landi.readCard(1234, 10, "消费", true, true, events);
		assertEquals("notifyReadCard", events.next(10));
		assertEquals("notifyInputPin", events.next(10));
		assertEquals("readCardSuccess MAGNETIC_CARD", events.next(10));
		assertEquals(MposFixture.PAN, events.card.getAccount());
		// With both flags on, track 2 comes back encrypted under trackKey.
		assertEquals(card.track2(), decrypt(trackKey, events.card.getTrack2Data()));
		assertEquals("3012", events.card.getCardExpDate());
		assertArrayEquals(MposReader.pinBlock(MposFixture.PIN, MposFixture.PAN), MposReader.des(pinKey,
				events.card.getEncrypPin(), false));

		// With both flags off, the PIN prompt is skipped, track 2 is plain and no PIN block is
		// returned.
		landi.readCard(1234, 10, "消费", false, false, events);
		assertEquals("notifyReadCard", events.next(10));
		assertEquals("readCardSuccess MAGNETIC_CARD", events.next(10));
		assertEquals(card.track2(), events.card.getTrack2Data());
		assertEquals("3012", events.card.getCardExpDate());
		assertNull(events.card.getEncrypPin());
	}

	@Test
	public void readsAChipCardForAnOnlineRequestWithItsArqc() throws Exception {
		connectAndLoadKeys();
		addAid();
		MposReader.Card card = fixture.present(CardType.IC_CARD);
		Map<String, byte[]> field55 = readChip(CardType.IC_CARD);
		// Track 2 begins with the PAN, the D separator and expiry 3012, 27 characters in all.
		assertEquals(MposFixture.PAN + "D3012220", events.card.getTrack2Data().substring(0, 27));
		assertEquals("01", events.card.getIcCardSeqNumber());
		// Tag 9F02 carries the amount 1234 passed to readCard, as twelve digits.
		assertEquals("000000001234", ByteUtils.byteArray2HexString(field55.get("9F02")));
		// The cryptogram 9F26 must equal the MAC under the card's key over the CDOL data built
		// from field 55.
		assertArrayEquals(MposReader.mac(card.key, MposReader.cdol(field55)), field55.get("9F26"));
	}

	@Test
	public void readsAContactlessCard() throws Exception {
		connectAndLoadKeys();
		addAid();
		MposReader.Card card = fixture.present(CardType.RF_CARD);
		Map<String, byte[]> field55 = readChip(CardType.RF_CARD);
		// Unlike a contact read, a contactless read reports track 2 as the hex of its ASCII
		// characters.
		assertEquals(MposFixture.PAN + "D3012220", new String(ByteUtils.hexString2ByteArray(events.card.getTrack2Data()),
				StandardCharsets.US_ASCII).substring(0, 27));
		assertArrayEquals(MposReader.mac(card.key, MposReader.cdol(field55)), field55.get("9F26"));
	}

	@Test
	public void secondIssuanceApprovesOnlyWithTheIssuersArpc() throws Exception {
		connectAndLoadKeys();
		addAid();
		MposReader.Card card = fixture.present(CardType.IC_CARD);
		byte[] arc = "00".getBytes();
		// The ARPC is built from the card key, the cryptogram just read and the response code "00"
		// in ASCII. It is sent as tag 91 holding the ARPC followed by the code.
		byte[] arpc = MposReader.arpc(card.key, readChip(CardType.IC_CARD).get("9F26"), arc);
		landi.emvSecondIssuance("00", ByteUtils.byteArray2HexString(BasicReader.tlv("91", concat(arpc, arc))));
		assertEquals("emvSecondIssuanceSuccess", events.next(10));
		// On approval, the first byte of 9F27 in the updated field 55 is 0x40.
		assertEquals(0x40, tlv(events.card.getIcTag55Data()).get("9F27")[0]);
		// Waits until the reader has been sent the EMV stop command before starting the next read.
		fixture.awaitCommand(BasicReader.CMD_EMV_STOP);

		readChip(CardType.IC_CARD);
		// The ARPC from the first read is sent after a new read it was not built for, and is
		// refused. The fifth byte of tag 95 then holds 0x40.
		landi.emvSecondIssuance("00", ByteUtils.byteArray2HexString(BasicReader.tlv("91", concat(arpc, arc))));
		assertEquals("emvSecondIssuanceFail", events.next(10));
		assertEquals(0x40, tlv(events.card.getIcTag55Data()).get("95")[4]);
		// With response code "0" and empty issuer data the call fails, and events.card is null.
		landi.emvSecondIssuance("0", "");
		assertEquals("emvSecondIssuanceFail", events.next(10));
		assertNull(events.card);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// copyOf pads a to the combined length, then b is copied into the tail.
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void cancelEndsTheCardWait() throws Exception {
		connect();
		landi.readCard(1234, 30, "消费", true, true, events);
		assertEquals("notifyReadCard", events.next(10));
		// Cancelling while the reader waits for a card ends the read with cancelReadCard.
		landi.cancelTrade();
		assertEquals("cancelReadCard", events.next(10));
	}

	@Test
	public void cardWaitPromptsForInsertionSwipingAgainAndLowPower() throws Exception {
		connect();
		// A battery level of 5 makes the card prompt carry the low-power notice.
		fixture.reader.battery = 5;
		landi.getCardNo(30, "查询", events);
		assertEquals("notifyReadCardAndLowPower", events.next(10));
		MposReader.Card chip = fixture.bank.issue(CardType.IC_CARD, MposFixture.PAN, "3012", MposFixture.PIN, 0);
		// A swiped chip card prompts for insertion, and a swipe with no track data prompts for
		// another swipe. Inserting the chip then completes the read, and getCardNo reports no card
		// type.
		fixture.reader.presentCard(chip.as(CardType.MAGNETIC_CARD));
		assertEquals("insertICcard", events.next(10));
		fixture.reader.presentCard(new MposReader.Card(CardType.MAGNETIC_CARD, null, null, null, null, null));
		assertEquals("reswipeCard", events.next(10));
		fixture.reader.presentCard(chip);
		assertEquals("readCardSuccess null", events.next(10));
		assertEquals(MposFixture.PAN, events.card.getAccount());
	}

	@Test
	public void failedReadsReachTheListener() throws Exception {
		connectAndLoadKeys();
		// Answers the plain-track command with its own command byte followed by 8E 06, and passes
		// every other command to the simulated reader.
		fixture.device.application = data -> data[0] == BasicReader.CMD_TRACK_PLAIN
				? new byte[] { data[0], (byte) 0x8E, 0x06 } : fixture.reader.answer(data);
		// chip cards whose AID is not loaded; a stripe whose tracks do not read
		for (CardType type : CardType.values()) {
			fixture.present(type);
			landi.readCard(1234, 10, "消费", false, true, events);
			assertEquals("notifyReadCard", events.next(10));
			assertEquals("failReadCard", events.next(10));
		}
	}

	@Test
	public void timeoutsAndPinBypass() throws Exception {
		connectAndLoadKeys();
		// With no card presented and a one-second timeout, the wait for a card times out.
		landi.readCard(1234, 1, "消费", true, true, events);
		assertEquals("notifyReadCard", events.next(10));
		assertEquals("operaTimeOut", events.next(10));

		fixture.present(CardType.MAGNETIC_CARD);
		// A null PIN never arrives, so the read times out at the PIN step.
		fixture.reader.typedPin = null;
		landi.readCard(1234, 1, "消费", true, true, events);
		assertEquals("notifyReadCard", events.next(10));
		assertEquals("notifyInputPin", events.next(10));
		assertEquals("operaTimeOut", events.next(10));

		// An empty PIN completes the read with no PIN block.
		fixture.reader.typedPin = "";
		landi.readCard(1234, 1, "消费", true, true, events);
		assertEquals("notifyReadCard", events.next(10));
		assertEquals("notifyInputPin", events.next(10));
		assertEquals("readCardSuccess MAGNETIC_CARD", events.next(10));
		assertNull(events.card.getEncrypPin());
	}
}
