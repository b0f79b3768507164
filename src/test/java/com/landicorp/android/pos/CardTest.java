package com.landicorp.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.host.PosTerminal;

/**
 * An IC card in the reader: the purchase's PBOC transaction and the electronic cash log.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
	private static final String AID = "A000000333010101";
	/**
	 * A debit card with its directory, application, card number, track 2 data and expiry, and its
	 * electronic cash log: two records in SFI 12, each a date, an amount and a transaction type.
	 */
	private static final String CARD = "4F08" + AID + "500450424F43" + "5A0A6222021234567890123F"
			+ "57146222021234567890123D25121010000012345678" + "5F2403491231" + "9F4D020C02" + "9F4F079A039F02069C01";
	private PosTerminal terminal;

	@Before
	public void start() throws Exception {
		Map<String, String> devices = new HashMap<String, String>();
		devices.put("USERCARD.atr", "3B6800000073C84013009000");
		devices.put("USERCARD.data", CARD);
		devices.put("USERCARD.log", "261215" + "000000002500" + "00" + ",261214" + "000000010000" + "31");
		terminal = new PosTerminal(devices);
	}

	@After
	public void stop() {
		terminal.stop();
	}

	/**
	 * The flow runs through the final selection, the processing options and the card's records, and
	 * stops where it asks the kernel for the track 2 data: UnionPayPBOCTransaction's blanked
	 * literals (hidden strings) leave that tag empty, so the kernel has no such data (EMV_ERROR).
	 */
	@Test
	public void anInsertedCardRunsThePurchasesPbocTransactionUpToTheTrack2Read() throws Exception {
		terminal.pick(1, "123456", "1234");
		PBOCTransaction pboc = terminal.app.getTransactionContext().getPBOCTransaction();
		assertTrue(terminal.until(60000));
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("CardActivity: 请刷卡或插卡\n"
				+ "MessageActivity: 交易失败 IC卡交易失败[" + PBOCTransaction.EMV_ERROR + "]"));
		assertEquals(AID, BytesUtil.bytes2HexString(pboc.getCandidateAppInfo().getAID()));
		assertEquals("491231", pboc.getTransData("EXPIRED_DATE"));
	}

	@Test
	public void theElectronicCashLogIsReadFromTheInsertedCard() throws Exception {
		terminal.run(4, null);
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("ECLogActivity: 请插卡 "
				+ "1: 9A03261215" + "9F0206000000002500" + "9C0100 " + "2: 9A03261214" + "9F0206000000010000" + "9C0131"));
	}
}
