package com.landicorp.host;

import com.landicorp.android.m35class.BERTLV;
import com.landicorp.android.m35class.ByteUtils;
import com.landicorp.android.mpos.reader.util.MacStringManager;
import com.landicorp.host.link.MposReader;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.util.TlvUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the bank behind the LanZhou mPOS transactions: it answers the field maps an app
 * hands on from LanZhouBankTransactions (field 60 names the request) with a reply map holding a
 * response code, and for card requests a MAC. It shares an authentication key with each
 * terminal's reader (addTerminal): it checks the reader's RN1, answers RN2 encrypted, then sends
 * a new master key encrypted with it, and the PIN, MAC and track keys encrypted with the master
 * key. It keeps the CA public keys (RSA, made at start) and AIDs it lists and sends, and the
 * accounts of the cards it issues (issue): a purchase is checked (request MAC, track or ARQC,
 * expiry, PIN) and debited, a void credits the purchase back, a reversal undoes either. Codes:
 * 00 approved, 14 unknown card, 25 original not found, 51 not enough money, 54 expired, 55
 * wrong PIN, 97 unknown terminal, A0 MAC wrong, A7 authentication failed, Q1 ARQC wrong.
 */
public class LanZhouBank implements UnaryOperator<HashMap<String, String>> {

	public static final String RID = "A000000333";
	public static final String[] AIDS = { "A000000333010101", "A000000333010102", "A0000003330101060000000000000001" };

	private static class Terminal {
		final byte[] authKey;
		boolean authenticated = false;
		byte[] masterKey, pinKey, macKey, trackKey;

		Terminal(byte[] authKey) {
			this.authKey = authKey;
		}
	}

	private static class Account {
		final String pin;
		final String expiry;
		long balance;

		Account(String pin, String expiry, long balance) {
			this.pin = pin;
			this.expiry = expiry;
			this.balance = balance;
		}
	}

	private static class Transaction {
		final String pan;
		final long amount;
		final boolean purchase;
		boolean undone = false;

		Transaction(String pan, long amount, boolean purchase) {
			this.pan = pan;
			this.amount = amount;
			this.purchase = purchase;
		}
	}

	private final SecureRandom mRandom = new SecureRandom();
	private final byte[] mIssuerKey = random(16);
	private final Map<String, Terminal> mTerminals = new HashMap<String, Terminal>();
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, Transaction> mTransactions = new HashMap<String, Transaction>();
	private final Map<String, byte[]> mCaKeys = new LinkedHashMap<String, byte[]>();
	private int mReference = 0;

