package com.landicorp.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.landicorp.android.eptandapi.pboc.AidParameter;
import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.host.PosTerminal;

/**
 * An IC card in the reader: the purchase's PBOC transaction and the electronic cash log.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
	private static final String AID = "A000000333010101";
	/** A debit card with its directory, application, card number and track 2 data. */
	private static final String CARD = "4F08" + AID + "500450424F43" + "5A0A6222021234567890123F"
			+ "57136222021234567890123D25121010000012345678" + "5F2403491231";
	private PosTerminal terminal;

	@Before
	public void start() throws Exception {
		Map<String, String> devices = new HashMap<String, String>();
		devices.put("USERCARD.atr", "3B6800000073C84013009000");
		devices.put("USERCARD.data", CARD);
		terminal = new PosTerminal(devices);
	}

	@After
	public void stop() {
		terminal.stop();
	}

	/**
	 * The flow goes no further than the application's selection (see the report): past it,
	 * UnionPayPBOCTransaction's blanked literals (hidden strings) leave its EMV tags and encodings
	 * empty.
	 */
	@Test
	public void anInsertedCardStartsThePurchasesPbocTransactionOnTheCardsApplication() throws Exception {
		AidParameter aid = new AidParameter();
		aid.setAID(BytesUtil.hexString2Bytes(AID));
		aid.setAppVerNo(BytesUtil.hexString2Bytes("0030"));
		aid.setLmt(new byte[4]);
		aid.setFloorLmt(new byte[4]);
		aid.setPercent(new byte[1]);
		aid.setMaxPercent(new byte[1]);
		aid.setTACDefault(new byte[5]);
		aid.setTACDenial(new byte[5]);
		aid.setTACOnline(new byte[5]);
		AidParameterManager.getInstance().add(aid);
		terminal.pick(1, "123456", "1234");
		assertFalse(terminal.until(2000));
		assertEquals(CardActivity.class, terminal.screens().get(1).getClass());
		TransactionContext context = terminal.app.getTransactionContext();
		assertEquals("true", context.getValue("isInEmvProcess"));
		PBOCTransaction pboc = context.getPBOCTransaction();
		assertEquals(AID, BytesUtil.bytes2HexString(pboc.getCandidateAppInfo().getAID()));
		pboc.abort();
	}

	@Test
	public void theElectronicCashLogIsReadFromTheInsertedCard() throws Exception {
		terminal.run(4, null);
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("ECLogActivity: 请插卡 无交易记录"));
	}
}
