/*
 * Exercises the card drivers against the device service that DeviceServiceCase.start sets up from
 * key/value pairs naming the card present. The cards covered are a contact CPU card and PSAM,
 * SIM4442, AT1608 and SIM4428 memory cards, and contactless PRO, Mifare S50, NFC and FeliCa cards.
 * Listener calls report on the main looper, so tests collect callbacks in lists and use await to
 * idle it until the expected entries arrive. Blocking calls return a status, 0 on success.
 * Commands and answers are hex strings built with tlv, so contains(tlv("5A", PAN + "F")) looks for
 * that exact encoded element.
 */
package com.landicorp.android.eptapi.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.DeviceServiceCase;
import com.landicorp.android.eptapi.device.FelicaReader;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest extends DeviceServiceCase {
	private static final String ATR = "3B6A00000031C0730000000000";
	/**
	 * SELECT by AID: Lc 08 is the eight bytes of the 16-hex-digit AID, followed by Le 00.
	 */
	private static final String SELECT = "00A4040008" + AID + "00";
	/**
	 * Lc 0E is the 14 bytes of "2PAY.SYS.DDF01".
	 */
	private static final String SELECT_PPSE = "00A404000E" + hex("2PAY.SYS.DDF01") + "00";

	private static byte[] bytes(String hex) {
		return BytesUtil.hexString2Bytes(hex);
	}

	@Test
	public void icCardAndPsamAnswerTheirApdus() throws Exception {
		// User card and PSAM slot 1 each get an ATR and data.
		start("USERCARD.atr", ATR, "USERCARD.data", CARD, "SAM1CARD.atr", "3B6C00000A", "SAM1CARD.data",
				tlv("4F", "D15600000501"));
		final List<String> inserted = new ArrayList<String>();
		InsertCardReader.getInstance().searchCard(new InsertCardReader.OnSearchListener() {
			@Override
			public void onCardInsert() {
				inserted.add("inserted");
			}

			@Override
			public void onFail(int errcode) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !inserted.isEmpty());
		assertTrue(InsertCardReader.getInstance().isCardExists());

		InsertCpuCardDriver card = (InsertCpuCardDriver) InsertCardReader.getInstance().getDriver("CPU");
		BytesBuffer atr = new BytesBuffer();
		// Power-up fills the buffer with the configured ATR.
		assertEquals(0, card.powerup(atr, new IntegerBuffer()));
		assertEquals(ATR, atr.toHexString());
		BytesBuffer response = new BytesBuffer();
		assertEquals(0, card.exchangeApdu(bytes(SELECT), response));
		// The SELECT answer is an FCI template (tag 6F) ending in status 9000.
		assertTrue(response.toHexString().startsWith("6F"));
		assertTrue(response.toHexString().endsWith("9000"));
		// READ RECORD of record 1, where P2 0C is SFI 1 shifted left three bits plus 4; that
		// record carries the PAN element.
		assertEquals(0, card.exchangeApdu(bytes("00B2010C00"), response));
		assertTrue(response.contains(bytes(tlv("5A", PAN + "F"))));
		assertTrue(card.powerdown());

		PSamCard sam = PSamCard.getCard(1);
		assertEquals(0, sam.powerup(atr, null));
		assertEquals("3B6C00000A", atr.toHexString());
		// GET CHALLENGE for 8 bytes: 8 random bytes plus the 2-byte status gives 10.
		assertEquals(0, sam.exchangeApdu(bytes("0084000008"), response));
		assertEquals(10, response.getData().length);
		assertTrue(response.toHexString().endsWith("9000"));
	}

	@Test
	public void memoryCardsKeepTheirMemoryAndPinCounters() throws Exception {
		// 8 + 504 hex digits make a 256-byte SIM4442 memory; the AT1608 gets 2048 bytes and the
		// SIM4428 1024.
		start("USERCARD", "SIM4442", "USERCARD.memory", "A2131091" + new String(new char[504]).replace('\0', '0'),
				"USERCARD.pin", "FFFFFF", "AT1608CARD", "AT1608", "AT1608CARD.memory",
				new String(new char[4096]).replace('\0', '0'), "AT1608CARD.pin", "123456", "SIM4428CARD", "SIM4428",
				"SIM4428CARD.memory", new String(new char[2048]).replace('\0', '0'), "SIM4428CARD.pin", "FFFF");
		Sim4442Driver sim = new Sim4442Driver();
		BytesBuffer atr = new BytesBuffer();
		assertEquals(0, sim.powerUp(Sim4442Driver.VOL_5, atr));
		assertEquals("A2131091", atr.toHexString());
		// Writing before PIN verification is refused.
		assertEquals(Sim4442Driver.ERROR_NOVERIFY, sim.write(32, new byte[] { 1, 2, 3 }));
		IntegerBuffer tries = new IntegerBuffer();
		assertEquals(Sim4442Driver.ERROR_FAILED, sim.verify(bytes("000000"), tries));
		assertEquals(0, sim.readErrorCount(tries));
		// One wrong PIN leaves 2 of 3 tries.
		assertEquals(2, tries.getData());
		assertEquals(0, sim.verify(bytes("FFFFFF"), tries));
		// The correct PIN restores the counter to 3.
		assertEquals(3, tries.getData());
		assertEquals(0, sim.write(32, new byte[] { 1, 2, 3 }));
		BytesBuffer read = new BytesBuffer();
		assertEquals(0, sim.read(32, 3, read));
		assertEquals("010203", read.toHexString());
		// checking a byte against its value write-protects it
		assertEquals(0, sim.checkData(32, (byte) 1));
		BooleanBuffer changeable = new BooleanBuffer();
		// The protection check reports the byte as no longer changeable, so the write below fails.
		assertEquals(0, sim.readStatus(32, changeable));
		assertFalse(changeable.getData());
		assertEquals(Sim4442Driver.ERROR_FAILED, sim.write(32, new byte[] { 9 }));
		for (int i = 0; i < 3; i++) {
			sim.verify(bytes("000000"), tries);
		}
		// Three wrong PINs use up the counter, after which even the correct PIN is rejected.
		assertEquals(Sim4442Driver.ERROR_FAILED, sim.verify(bytes("FFFFFF"), tries));

		At1608Driver at1608 = new At1608Driver("AT1608CARD");
		// Stores the attempt counter 8 with two 8-byte values; readAuthInfo later shows the
		// counter and the first value.
		assertEquals(0, at1608.writeAuthInfo(8, bytes("0102030405060708"), bytes("1112131415161718")));
		// XOR ties the values together: 01..08 XOR 11..18 gives 10 in every byte, so the 1010..
		// value at 473 matches and all zeros at 474 does not.
		At1608Driver.GcCalculator xor = new At1608Driver.GcCalculator() {
			@Override
			public byte[] onCalculate(byte[] key, byte[] nc) {
				byte[] gc = new byte[8];
				for (int i = 0; i < 8; i++) {
					gc[i] = (byte) (key[i] ^ nc[i]);
				}
				return gc;
			}
		};
		IntegerBuffer left = new IntegerBuffer();
		assertEquals(0, at1608.authentication(bytes("1010101010101010"), xor, left));
		assertEquals(At1608Driver.ERROR_AUTHERR, at1608.authentication(bytes("0000000000000000"), xor, left));
		IntegerBuffer aac = new IntegerBuffer();
		BytesBuffer nc = new BytesBuffer();
		assertEquals(0, at1608.readAuthInfo(aac, nc));
		// The one failed authentication took the counter from 8 to 7.
		assertEquals(7, aac.getData());
		assertEquals("0102030405060708", nc.toHexString());
		assertEquals(0, at1608.setUserZone(1));
		assertEquals(0, at1608.verify(At1608Driver.FLAG_WRITEPWD, bytes("123456"), left));
		assertEquals(0, at1608.write(0, new byte[] { 7 }));
		assertEquals(0, at1608.setUserZone(0));
		assertEquals(0, at1608.read(256, 1, read));
		// The byte written at offset 0 of user zone 1 reads back at address 256 from zone 0.
		assertEquals("07", read.toHexString());

		Sim4428Driver sim4428 = new Sim4428Driver("SIM4428CARD");
		assertEquals(0, sim4428.verify(bytes("FFFF"), tries));
		// The MODE_DISENABLE write leaves byte 40 unwritable, so the third write fails.
		assertEquals(0, sim4428.write(Sim4428Driver.MODE_ENABLE, 40, new byte[] { 1 }));
		assertEquals(0, sim4428.write(Sim4428Driver.MODE_DISENABLE, 40, new byte[] { 2 }));
		assertEquals(Sim4428Driver.ERROR_FAILED, sim4428.write(Sim4428Driver.MODE_ENABLE, 40, new byte[] { 3 }));
	}

	@Test
	public void contactlessCpuCardIsFoundActivatedAndAnswers() throws Exception {
		// The data adds a 9F38 element after the card's records.
		start("rf", "PRO", "rf.uid", "A1B2C3D4", "rf.data", CARD + tlv("9F38", "9F6604"));
		final List<Integer> types = new ArrayList<Integer>();
		RFCardReader.getInstance().searchCard(new RFCardReader.OnSearchListener() {
			@Override
			public void onCardPass(int cardType) {
				types.add(cardType);
			}

			@Override
			public void onFail(int nErrorCode) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !types.isEmpty());
		assertEquals(RFCardReader.OnSearchListener.PRO_CARD, (int) types.get(0));
		final List<RFDriver> drivers = new ArrayList<RFDriver>();
		RFCardReader.OnActiveListener activated = new RFCardReader.OnActiveListener() {
			@Override
			public void onCardActivate(RFDriver driver) {
				drivers.add(driver);
			}

			@Override
			public void onActivateError(int errorCode) {
			}

			@Override
			public void onUnsupport(String driverName) {
			}

			@Override
			public void onCrash() {
			}
		};
		RFCardReader.getInstance().activate("PRO", activated);
		await(() -> !drivers.isEmpty());
		// The serial number of the last activation is the configured rf.uid.
		assertEquals("A1B2C3D4", BytesUtil.bytes2HexString(activated.getLastCardSerialNo()));
		BytesBuffer response = new BytesBuffer();
		// The PPSE answer lists the card's AID.
		assertEquals(0, ((RFCpuCardDriver) drivers.get(0)).exchangeApdu(bytes(SELECT_PPSE), response));
		assertTrue(response.contains(bytes(tlv("4F", AID))));
		// While an exchange waits for its answer the blocking one sends nothing, and does not wait.
		final RFCpuCardDriver card = (RFCpuCardDriver) drivers.get(0);
		final List<String> answered = new ArrayList<String>();
		card.exchangeApdu(bytes(SELECT_PPSE), new RFCpuCardDriver.OnExchangeListener() {
			@Override
			public void onSuccess(byte[] data) {
				answered.add("answered");
			}

			@Override
			public void onFail(int error) {
			}

			@Override
			public void onCrash() {
			}
		});
		// The blocking exchange runs on its own thread so the test can see it return ERROR_FAILED
		// within 5 seconds instead of waiting behind the pending one.
		final IntegerBuffer second = new IntegerBuffer();
		Thread exchange = new Thread(() -> {
			try {
				second.setData(card.exchangeApdu(bytes(SELECT_PPSE), new BytesBuffer()));
			} catch (Exception e) {
			}
		});
		exchange.start();
		exchange.join(5000);
		assertFalse(exchange.isAlive());
		assertEquals(RFCpuCardDriver.OnExchangeListener.ERROR_FAILED, second.getData());
		// The earlier listener exchange still completes afterwards.
		await(() -> !answered.isEmpty());
	}

	@Test
	public void mifareCardAuthenticatesReadsWritesAndCounts() throws Exception {
		start("rf", "S50", "rf.uid", "11223344");
		// The blocking activate returns 0, after which the S50 driver can be fetched by name.
		assertEquals(0, RFCardReader.getInstance().activate("S50", new BytesBuffer()));
		MifareDriver m1 = (MifareDriver) RFCardReader.getInstance().getDriver("S50");
		final List<Object> results = new ArrayList<Object>();
		MifareDriver.OnResultListener done = new MifareDriver.OnResultListener() {
			@Override
			public void onSuccess() {
				results.add(0);
			}

			@Override
			public void onFail(int errcode) {
				results.add(errcode);
			}

			@Override
			public void onCrash() {
			}
		};
		MifareDriver.OnReadListener read = new MifareDriver.OnReadListener() {
			@Override
			public void onSuccess(byte[] data) {
				results.add(BytesUtil.bytes2HexString(data));
			}

			@Override
			public void onFail(int errcode) {
				results.add(errcode);
			}

			@Override
			public void onCrash() {
			}
		};
		// The seven calls are queued and answer in order; the list collects either a status or
		// read data.
		m1.readBlock(4, read);
		m1.authSector(1, MifareDriver.KEY_A, bytes("000000000000"), done);
		m1.authSector(1, MifareDriver.KEY_A, bytes("FFFFFFFFFFFF"), done);
		m1.writeBlock(4, bytes("00112233445566778899AABBCCDDEEFF"), done);
		m1.readBlock(4, read);
		m1.increase(5, 100, done);
		m1.readBlock(5, read);
		await(() -> results.size() == 7);
		// Reading before any sector authentication fails.
		assertEquals(MifareDriver.OnReadListener.ERROR_NOTAUTHERR, results.get(0));
		// The all-zero key is rejected; the all-FF key then succeeds.
		assertEquals(MifareDriver.OnResultListener.ERROR_AUTHERR, results.get(1));
		assertEquals(0, results.get(2));
		assertEquals(0, results.get(3));
		assertEquals("00112233445566778899AABBCCDDEEFF", results.get(4));
		assertEquals(0, results.get(5));
		// An increment of 100 shows as 0x64 with the low byte first.
		assertEquals("64000000", ((String) results.get(6)).substring(0, 8));
	}

	@Test
	public void nfcReaderPollsTheCardAndPassesCommands() throws Exception {
		start("rf", "PRO", "rf.uid", "04A1B2C3", "rf.data", CARD);
		NFCRFCardReader nfc = NFCRFCardReader.getInstance("NFC");
		// The device must be open before polling.
		assertTrue(nfc.openDevice());
		final List<String> polled = new ArrayList<String>();
		nfc.startPollCard(new NFCRFCardReader.OnPollCardListener() {
			@Override
			public void onCardPass() {
				polled.add("card");
			}

			@Override
			public void onFail(int errCode) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !polled.isEmpty());
		BytesBuffer uid = new BytesBuffer();
		assertEquals(0, nfc.getCardUid(uid));
		assertEquals("04A1B2C3", uid.toHexString());
		BytesBuffer response = new BytesBuffer();
		// Sends the APDU through unchanged and returns the card's answer.
		assertEquals(0, nfc.transparent(bytes(SELECT_PPSE), response));
		assertTrue(response.contains(bytes(tlv("4F", AID))));
		nfc.closeDevice();
	}

	@Test
	public void felicaReaderPollsActivatesAndReadsBlocks() throws Exception {
		String block1 = "000102030405060708090A0B0C0D0E0F";
		// 32 hex digits of "FF" then zeros form block 0, so block1 is block 1.
		start("rf", "FELICA", "rf.uid", "0102030405060708", "rf.data", "FF" + new String(new char[30]).replace('\0', '0') + block1);
		FelicaReader felica = FelicaReader.getInstance();
		assertEquals(0, felica.openDevice(FelicaReader.OM_MIFS_TYPEF));
		IntegerBuffer type = new IntegerBuffer();
		// The polled type is fed straight into activateCard.
		assertEquals(0, felica.pollCard(0, type));
		BytesBuffer idm = new BytesBuffer();
		assertEquals(0, felica.activateCard(type.getData(), idm));
		assertEquals("0102030405060708", idm.toHexString());
		// read without encryption, one service (0x000B), block 1
		byte[] read = bytes("1006" + idm.toHexString() + "010B00018001");
		// Length 0x1D = 29: length, code 07, IDm, two status flags 00, block count 01 and the 16
		// block bytes.
		String answer = "1D07" + idm.toHexString() + "000001" + block1;
		BytesBuffer response = new BytesBuffer();
		assertEquals(0, felica.felicaCommand(100, read, response));
		assertEquals(answer, response.toHexString());
		final List<String> responses = new ArrayList<String>();
		// The listener form of the same command must give the same answer.
		felica.felicaCommand(100, read, new FelicaReader.OnCommandListener() {
			@Override
			public void onSuccess(byte[] responseData) {
				responses.add(BytesUtil.bytes2HexString(responseData));
			}

			@Override
			public void onError(int reason) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !responses.isEmpty());
		assertEquals(answer, responses.get(0));
		// Deactivate and close each report 0 once the reads are done.
		assertEquals(0, felica.deactivateCard());
		assertEquals(0, felica.closeDevice());
	}
}
