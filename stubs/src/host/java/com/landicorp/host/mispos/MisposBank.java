package com.landicorp.host.mispos;

import com.landicorp.android.m35class.ByteUtils;
import com.solab.iso8583.IsoMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the bank's host that the misPOS terminal's online messages are relayed to (by the
 * app, e.g. with NetUtils): a TCP server on 127.0.0.1 at a free port, one [length(2)][ISO8583]
 * request and answer a connection (Iso8583). It keeps the card accounts it is given, books
 * balance enquiries, purchases, voids, refunds, e-cash loads, reversals, offline uploads and
 * settlements against them, and issues master and working keys (with their check values),
 * merchant names and reference and authorisation numbers. Made with an SSL server socket factory,
 * it serves the same over TLS (for NetUtils.sendSSLSoketData) and asks for the terminal's
 * certificate.
 */
public class MisposBank {

	/** One booked transaction. */
	static class Booking {
		String terminal, trace, batch, pan, kind;
		long amount;
		long refunded;
		boolean undone;
	}

	private final ServerSocket mServer;
	private final Map<String, Long> mAccounts = new HashMap<String, Long>();
	private final Map<String, String> mMerchants = new HashMap<String, String>();
	private final Map<String, byte[]> mMasterKeys = new HashMap<String, byte[]>();
	private final Map<String, Booking> mByReference = new HashMap<String, Booking>();
	private final List<Booking> mBookings = new ArrayList<Booking>();
	/** E-signatures received, by reference number. */
	public final Map<String, byte[]> signatures = new HashMap<String, byte[]>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mReference = 0;

	public MisposBank() throws IOException {
		this(ServerSocketFactory.getDefault());
	}

	public MisposBank(ServerSocketFactory factory) throws IOException {
		mServer = factory.createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		if (mServer instanceof SSLServerSocket) {
			((SSLServerSocket) mServer).setNeedClientAuth(true);
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "mispos-bank");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return mServer.getLocalPort();
	}

	public void close() throws IOException {
		mServer.close();
	}

	/** Opens a card account with the balance in cents. */
	public synchronized void account(String pan, long cents) {
		mAccounts.put(pan, cents);
	}

	public synchronized long balance(String pan) {
		return mAccounts.get(pan);
	}

	/** Registers a merchant's name, sent with the parameters. */
	public synchronized void merchant(String merchantNo, String name) {
		mMerchants.put(merchantNo, name);
	}