	public LanZhouBank() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		for (String index : new String[] { "08", "09" }) {
			RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
			byte[] modulus = unsigned(key.getModulus());
			byte[] exponent = unsigned(key.getPublicExponent());
			byte[] check = MposReader.sha1(concat(hex(RID), hex(index), modulus, exponent));
			mCaKeys.put(RID + index, BasicReader.tlv("9F06", hex(RID), "9F22", hex(index), "DF05", hex("20301231"),
					"DF06", hex("01"), "DF07", hex("01"), "DF02", modulus, "DF04", exponent, "DF03", check));
		}
	}

	public synchronized void addTerminal(String terminalNo, byte[] authKey) {
		mTerminals.put(terminalNo, new Terminal(authKey));
	}

	/** Opens an account and gives its card: stripe only (MAGNETIC_CARD), or chip (IC_CARD, RF_CARD). */
	public synchronized MposReader.Card issue(CardType type, String pan, String expiry, String pin, long balance)
			throws GeneralSecurityException {
		mAccounts.put(pan, new Account(pin, expiry, balance));
		return new MposReader.Card(type, pan, expiry, type == CardType.MAGNETIC_CARD ? "101" : "220", AIDS[0],
				cardKey(pan, "01"));
	}

	public synchronized long balance(String pan) {
		return mAccounts.get(pan).balance;
	}

	public synchronized HashMap<String, String> apply(HashMap<String, String> request) {
		HashMap<String, String> reply = new HashMap<String, String>();
		for (String key : new String[] { "ReqSn", "ReqDt", "ReqTm", "TerNo", "field2", "field4", "field49", "field60",
				"field90" }) {
			if (request.get(key) != null) {
				reply.put(key, request.get(key));
			}
		}
		reply.put("field11", request.get("ReqSn"));
		reply.put("field41", request.get("TerNo"));
		Terminal terminal = mTerminals.get(request.get("TerNo"));
		String code = request.get("field60").substring(0, 5);
		try {
			if (terminal == null) {
				reply.put("RspCode", "97");
			} else if (code.equals("89900")) {
				reply.put("RspCode", "00");
			} else if (code.equals("89904")) {
				authenticate(terminal, request.get("field61"), reply);
			} else if (code.equals("89903")) {
				masterKey(terminal, reply);
			} else if (code.equals("89902")) {
				workKeys(terminal, reply);
			} else if (!mac(terminal, request).equalsIgnoreCase(request.get("field128"))) {
				reply.put("RspCode", "A0");
			} else if (code.startsWith("8997")) {
				parameters(code, request.get("field48"), reply);
			} else {
				reply.put("RspCode", card(terminal, code, request, reply));
			}
			if (terminal != null && code.startsWith("800")) {
				reply.put("field128", mac(terminal, reply));
			}
		} catch (GeneralSecurityException e) {
			reply.put("RspCode", "A0");
		}
		return reply;
	}

	/** field61: RN1, RN1 encrypted, RN2 (16 hex each); RN1 must be encrypted with the shared key. */
	private void authenticate(Terminal terminal, String field61, HashMap<String, String> reply)
			throws GeneralSecurityException {
		byte[] rn1 = hex(field61.substring(0, 16));
		byte[] rn2 = hex(field61.substring(32, 48));
		terminal.authenticated = Arrays.equals(MposReader.des(terminal.authKey, rn1, true), hex(field61.substring(16, 32)));
		if (terminal.authenticated) {
			reply.put("field61", MposReader.hex(rn2) + MposReader.hex(MposReader.des(terminal.authKey, rn2, true)));
		}
		reply.put("RspCode", terminal.authenticated ? "00" : "A7");
	}

	/** A new master key, encrypted with the shared key, with its check value (field48, 40 hex). */
	private void masterKey(Terminal terminal, HashMap<String, String> reply) throws GeneralSecurityException {
		if (!terminal.authenticated) {
			reply.put("RspCode", "A7");
			return;
		}
		terminal.authenticated = false;
		terminal.masterKey = random(16);
		reply.put("field48", MposReader.hex(MposReader.des(terminal.authKey, terminal.masterKey, true))
				+ MposReader.hex(MposReader.kcv(terminal.masterKey)).substring(0, 8));
		reply.put("RspCode", "00");
	}

	/** PIN and MAC keys in field48, the track key in tdk: each encrypted with the master key, then its 8-byte check value. */
	private void workKeys(Terminal terminal, HashMap<String, String> reply) throws GeneralSecurityException {
		if (terminal.masterKey == null) {
			reply.put("RspCode", "A7");
			return;
		}
		terminal.pinKey = random(16);
		terminal.macKey = random(16);
		terminal.trackKey = random(16);
		reply.put("field48", workKey(terminal, terminal.pinKey) + workKey(terminal, terminal.macKey));
		reply.put("tdk", workKey(terminal, terminal.trackKey));
		reply.put("RspCode", "00");
	}

	private static String workKey(Terminal terminal, byte[] key) throws GeneralSecurityException {
		return MposReader.hex(MposReader.des(terminal.masterKey, key, true)) + MposReader.hex(MposReader.kcv(key));
	}

	/**
	 * CA key and AID lists (89971, 89974): a count digit, then 9F06 RID 9F22 index DF05 expiry
	 * per key, or 9F06 AID per AID; downloads (89972, 89975) answer the whole TLV of the entry
	 * asked for.
	 */
	private void parameters(String code, String field48, HashMap<String, String> reply) {
		StringBuilder list = new StringBuilder();
		if (code.equals("89971")) {
			list.append(mCaKeys.size());
			for (byte[] key : mCaKeys.values()) {
				Hashtable<String, BERTLV> tlv = TlvUtils.parseTLV(key);
				list.append(MposReader.hex(BasicReader.tlv("9F06", BasicReader.value(tlv, "9F06"), "9F22",
						BasicReader.value(tlv, "9F22"), "DF05", BasicReader.value(tlv, "DF05"))));
			}
		} else if (code.equals("89974")) {
			list.append(AIDS.length);
			for (String aid : AIDS) {
				list.append(MposReader.hex(BasicReader.tlv("9F06", hex(aid))));
			}
		} else {
			Hashtable<String, BERTLV> asked = TlvUtils.parseTLV(hex(field48));
			byte[] aid = BasicReader.value(asked, "9F06");
			byte[] index = BasicReader.value(asked, "9F22");
			byte[] entry = aid == null ? null : code.equals("89975") ? aid(MposReader.hex(aid))
					: index == null ? null : mCaKeys.get(MposReader.hex(aid) + MposReader.hex(index));
			if (entry == null) {
				reply.put("RspCode", "25");
				return;
			}
			list.append(MposReader.hex(entry));
		}
		reply.put("field48", list.toString());
		reply.put("RspCode", "00");
	}

	private static byte[] aid(String aid) {
		if (!Arrays.asList(AIDS).contains(aid)) {
			return null;
		}
		return BasicReader.tlv("9F06", hex(aid), "DF01", hex("00"), "9F09", hex("0020"), "DF11", hex("D84000A800"), "DF12",
				hex("D84004F800"), "DF13", hex("0010000000"), "9F1B", hex("00000000"), "DF15", hex("00000000"), "DF16",
				hex("99"), "DF17", hex("99"), "DF14", hex("9F3704"), "DF18", hex("01"));
	}

	/**
	 * Balance (80000), purchase (80011), void (80013) and reversals (80012, 80014): the
	 * response code; an approved purchase or void is kept under the terminal and trace (ReqSn)
	 * for a later void or reversal.
	 */
	private String card(Terminal terminal, String code, HashMap<String, String> request, HashMap<String, String> reply)
			throws GeneralSecurityException {
		String pan = request.get("field2");
		Account account = mAccounts.get(pan);
		String original = request.get("field90") == null ? null
				: request.get("TerNo") + request.get("field90").substring(4, 10);
		if (code.equals("80012") || code.equals("80014")) {
			Transaction undone = mTransactions.get(original);
			if (undone != null && !undone.undone) {
				undone.undone = true;
				mAccounts.get(undone.pan).balance += undone.purchase ? undone.amount : -undone.amount;
			}
			return "00";
		}
		if (account == null) {
			return "14";
		}
		String expiry;
		if (request.get("field22").startsWith("02")) {
			byte[] track = MposReader.des(terminal.trackKey, hex(request.get("field35")), false);
			String track2 = new String(track, StandardCharsets.US_ASCII).trim();
			if (!track2.startsWith(pan + "=")) {
				return "14";
			}
			expiry = track2.substring(pan.length() + 1, pan.length() + 5);
		} else {
			if (!arqcValid(pan, request.get("field23"), request.get("field55"))) {
				return "Q1";
			}
			expiry = request.get("field14");
		}
		if (expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0 || !expiry.equals(account.expiry)) {
			return "54";
		}
		String pinBlock = request.get("field52");
		if (!code.equals("80013") && (pinBlock == null || !Arrays.equals(MposReader.des(terminal.pinKey, hex(pinBlock), false),
				MposReader.pinBlock(account.pin, pan)))) {
			return "55";
		}
		if (code.equals("80000")) {
			reply.put("field4", String.format("%012d", account.balance));
		} else {
			long amount = Long.parseLong(request.get("field4"));
			if (code.equals("80011")) {
				if (amount > account.balance) {
					return "51";
				}
				account.balance -= amount;
			} else {
				Transaction purchase = mTransactions.get(original);
				if (purchase == null || purchase.undone || !purchase.purchase || !purchase.pan.equals(pan)
						|| purchase.amount != amount) {
					return "25";
				}
				purchase.undone = true;
				account.balance += amount;
			}
			mTransactions.put(request.get("TerNo") + request.get("ReqSn"), new Transaction(pan, amount, code.equals("80011")));
			reply.put("field37", String.format("%012d", ++mReference));
			reply.put("field38", String.format("%06d", mReference));
		}
		if (request.get("field55") != null && !request.get("field55").isEmpty()) {
			reply.put("field55", issuerAuthentication(pan, request.get("field23"), request.get("field55")));
		}
		return "00";
	}

	private boolean arqcValid(String pan, String panSerial, String field55) throws GeneralSecurityException {
		Map<String, byte[]> emv = emv(field55);
		return emv.get("9F26") != null && Arrays.equals(emv.get("9F26"), MposReader.mac(cardKey(pan, panSerial), MposReader.cdol(emv)));
	}

	/** 91: the ARPC for the card's ARQC and the approval code "00", then the code (2 ASCII bytes). */
	private String issuerAuthentication(String pan, String panSerial, String field55) throws GeneralSecurityException {
		byte[] arc = "00".getBytes(StandardCharsets.US_ASCII);
		byte[] arpc = MposReader.arpc(cardKey(pan, panSerial), emv(field55).get("9F26"), arc);
		return MposReader.hex(BasicReader.tlv("91", concat(arpc, arc)));
	}

	private static Map<String, byte[]> emv(String field55) {
		Map<String, byte[]> emv = new HashMap<String, byte[]>();
		for (Map.Entry<String, BERTLV> e : TlvUtils.parseTLV(hex(field55)).entrySet()) {
			emv.put(e.getKey(), e.getValue().getValueBytes());
		}
		return emv;
	}

	/** The card's key from the issuer key: the last 16 digits of PAN and PAN serial, encrypted, and their complement. */
	private byte[] cardKey(String pan, String panSerial) throws GeneralSecurityException {
		String digits = pan + panSerial;
		byte[] x = hex(digits.substring(digits.length() - 16));
		byte[] y = new byte[8];
		for (int i = 0; i < 8; i++) {
			y[i] = (byte) ~x[i];
		}
		return concat(MposReader.des(mIssuerKey, x, true), MposReader.des(mIssuerKey, y, true));
	}

	/**
	 * The first 4 bytes (8 hex) of the MAC of the map's MAC string (as the transactions' own
	 * MacStringManager makes it) with the terminal's MAC key.
	 */
	private static String mac(Terminal terminal, HashMap<String, String> map) throws GeneralSecurityException {
		if (terminal.macKey == null) {
			throw new GeneralSecurityException("no MAC key");
		}
		MacStringManager macString = new MacStringManager();
		macString.setMacStrig(map);
		return MposReader.hex(MposReader.mac(terminal.macKey, macString.getMacStrig().getBytes(StandardCharsets.UTF_8))).substring(0, 8);
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		mRandom.nextBytes(b);
		return b;
	}

	private static byte[] unsigned(BigInteger n) {
		byte[] b = n.toByteArray();
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	private static byte[] hex(String hex) {
		return ByteUtils.hexString2ByteArray(hex);
	}

	private static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] p : parts) {
			length += p.length;
		}
		byte[] all = new byte[length];
		int at = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, all, at, p.length);
			at += p.length;
		}
		return all;
	}
}
