/*
 * Runs purchases and the query from the menu and checks the screens shown, the bank's requests,
 * the stored record, the printed receipt, and the prompts for paper and card removal. signedIn
 * builds the terminal from device input and signs in, so request lists begin with 0800 00 and the
 * purchase takes trace number 000002.
 */
package com.landicorp.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.landicorp.host.PosTerminal;

/**
 * The card purchase as the menu starts it: its screens, the engine's routes, the record it stores
 * and the query that finds it, the receipt and the card's removal.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private PosTerminal terminal;

	/** Starts the terminal with the card swiped (and any other device input) and signs in. */
	private void signedIn(String... devices) throws Exception {
		Map<String, String> input = new HashMap<String, String>();
		input.put("track2", OnlineTest.TRACK2);
		// devices holds name/value pairs: an odd count reads past the end, and a pair named track2
		// replaces the default swipe.
		for (int i = 0; i < devices.length; i += 2) {
			input.put(devices[i], devices[i + 1]);
		}
		terminal = new PosTerminal(input);
		terminal.run(2, null);
	}

	@After
	public void stop() {
		terminal.stop();
	}

	@Test
	public void aDeclinedPurchaseEndsOnTheFailureScreenWithTheCodesDescription() throws Exception {
		signedIn();
		// 三位密码：银行拒绝
		List<Activity> screens = terminal.run(1, "123", "1234");
		assertEquals(Arrays.asList("0800 00", "0200 55"), terminal.bank.requests());
		assertEquals(MessageActivity.class, screens.get(screens.size() - 1).getClass());
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("MessageActivity: 交易失败 55 密码错"));
		// The bank answered, so nothing is kept for reversal and no record is stored.
		assertTrue(terminal.app.isReversalDataEmpty());
		assertEquals("", terminal.records());
	}

	@Test
	public void theInputScreenSavesItsFieldForTheScreenAfter() throws Exception {
		// No sign-in happens here; with no stored purchase, trace number 7 is not found.
		terminal = new PosTerminal(new HashMap<String, String>());
		List<Activity> screens = terminal.run(3, null, "7");
		assertEquals(InputActivity.class, screens.get(0).getClass());
		assertEquals(RecordActivity.class, screens.get(1).getClass());
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("RecordActivity: 交易查询 无此交易"));
	}

	@Test
	public void anApprovedPurchaseIsStoredAndFoundByTheQuery() throws Exception {
		signedIn();
		terminal.run(1, "123456", "1234");
		// The sign-in used trace 000001, so the purchase is stored as 000002; its amount of 1234
		// is in hundredths and prints as RMB 12.34.
		assertTrue(terminal.records(), terminal.records().startsWith(
				"traceNo=000002 batchNo=000001 pan=6222021234567890123 amount=1234 date="));
		// The query input 2 finds trace number 000002.
		terminal.run(3, null, "2");
		assertTrue(terminal.log.toString(), terminal.log.toString().matches(
				"(?s).*RecordActivity: 交易查询 traceNo: 000002 .* amount: 1234 .* code: 00 .*"));
	}

	@Test
	public void anApprovedPurchasePrintsBothSheetsOfTheReceipt() throws Exception {
		signedIn();
		terminal.run(1, "123456", "1234");
		String receipt = String.join("\n", terminal.printed);
		// For a 19-digit card number, the first six and last four digits show and the nine between
		// are masked; the merchant's sheet prints before the cardholder's.
		assertTrue(receipt, receipt.matches("(?s)POS签购单\n商户存根\n卡号:622202\\*{9}0123\n.*金额:RMB 12.34\n交易成功\n"
				+ "POS签购单\n持卡人存根\n.*交易成功"));
	}

	@Test
	public void aPurchaseOutOfPaperPrintsBothSheetsOnceThePaperIsLoaded() throws Exception {
		signedIn("paper", "out");
		terminal.run(1, "123456", "1234");
		// After the prompt is confirmed and paper is loaded, both sheets still print in order.
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("PrintActivity: 正在打印 打印机缺纸，装纸后按确定 确定\n(paper loaded)"));
		String receipt = String.join("\n", terminal.printed);
		assertTrue(receipt, receipt.matches("(?s)POS签购单\n商户存根\n.*POS签购单\n持卡人存根\n.*交易成功"));
	}

	@Test
	public void aPurchaseEndsOnlyOnceTheCardLeftInTheReaderIsTakenOut() throws Exception {
		// The answer-to-reset and card data put a card in the reader while the purchase runs by
		// swipe, so the purchase ends waiting for that card to be taken out.
		signedIn("USERCARD.atr", "3B6800000073C84013009000", "USERCARD.data", "5A0A6222021234567890123F");
		terminal.run(1, "123456", "1234");
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("CardOutActivity: 请取卡\n(card taken out)"));
	}
}
