/*
 * Uses a single LandiTrans instance whose result callbacks feed one queue of objects. Search
 * results arrive as DeviceInfo, successes as LandiTransData, and progress and failure as strings.
 * The run keeps the first terminal found, opens it, signs in, buys, and prints a slip. Online
 * messages go through sendSoketData to the port stored in MisposAppPara. After a successful open,
 * every path ends with closeDevice().
 */
package com.landicorp.examples;

import android.content.Context;

import com.landicorp.android.basetran.BaseTrans;
import com.landicorp.android.basetran.landi.LandiTrans;
import com.landicorp.android.basetran.landi.LandiTransData;
import com.landicorp.android.misposprinter.MPosPrintData;
import com.landicorp.android.misposprinter.MPosPrintLine;
import com.landicorp.android.util.MisposAppPara;
import com.landicorp.android.util.NetUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's short use of the misPOS SDK (001): find the misPOS terminal over Bluetooth and
 * connect, sign in, run a purchase whose online message goes to the bank through the SDK's
 * socket helper, print the slip on the terminal's printer, close. Input: the amount in yuan and
 * the bank's port on this machine. Runs off the main thread.
 */
public class MisposExample {

	public static String run(Context context, String... input) throws InterruptedException {
		final StringBuilder out = new StringBuilder();
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		LandiTrans trans = LandiTrans.getInstance();
		trans.init(context);
		// The port is stored before any transaction, because the socket helper used below connects
		// to the SOKET_PORT value.
		MisposAppPara.getInstance().setValue(MisposAppPara.SOKET_PORT, input[1]);
		trans.setCommnucation(new BaseTrans.Commnunication() {
			public byte[] exchangeDataWithService(byte[] sendData) throws Exception {
				return NetUtils.sendSoketData(sendData);
			}
		});

		trans.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo devInfo) {
				events.add(devInfo);
			}

			public void discoverComplete() {
				events.add("search complete");
			}
		}, 3000);
		DeviceInfo terminal = null;
		Object event;
		// The loop ends at the first non-DeviceInfo entry: either "search complete" or null after
		// 10 s of silence. Later devices are drained but only the first is kept.
		while ((event = events.poll(10, TimeUnit.SECONDS)) instanceof DeviceInfo) {
			if (terminal == null) {
				terminal = (DeviceInfo) event;
				out.append("found ").append(terminal.getName()).append(' ').append(terminal.getIdentifier()).append('\n');
			}
		}
		// Because of short-circuit order, no open is attempted when nothing was found.
		if (terminal == null || !trans.openDevice(terminal.getIdentifier())) {
			return out.append("no terminal connected\n").toString();
		}
		out.append("connected\n");

		LandiTrans.LandiTransResult result = new LandiTrans.LandiTransResult() {
			public void onSucc(LandiTransData resultData) {
				events.add(resultData);
			}

			public void onProgress(String code, String detail, LandiTransData resultData) {
				events.add("progress " + code + " " + detail);
			}

			public void onFail(String code, String detail, LandiTransData resultData) {
				events.add("failed " + code + " " + detail);
			}
		};
		// The same listener serves sign-in, purchase and print, so their events arrive on the same
		// queue one transaction after another.
		trans.loginTran(result);
		event = next(events, out);
		if (!(event instanceof LandiTransData)) {
			trans.closeDevice();
			return out.toString();
		}
		out.append("signed in, batch ").append(((LandiTransData) event).getBatchNo()).append('\n');
		// The amount is parsed as yuan, for example "12.34".
		trans.consumeTran(result, Double.parseDouble(input[0]));
		event = next(events, out);
		if (event instanceof LandiTransData) {
			LandiTransData purchase = (LandiTransData) event;
			out.append("purchase:\n").append(purchase);
			MPosPrintData slip = new MPosPrintData();
			// If a line fails to add, the error is logged and the slip is still sent with the
			// lines already added.
			try {
				slip.addTextLine(MPosPrintLine.MID, MPosPrintLine.ZOME2X2, 0, "签购单");
				slip.addTextLine(MPosPrintLine.LEFT, MPosPrintLine.NORMAL, 0, "商户号:" + purchase.getMerchantNO());
				slip.addTextLine(MPosPrintLine.LEFT, MPosPrintLine.NORMAL, 0, "终端号:" + purchase.getTerminalNo());
				slip.addTextLine(MPosPrintLine.LEFT, MPosPrintLine.NORMAL, 0, "卡号:" + purchase.getCardNo());
				slip.addTextLine(MPosPrintLine.LEFT, MPosPrintLine.NORMAL, 0, "凭证号:" + purchase.getTraceNo() + " 参考号:" + purchase.getRefNo());
				slip.addTextLine(MPosPrintLine.LEFT, MPosPrintLine.NORMAL, 0, "金额:RMB " + purchase.getAmount());
			} catch (Exception e) {
				out.append("slip: ").append(e.getMessage()).append('\n');
			}
			trans.m36PrintTran(result, slip.toData());
			event = next(events, out);
			// A print failure was already logged by next, so only success adds a line here.
			out.append(event instanceof LandiTransData ? "slip printed\n" : "");
		}
		trans.closeDevice();
		return out.toString();
	}

	/** Waits for the transaction's end, writing its progress and failure down. */
	private static Object next(LinkedBlockingQueue<Object> events, StringBuilder out) throws InterruptedException {
		// Progress strings are logged and skipped. The result is the LandiTransData, a "failed
		// code detail" string, or "no answer" after 60 s of silence.
		Object event;
		while ((event = events.poll(60, TimeUnit.SECONDS)) instanceof String && ((String) event).startsWith("progress")) {
			out.append(event).append('\n');
		}
		if (!(event instanceof LandiTransData)) {
			// Failures are logged here. Success data is left for the caller to log.
			out.append(event == null ? "no answer" : event).append('\n');
		}
		return event == null ? "no answer" : event;
	}
}