	private void serve() {
		while (!mServer.isClosed()) {
			try {
				Socket s = mServer.accept();
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] body = new byte[in.readUnsignedShort()];
					in.readFully(body);
					byte[] answer = Iso8583.pack(answer(Iso8583.parse(body)));
					OutputStream out = s.getOutputStream();
					out.write(answer);
					out.flush();
				} catch (Exception e) {
					System.err.println("bank: " + e);
				} finally {
					s.close();
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The answer to one request. */
	synchronized IsoMessage answer(IsoMessage q) {
		IsoMessage a = Iso8583.FACTORY.createResponse(q);
		String terminal = Iso8583.get(q, 41);
		String code = Iso8583.get(q, 3);
		String pan = Iso8583.get(q, 2);
		long amount = q.hasField(4) ? Long.parseLong(Iso8583.get(q, 4)) : 0;
		String field60 = Iso8583.get(q, 60);
		String result = "00";
		switch (q.getType()) {
		case 0x800:
		case 0x820:
			String net = field60.length() >= 3 ? field60.substring(field60.length() - 3) : "";
			if (net.equals("370")) {
				byte[] key = new byte[16];
				mRandom.nextBytes(key);
				mMasterKeys.put(terminal, key);
				Iso8583.set(a, 62, ByteUtils.byteArray2HexString(key) + Keys.checkValue(key));
			} else if (net.equals("001") && mMasterKeys.containsKey(terminal)) {
				StringBuilder keys = new StringBuilder();
				for (int i = 0; i < 2; i++) {
					byte[] key = new byte[16];
					mRandom.nextBytes(key);
					keys.append(ByteUtils.byteArray2HexString(Keys.tdes(mMasterKeys.get(terminal), key, true))).append(Keys.checkValue(key));
				}
				Iso8583.set(a, 62, keys);
			} else if (net.equals("360")) {
				String name = mMerchants.get(Iso8583.get(q, 42));
				if (name == null) {
					result = "03";
				} else {
					Iso8583.set(a, 62, ByteUtils.byteArray2HexString(name.getBytes(Charset.forName("GB2312"))));
				}
			} else if (net.equals("800")) {
				if (!mByReference.containsKey(Iso8583.get(q, 37))) {
					result = "25";
				} else {
					signatures.put(Iso8583.get(q, 37), ByteUtils.hexString2ByteArray(Iso8583.get(q, 62)));
				}
			}
			break;
		case 0x200:
		case 0x220:
			Long balance = mAccounts.get(pan);
			Booking original = mByReference.get(Iso8583.get(q, 37));
			if (balance == null) {
				result = "14";
			} else if (code.equals("310000")) {
				Iso8583.set(a, 54, String.format("%012d", balance));
			} else if (code.startsWith("00") || code.startsWith("60")) {
				if (balance < amount) {
					result = "51";
				} else {
					mAccounts.put(pan, balance - amount);
					book(a, terminal, q, pan, code.startsWith("00") ? "purchase" : "load", amount);
				}
			} else if (original == null || !original.pan.equals(pan) || original.undone) {
				result = "25";
			} else if (q.getType() == 0x200 ? amount != original.amount || original.refunded > 0
					: original.refunded + amount > original.amount) {
				result = "13";
			} else {
				if (q.getType() == 0x200) {
					original.undone = true;
				} else {
					original.refunded += amount;
				}
				mAccounts.put(pan, balance + amount);
				book(a, terminal, q, pan, q.getType() == 0x200 ? "void" : "refund", amount);
			}
			break;
		case 0x320:
			book(a, terminal, q, pan, "offline", amount);
			break;
		case 0x400:
			for (Booking b : mBookings) {
				if (b.terminal.equals(terminal) && b.trace.equals(Iso8583.get(q, 11)) && !b.undone) {
					b.undone = true;
					if (mAccounts.containsKey(b.pan) && !b.kind.equals("offline")) {
						long sign = b.kind.equals("void") || b.kind.equals("refund") ? -1 : 1;
						mAccounts.put(b.pan, mAccounts.get(b.pan) + sign * b.amount);
					}
				}
			}
			break;
		case 0x500:
			long[] totals = new long[4];
			for (Booking b : mBookings) {
				if (b.terminal.equals(terminal) && b.batch.equals(batch(q)) && !b.undone) {
					int credit = b.kind.equals("void") || b.kind.equals("refund") ? 2 : 0;
					totals[credit]++;
					totals[credit + 1] += b.amount;
				}
			}
			String mine = String.format("%03d%012d%03d%012d", totals[0], totals[1], totals[2], totals[3]);
			Iso8583.set(a, 48, mine + (mine.equals(Iso8583.get(q, 48)) ? "1" : "2"));
			break;
		default:
			result = "12";
		}
		Iso8583.set(a, 39, result);
		return a;
	}

	/** Batch number: field 60 is type code (2), batch (6), network code (3). */
	private static String batch(IsoMessage q) {
		String f = Iso8583.get(q, 60);
		return f.length() >= 8 ? f.substring(2, 8) : "";
	}

	private void book(IsoMessage a, String terminal, IsoMessage q, String pan, String kind, long amount) {
		Booking b = new Booking();
		b.terminal = terminal;
		b.trace = Iso8583.get(q, 11);
		b.batch = batch(q);
		b.pan = pan;
		b.kind = kind;
		b.amount = amount;
		mBookings.add(b);
		String reference = String.format("%06d%06d", Integer.parseInt(Iso8583.get(q, 13).isEmpty() ? "0" : Iso8583.get(q, 13)), ++mReference);
		mByReference.put(reference, b);
		Iso8583.set(a, 37, reference, 38, String.format("%06d", Math.abs((reference + pan).hashCode()) % 1000000));
	}
}
