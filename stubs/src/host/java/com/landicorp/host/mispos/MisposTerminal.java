package com.landicorp.host.mispos;

import com.landicorp.android.m35class.ByteUtils;
import com.landicorp.android.util.MisposUtils;
import com.landicorp.host.JBigKit;
import com.landicorp.host.link.LinkDevice;
import com.solab.iso8583.IsoMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a misPOS terminal (the M35 kind) behind the link SDK's Bluetooth or audio-jack
 * device (LinkDevice): the application of the payloads it receives. The app's frames are syn(4)
 * path ret length(2) data; the terminal echoes the syn and runs the transaction a path-00
 * request names (TLV, one-byte tags) with the card shown to it (card) and the amounts sent:
 * progress notes go out as message frames (code CEC0 card, CEE0 PIN, as [TLV][code]), an online
 * step asks the app to relay an ISO8583 message to the bank (path 01, [length(2)][8583] + TLV)
 * and takes the bank's answer back the same way, a card-number confirmation may be asked of the
 * app (path 03), and the transaction ends with the result TLV (path 00; ret 01 the bank
 * refused, 02 the terminal refused). It keeps its keys, batch, voucher numbers and records,
 * prints what it is sent (printed), answers the raw firmware-update command with 90 00 (the
 * download itself is LinkDevice's).
 */
public class MisposTerminal implements LinkDevice.Application {

	/** The card shown to the terminal. */
	public static class Card {
		public final String pan;
		/** YYMM */
		public final String expiry;
		/** E-cash balance on the chip, in cents. */
		public long ecash;

		public Card(String pan, String expiry, long ecash) {
			this.pan = pan;
			this.expiry = expiry;
			this.ecash = ecash;
		}
	}

	/** One transaction of the batch. */
	static class Record {
		int type;
		String pan, expiry, voucher, batch, reference = "", auth = "", date, time, session = "";
		long amount;
		boolean online, voided, uploaded;
		byte[] signature;
	}

	/** The end of a transaction with a failure. */
	static class Refusal extends Exception {
		final int ret;
		final String code;

		Refusal(int ret, String code, String text) {
			super(text);
			this.ret = ret;
			this.code = code;
		}
	}

	private static final Charset GB = Charset.forName("GB2312");
	private static final long WAIT_SECONDS = 90;

	private final LinkDevice mLink;
	public volatile Card card;
	/** Whether the card number is confirmed with the app (path 03) before going online. */
	public volatile boolean confirmCardWithApp = false;
	public String terminalId = "10000001";
	public String merchantNo = "898100012340001";
	public String merchantName = "";
	public String tpdu = "6000030000";
	/** What the printer printed: text lines, images as rows of '#' (black) and '.'. */
	public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	private int mBatch = 1;
	private int mTrace = 0;
	private boolean mSignedIn = false;
	private byte[] mMasterKey = null;
	private byte[] mPinKey = null;
	private final List<Record> mRecords = new ArrayList<Record>();
	private IsoMessage mReversal = null;
	private boolean mPowered = false;

	private final LinkedBlockingQueue<byte[]> mIn = new LinkedBlockingQueue<byte[]>();
	private final LinkedBlockingQueue<Object> mOut = new LinkedBlockingQueue<Object>();
	private Thread mRunning = null;
	private byte[] mSyn = new byte[4];

	/** Becomes the device's application. */
	public MisposTerminal(LinkDevice link, Card card) {
		mLink = link;
		this.card = card;
		link.application = this;
	}

	public synchronized boolean signedIn() {
		return mSignedIn;
	}

	public synchronized boolean hasPinKey() {
		return mPinKey != null;
	}

	// ---- the app's frames, on the link's thread

	public byte[] answer(byte[] data) {
		if (data.length >= 3 && data[0] == (byte) 0xF6 && data[1] == 0 && data[2] == 7) {
			return new byte[] { (byte) 0x90, 0x00 };
		}
		if (data.length < 8 || data.length != 8 + ((data[6] & 0xFF) << 8 | (data[7] & 0xFF))) {
			return null;
		}
		mSyn = Arrays.copyOf(data, 4);
		if (data[4] == 0) {
			if (mRunning != null) {
				mRunning.interrupt();
			}
			mIn.clear();
			mOut.clear();
			final Map<Integer, byte[]> request = Tlv.parse(Arrays.copyOfRange(data, 8, data.length));
			mRunning = new Thread(new Runnable() {
				public void run() {
					runTransaction(request);
				}
			}, "mispos-terminal");
			mRunning.setDaemon(true);
			mRunning.start();
		} else {
			mIn.add(data);
		}
		try {
			while (true) {
				Object next = mOut.poll(WAIT_SECONDS, TimeUnit.SECONDS);
				if (next instanceof String) {
					mLink.message(ByteUtils.hexString2ByteArray((String) next));
				} else {
					return (byte[]) next;
				}
			}
		} catch (InterruptedException e) {
			return null;
		}
	}

	private static byte[] frame(byte[] syn, int path, int ret, byte[] data) {
		byte[] f = new byte[8 + data.length];
		System.arraycopy(syn, 0, f, 0, 4);
		f[4] = (byte) path;
		f[5] = (byte) ret;
		f[6] = (byte) (data.length >> 8);
		f[7] = (byte) data.length;
		System.arraycopy(data, 0, f, 8, data.length);
		return f;
	}

	/** Sends a frame to the app and waits for its answer frame. */
	private byte[] ask(int path, byte[] data) throws Refusal, InterruptedException {
		mOut.add(frame(mSyn, path, 0, data));
		byte[] reply = mIn.poll(WAIT_SECONDS, TimeUnit.SECONDS);
		if (reply == null) {
			throw new Refusal(0x03, "", "等待应用应答超时");
		}
		if (reply[5] != 0) {
			Map<Integer, byte[]> tlv = Tlv.parse(Arrays.copyOfRange(reply, 8, reply.length));
			throw new Refusal(reply[5] & 0xFF, "", tlv.containsKey(0x15) ? new String(tlv.get(0x15), GB) : "应用拒绝");
		}
		return Arrays.copyOfRange(reply, 8, reply.length);
	}

	private void progress(String code) {
		mOut.add(code);
	}

	// ---- transactions, on the terminal's thread

	private void runTransaction(Map<Integer, byte[]> q) {
		Map<Integer, byte[]> r = new TreeMap<Integer, byte[]>();
		int type = q.containsKey(0x03) ? q.get(0x03)[0] & 0xFF : -1;
		r.put(0x03, new byte[] { (byte) type });
		if (q.containsKey(0x48)) {
			r.put(0x48, q.get(0x48));
		}
		int ret = 0;
		try {
			synchronized (this) {
				run(type, q, r);
			}
			text(r, 0x15, "交易成功");
		} catch (Refusal e) {
			ret = e.ret;
			text(r, 0x0B, e.code);
			text(r, 0x15, e.getMessage());
		} catch (InterruptedException e) {
			return;
		}
		mOut.add(frame(mSyn, 0, ret, Tlv.build(r)));
	}

	private void run(int type, Map<Integer, byte[]> q, Map<Integer, byte[]> r) throws Refusal, InterruptedException {
		Record old;
		IsoMessage a;
		switch (type) {
		case 0x00: // sign in
			a = online(message(0x800, "001"));
			if (a.hasField(62) && mMasterKey != null) {
				String keys = Iso8583.get(a, 62);
				mPinKey = key(mMasterKey, keys.substring(0, 40));
				key(mMasterKey, keys.substring(40, 80));
			}
			mSignedIn = true;
			text(r, 0x1D, String.format("%06d", mBatch));
			break;
		case 0x23: // sign out
			online(message(0x800, "002"));
			mSignedIn = false;
			break;
		case 0x10: // balance
			needSignIn();
			Card c = readCard(q, true);
			a = online(financial(0x200, "310000", c, 0, null));
			text(r, 0x0C, mask(c.pan));
			r.put(0x04, bcd(Long.parseLong(Iso8583.get(a, 54))));
			break;
		case 0x11: // purchase
		case 0x13: // e-cash load
			needSignIn();
			c = readCard(q, true);
			long amount = amount(q);
			Record rec = book(type, c, amount, online(financial(0x200, type == 0x11 ? "000000" : "600000", c, amount, null)));
			if (type == 0x13) {
				c.ecash += amount;
			}
			result(r, rec, q);
			break;
		case 0x12: // void
		case 0x30: // refund
			needSignIn();
			old = find(q, type == 0x12);
			c = readCard(q, true);
			if (!c.pan.equals(old.pan)) {
				throw new Refusal(0x02, "", "卡号与原交易不符");
			}
			amount = type == 0x12 ? old.amount : amount(q);
			IsoMessage m = financial(type == 0x12 ? 0x200 : 0x220, "200000", c, amount, old);
			rec = book(type, c, amount, online(m));
			old.voided |= type == 0x12;
			result(r, rec, q);
			break;
		case 0x20: // quick pay
		case 0x21: // e-cash purchase, offline
			c = readCard(q, false);
			amount = amount(q);
			if (c.ecash < amount) {
				throw new Refusal(0x02, "", "电子现金余额不足");
			}
			c.ecash -= amount;
			rec = book(type, c, amount, null);
			result(r, rec, q);
			r.put(0x24, bcd(c.ecash));
			break;
		case 0x24: // e-cash balance
			c = readCard(q, false);
			text(r, 0x0C, mask(c.pan));
			r.put(0x24, bcd(c.ecash));
			break;
		case 0x25: // upload offline
			text(r, 0x19, "上送" + upload() + "笔");
			break;
		case 0x22: // settle
			needSignIn();
			upload();
			long[] totals = new long[4];
			for (Record x : mRecords) {
				boolean credit = x.type == 0x12 || x.type == 0x30;
				if (x.type == 0x24 || x.voided || x.online == false && !x.uploaded) {
					continue;
				}
				totals[credit ? 2 : 0]++;
				totals[credit ? 3 : 1] += x.amount;
			}
			String sums = String.format("%03d%012d%03d%012d", totals[0], totals[1], totals[2], totals[3]);
			a = online(Iso8583.message(0x500, 11, trace(), 41, terminalId, 42, merchantNo, 48, sums, 60,
					String.format("00%06d201", mBatch)));
			text(r, 0xF2, sums);
			text(r, 0x1D, String.format("%06d", mBatch));
			text(r, 0x19, Iso8583.get(a, 48).endsWith("1") ? "对账平" : "对账不平");
			mRecords.clear();
			mBatch++;
			break;
		case 0xF1: // reversal
			if (mReversal == null) {
				throw new Refusal(0x02, "", "无冲正交易");
			}
			IsoMessage rev = Iso8583.FACTORY.newMessage(0x400);
			rev.copyFieldsFrom(mReversal, 2, 3, 4, 11, 14, 22, 41, 42, 60);
			IsoMessage kept = mReversal;
			online(rev);
			for (Record x : mRecords) {
				x.voided |= x.voucher.equals(Iso8583.get(kept, 11));
			}
			text(r, 0x0F, Iso8583.get(kept, 11));
			break;
		case 0x41: // counts
		case 0x42: // online records
		case 0x43: // offline records
			records(type, q, r);
			break;
		case 0xC0: // by voucher
			result(r, find(q, false), q);
			break;
		case 0x44: // print the last slip again
			if (mRecords.isEmpty()) {
				throw new Refusal(0x02, "", "无交易记录");
			}
			slip(mRecords.get(mRecords.size() - 1));
			r.put(0x3A, new byte[] { 0 });
			break;
		case 0x45: // the result of a session
			String session = q.containsKey(0x48) ? new String(q.get(0x48), GB) : "";
			for (Record x : mRecords) {
				if (x.session.equals(session)) {
					result(r, x, q);
					return;
				}
			}
			throw new Refusal(0x02, "", "无此交易");
		case 0xFC: // terminal information
			text(r, 0x1E, "M3500001");
			text(r, 0x43, "M35" + terminalId);
			text(r, 0x3B, "V1.0.0");
			text(r, 0x45, "misPOS stand-in");
			text(r, 0x47, "M35");
			text(r, 0x16, terminalId);
			text(r, 0x10, merchantNo);
			text(r, 0x11, merchantName);
			text(r, 0x53, "100");
			break;
		case 0xFA: // parameters
			tpdu = q.containsKey(0x1F) ? new String(q.get(0x1F), GB) : tpdu;
			terminalId = q.containsKey(0x16) ? new String(q.get(0x16), GB) : terminalId;
			merchantNo = q.containsKey(0x10) ? new String(q.get(0x10), GB) : merchantNo;
			mSignedIn = false;
			break;
		case 0xFB: // parameter download
			merchantName = new String(ByteUtils.hexString2ByteArray(Iso8583.get(online(message(0x800, "360")), 62)), GB);
			text(r, 0x11, merchantName);
			break;
		case 0xF9: // master key download
			String key = Iso8583.get(online(message(0x800, "370")), 62);
			byte[] master = ByteUtils.hexString2ByteArray(key.substring(0, 32));
			if (!Keys.checkValue(master).equals(key.substring(32))) {
				throw new Refusal(0x02, "", "主密钥校验错");
			}
			mMasterKey = master;
			mSignedIn = false;
			break;
		case 0xFD: // e-signature
			byte[] jbg = q.get(0xB1);
			byte[] image = jbg == null ? null : JBigKit.decode(jbg);
			if (image == null) {
				throw new Refusal(0x02, "", "签名数据错误");
			}
			old = q.containsKey(0x08) || q.containsKey(0x0F) ? find(q, false) : last();
			m = message(0x820, "800");
			Iso8583.set(m, 37, old.reference, 62, ByteUtils.byteArray2HexString(jbg));
			online(m);
			old.signature = jbg;
			result(r, old, q);
			break;
		case 0xFE: // card number
			c = readCard(q, false);
			text(r, 0x0C, c.pan);
			text(r, 0x0E, c.expiry);
			break;
		case 0xFF: // terminal APDU
			byte[] apdu = q.get(0x1C);
			String head = apdu == null ? "" : ByteUtils.byteArray2HexString(apdu);
			if (head.equals("7EFF010000")) {
				r.put(0x1C, MisposUtils.mergeByte(readCard(q, false).pan.getBytes(GB), new byte[] { (byte) 0x90, 0 }));
			} else if (head.startsWith("7EFF1000") && apdu.length >= 12) {
				int length = u16(apdu, 4);
				image(u16(apdu, 8), u16(apdu, 10), u16(apdu, 6), Arrays.copyOfRange(apdu, 12, 12 + length));
				r.put(0x1C, new byte[] { (byte) 0x90, 0 });
			} else {
				r.put(0x1C, new byte[] { 0x6D, 0 });
			}
			break;
		case 0x4D: // IC power up
			readCard(q, false);
			mPowered = true;
			r.put(0x55, ByteUtils.hexString2ByteArray("3B6A00000031C0A1000012"));
			break;
		case 0x4E: // IC APDU
			if (!mPowered) {
				throw new Refusal(0x02, "", "IC卡未上电");
			}
			r.put(0x54, chip(q.get(0x54)));
			break;
		case 0x4F: // IC power down
			mPowered = false;
			break;
		case 0x32: // print
			print(q.get(0x39));
			r.put(0x3A, new byte[] { 0 });
			break;
		case 0x4B: // print a bitmap packet
			byte[] p = q.get(0x51);
			image(u16(p, 4), u16(p, 2), u16(p, 0), Arrays.copyOfRange(p, 6, p.length));
			r.put(0x3A, new byte[] { 0 });
			break;
		case 0x4C: // print a JBIG bitmap
			image = q.containsKey(0xB1) ? JBigKit.decode(q.get(0xB1)) : null;
			if (image == null) {
				throw new Refusal(0x02, "", "图片数据错误");
			}
			image(be32(image, 0), be32(image, 4), 0, Arrays.copyOfRange(image, 8, image.length));
			r.put(0x3A, new byte[] { 0 });
			break;
		case 0x4A: // black mark
			printed.add("[feed to black mark, " + (q.containsKey(0x50) ? new String(q.get(0x50), GB) : "0") + "]");
			break;
		case 0x46: // firmware update: ready for the download
			text(r, 0x49, "等待固件下载");
			break;
		default:
			throw new Refusal(0x02, "", "不支持的交易");
		}
	}

	private void needSignIn() throws Refusal {
		if (!mSignedIn) {
			throw new Refusal(0x02, "", "请先签到");
		}
	}

	/** The card shown, after the progress notes of waiting for it (and for the PIN). */
	private Card readCard(Map<Integer, byte[]> q, boolean pin) throws Refusal, InterruptedException {
		progress("CEC0");
		Card c = card;
		if (c == null) {
			throw new Refusal(0x02, "", "未检测到卡片");
		}
		if (confirmCardWithApp) {
			Map<Integer, byte[]> confirm = new TreeMap<Integer, byte[]>();
			text(confirm, 0x0C, c.pan);
			text(confirm, 0x49, "请确认卡号");
			if (q.containsKey(0x04)) {
				confirm.put(0x04, q.get(0x04));
			}
			ask(3, Tlv.build(confirm));
		}
		if (pin) {
			progress("CEE0");
		}
		return c;
	}

	private static long amount(Map<Integer, byte[]> q) throws Refusal {
		byte[] a = q.get(0x04);
		if (a == null || a.length != 6 || Long.parseLong(ByteUtils.byteArray2HexString(a)) <= 0) {
			throw new Refusal(0x02, "", "金额错误");
		}
		return Long.parseLong(ByteUtils.byteArray2HexString(a));
	}

	private String trace() {
		mTrace = mTrace % 999999 + 1;
		return String.format("%06d", mTrace);
	}

	private IsoMessage message(int type, String network) {
		return Iso8583.message(type, 11, trace(), 41, terminalId, 42, merchantNo, 60,
				String.format("00%06d%s", mBatch, network));
	}

	private IsoMessage financial(int type, String code, Card c, long amount, Record original) {
		Date now = new Date();
		IsoMessage m = Iso8583.message(type, 2, c.pan, 3, code, 11, trace(), 12,
				new SimpleDateFormat("HHmmss").format(now), 13, new SimpleDateFormat("MMdd").format(now), 14,
				c.expiry, 22, "051", 41, terminalId, 42, merchantNo, 60, String.format("22%06d000", mBatch));
		if (amount > 0) {
			Iso8583.set(m, 4, String.format("%012d", amount));
		}
		if (original != null) {
			Iso8583.set(m, 37, original.reference, 38, original.auth, 61, original.batch + original.voucher + original.date.substring(4));
		}
		return m;
	}

	/**
	 * Has the app relay the message to the bank; the bank's answer. A financial message is kept
	 * for reversal until its answer is back.
	 */
	private IsoMessage online(IsoMessage m) throws Refusal, InterruptedException {
		int type = m.getType();
		if (type == 0x200 || type == 0x220) {
			mReversal = m;
		}
		byte[] reply = ask(1, Iso8583.pack(m));
		IsoMessage a;
		try {
			int length = u16(reply, 0);
			a = Iso8583.parse(Arrays.copyOfRange(reply, 2, 2 + length));
		} catch (Exception e) {
			throw new Refusal(0x03, "", "主机应答报文错误");
		}
		if (a.getType() != type + 0x10 || !Iso8583.get(a, 11).equals(Iso8583.get(m, 11))) {
			throw new Refusal(0x03, "", "主机应答不匹配");
		}
		if (type == 0x200 || type == 0x220 || type == 0x400) {
			mReversal = null;
		}
		String code = Iso8583.get(a, 39);
		if (!code.equals("00")) {
			throw new Refusal(0x01, code, describe(code));
		}
		return a;
	}

	private static String describe(String code) {
		switch (code) {
		case "03": return "无效商户";
		case "12": return "无效交易";
		case "13": return "无效金额";
		case "14": return "无效卡号";
		case "25": return "原交易不存在";
		case "51": return "余额不足";
		default: return "交易失败(" + code + ")";
		}
	}

	private byte[] key(byte[] master, String encryptedAndCheck) throws Refusal {
		byte[] key = Keys.tdes(master, ByteUtils.hexString2ByteArray(encryptedAndCheck.substring(0, 32)), false);
		if (!Keys.checkValue(key).equals(encryptedAndCheck.substring(32))) {
			throw new Refusal(0x02, "", "工作密钥校验错");
		}
		return key;
	}

	private Record book(int type, Card c, long amount, IsoMessage a) {
		Record rec = new Record();
		Date now = new Date();
		rec.type = type;
		rec.pan = c.pan;
		rec.expiry = c.expiry;
		rec.amount = amount;
		rec.batch = String.format("%06d", mBatch);
		rec.voucher = a == null ? trace() : Iso8583.get(a, 11);
		rec.date = new SimpleDateFormat("yyyyMMdd").format(now);
		rec.time = new SimpleDateFormat("HHmmss").format(now);
		rec.online = a != null;
		if (a != null) {
			rec.reference = Iso8583.get(a, 37);
			rec.auth = Iso8583.get(a, 38);
		}
		mRecords.add(rec);
		return rec;
	}

	private Record last() throws Refusal {
		if (mRecords.isEmpty()) {
			throw new Refusal(0x02, "", "无交易记录");
		}
		return mRecords.get(mRecords.size() - 1);
	}

	/** The record the request names by old reference (A8, 08) or old voucher (AF, 0F). */
	private Record find(Map<Integer, byte[]> q, boolean voidable) throws Refusal {
		for (int tag : new int[] { 0xA8, 0x08, 0xAF, 0x0F }) {
			String key = q.containsKey(tag) ? new String(q.get(tag), GB) : "";
			for (Record x : mRecords) {
				if (!key.isEmpty() && key.equals(tag == 0xA8 || tag == 0x08 ? x.reference : x.voucher)) {
					if (voidable && (x.voided || x.type != 0x11)) {
						throw new Refusal(0x02, "", "原交易不能撤销");
					}
					return x;
				}
			}
		}
		throw new Refusal(0x02, "25", "原交易不存在");
	}

	/** Sends the offline records not yet uploaded; how many went. */
	private int upload() throws Refusal, InterruptedException {
		int sent = 0;
		for (Record x : mRecords) {
			if (!x.online && !x.uploaded && x.type != 0x24) {
				Card c = new Card(x.pan, x.expiry, 0);
				IsoMessage m = financial(0x320, "000000", c, x.amount, null);
				Iso8583.set(m, 11, x.voucher);
				online(m);
				x.uploaded = true;
				sent++;
			}
		}
		return sent;
	}

	private void records(int type, Map<Integer, byte[]> q, Map<Integer, byte[]> r) {
		List<Record> online = new ArrayList<Record>();
		List<Record> offline = new ArrayList<Record>();
		for (Record x : mRecords) {
			(x.online ? online : offline).add(x);
		}
		ByteArrayOutputStream special = new ByteArrayOutputStream();
		Map<Integer, byte[]> counts = new TreeMap<Integer, byte[]>();
		text(counts, 1, String.valueOf(online.size()));
		text(counts, 2, String.valueOf(offline.size()));
		if (type != 0x41) {
			Map<Integer, byte[]> range = q.containsKey(0xFF) ? Tlv.parse(q.get(0xFF)) : new TreeMap<Integer, byte[]>();
			List<Record> list = type == 0x42 ? online : offline;
			int start = range.containsKey(3) ? Integer.parseInt(new String(range.get(3), GB)) : 1;
			int stop = range.containsKey(4) ? Integer.parseInt(new String(range.get(4), GB)) : list.size();
			int from = Math.max(start, 1) - 1;
			int to = Math.min(stop, list.size());
			text(counts, 3, String.valueOf(start));
			text(counts, 4, String.valueOf(Math.max(to - from, 0)));
			byte[] head = Tlv.build(counts);
			special.write(head, 0, head.length);
			for (int i = from; i < to; i++) {
				Map<Integer, byte[]> one = new TreeMap<Integer, byte[]>();
				result(one, list.get(i), new TreeMap<Integer, byte[]>());
				byte[] entry = Tlv.one(5, Tlv.build(one));
				special.write(entry, 0, entry.length);
			}
		} else {
			byte[] head = Tlv.build(counts);
			special.write(head, 0, head.length);
		}
		r.put(0xFF, special.toByteArray());
	}

	private void result(Map<Integer, byte[]> r, Record x, Map<Integer, byte[]> q) {
		r.put(0x04, bcd(x.amount));
		text(r, 0x0C, mask(x.pan));
		text(r, 0x0E, x.expiry);
		text(r, 0x0B, "00");
		text(r, 0x06, x.date);
		text(r, 0x07, x.time);
		text(r, 0x08, x.reference);
		text(r, 0x09, x.auth);
		text(r, 0x0F, x.voucher);
		text(r, 0x1D, x.batch);
		text(r, 0x16, terminalId);
		text(r, 0x10, merchantNo);
		text(r, 0x11, merchantName);
		if (x.session.isEmpty() && q.containsKey(0x48)) {
			x.session = new String(q.get(0x48), GB);
		}
		text(r, 0x48, x.session);
	}

	private void slip(Record x) {
		printed.add(merchantName);
		printed.add("商户号:" + merchantNo + " 终端号:" + terminalId);
		printed.add("卡号:" + mask(x.pan) + " 凭证号:" + x.voucher);
		printed.add("参考号:" + x.reference + " 授权码:" + x.auth);
		printed.add(String.format("金额:RMB %d.%02d", x.amount / 100, x.amount % 100));
	}

	/** The print data of MPosPrintData: pages, line count, lines 1B 06 page type align font degree format length(2) content. */
	private void print(byte[] data) throws Refusal {
		if (data == null || data.length < 2) {
			throw new Refusal(0x02, "", "打印数据错误");
		}
		int pos = 2;
		for (int i = 0; i < (data[1] & 0xFF); i++) {
			if (pos + 10 > data.length || data[pos] != 0x1B || data[pos + 1] != 0x06) {
				throw new Refusal(0x02, "", "打印数据错误");
			}
			int length = u16(data, pos + 8);
			byte[] content = Arrays.copyOfRange(data, pos + 10, pos + 10 + length);
			String[] kinds = { "", "[QR] ", "[signature] " };
			printed.add(kinds[Math.min(data[pos + 3], 2)] + new String(content, Charset.forName("GBK")));
			pos += 10 + length;
		}
	}

	/** Prints w by h dots, rows of (w + 7) / 8 bytes, 1 black, offset dots from the left. */
	private void image(int w, int h, int offset, byte[] bits) throws Refusal {
		if (offset + w > 384 || bits.length < (w + 7) / 8 * h) {
			throw new Refusal(0x02, "", "图片超出打印范围");
		}
		for (int y = 0; y < h; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 0; x < offset + w; x++) {
				row.append(x >= offset && (bits[y * ((w + 7) / 8) + (x - offset) / 8] >> (7 - (x - offset) % 8) & 1) == 1 ? '#' : '.');
			}
			printed.add(row.toString());
		}
	}

	/** The chip's answer to an APDU: its application, a challenge, its card record. */
	private byte[] chip(byte[] apdu) throws Refusal {
		if (apdu == null || apdu.length < 4) {
			throw new Refusal(0x02, "", "APDU错误");
		}
		String c = ByteUtils.byteArray2HexString(Arrays.copyOf(apdu, 2));
		// Any SELECT gets the same answer, whatever application it names. A card under ISO 7816-4
		// would instead select the file named or report that it was not found.
		if (c.equals("00A4")) {
			return ByteUtils.hexString2ByteArray("6F0A8408A000000333010101" + "9000");
		} else if (c.equals("0084")) {
			// An Le byte of 00 gives an empty challenge here, whereas ISO 7816-4 reads a short Le
			// of 00 as 256 bytes. With no Le byte, the challenge is 8 bytes.
			byte[] challenge = new byte[apdu.length > 4 ? apdu[4] & 0xFF : 8];
			new SecureRandom().nextBytes(challenge);
			return MisposUtils.mergeByte(challenge, new byte[] { (byte) 0x90, 0 });
		} else if (c.equals("00B2")) {
			String pan = card.pan + (card.pan.length() % 2 == 0 ? "" : "F");
			String body = "5A" + String.format("%02X", pan.length() / 2) + pan + "5F2403" + card.expiry + "31";
			return ByteUtils.hexString2ByteArray("70" + String.format("%02X", body.length() / 2) + body + "9000");
		}
		return new byte[] { 0x6D, 0 };
	}

	private static String mask(String pan) {
		if (pan.length() < 10) {
			return pan;
		}
		char[] stars = new char[pan.length() - 10];
		Arrays.fill(stars, '*');
		return pan.substring(0, 6) + new String(stars) + pan.substring(pan.length() - 4);
	}

	private static byte[] bcd(long cents) {
		return ByteUtils.hexString2ByteArray(String.format("%012d", cents));
	}

	private static void text(Map<Integer, byte[]> r, int tag, String value) {
		if (value != null && !value.isEmpty()) {
			r.put(tag, value.getBytes(GB));
		}
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}

	private static int be32(byte[] b, int i) {
		return u16(b, i) << 16 | u16(b, i + 2);
	}
}
