package com.landicorp.android.eptapi.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmvJobsTest extends DeviceServiceCase {
	private static final String ATR = "3B6A00000031C0730000000000";

	@Test
	public void kernelWalksTheStepsOfAContactTransaction() throws Exception {
		start("USERCARD.atr", ATR, "USERCARD.data", CARD);
		EMVL2 emv = EMVL2.getInstance();
		emv.delAllTerminalAIDList();
		assertEquals(0, emv.setAidListItem(BytesUtil.hexString2Bytes("A000000333"), 1));
		CardTypeInfo contact = new CardTypeInfo();
		List<CandidateAppInfo> apps = new ArrayList<CandidateAppInfo>();
		assertEquals(0, emv.startAppSelection(contact, 0, apps));
		assertEquals(1, apps.size());
		assertEquals(AID, BytesUtil.bytes2HexString(apps.get(0).getAID()));
		assertEquals(0, emv.finalSelect(0, new ArrayList<CandidateAppInfo>(), new BytesBuffer()));
		StartAppData start = new StartAppData();
		start.setAuthAmount(2500);
		assertEquals(0, emv.getProcOption(0, start, new ArrayList<CandidateAppInfo>()));
		BytesBuffer records = new BytesBuffer();
		assertEquals(0, emv.readAppData(records));
		assertTrue(records.contains(BytesUtil.hexString2Bytes(tlv("5F24", "491231"))));
		BytesBuffer pan = new BytesBuffer();
		assertEquals(0, emv.getAppData("5A", pan));
		assertEquals(PAN + "F", pan.toHexString());
		assertEquals(0, emv.offlineDataAuth());
		EMVL2.ProcessRestrict restrict = new EMVL2.ProcessRestrict();
		assertEquals(0, emv.processRestrict(restrict));
		assertFalse(restrict.isDateCheckFail());
		assertEquals(EMVL2.CVM_ONLINE_PIN, emv.cardHolderValidate(0, 0, new BytesBuffer()));
		assertEquals(0, emv.cardHolderValidate(EMVL2.CVM_ONLINE_PIN, 1, null));
		TransData data = new TransData();
		assertEquals(EMVL2.AARESULT_ARQC, emv.actionAnalysis(1, data));
		assertEquals((byte) 0x80, data.getCID());
		assertFalse(Arrays.equals(new byte[8], data.getAC()));
		// online result 0, reason 0, then the issuer's answer: authorisation response code "00"
		assertEquals(0, emv.onlineDataProcess(BytesUtil.hexString2Bytes("00008A023030"), data));
		assertEquals((byte) 0x40, data.getCID());
		assertArrayEquals("00".getBytes(), data.getARC());
	}

	@Test
	public void quickPassIsApprovedOfflineWithinTheCashBalance() throws Exception {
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
		assertEquals(EMVL2.QPBOC_TC, result.get(0));
		EMVL2.QPBOCResultData card = (EMVL2.QPBOCResultData) result.get(1);
		assertEquals(PAN, card.getPan());
		assertEquals(PAN + "=25121010000012345678", card.getTrack2());
		assertEquals("491231", card.getExpiredDate());
		assertEquals("000000007500", card.getBalance());
		assertEquals(AID, BytesUtil.bytes2HexString(card.getCandidateAppInfo().getAID()));
	}

	@Test
	public void processReportsEachStepAndGoesOnWhenAnswered() throws Exception {
		start("USERCARD.atr", ATR, "USERCARD.data", CARD);
		final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
		final EMVL2Process[] process = new EMVL2Process[1];
		EMVL2Process.EMVL2ProcessHandler handler = new EMVL2Process.EMVL2ProcessHandler() {
			@Override
			public void onWaitCard(int slotIndex) {
				steps.add("wait");
			}

			@Override
			public void onAppSelection(boolean isEmvOnly, List<CandidateAIDInfo> canAIDList, byte[] aidList) {
				steps.add("select");
			}

			@Override
			public void onFinalSelect(FinalSelectData finalSelectData) {
				steps.add("final");
				process[0].next((byte[]) null);
			}

			@Override
			public void onReadRecord(RecordData data) {
				steps.add("record");
				process[0].next((byte[]) null);
			}

			@Override
			public void onCardHolderVerify(CVMData data) {
				steps.add("cvm");
				process[0].next((byte[]) null);
			}

			@Override
			public void onOnlineProcess(TransactionData data) {
				steps.add("online");
				process[0].next(BytesUtil.hexString2Bytes("8A023030"));
			}

			@Override
			public void onDisplayMessage(DisplayMessage message) {
			}

			@Override
			public void onEndProcess(int retCode, TransactionData data) {
				steps.add("end " + retCode);
			}

			@Override
			public void onSendOut(int type, byte[] buffer) {
			}

			@Override
			public void onObtain(int type, byte[] buffer) {
			}

			@Override
			public void onVerifyOfflinePin(int pinFlag, byte[] remainCount, CAPKey capkey, VerifyOfflinePinResult result) {
			}
		};
		process[0] = new EMVL2Process(RuntimeEnvironment.getApplication(), new InsertCpuCardDriver(), handler);
		assertEquals(0, process[0].setTLV(EMVL2Process.EMV_KERNELID_PBOC, "9F02", "000000001000"));
		assertEquals(0, process[0].start(new StartEmvParameter()));
		await(() -> steps.contains("end 0"));
		assertEquals(Arrays.asList("final", "record", "cvm", "online", "end 0"), steps);
		BytesBuffer cid = new BytesBuffer();
		assertEquals(0, process[0].getTLV("9F27", cid));
		assertEquals("40", cid.toHexString());
	}
}
