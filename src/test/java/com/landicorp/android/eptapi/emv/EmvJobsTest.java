/*
 * Runs EMV card transactions against the simulated card that DeviceServiceCase starts. The ATR and
 * card data go to start as name and value pairs, with tlv and hex building the card's records. One
 * test calls the EMVL2 kernel step by step; the others go through the listener-driven QPBOC start,
 * the EC log reader, the UnionPay PBOC transaction and EMVL2Process. For the process, Steps
 * records each handler call as a string in itself and answers each step with next. A test then
 * checks that event list and reads tags back from the process, and subclasses override a handler
 * to answer a step differently.
 */
package com.landicorp.android.eptapi.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptandapi.pboc.AidParameter;
import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.ECRecordReader;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pboc.UnionPayPBOCTransaction;
import com.landicorp.android.eptapi.DeviceServiceCase;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.emv.process.EMVL2Process;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.DisplayMessage;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.StartEmvParameter;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.pinpad.PinpadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmvJobsTest extends DeviceServiceCase {
	/**
	 * The answer-to-reset given for the inserted card in each contact-card test.
	 */
	private static final String ATR = "3B6A00000031C0730000000000";

	@Test
	public void kernelWalksTheStepsOfAContactTransaction() throws Exception {
		start("USERCARD.atr", ATR, "USERCARD.data", CARD);
		EMVL2 emv = EMVL2.getInstance();
		// Clears the terminal AID list so only the AID set next takes part in selection.
		emv.delAllTerminalAIDList();
		assertEquals(0, emv.setAidListItem(BytesUtil.hexString2Bytes("A000000333"), 1));
		CardTypeInfo contact = new CardTypeInfo();
		List<CandidateAppInfo> apps = new ArrayList<CandidateAppInfo>();
		// Selection fills apps with the card's applications that match the terminal list; exactly
		// one is expected, with AID.
		assertEquals(0, emv.startAppSelection(contact, 0, apps));
		assertEquals(1, apps.size());
		assertEquals(AID, BytesUtil.bytes2HexString(apps.get(0).getAID()));
		assertEquals(0, emv.finalSelect(1, new ArrayList<CandidateAppInfo>(), new BytesBuffer()));
		StartAppData start = new StartAppData();
		// The authorised amount goes to the card with the processing options.
		start.setAuthAmount(2500);
		assertEquals(0, emv.getProcOption(1, start, new ArrayList<CandidateAppInfo>()));
		BytesBuffer records = new BytesBuffer();
		// The lengths work out as 0x0A = 10 bytes, holding the 19-digit PAN padded with F, then 01
		// byte for sequence number 01, then 03 bytes for expiry 491231.
		assertEquals(0, emv.readAppData(records));
		// the PAN, its sequence number and the expiry date, each after its length
		assertEquals("0A" + PAN + "F" + "0101" + "03491231", records.toHexString());
		BytesBuffer pan = new BytesBuffer();
		assertEquals(0, emv.getAppData("5A", pan));
		// Tag 5A alone reads back the same padded PAN.
		assertEquals(PAN + "F", pan.toHexString());
		assertEquals(0, emv.offlineDataAuth());
		EMVL2.ProcessRestrict restrict = new EMVL2.ProcessRestrict();
		assertEquals(0, emv.processRestrict(restrict));
		// A card expiring 491231 does not fail the date check.
		assertFalse(restrict.isDateCheckFail());
		// Asked with no method yet, the kernel names online PIN; passing that method back with 1
		// then completes verification with 0.
		assertEquals(EMVL2.CVM_ONLINE_PIN, emv.cardHolderValidate(0, 0, new BytesBuffer()));
		assertEquals(0, emv.cardHolderValidate(EMVL2.CVM_ONLINE_PIN, 1, null));
		TransData data = new TransData();
		// ARQC sends the transaction online; the CID 0x80 says the same, and the cryptogram AC is
		// not all zeros.
		assertEquals(EMVL2.AARESULT_ARQC, emv.actionAnalysis(1, data));
		assertEquals((byte) 0x80, data.getCID());
		assertFalse(Arrays.equals(new byte[8], data.getAC()));
		// online result 0, reason 0, then the issuer's answer: authorisation response code "00"
		assertEquals(0, emv.onlineDataProcess(BytesUtil.hexString2Bytes("00008A023030"), data));
		// After the issuer approves, the kernel gives CID 0x40, a TC, and keeps the response code
		// 00.
		assertEquals((byte) 0x40, data.getCID());
		assertArrayEquals("00".getBytes(), data.getARC());
	}

	@Test
	public void quickPassIsApprovedOfflineWithinTheCashBalance() throws Exception {
		// rf is the card type and rf.uid its identifier; the data adds tag 9F38, the list of data
		// the card asks for with its processing options.
		start("rf", "PRO", "rf.uid", "A1B2C3D4", "rf.data",
				CARD + tlv("9F38", "9F66049F02069F03069F1A0295055F2A029A039C019F3704"));
		EMVL2.QPBOCData data = new EMVL2.QPBOCData();
		data.setTerminalFixData(new TerminalFixData());
		data.setAmount(2500);
		data.setTerminalCap(BytesUtil.hexString2Bytes("E0E1C8"));
		final List<Object> result = new ArrayList<Object>();
		EMVL2.getInstance().startQPBOC(data, new EMVL2.QPBOCProcessListener() {
			@Override
			public void onFinish(int retCode, EMVL2.QPBOCResultData data) {
				// The return code and the card data are added together, so one await covers both.
				result.add(retCode);
				result.add(data);
			}

			@Override
			public void onCardPassFail(int errCode, RFCpuCardDriver driver) {
			}

			@Override
			public void onTransactionInitFail(int errCode, RFCpuCardDriver driver) {
			}

			@Override
			public void onActivateFail(int errCode, RFCpuCardDriver driver) {
			}

			@Override
			public void onAppSelectFail(int errCode, RFCpuCardDriver driver) {
			}

			@Override
			public void onAppStartFail(int errCode, RFCpuCardDriver driver) {
			}

			@Override
			public void onAppDataReadFail(int errCode, RFCpuCardDriver driver) {
			}

			@Override
			public void onOfflineAuthFail(int errCode, RFCpuCardDriver driver) {
			}

			@Override
			public void onCrash() {
			}
		});
		await(() -> !result.isEmpty());
		// The amount 2500 fits within the balance 000000007500 that the card reports, and the
		// transaction ends with QPBOC_TC.
		assertEquals(EMVL2.QPBOC_TC, result.get(0));
		EMVL2.QPBOCResultData card = (EMVL2.QPBOCResultData) result.get(1);
		assertEquals(PAN, card.getPan());
		assertEquals(PAN + "=25121010000012345678", card.getTrack2());
		assertEquals("491231", card.getExpiredDate());
		assertEquals("000000007500", card.getBalance());
		assertEquals(AID, BytesUtil.bytes2HexString(card.getCandidateAppInfo().getAID()));
	}

	@Test
	public void ecLogRecordsAreReadWithTheFormatAndEntryTheCardGives() throws Exception {
		// The log entry: SFI 12, five records; each record is date, amount and transaction type.
		start("USERCARD.atr", ATR, "USERCARD.data", CARD + tlv("9F4D", "0C05") + tlv("9F4F", "9A039F02069C01"),
				"USERCARD.log", "261215" + "000000002500" + "00" + ",261214" + "000000010000" + "31");
		final List<String> calls = new ArrayList<String>();
		// Only the callbacks that report progress or failure are recorded.
		ECRecordReader reader = new ECRecordReader() {
			@Override
			public void onSelectApplication(List<String> infoName) {
				calls.add("select " + infoName);
			}

			@Override
			protected void onPrepared() {
				calls.add("prepared");
			}

			@Override
			protected void onNoRecord() {
				calls.add("no record");
			}

			@Override
			protected void onNoApplication() {
				calls.add("no application");
			}

			@Override
			protected void onError(int errCode) {
				calls.add("error " + errCode);
			}

			@Override
			protected void onServiceCrash() {
			}
		};
		// The check right after start expects onPrepared to have run already and no failure
		// callback.
		reader.start(ECRecordReader.CARD_INSERT);
		assertEquals(Arrays.asList("prepared"), calls);
		// The count comes from the log entry's 05, not from how many records the card holds.
		assertEquals(5, reader.getRecordNum());
		// Each record is split by the log format in 9F4F: 9A for 3 bytes, 9F02 for 6 and 9C for 1,
		// ten bytes in all; record 0 is the first in the log.
		TLVDataList latest = reader.getRecord(0);
		assertEquals("261215", latest.getTLV("9A").getValue());
		assertEquals("000000002500", latest.getTLV("9F02").getValue());
		assertEquals("31", reader.getRecord(1).getTLV("9C").getValue());
		// The card holds only two records, so the third read gives null, though the entry counts
		// five.
		assertNull(reader.getRecord(2));
	}

	@Test
	public void processReportsEachStepAndGoesOnWhenAnswered() throws Exception {
		start("USERCARD.atr", ATR, "USERCARD.data", CARD);
		Steps steps = new Steps();
		steps.run();
		// A single application raises no selection event, and Steps answers each later step with
		// next until end 0.
		assertEquals(Arrays.asList("final", "record", "cvm", "online", "end 0"), steps);
		BytesBuffer cid = new BytesBuffer();
		assertEquals(0, steps.process.getTLV("9F27", cid));
		// 9F27 is the cryptogram information data; 40 shows the transaction approved after going
		// online.
		assertEquals("40", cid.toHexString());
	}

	@Test
	public void processGoesOnWithTheApplicationTheClientChose() throws Exception {
		String credit = "A000000333010102";
		// Each 61 template is one application, with its AID in 4F and its label in 50.
		start("USERCARD.atr", ATR, "USERCARD.data", CARD + tlv("61", tlv("4F", AID) + tlv("50", hex("DEBIT")))
				+ tlv("61", tlv("4F", credit) + tlv("50", hex("CREDIT"))));
		Steps steps = new Steps() {
			@Override
			public void onAppSelection(boolean isEmvOnly, List<CandidateAIDInfo> canAIDList, byte[] aidList) {
				// aidList is the candidates' 4F TLVs joined in card order.
				add("select " + canAIDList.size() + " " + BytesUtil.bytes2HexString(aidList));
				// Index 1 picks the second application, the credit one, as tag 84 shows below.
				process.next(new byte[] { 1 });
			}
		};
		steps.run();
		assertEquals(Arrays.asList("select 2 " + tlv("4F", AID) + tlv("4F", credit), "final", "record", "cvm", "online", "end 0"),
				steps);
		BytesBuffer aid = new BytesBuffer();
		assertEquals(0, steps.process.getTLV("84", aid));
		assertEquals(credit, aid.toHexString());
	}

	/**
	 * A card whose applications are another scheme's, the electronic purse's and UnionPay's: the
	 * purse is left out and the one UnionPay application chosen by default. An abort ends the
	 * transaction and its work thread's looper; a new start runs it again.
	 */
	@Test
	public void pbocTransactionChoosesTheOnlyUnionPayApplicationAndRunsAgainAfterAnAbort() throws Exception {
		String other = "A0000000031010";
		String purse = "D15600000145442F4550000000000000";
		start("USERCARD.atr", ATR, "USERCARD.data", CARD + tlv("61", tlv("4F", other) + tlv("50", hex("OTHER")))
				+ tlv("61", tlv("4F", purse) + tlv("50", hex("EP"))) + tlv("61", tlv("4F", AID) + tlv("50", hex("DEBIT"))));
		// The AID parameters are kept in a file in the app's files directory; parameters are
		// stored for all three AIDs.
		AidParameterManager.getInstance().init(RuntimeEnvironment.getApplication().getFileStreamPath("aid.dat").getPath());
		for (String aid : new String[] { other, purse, AID }) {
			AidParameter parameter = new AidParameter();
			parameter.setAID(BytesUtil.hexString2Bytes(aid));
			AidParameterManager.getInstance().add(parameter);
		}
		// A Vector, because the handler is called from the transaction's work thread while the
		// test thread reads the list.
		final List<String> asked = new Vector<String>();
		UnionPayPBOCTransaction pboc = new UnionPayPBOCTransaction();
		pboc.setTransactionHandler(new PBOCTransaction.PBOCTransactionHandler() {
			public void requireAmount(PBOCTransaction.AmountInputHandler handler) {
				asked.add("amount");
			}

			public void cardHolderValidateOnlinePin(PBOCTransaction.PinConfirmHandler handler) {
			}

			public void cardHolderValidateOfflinePin(int tryCount, PBOCTransaction.PinConfirmHandler handler) {
			}

			public void onPBOCTransactionFinish(int result, String msg) {
				asked.add("finish " + result);
			}

			public void onSelectApplication(List<CandidateAppInfo> apps, PBOCTransaction.ApplicationSelectionHandler handler) {
				asked.add("select");
			}

			public void confirmCertInfo(String certType, String certNo, PBOCTransaction.CertInfoConfirmHandler handler) {
			}

			public void confirmCardInfo(String pan, String expData, String cardOrg, PBOCTransaction.CardInfoConfirmHandler handler) {
			}

			public void showDialog(String title, String message, String[] buttons, int defaultButton, int timeout,
					PBOCTransaction.DialogInterface handler) {
			}

			public void onActionAnalysisResult(int status, String msg) {
			}
		});
		try {
			// The amount request is the first thing asked; no select call comes, because the one
			// UnionPay application is taken by default.
			pboc.start(0);
			await(() -> asked.size() == 1);
			assertEquals(AID, BytesUtil.bytes2HexString(pboc.getCandidateAppInfo().getAID()));
			// abort ends this run and its looper, so the same object can start again.
			pboc.abort();
			pboc.start(0);
			await(() -> asked.size() == 2);
			// The second start asks for the amount again and still selects nothing.
			assertEquals(Arrays.asList("amount", "amount"), asked);
			pboc.abort();
		} finally {
			// The AID parameters are removed even if a check fails, so other tests find the
			// manager as before.
			for (String aid : new String[] { other, purse, AID }) {
				AidParameterManager.getInstance().deleteById(BytesUtil.hexString2Bytes(aid));
			}
		}
	}

	@Test
	public void offlinePinTypedAtThePinpadIsVerifiedByTheCardAndAskedAgainWhenWrong() throws Exception {
		// Tag 8E is the card's CVM list, and USERCARD.pin is the PIN the card accepts.
		start("USERCARD.atr", ATR, "USERCARD.data", CARD + tlv("8E", "00000000000000000103"), "USERCARD.pin", "1234");
		// onConfirm runs on another thread; the queue lets the step handler wait for it.
		final LinkedBlockingQueue<Boolean> confirmed = new LinkedBlockingQueue<Boolean>();
		final Pinpad pinpad = new Pinpad(1, "IPP");
		assertTrue(pinpad.open());
		pinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
			public void onInput(int inputedCnt, int key) {
			}

			public void onConfirm(byte[] pin, boolean isEmpty) {
				confirmed.add(isEmpty);
			}

			public void onError(int errorCode) {
			}

			public void onCancel() {
			}
		});
		Steps steps = new Steps() {
			@Override
			public void onVerifyOfflinePin(int pinFlag, byte[] remainCount, CAPKey capkey, VerifyOfflinePinResult result) {
				add("pin " + pinFlag + " " + BytesUtil.bytes2HexString(remainCount));
				// typedPin is what the simulated pinpad enters, so it is set before input starts;
				// with 3 tries left a wrong PIN goes in, and with 2 left the right one.
				PinpadDevice.typedPin = remainCount[0] == 3 ? "4321" : "1234";
				pinpad.inputOfflinePin();
				try {
					// The handler blocks until the PIN is confirmed, for at most five seconds.
					confirmed.poll(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		steps.run();
		pinpad.close();
		// Two pin events, with 03 and then 02 tries left, show the wrong PIN costing one try
		// before the right one passes.
		assertEquals(Arrays.asList("final", "record", "pin 1 03", "pin 1 02", "cvm", "online", "end 0"), steps);
		BytesBuffer cvmResult = new BytesBuffer();
		assertEquals(0, steps.process.getTLV("9F34", cvmResult));
		// 9F34 holds the CVM results: the rule 0103 from the CVM list, then 02 for the outcome.
		assertEquals("010302", cvmResult.toHexString());
	}

	/**
	 * An EMVL2Process run on the contact card that records the events and goes on at each step,
	 * approving online.
	 */
	private static class Steps extends Vector<String> implements EMVL2Process.EMVL2ProcessHandler {
		/**
		 * The process reads the inserted card through a new driver and calls this object for each
		 * step.
		 */
		final EMVL2Process process = new EMVL2Process(RuntimeEnvironment.getApplication(), new InsertCpuCardDriver(), this);

		void run() throws Exception {
			// The amount, tag 9F02, is set for the PBOC kernel before start.
			assertEquals(0, process.setTLV(EMVL2Process.EMV_KERNELID_PBOC, "9F02", "000000001000"));
			assertEquals(0, process.start(new StartEmvParameter()));
			// Waits until onEndProcess has reported 0.
			await(() -> contains("end 0"));
		}

		@Override
		public void onWaitCard(int slotIndex) {
			add("wait");
		}

		@Override
		public void onAppSelection(boolean isEmvOnly, List<CandidateAIDInfo> canAIDList, byte[] aidList) {
			add("select");
		}

		@Override
		public void onFinalSelect(FinalSelectData finalSelectData) {
			add("final");
			// next with null answers the step with no data.
			process.next((byte[]) null);
		}

		@Override
		public void onReadRecord(RecordData data) {
			add("record");
			process.next((byte[]) null);
		}

		@Override
		public void onCardHolderVerify(CVMData data) {
			add("cvm");
			process.next((byte[]) null);
		}

		@Override
		public void onOnlineProcess(TransactionData data) {
			add("online");
			// The online answer is tag 8A with response code 00, approving the transaction.
			process.next(BytesUtil.hexString2Bytes("8A023030"));
		}

		@Override
		public void onDisplayMessage(DisplayMessage message) {
		}

		@Override
		public void onEndProcess(int retCode, TransactionData data) {
			add("end " + retCode);
		}

		@Override
		public void onSendOut(int type, byte[] buffer) {
		}

		@Override
		public void onObtain(int type, byte[] buffer) {
		}

		@Override
		public void onVerifyOfflinePin(int pinFlag, byte[] remainCount, CAPKey capkey, VerifyOfflinePinResult result) {
			// Only records the event; tests that reach offline PIN override this to enter one.
			add("pin");
		}
	}
}
