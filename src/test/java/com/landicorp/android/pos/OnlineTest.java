/*
 * Drives menu transactions against the test bank and checks which messages reach it, in what
 * order, and what the app keeps afterward. Each test signs in first with run(2), so the bank's
 * request list starts with the sign-in. bankUnreachable swaps the host port for one that refuses
 * connections, which makes a purchase fail in transit. Reversal data left by such a purchase, and
 * saved issuer script results, are both sent ahead of the next exchange, as the request lists
 * show.
 */
package com.landicorp.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.host.PosTerminal;

/**
 * The exchanges with the bank through the controller: sign-in, the reversal of a purchase left
 * unanswered, the upload of issuer script results, and the MAC on both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Swiped card data for every test here, and PurchaseTest reuses it; the digits before '=' are
	 * the card number that the records and receipts show.
	 */
	static final String TRACK2 = "6222021234567890123=25121010000000000";
	private PosTerminal terminal;
	private FinanceApplication app;

	@Before
	public void start() throws Exception {
		terminal = new PosTerminal(Collections.singletonMap("track2", TRACK2));
		app = terminal.app;
	}

	@After
	public void stop() {
		terminal.stop();
	}

	/**
	 * Each entry pairs a message type with a two-character code, in the order the bank got them;
	 * for example, 0200 55 goes with the 55 shown on the failure screen.
	 */
	private List<String> requests() {
		return terminal.bank.requests();
	}

	/** Points the comm settings at a port where nothing answers. */
	private void bankUnreachable() throws Exception {
		// Port 0 takes a free loopback port, and closing it at once leaves a port with no
		// listener, so connecting there is refused rather than left waiting.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		app.setCommunicationParameter("host.port", String.valueOf(closed.getLocalPort()));
	}

	@Test
	public void signInLoadsTheWorkingKeysTheBankSent() throws Exception {
		terminal.run(2, null);
		assertEquals(Arrays.asList("0800 00"), requests());
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("MessageActivity: 签到 签到成功"));
		assertEquals("000002", app.getApplicationParameter("traceNo"));
	}

	@Test
	public void aPurchaseLeftUnansweredIsReversedBeforeTheNextExchange() throws Exception {
		terminal.run(2, null);
		// Kept so the bank can be reached again after the failed purchase.
		String port = app.getCommunicationParameter("host.port");
		bankUnreachable();
		terminal.run(1, "123456", "1234");
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("MessageActivity: 交易失败 通讯失败"));
		assertFalse(app.isReversalDataEmpty());

		app.setCommunicationParameter("host.port", port);
		terminal.run(2, null);
		// 银行未收到原交易
		assertEquals(Arrays.asList("0800 00", "0400 25", "0800 00"), requests());
		assertTrue(app.isReversalDataEmpty());
	}

	@Test
	public void aReversalThatGoesUnansweredStopsTheTransactionAndStaysPending() throws Exception {
		terminal.run(2, null);
		bankUnreachable();
		terminal.run(1, "123456", "1234");
		// The port is still the refused one, so the pending reversal fails and the sign-in queued
		// behind it is never sent, leaving only the first 0800.
		terminal.run(2, null);
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("MessageActivity: 签到失败 冲正失败:通讯失败"));
		assertFalse(app.isReversalDataEmpty());
		assertEquals(Arrays.asList("0800 00"), requests());
	}

	@Test
	public void issuerScriptResultsAreUploadedBeforeTheNextExchange() throws Exception {
		terminal.run(2, null);
		// 上一笔IC卡联机交易留下的脚本结果
		app.setApplicationParameter("script.2", "6222021234567890123");
		app.setApplicationParameter("script.4", "000000001234");
		app.setApplicationParameter("script.11", "000001");
		app.setApplicationParameter("script.37", "120000000001");
		app.setApplicationParameter("script.55", "DF31050000000000");
		// Writes the script results out so the next run finds them.
		app.syncApplicationParameters();
		terminal.run(2, null);
		assertEquals(Arrays.asList("0800 00", "0620 00", "0800 00"), requests());
		// Cleared once the 0620 upload has gone out ahead of the sign-in.
		assertNull(app.getApplicationParameter("script.55"));
	}

	@Test
	public void aReplyWhoseMacIsWrongIsRefusedAndThePurchaseKeptForReversal() throws Exception {
		terminal.run(2, null);
		Pinpad pinpad = app.getCurrentPinpad();
		pinpad.open();
		// Replaces the MAC key that the sign-in loaded, so the terminal's MAC no longer agrees
		// with the bank's; the pinpad has to be open while the key loads.
		assertTrue(pinpad.loadWorkKey(PosApplication.MAIN_KEY, Pinpad.KEYTYPE_MAC_KEY, PosApplication.MAC_KEY,
				new byte[16]));
		pinpad.close();
		terminal.run(1, "123456", "1234");
		assertEquals(Arrays.asList("0800 00", "0200 A0"), requests());
		assertTrue(terminal.log.toString(), terminal.log.toString().contains("MessageActivity: 交易失败 本地MAC校验错!"));
		assertFalse(app.isReversalDataEmpty());
	}
}
