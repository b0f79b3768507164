package com.landicorp.examples;

import android.content.Context;

import com.landicorp.android.mpos.lanzhoubankinterface.ChargeBackCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.ConnectCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.ConsumeCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.ConsumeCancleCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.DownAIDCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.DownkeyInfoCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.LoginCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.MainAccountBalanceCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.QueryICAIDInfoCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.QueryICKkeyInfoCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.ServiceCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.UpdateMainKeyCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.UpdateWorkKeyCallback;
import com.landicorp.android.mpos.newReader.LanZhouBankTransactions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * An app's short use of the LanZhou mPOS transactions (002) on the reader facade (003): find the
 * reader by its Bluetooth name and connect, sign in, download the master key, the working keys,
 * the CA public keys and the AIDs, then a purchase of the amount given (cents) with the card the
 * holder presents, and clear the purchase's reversal record once the bank has answered. Each
 * request map goes to the bank given and its answer comes back through ServiceCallback. Runs off
 * the main thread.
 */
public class MposExample {

	/**
	 * One LanZhou call as an app makes it: each request map goes to the bank and its answer back
	 * (an answer null never comes); the outcome is the result map or "error code text".
	 */
	public static class Call implements LoginCallback, UpdateMainKeyCallback, UpdateWorkKeyCallback,
			QueryICKkeyInfoCallBack, DownkeyInfoCallBack, QueryICAIDInfoCallBack, DownAIDCallBack,
			MainAccountBalanceCallback, ConsumeCallback, ConsumeCancleCallback, ChargeBackCallBack {
		private final UnaryOperator<HashMap<String, String>> mBank;
		private final LinkedBlockingQueue<Object> mOutcome = new LinkedBlockingQueue<Object>();
		/** The request maps handed to the bank, in order. */
		public final List<HashMap<String, String>> requests = Collections.synchronizedList(new ArrayList<HashMap<String, String>>());
		/** The progress messages, in order. */
		public final List<String> progress = Collections.synchronizedList(new ArrayList<String>());

		public Call(UnaryOperator<HashMap<String, String>> bank) {
			mBank = bank;
		}

		public void onSuccess(ServiceCallback callback, HashMap<String, String> data) {
			requests.add(new HashMap<String, String>(data));
			HashMap<String, String> answer = mBank.apply(new HashMap<String, String>(data));
			if (answer != null) {
				callback.sendServiceData(answer, ServiceCallback.FIRST);
			}
		}

		public void onSuccess(HashMap<String, String> data) {
			mOutcome.add(data == null ? new HashMap<String, String>() : data);
		}

		public void onError(int method, int error, String msg) {
			mOutcome.add("error " + error + " " + msg);
		}

		public void onProcess(int method, String msg) {
			progress.add(msg);
		}

		/** The outcome, waiting up to the seconds given; null when none came. */
		public Object result(int seconds) throws InterruptedException {
			return mOutcome.poll(seconds, TimeUnit.SECONDS);
		}
	}

	public static String run(Context context, UnaryOperator<HashMap<String, String>> bank, String readerName,
			String amount) throws InterruptedException {
		StringBuilder out = new StringBuilder();
		LanZhouBankTransactions lanZhou = LanZhouBankTransactions.getInstance(context);
		final LinkedBlockingQueue<String> connect = new LinkedBlockingQueue<String>();
		lanZhou.ScanAndConnect(3000, readerName, new ConnectCallback() {
			public void onConnectSuc() {
				connect.add("connected");
			}

			public void onDisConnectSuc() {
				connect.add("disconnected");
			}

			public void onError(int error, String msg) {
				connect.add("error " + error + " " + msg);
			}
		});
		String connected = connect.poll(30, TimeUnit.SECONDS);
		out.append("connect ").append(readerName).append(": ").append(connected).append('\n');
		if (!"connected".equals(connected)) {
			return out.toString();
		}

		Call call = new Call(bank);
		lanZhou.Login(call);
		out.append("sign in: ").append(call.result(30)).append('\n');
		call = new Call(bank);
		lanZhou.updateMainKey(call);
		out.append("master key: ").append(call.result(30)).append('\n');
		call = new Call(bank);
		lanZhou.updateWorkKey(call);
		out.append("working keys: ").append(call.result(30)).append('\n');
		out.append("CA public keys: ").append(download(lanZhou, bank, true)).append('\n');
		out.append("AIDs: ").append(download(lanZhou, bank, false)).append('\n');

		call = new Call(bank);
		lanZhou.Consume(amount, call);
		Object purchase = call.result(90);
		if (purchase instanceof Map) {
			lanZhou.clearChargeBackInfo();
			purchase = new TreeMap<String, String>((Map<String, String>) purchase);
		}
		out.append("purchase ").append(amount).append(": ").append(purchase).append('\n');
		for (String message : call.progress) {
			out.append("  reader: ").append(message).append('\n');
		}
		return out.toString();
	}

	/** Lists the CA public keys (or AIDs) and downloads each; "n listed, m loaded". */
	private static String download(LanZhouBankTransactions lanZhou, UnaryOperator<HashMap<String, String>> bank,
			boolean caKeys) throws InterruptedException {
		Call call = new Call(bank);
		if (caKeys) {
			lanZhou.queryICKeyInfo(call);
		} else {
			lanZhou.queryICAIDInfo(call);
		}
		Object listed = call.result(30);
		if (!(listed instanceof Map)) {
			return String.valueOf(listed);
		}
		int count = Integer.parseInt(((Map<String, String>) listed).get("NeedDownCount"));
		int loaded = 0;
		for (int i = 1; i <= count; i++) {
			call = new Call(bank);
			if (caKeys) {
				lanZhou.downLoadICKey(call, i);
			} else {
				lanZhou.downLoadICAID(call, i);
			}
			if (call.result(30) instanceof Map) {
				loaded++;
			}
		}
		return count + " listed, " + loaded + " loaded";
	}
}
