/*
 * Drives LanZhouBankTransactions end to end against the MposFixture's simulated reader and bank:
 * connecting, signing in, loading keys, CA keys and AIDs, then balance, purchase, void and
 * reversal. Each transaction starts with a Call that wraps a bank function from request map to
 * answer map. The Call records the requests sent and later yields either the answer map or an
 * "error code text" string. Tests needing a working terminal call ready() first, which runs those
 * setup steps in order. A bank function can be wrapped to alter or drop an answer.
 */
package com.landicorp.android.mpos.newReader;

import static com.landicorp.host.link.LinkTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.mpos.lanzhoubankinterface.ConnectCallback;
import com.landicorp.examples.MposExample.Call;
import com.landicorp.host.LanZhouBank;
import com.landicorp.host.link.MposFixture;
import com.landicorp.host.link.MposHost;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class LanZhouBankTransactionsTest {
	private MposFixture fixture;
	private LanZhouBankTransactions lanZhou;
	/**
	 * Receives connect, disconnect and error events from the callback, in arrival order, as
	 * strings for the tests to poll.
	 */
	private final LinkedBlockingQueue<String> connection = new LinkedBlockingQueue<String>();
	private final ConnectCallback connectCallback = new ConnectCallback() {
		public void onConnectSuc() {
			connection.add("connected");
		}

		public void onDisConnectSuc() {
			connection.add("disconnected");
		}

		public void onError(int error, String msg) {
			connection.add("error " + error + " " + msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		fixture = new MposFixture();
		// The instance comes from getInstance on the fixture's context; tearDown closes the
		// fixture after every test.
		lanZhou = LanZhouBankTransactions.getInstance(fixture.context);
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	private String connectionEvent(int seconds) throws Exception {
		// poll waits up to the given seconds and returns null when nothing has arrived.
		return offMain(() -> connection.poll(seconds, TimeUnit.SECONDS));
	}

	/** Runs a job with the bank given; its outcome (result map or "error code text"). */
	private Object run(UnaryOperator<HashMap<String, String>> bank, Consumer<Call> job) throws Exception {
		return run(new Call(bank), job);
	}

	/**
	 * The job only starts the transaction; its result is awaited afterwards for up to 30 seconds.
	 */
	private Object run(Call call, Consumer<Call> job) throws Exception {
		job.accept(call);
		return offMain(() -> call.result(30));
	}

	private static String field(Object result, String key) {
		// Use only on successful outcomes: an error outcome is a String, and the cast fails.
		return ((Map<String, String>) result).get(key);
	}

	private void connect() throws Exception {
		// The reader is found by its device name, with 1000 passed as the scan time.
		lanZhou.ScanAndConnect(1000, fixture.device.name(), connectCallback);
		assertEquals("connected", connectionEvent(10));
	}

	/** Connected, signed in, with the keys, CA keys and AIDs of the bank. */
	private void ready() throws Exception {
		connect();
		assertEquals(new HashMap<String, String>(), run(fixture.bank, lanZhou::Login));
		assertEquals(new HashMap<String, String>(), run(fixture.bank, lanZhou::updateMainKey));
		assertEquals(new HashMap<String, String>(), run(fixture.bank, lanZhou::updateWorkKey));
		// The bank lists two CA keys and three AIDs, and each is downloaded by its 1-based index
		// in that list.
		assertEquals("2", field(run(fixture.bank, lanZhou::queryICKeyInfo), "NeedDownCount"));
		for (int i = 1; i <= 2; i++) {
			final int index = i;
			assertEquals(new HashMap<String, String>(), run(fixture.bank, call -> lanZhou.downLoadICKey(call, index)));
		}
		assertEquals("3", field(run(fixture.bank, lanZhou::queryICAIDInfo), "NeedDownCount"));
		for (int i = 1; i <= 3; i++) {
			final int index = i;
			// AID downloads return a map whose contents are not checked.
			assertTrue(run(fixture.bank, call -> lanZhou.downLoadICAID(call, index)) instanceof Map);
		}
	}

	private Object purchase(UnaryOperator<HashMap<String, String>> bank) throws Exception {
		// Each purchase is of 1234, which takes the card's balance of 100000 down to 98766.
		return run(bank, call -> lanZhou.Consume("1234", call));
	}

	private void awaitNoReversal() throws Exception {
		// Gives the reader up to about two seconds, 200 checks 10 ms apart, to drop its reversal
		// record before asserting.
		for (int i = 0; i < 200 && fixture.reader.hasReversal(); i++) {
			Thread.sleep(10);
		}
		assertFalse(fixture.reader.hasReversal());
	}

	@Test
	public void scanAndConnectFindsTheReaderByItsName() throws Exception {
		lanZhou.ScanAndConnect(1000, "M35-00000000", connectCallback);
		// A name that matches no reader ends in an error with code 0 rather than a connection.
		assertEquals("error 0 未匹配到设备", connectionEvent(10));
		connect();
		assertTrue(lanZhou.isConnect());
		// Once connected, no second event arrives within three seconds.
		assertNull(connectionEvent(3));
		lanZhou.DisConnectBth(connectCallback);
		assertEquals("disconnected", connectionEvent(10));
		assertFalse(lanZhou.isConnect());
	}

	@Test
	public void signInTellsTheBankTheTraceAndWhetherAReversalIsPending() throws Exception {
		connect();
		Call call = new Call(fixture.bank);
		assertEquals(new HashMap<String, String>(), run(call, lanZhou::Login));
		assertTrue(lanZhou.isSignIn());
		HashMap<String, String> request = call.requests.get(0);
		// The first sign-in carries trace number 000001. chargebackinfo is 00 here; after a lost
		// purchase answer the same field is 01.
		assertEquals("000001", request.get("ReqSn"));
		assertEquals(MposHost.TERMINAL, request.get("TerNo"));
		assertEquals("00", request.get("chargebackinfo"));
		assertTrue(request.get("field60").startsWith("89900"));
	}

	@Test
	public void masterKeyComesAfterTheMutualAuthentication() throws Exception {
		connect();
		run(fixture.bank, lanZhou::Login);
		Call call = new Call(fixture.bank);
		assertEquals(new HashMap<String, String>(), run(call, lanZhou::updateMainKey));
		// The first request carries 48 characters in field61, and a second exchange follows with
		// field60 starting 89903.
		assertEquals(48, call.requests.get(0).get("field61").length());
		assertTrue(call.requests.get(1).get("field60").startsWith("89903"));

		// After the bank re-registers the terminal with another key, the random check fails with
		// code 3.
		fixture.bank.addTerminal(MposHost.TERMINAL, new byte[16]);
		assertEquals("error 3 返回随机数错！", run(fixture.bank, lanZhou::updateMainKey));
	}

	@Test
	public void workingKeysLoadOnlyWithTheirCheckValues() throws Exception {
		connect();
		run(fixture.bank, lanZhou::updateMainKey);
		assertEquals(new HashMap<String, String>(), run(fixture.bank, lanZhou::updateWorkKey));
		// Overwrites eight hex characters, four bytes, at offset 32 of field48 in the bank's
		// answer. The keys then fail to load and ERR_KEY is reported.
		Object tampered = run(request -> {
			HashMap<String, String> answer = fixture.bank.apply(request);
			answer.put("field48", answer.get("field48").substring(0, 32) + "00000000" + answer.get("field48").substring(40));
			return answer;
		}, lanZhou::updateWorkKey);
		assertEquals("error " + BasicReader.ERR_KEY + " 密钥错", tampered);
	}

	@Test
	public void caPublicKeysAreListedThenDownloadedOneByOne() throws Exception {
		connect();
		run(fixture.bank, lanZhou::updateMainKey);
		run(fixture.bank, lanZhou::updateWorkKey);
		// Downloading before the list has been queried is refused.
		assertEquals("error 3 请先查询公钥列表", run(fixture.bank, call -> lanZhou.downLoadICKey(call, 1)));
		assertEquals("2", field(run(fixture.bank, lanZhou::queryICKeyInfo), "NeedDownCount"));
		run(fixture.bank, call -> lanZhou.downLoadICKey(call, 2));
		// Only the key at index 2 was downloaded, so the reader holds the one ending 09 and not
		// the one ending 08.
		assertNull(fixture.reader.caKey(LanZhouBank.RID + "08"));
		assertNotNull(fixture.reader.caKey(LanZhouBank.RID + "09"));
	}

	@Test
	public void aidsAreListedWithTheirHexLengthsThenDownloaded() throws Exception {
		connect();
		run(fixture.bank, lanZhou::updateMainKey);
		run(fixture.bank, lanZhou::updateWorkKey);
		assertEquals("3", field(run(fixture.bank, lanZhou::queryICAIDInfo), "NeedDownCount"));
		run(fixture.bank, call -> lanZhou.downLoadICAID(call, 3));
		// Index 3 maps to AIDS[2]; the first AID stays unloaded.
		assertNotNull(fixture.reader.aid(LanZhouBank.AIDS[2]));
		assertNull(fixture.reader.aid(LanZhouBank.AIDS[0]));
	}

	@Test
	public void balanceOfTheCardSwiped() throws Exception {
		ready();
		fixture.present(CardType.MAGNETIC_CARD);
		Object balance = run(fixture.bank, lanZhou::MainAccountBalance);
		assertEquals("00", field(balance, "RspCode"));
		// field4 echoes the whole balance of 100000.
		assertEquals("000000100000", field(balance, "field4"));
	}

	@Test
	public void aBalanceQueryCancelledAtThePinEndsWithAnError() throws Exception {
		ready();
		fixture.present(CardType.MAGNETIC_CARD);
		// With a null PIN the reader never enters one, so the query stays at the PIN step.
		fixture.reader.typedPin = null;
		Call call = new Call(fixture.bank);
		lanZhou.MainAccountBalance(call);
		Object result = null;
		// Repeats the cancel with a one-second wait, up to twenty times, until the call yields a
		// result.
		for (int i = 0; i < 20 && result == null; i++) {
			result = offMain(() -> {
				LandiReader.getInstance(fixture.context).cancelTrade();
				return call.result(1);
			});
		}
		assertEquals("error 3 用户取消输入密码", result);
	}

	@Test
	public void purchaseDebitsTheAccountAndKeepsAReversalRecordUntilCleared() throws Exception {
		ready();
		fixture.present(CardType.IC_CARD);
		Call call = new Call(fixture.bank);
		Object result = run(call, c -> lanZhou.Consume("1234", c));
		assertEquals("00", field(result, "RspCode"));
		// The answer's field55 begins with tag 91 of length 0A.
		assertTrue(field(result, "field55").startsWith("910A"));
		// A chip read is sent with field22 set to 051.
		assertEquals("051", call.requests.get(0).get("field22"));
		assertEquals(98766, fixture.bank.balance(MposFixture.PAN));
		// After a successful purchase the reversal record stays on the reader until
		// clearChargeBackInfo.
		assertTrue(fixture.reader.hasReversal());
		assertTrue(lanZhou.clearChargeBackInfo());
		awaitNoReversal();
	}

	@Test
	public void voidCreditsThePurchaseBack() throws Exception {
		ready();
		fixture.present(CardType.RF_CARD);
		HashMap<String, String> purchase = (HashMap<String, String>) purchase(fixture.bank);
		// Voiding restores the full 100000. A second void of the same purchase gets a bad response
		// code.
		Object voided = run(fixture.bank, call -> lanZhou.ConsumeCancelTran(purchase, call));
		assertEquals("00", field(voided, "RspCode"));
		assertEquals(100000, fixture.bank.balance(MposFixture.PAN));
		assertEquals("error 3 返回RspCode错！", run(fixture.bank, call -> lanZhou.ConsumeCancelTran(purchase, call)));
	}

	@Test
	public void reversalUndoesAPurchaseWhoseAnswerWasLostAndIsCleared() throws Exception {
		ready();
		fixture.present(CardType.MAGNETIC_CARD);
		LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<String>();
		// The bank applies the debit, but the wrapper returns null instead of the answer. The
		// account is charged while the terminal never sees a reply.
		lanZhou.Consume("1234", new Call(request -> {
			fixture.bank.apply(request);
			sent.add("answer lost");
			return null;
		}));
		assertEquals("answer lost", offMain(() -> sent.poll(30, TimeUnit.SECONDS)));
		assertEquals(98766, fixture.bank.balance(MposFixture.PAN));
		Call signIn = new Call(fixture.bank);
		run(signIn, lanZhou::Login);
		assertEquals("01", signIn.requests.get(0).get("chargebackinfo"));
		Call reversal = new Call(fixture.bank);
		assertEquals("00", field(run(reversal, lanZhou::chargeBack), "RspCode"));
		// The reversal request's field60 begins 80012, and the bank credits the 1234 back.
		assertTrue(reversal.requests.get(0).get("field60").startsWith("80012"));
		assertEquals(100000, fixture.bank.balance(MposFixture.PAN));
		awaitNoReversal();
		// With the record cleared, a further reversal has nothing to send.
		assertEquals("error 3 无冲正数据！！", run(fixture.bank, lanZhou::chargeBack));
	}

	@Test
	public void answerWithAWrongMacIsRefused() throws Exception {
		ready();
		fixture.present(CardType.MAGNETIC_CARD);
		Object result = purchase(request -> {
			HashMap<String, String> answer = fixture.bank.apply(request);
			// Changing field4 after the bank built its answer leaves the MAC covering the old
			// contents, so the terminal refuses the answer with code 8.
			answer.put("field4", "000000000001");
			return answer;
		});
		assertEquals("error 8 MAC校验不匹配！", result);
	}

	@Test
	public void failuresComeWithTheirCodeInTheErrorArgument() throws Exception {
		// Before any connection, the transaction fails with code 3.
		assertEquals("error 3 请先连接设备", run(fixture.bank, lanZhou::Login));
		ready();
		fixture.present(CardType.MAGNETIC_CARD);
		// A wrong PIN is declined by the bank, and the balance stays at 100000.
		fixture.reader.typedPin = "000000";
		assertEquals("error 3 返回RspCode错！", purchase(fixture.bank));
		assertEquals(100000, fixture.bank.balance(MposFixture.PAN));

		fixture.reader.typedPin = MposFixture.PIN;
		fixture.present(CardType.IC_CARD);
		// With the reader's AIDs cleared, the chip card cannot be read and the purchase fails.
		assertTrue(offMain(() -> LandiReader.getInstance(fixture.context).clearAids()));
		assertEquals("error 3 读取卡片失败", purchase(fixture.bank));
	}
}
