/*
 * Runs the payment transaction API end to end through MisposTestSupport. Each test gets a
 * connected support object in setUp, runs sign-in, purchases, voids, refunds, electronic-cash,
 * settlement, reversal or record transactions, and closes it in tearDown. t.ok and t.okBase return
 * the LandiTransData result. t.run and t.runBase return a string, which failing cases compare in
 * the form "failed <code> <message>". Amounts passed to the API are in yuan while t.bank.balance
 * reports fen, so a 123.45 purchase takes 12345 off the 50000 starting balance. Purchases need a
 * prior loginTran, as the "请先签到" case in errorPaths shows.
 */
package com.landicorp.android.basetran;

import static com.landicorp.host.link.LinkTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.landicorp.android.basetran.landi.LandiTransData;
import com.landicorp.android.m35class.CoreData;
import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.util.NetUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.host.mispos.MisposTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MisposTransactionsTest {
	/**
	 * Built anew for every test, so terminal, bank and card state never carry over between tests.
	 */
	private MisposTestSupport t;

	@Before
	public void setUp() throws Exception {
		t = new MisposTestSupport();
		// Every test relies on this link being up before its first transaction.
		assertTrue(t.connect());
	}

	@After
	public void tearDown() throws Exception {
		t.close();
	}

	@Test
	public void keyDownloadSignInAndPurchase() throws Exception {
		// Key download runs before sign-in, and the pin-key check below shows the two together
		// leave the terminal holding a PIN key.
		t.ok(l -> t.trans.kEKDownloadTran(l));
		assertEquals("000001", t.ok(l -> t.trans.loginTran(l)).getBatchNo());
		assertTrue(t.terminal.hasPinKey());
		LandiTransData p = t.ok(l -> t.trans.consumeTran(l, 123.45));
		// Progress codes the terminal reported while the purchase ran; only their presence is
		// checked, not their order.
		assertTrue(t.progress.containsAll(Arrays.asList("CEC0", "CEE0", "CEFF")));
		assertEquals("123.45", p.getAmount());
		// The card number comes back masked: first six and last four digits kept, the nine between
		// replaced by asterisks.
		assertEquals("622202*********0123", p.getCardNo());
		assertEquals("00", p.getResCode());
		assertEquals(12, p.getRefNo().length());
		// 123.45 yuan is 12345 fen, taken from the 50000 fen balance.
		assertEquals(50000 - 12345, t.bank.balance(MisposTestSupport.PAN));
	}

	@Test
	public void searchConnectAndClose() throws Exception {
		List<Boolean> states = new ArrayList<Boolean>();
		// Records the "connected" extra of every ConnectState broadcast, defaulting to false when
		// it is absent.
		t.context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getBooleanExtra("connected", false));
			}
		}, new IntentFilter("com.landicorp.android.ConnectState"));
		// Closing first gives the receiver a disconnect, so the later connect yields the sequence
		// false, true.
		offMain(() -> t.trans.closeDevice());
		assertFalse(t.trans.isConnected());
		LinkedBlockingQueue<String> found = new LinkedBlockingQueue<String>();
		offMain(() -> {
			// Each discovered identifier and then "complete" go into the queue, so the first
			// element polled must be the device address.
			t.trans.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
				public void discoverOneDevice(DeviceInfo devInfo) {
					found.add(devInfo.getIdentifier());
				}

				public void discoverComplete() {
					found.add("complete");
				}
			}, 2000);
			return null;
		});
		// Waits up to 10 seconds for the first discovery within the 2000 ms search.
		assertEquals(MisposTestSupport.ADDRESS, offMain(() -> found.poll(10, TimeUnit.SECONDS)));
		assertTrue(t.connect());
		assertTrue(t.trans.isConnected());
		// Robolectric delivers the broadcasts on the main looper, so it must be idled before the
		// states list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(false, true), states);
	}

	@Test
	public void balanceAndDeclinedPurchase() throws Exception {
		t.ok(l -> t.trans.loginTran(l));
		// 500.00 yuan matches the 50000 fen starting balance.
		assertEquals("500.00", t.ok(l -> t.trans.balanceTran(l)).getAmount());
		// 600 exceeds the 500.00 balance, so the bank declines with code 01 and nothing is taken.
		assertEquals("failed 01 余额不足", t.run(l -> t.trans.consumeTran(l, 600)));
		assertEquals("failed 02 未检测到卡片", t.run(l -> {
			t.terminal.card = null;
			t.trans.consumeTran(l, 1);
		}));
		assertEquals(50000, t.bank.balance(MisposTestSupport.PAN));
	}

	@Test
	public void voidAndRefundGoBackToTheAccount() throws Exception {
		t.ok(l -> t.trans.loginTran(l));
		LandiTransData first = t.ok(l -> t.trans.consumeTran(l, 100));
		LandiTransData second = t.ok(l -> t.trans.consumeTran(l, 50));
		// A void has to quote the original purchase's reference, trace, batch and authorization
		// numbers.
		LandiTransData voided = t.ok(l -> t.trans.cancelTran(l, first.getRefNo(), 100, first.getTraceNo(), first.getBatchNo(), first.getAuthNo()));
		assertEquals("100.00", voided.getAmount());
		// The same purchase cannot be voided twice.
		assertEquals("failed 02 原交易不能撤销", t.run(l -> t.trans.cancelTran(l, first.getRefNo(), 100, first.getTraceNo(), first.getBatchNo(), first.getAuthNo())));
		t.ok(l -> t.trans.refundTran(l, second.getRefNo(), 20, second.getTransDate(), second.getTraceNo(), second.getBatchNo()));
		// Refunding 20 then 40 would total 60 against a 50 purchase, so the second refund is
		// rejected as an invalid amount.
		assertEquals("failed 01 无效金额", t.run(l -> t.trans.refundTran(l, second.getRefNo(), 40, second.getTransDate(), second.getTraceNo(), second.getBatchNo())));
		// 100 is voided and 50 stays spent, less the 20 refund: 50000 - 5000 + 2000.
		assertEquals(50000 - 5000 + 2000, t.bank.balance(MisposTestSupport.PAN));
	}

	@Test
	public void eCashLoadOfflinePaymentsAndUpload() throws Exception {
		t.ok(l -> t.trans.loginTran(l));
		// Loading 30 into electronic cash debits the account 3000 fen, leaving 47000.
		t.ok(l -> t.trans.eCashLoadingTran(l, 30));
		assertEquals(47000, t.bank.balance(MisposTestSupport.PAN));
		t.okBase(l -> t.base.electronicCashTran(new TLVField(), l, 10));
		t.ok(l -> t.trans.quickPayTran(l, 5));
		// After the 10 and 5 offline payments only 15 of the 30 remains, so 16 is refused.
		assertEquals("failed 02 电子现金余额不足", t.runBase(l -> t.base.electronicCashTran(new TLVField(), l, 16)));
		assertEquals("15.00", t.ok(l -> t.trans.electonicCashQueryTran(l)).getEleAmount());
		// The two offline payments are uploaded once; a second upload finds nothing left.
		assertEquals("上送2笔", t.ok(l -> t.trans.uploadOffTran(l)).getTermType());
		assertEquals("上送0笔", t.ok(l -> t.trans.uploadOffTran(l)).getTermType());
		// Neither offline spending nor the upload moves the account again.
		assertEquals(47000, t.bank.balance(MisposTestSupport.PAN));
	}

	@Test
	public void settlementBalancesWithTheBankAndStartsANewBatch() throws Exception {
		t.ok(l -> t.trans.loginTran(l));
		LandiTransData p = t.ok(l -> t.trans.consumeTran(l, 100));
		t.ok(l -> t.trans.consumeTran(l, 7.5));
		t.ok(l -> t.trans.refundTran(l, p.getRefNo(), 1, p.getTransDate(), p.getTraceNo(), p.getBatchNo()));
		// Two purchases and a partial refund still balance with the bank, and settlement closes
		// batch 000001.
		LandiTransData settled = t.ok(l -> t.trans.settleTran(l));
		assertEquals("对账平", settled.getTermType());
		assertEquals("000001", settled.getBatchNo());
		// The next sign-in opens batch 000002.
		assertEquals("000002", t.ok(l -> t.trans.loginTran(l)).getBatchNo());
		// The new batch holds no online records.
		assertEquals("0", t.okBase(l -> t.base.offlineSearchTran(new TLVField(), l, 1, 10)).getOnlineCount());
	}

	@Test
	public void reversalUndoesAPurchaseWhoseAnswerWasLost() throws Exception {
		t.ok(l -> t.trans.loginTran(l));
		// The request still reaches the bank, but the answer is discarded, so the bank applies a
		// purchase the terminal sees as failed.
		t.trans.setCommnucation(data -> {
			NetUtils.sendSoketData(data);
			throw new Exception(BaseTrans.RCVERROR);
		});
		assertEquals("failed 03 接收数据失败", t.run(l -> t.trans.consumeTran(l, 80)));
		// The lost-answer purchase of 80 was debited: 50000 - 8000.
		assertEquals(42000, t.bank.balance(MisposTestSupport.PAN));
		t.trans.setCommnucation(data -> NetUtils.sendSoketData(data));
		// With the normal channel restored, the reversal undoes that purchase and the balance
		// returns to 50000.
		t.okBase(l -> t.base.voidTran(new TLVField(), l));
		assertEquals(50000, t.bank.balance(MisposTestSupport.PAN));
		// Once reversed there is nothing left to reverse, so a second attempt fails.
		assertEquals("failed 02 无冲正交易", t.runBase(l -> t.base.voidTran(new TLVField(), l)));
	}

	@Test
	public void recordQueries() throws Exception {
		t.ok(l -> t.trans.loginTran(l));
		t.trans.setSessionId("S-1");
		LandiTransData p = t.ok(l -> t.trans.consumeTran(l, 12));
		t.ok(l -> t.trans.consumeTran(l, 13));
		// Gives the card electronic cash so the 0.01 offline payment below can succeed.
		t.terminal.card.ecash = 100;
		t.okBase(l -> t.base.electronicCashTran(new TLVField(), l, 0.01));
		// Two online purchases exist, but with arguments 2 and 5 one record comes back, the 13.00
		// purchase.
		LandiTransData online = t.okBase(l -> t.base.onlineSearchTran(new TLVField(), l, 2, 5));
		assertEquals("2", online.getOnlineCount());
		assertEquals("1", online.getSearchCount());
		assertEquals("13.00", online.getTransDetail().get(0).getAmount());
		assertEquals("1", t.okBase(l -> t.base.offlineSearchTran(new TLVField(), l, 1, 5)).getOfflineCount());
		assertEquals(p.getRefNo(), t.okBase(l -> t.base.queryWaterTran(new TLVField(), l, p.getTraceNo())).getRefNo());
		assertEquals(p.getTraceNo(), t.okBase(l -> t.base.transResultEnsureTran(new TLVField(), "S-1", l)).getTraceNo());
		t.okBase(l -> t.base.printLastTran(new TLVField(), l));
		// The last transaction is the 0.01 electronic-cash payment, so its receipt shows that
		// amount.
		assertTrue(t.terminal.printed.contains("金额:RMB 0.01"));
	}

	@Test
	public void appConfirmsTheCardNumberOnPath03() throws Exception {
		t.ok(l -> t.trans.loginTran(l));
		// Makes the terminal ask the app to confirm the card number during the purchase.
		t.terminal.confirmCardWithApp = true;
		List<String> asked = new ArrayList<String>();
		// A one-element array lets the test change the reply code after the lambda has been
		// created.
		String[] answer = { "00" };
		// The static hook receives each progress message and answers through
		// receiveAppProgressData with the current code.
		CoreData.progressExchange = data -> {
			asked.add(data.CARD1_NO.getStringValue() + " " + data.PROGRESSMSG.getStringValue());
			TLVField reply = new TLVField();
			reply.PROGRESSMSG.setValue("确认");
			t.base.receiveAppProgressData(answer[0], reply);
		};
		t.ok(l -> t.trans.consumeTran(l, 2));
		assertEquals(Arrays.asList(MisposTestSupport.PAN + " 请确认卡号"), asked);
		answer[0] = "05";
		// Replying 05 makes the terminal abandon the purchase with that code.
		assertEquals("failed 05 应用拒绝", t.run(l -> t.trans.consumeTran(l, 2)));
		// Only the first 2.00 purchase was debited: 50000 - 200.
		assertEquals(49800, t.bank.balance(MisposTestSupport.PAN));
	}

	@Test
	public void errorPaths() throws Exception {
		t.trans.setCommnucation(data -> {
			// A send failure maps to code 0A.
			throw new Exception(BaseTrans.SENDERROR);
		});
		assertEquals("failed 0A 发送数据失败", t.run(l -> t.trans.loginTran(l)));
		// With no channel set, the failure carries an empty code.
		t.trans.setCommnucation(null);
		assertEquals("failed  网络通信未设置", t.run(l -> t.trans.loginTran(l)));
		t.trans.setCommnucation(data -> NetUtils.sendSoketData(data));
		assertEquals("failed 02 请先签到", t.run(l -> t.trans.consumeTran(l, 1)));
		// A device application that answers nothing makes the terminal-message request time out.
		t.device.application = data -> null;
		assertEquals("failed WAITTIMEOUT 等待终端数据超时", t.run(l -> t.trans.getTerminalMsgTran(l)));
		// After closing, transactions fail because the device is not connected.
		offMain(() -> t.trans.closeDevice());
		assertEquals("failed  未与设备连接！", t.run(l -> t.trans.loginTran(l)));
	}
}
