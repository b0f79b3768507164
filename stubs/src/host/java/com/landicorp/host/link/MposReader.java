package com.landicorp.host.link;

import com.landicorp.android.m35class.BERTLV;
import com.landicorp.android.m35class.ByteUtils;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosTag;
import com.landicorp.mpos.util.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an mPOS card reader (an M35 with keypad) answering BasicReader's commands as the
 * application of a link device (BluetoothCardReader or AudioJackReader; attach). It keeps the
 * keys it is given and uses them with the JDK's DES: the master key (loaded in clear, or
 * downloaded encrypted with the authentication key it shares with the bank once the bank has
 * passed the RN1/RN2 mutual authentication), and the PIN, MAC and track keys encrypted with the
 * master key, each checked against its check value (first 4 bytes of the key's encryption of
 * zeros). MACs are ISO 9797-1 algorithm 3 (retail MAC), PIN blocks ISO 9564 format 0, tracks
 * encrypted in 8-byte blocks padded with zeros. It stores the reversal record and the AIDs and CA
 * keys loaded, and reads the card presented (presentCard): tracks of a swiped card, or the
 * records of a chip card (inserted or tapped) whose AID is loaded, with an ARQC computed with the
 * card's key for field 55, and the issuer's ARPC checked at completion. A card wait or PIN entry
 * with nothing to read waits for the card, the cancel command or its timeout.
 */
public class MposReader implements LinkDevice.Application {

	/** A bank card as the reader reads it; the bank stand-in issues it. */
	public static class Card {
		public final CardType type;
		public final String pan;
		/** YYMM */
		public final String expiry;
		public final String serviceCode;
		public final String panSerial = "01";
		public final String aid;
		/** Index of the CA public key the card's data are signed with. */
		public final String caIndex = "08";
		/** The card's application key (chip cards), derived by its issuer. */
		public final byte[] key;
		int atc = 0;

		public Card(CardType type, String pan, String expiry, String serviceCode, String aid, byte[] key) {
			this.type = type;
			this.pan = pan;
			this.expiry = expiry;
			this.serviceCode = serviceCode;
			this.aid = aid;
			this.key = key;
		}

		/** The same card presented another way, e.g. a chip card's stripe swiped. */
		public Card as(CardType how) {
			Card card = new Card(how, pan, expiry, serviceCode, aid, key);
			card.atc = atc;
			return card;
		}

		public String track1() {
			return pan == null ? null : "B" + pan + "^CARDHOLDER^" + expiry + serviceCode;
		}

		public String track2() {
			return pan == null ? null : pan + "=" + expiry + serviceCode + "0000000000";
		}
	}

	public static final String PROMPT = "请刷卡或插入IC卡";
	public static final String PROMPT_LOW_POWER = "请刷卡或插入IC卡,设备电量低,请及时充电!";
	public static final String INSERT_IC = "请插入IC卡";
	public static final String SWIPE_AGAIN = "请重刷";

	public String clientSN = "C0000001";
	public String deviceSN = "LD00000001";
	public String productModel = "M35";
	public String macAddress = null;
	public volatile int battery = 80;
	/** What the holder types at each PIN entry: digits; "" enter alone (bypass); null nobody (timeout). */
	public volatile String typedPin = null;

	private final String mTerminalNo;
	private final byte[] mAuthKey;
	private final SecureRandom mRandom = new SecureRandom();
	private final Timer mTimer = new Timer("MposReader-timeout", true);
	private LinkDevice mDevice = null;
	private int mTrace;
	private Card mCard = null;

	private byte[] mMasterKey = null;
	private byte[] mPinKey = null;
	private byte[] mMacKey = null;
	private byte[] mTrackKey = null;
	private byte[] mRn2 = null;
	private boolean mServerAuthenticated = false;
	private final Map<String, byte[]> mAids = new HashMap<String, byte[]>();
	private final Map<String, byte[]> mCaKeys = new HashMap<String, byte[]>();
	private byte[] mReversal = null;

	/** The command waiting for a card or a PIN. */
	private byte mHeld = 0;
	private TimerTask mHeldTimeout = null;

	/** The chip card transaction under way. */
	private Map<String, byte[]> mEmv = null;

	/**
	 * @param terminalNo the terminal number (8 characters) kept in the reader
	 * @param firstTrace the trace number of the first transaction
	 * @param authKey the authentication key the reader shares with its bank (16 bytes)
	 */
	public MposReader(String terminalNo, int firstTrace, byte[] authKey) {
		mTerminalNo = terminalNo;
		mTrace = firstTrace;
		mAuthKey = authKey;
	}

	/** Becomes the application of the link device. */
	public MposReader attach(LinkDevice device) {
		mDevice = device;
		device.application = this;
		return this;
	}

	/** Presents a card (inserted, swiped or tapped; null takes it away); a card wait takes it. */
	public void presentCard(Card card) {
		byte[] message;
		synchronized (this) {
			mCard = card;
			message = mHeld == BasicReader.CMD_WAITING_CARD ? waitCard(false) : null;
		}
		push(message);
	}

	public synchronized boolean hasReversal() {
		return mReversal != null;
	}

	/** The parameters of the AID loaded, or null. */
	public synchronized byte[] aid(String aid) {
		return mAids.get(aid);
	}

	/** The CA public key loaded for the RID and index (hex), or null. */
	public synchronized byte[] caKey(String ridAndIndex) {
		return mCaKeys.get(ridAndIndex);
	}

	public byte[] answer(byte[] data) {
		byte cmd = data[0];
		Hashtable<String, BERTLV> in = TlvUtils.parseTLV(Arrays.copyOfRange(data, 1, data.length));
		synchronized (this) {
			try {
				return command(cmd, in, Arrays.copyOfRange(data, 1, data.length));
			} catch (GeneralSecurityException e) {
				return reply(cmd, BasicReader.ERR_KEY, text("密钥错"));
			}
		}
	}

	private byte[] command(byte cmd, Hashtable<String, BERTLV> in, byte[] body) throws GeneralSecurityException {
		switch (cmd) {
		case BasicReader.CMD_DEVICE_INFO:
			return ok(cmd, MPosTag.TAG_CLIENT_SN, bytes(clientSN), MPosTag.TAG_PRODUCT_SN, bytes(deviceSN),
					MPosTag.TAG_DEVICE_ELECTRICITY_PERCENT, bytes(String.valueOf(battery)), MPosTag.TAG_SOFTWARE_VER_BOOT,
					bytes("B1.00"), MPosTag.TAG_SOFTWARE_VER_CTRL, bytes("C1.00"), MPosTag.TAG_SOFTWARE_VER_USER,
					bytes("U1.00"), BasicReader.TAG_BT_MAC, bytes(macAddress), MPosTag.TAG_HARDWARE_PRODUCT_TYPE,
					bytes(productModel));
		case BasicReader.CMD_DATE_TIME:
			return ok(cmd, MPosTag.TAG_DATE_TIME, bytes(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
		case BasicReader.CMD_USER_DATA:
			return ok(cmd, MPosTag.TAG_SERIAL_NO, bytes(String.format("%06d", mTrace++ % 1000000)),
					MPosTag.TAG_TERMINAL_NO, bytes(mTerminalNo), MPosTag.TAG_REVERSAL_INFO, mReversal);
		case BasicReader.CMD_ACQUIRE_AUTH:
			byte[] rn1 = random(8);
			mRn2 = random(8);
			return ok(cmd, MPosTag.TAG_RN1, rn1, MPosTag.TAG_RN1_ENCRYPT, des(mAuthKey, rn1, true), MPosTag.TAG_RN2, mRn2);
		case BasicReader.CMD_DISPATCH_AUTH:
			String rn2 = BasicReader.text(in, MPosTag.TAG_RN2);
			String encRn2 = BasicReader.text(in, MPosTag.TAG_RN2_ENCRYPT);
			mServerAuthenticated = mRn2 != null && hex(mRn2).equalsIgnoreCase(rn2)
					&& hex(des(mAuthKey, mRn2, true)).equalsIgnoreCase(encRn2);
			mRn2 = null;
			return mServerAuthenticated ? ok(cmd) : reply(cmd, BasicReader.ERR_AUTH, text("认证失败"));
		case BasicReader.CMD_UPDATE_MASTER_KEY:
			if (!mServerAuthenticated) {
				return reply(cmd, BasicReader.ERR_AUTH, text("未认证"));
			}
			mServerAuthenticated = false;
			mMasterKey = key(ByteUtils.hexString2ByteArray(BasicReader.text(in, MPosTag.TAG_MASTERKEY_INFO)), mAuthKey);
			return ok(cmd);
		case BasicReader.CMD_LOAD_MASTER_KEY:
			mMasterKey = key(BasicReader.value(in, MPosTag.TAG_MASTERKEY_INFO), null);
			return ok(cmd);
		case BasicReader.CMD_LOAD_PIN_KEY:
			mPinKey = key(BasicReader.value(in, BasicReader.TAG_KEY_DATA), master());
			return ok(cmd);
		case BasicReader.CMD_LOAD_MAC_KEY:
			mMacKey = key(BasicReader.value(in, BasicReader.TAG_KEY_DATA), master());
			return ok(cmd);
		case BasicReader.CMD_LOAD_TRACK_KEY:
			mTrackKey = key(BasicReader.value(in, BasicReader.TAG_KEY_DATA), master());
			return ok(cmd);
		case BasicReader.CMD_CALC_MAC:
			return ok(cmd, MPosTag.TAG_MAC, mac(loaded(mMacKey), BasicReader.value(in, MPosTag.TAG_MAC_DATAIN)));
		case BasicReader.CMD_ENCRYPT_PIN:
			return ok(cmd, MPosTag.TAG_PIN, des(loaded(mPinKey), pinBlock(BasicReader.text(in, BasicReader.TAG_CLEAR_PIN),
					BasicReader.text(in, MPosTag.TAG_PAN)), true));
		case BasicReader.CMD_ADD_AID:
			byte[] aid = BasicReader.value(in, MPosTag.TAG_AID);
			if (aid == null) {
				return reply(cmd, BasicReader.ERR_DATA, text("AID参数错"));
			}
			mAids.put(hex(aid), body);
			return ok(cmd);
		case BasicReader.CMD_CLEAR_AIDS:
			mAids.clear();
			return ok(cmd);
		case BasicReader.CMD_ADD_PUBKEY:
			byte[] check = caKeyCheck(in);
			if (check == null || !Arrays.equals(check, BasicReader.value(in, "DF03"))) {
				return reply(cmd, BasicReader.ERR_DATA, text("公钥校验错"));
			}
			mCaKeys.put(hex(BasicReader.value(in, "9F06")) + hex(BasicReader.value(in, "9F22")), body);
			return ok(cmd, MPosTag.TAG_PUBLICKEY_HASH_CHECKVALUE, check);
		case BasicReader.CMD_CLEAR_PUBKEYS:
			mCaKeys.clear();
			return ok(cmd);
		case BasicReader.CMD_WRITE_REVERSAL:
			mReversal = BasicReader.value(in, MPosTag.TAG_REVERSAL_INFO);
			return ok(cmd);
		case BasicReader.CMD_CLEAR_REVERSAL:
			mReversal = null;
			return ok(cmd);
		case BasicReader.CMD_WAITING_CARD:
			hold(cmd, in, MPosTag.TAG_READCARD_TIMEOUT);
			return waitCard(true);
		case BasicReader.CMD_GET_PAN:
			return mCard == null ? noCard(cmd) : ok(cmd, MPosTag.TAG_PAN, bytes(mCard.pan));
		case BasicReader.CMD_TRACK_PLAIN:
			return mCard == null ? noCard(cmd) : ok(cmd, MPosTag.TAG_TRACK1, bytes(mCard.track1()), MPosTag.TAG_TRACK2,
					bytes(mCard.track2()));
		case BasicReader.CMD_TRACK_CIPHER:
			if (mCard == null) {
				return noCard(cmd);
			}
			return ok(cmd, MPosTag.TAG_TRACK1_CIPHER, encryptTrack(loaded(mTrackKey), mCard.track1()),
					MPosTag.TAG_TRACK2_CIPHER, encryptTrack(mTrackKey, mCard.track2()), MPosTag.TAG_EXPIREDATA,
					bytes(mCard.expiry));
		case BasicReader.CMD_INPUT_PIN:
			loaded(mPinKey);
			if (typedPin == null) {
				hold(cmd, in, MPosTag.TAG_PIN_INPUT_TIMEOUT);
				return null;
			}
			if (typedPin.isEmpty()) {
				return reply(cmd, BasicReader.ERR_PIN_BYPASS, text("未输入密码"));
			}
			return ok(cmd, MPosTag.TAG_PIN, des(mPinKey, pinBlock(typedPin, BasicReader.text(in, MPosTag.TAG_PAN)), true));
		case BasicReader.CMD_START_EMV:
		case BasicReader.CMD_QPBOC_START:
			CardType type = cmd == BasicReader.CMD_START_EMV ? CardType.IC_CARD : CardType.RF_CARD;
			if (mCard == null || mCard.type != type || !mAids.containsKey(mCard.aid)) {
				return reply(cmd, BasicReader.ERR_NO_APP, text("无可用应用"));
			}
			startEmv(in);
			if (type == CardType.IC_CARD) {
				return ok(cmd, MPosTag.TAG_PAN, bytes(mCard.pan));
			}
			return ok(cmd, MPosTag.TAG_DOL_TYPE, new byte[] { 0 }, MPosTag.TAG_DOL_DATA, arqcDol(), MPosTag.TAG_PAN,
					bytes(mCard.pan), MPosTag.TAG_TRACK2, bytes(mCard.track2().replace('=', 'D')), MPosTag.TAG_PANSERIAL,
					bytes(mCard.panSerial), MPosTag.TAG_EXPIREDATA, bytes(mCard.expiry));
		case BasicReader.CMD_EMV_PROCESS:
			return mEmv == null ? noCard(cmd) : ok(cmd, MPosTag.TAG_PAN, bytes(mCard.pan), MPosTag.TAG_TRACK2,
					bytes(mCard.track2().replace('=', 'D')), MPosTag.TAG_PANSERIAL, bytes(mCard.panSerial),
					MPosTag.TAG_EXPIREDATA, bytes(mCard.expiry));
		case BasicReader.CMD_EMV_CONTINUE:
			return mEmv == null ? noCard(cmd) : ok(cmd, MPosTag.TAG_DOL_TYPE, new byte[] { 0 }, MPosTag.TAG_DOL_DATA,
					arqcDol());
		case BasicReader.CMD_EMV_COMPLETE:
			return mEmv == null || !mEmv.containsKey("9F26") ? noCard(cmd) : complete(cmd, in);
		case BasicReader.CMD_EMV_STOP:
			mEmv = null;
			return ok(cmd);
		case BasicReader.CMD_CANCEL_TRADE:
			if (mHeld != 0) {
				byte held = mHeld;
				release();
				mDevice.send(reply(held, BasicReader.ERR_CANCEL, text("交易取消")));
			}
			return ok(cmd);
		default:
			return reply(cmd, BasicReader.ERR_DATA, text("不支持的指令"));
		}
	}

	/**
	 * The answer to a card wait for the card presented now: the card's kind (with the prompt
	 * when the wait has just begun), or a progress message (and the wait goes on): the prompt
	 * when no card is there, "insert the IC card" for a chip card's stripe, "swipe again" for a
	 * stripe that does not read.
	 */
	private byte[] waitCard(boolean begun) {
		String prompt = battery < 10 ? PROMPT_LOW_POWER : PROMPT;
		if (mCard == null) {
			return progress(prompt);
		} else if (mCard.type == CardType.MAGNETIC_CARD && mCard.pan == null) {
			return progress(SWIPE_AGAIN);
		} else if (mCard.type == CardType.MAGNETIC_CARD && "26".indexOf(mCard.serviceCode.charAt(0)) >= 0) {
			return progress(INSERT_IC);
		}
		release();
		return ok(BasicReader.CMD_WAITING_CARD, MPosTag.TAG_DISPLAY_TEXT_BY_LINE_COLUMN, begun ? bytes(prompt) : null,
				MPosTag.TAG_CARD_TYPE, new byte[] { (byte) mCard.type.ordinal() });
	}

	private byte[] progress(String text) {
		return reply(BasicReader.CMD_WAITING_CARD, BasicReader.RC_PROGRESS, text(text));
	}

	/** Keeps the command waiting until it is answered, cancelled or its timeout (seconds) passes. */
	private void hold(final byte cmd, Hashtable<String, BERTLV> in, String timeoutTag) {
		release();
		byte[] t = BasicReader.value(in, timeoutTag);
		int seconds = t.length == 1 ? t[0] & 0xFF : ((t[0] & 0xFF) << 8) | (t[1] & 0xFF);
		mHeld = cmd;
		mHeldTimeout = new TimerTask() {
			public void run() {
				synchronized (MposReader.this) {
					if (mHeldTimeout != this) {
						return;
					}
					release();
				}
				push(reply(cmd, BasicReader.ERR_TIMEOUT, text("超时")));
			}
		};
		mTimer.schedule(mHeldTimeout, seconds * 1000L);
	}

	private void release() {
		if (mHeldTimeout != null) {
			mHeldTimeout.cancel();
		}
		mHeld = 0;
		mHeldTimeout = null;
	}

	private void push(byte[] message) {
		if (message != null) {
			mDevice.send(message);
		}
	}

	private void startEmv(Hashtable<String, BERTLV> in) {
		mEmv = new HashMap<String, byte[]>();
		for (String tag : new String[] { "9F02", "9F03", "9C", "9A" }) {
			mEmv.put(tag, BasicReader.value(in, tag));
		}
		mEmv.put("9F1A", new byte[] { 0x01, 0x56 });
		mEmv.put("5F2A", new byte[] { 0x01, 0x56 });
		mEmv.put("82", new byte[] { 0x7C, 0x00 });
		mEmv.put("84", ByteUtils.hexString2ByteArray(mCard.aid));
		byte[] tvr = new byte[5];
		if (!mCaKeys.containsKey(mCard.aid.substring(0, 10) + mCard.caIndex)) {
			// no CA key for the card: offline data authentication not performed
			tvr[0] = (byte) 0x80;
		}
		mEmv.put("95", tvr);
		mEmv.put("9F37", random(4));
		mCard.atc++;
		mEmv.put("9F36", new byte[] { (byte) (mCard.atc >> 8), (byte) mCard.atc });
	}

	/** Field 55 of the online request: the ARQC and the data it is computed over. */
	private byte[] arqcDol() throws GeneralSecurityException {
		mEmv.put("9F26", mac(mCard.key, cdol(mEmv)));
		mEmv.put("9F27", new byte[] { (byte) 0x80 });
		return dol(mEmv, "9F26", "9F27", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F03", "84");
	}

	/**
	 * Second issuance: the issuer's ARPC in 91 (ARPC(8) ARC(2)) is checked with the card key; an
	 * authorised answer (8A "00") with a good ARPC ends with a TC, any other with an AAC.
	 */
	private byte[] complete(byte cmd, Hashtable<String, BERTLV> in) throws GeneralSecurityException {
		byte[] arc = BasicReader.value(in, MPosTag.TAG_EMV_AUTH_RESP_CODE);
		byte[] issuerAuth = BasicReader.value(in, MPosTag.TAG_EMV_ISS_AUTH);
		boolean authentic = issuerAuth != null && issuerAuth.length == 10
				&& Arrays.equals(Arrays.copyOf(issuerAuth, 8), arpc(mCard.key, mEmv.get("9F26"), Arrays.copyOfRange(issuerAuth, 8, 10)))
				&& Arrays.equals(arc, Arrays.copyOfRange(issuerAuth, 8, 10));
		if (issuerAuth != null && !authentic) {
			mEmv.get("95")[4] |= 0x40;
		}
		boolean approved = authentic && "00".equals(new String(arc, StandardCharsets.US_ASCII));
		mEmv.put("8A", arc);
		mEmv.put("9F27", new byte[] { (byte) (approved ? 0x40 : 0x00) });
		mEmv.put("9F26", mac(mCard.key, cdol(mEmv)));
		if (BasicReader.value(in, "71") != null || BasicReader.value(in, "72") != null) {
			// issuer scripts run: result 2 (done) for each
			mEmv.put("DF31", new byte[] { 0x20, 0, 0, 0, 0 });
		}
		MPosEMVCompleteResult.AC ac = approved ? MPosEMVCompleteResult.AC.AC_APPROVE : MPosEMVCompleteResult.AC.AC_DENIAL;
		return ok(cmd, MPosTag.TAG_EMV_TRADE_RESULT, new byte[] { (byte) ac.ordinal() }, MPosTag.TAG_DOL_DATA,
				dol(mEmv, "9F26", "9F27", "95", "9F36", "8A", "DF31"));
	}

	private byte[] caKeyCheck(Hashtable<String, BERTLV> in) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String tag : new String[] { "9F06", "9F22", "DF02", "DF04" }) {
			byte[] v = BasicReader.value(in, tag);
			if (v == null) {
				return null;
			}
			data.write(v, 0, v.length);
		}
		return sha1(data.toByteArray());
	}

	private byte[] master() throws GeneralSecurityException {
		return loaded(mMasterKey);
	}

	private static byte[] loaded(byte[] key) throws GeneralSecurityException {
		if (key == null) {
			throw new GeneralSecurityException("key not loaded");
		}
		return key;
	}

	private byte[] noCard(byte cmd) {
		return reply(cmd, BasicReader.ERR_NO_APP, text("无卡"));
	}

	private static byte[] ok(byte cmd, Object... tagsAndValues) {
		return reply(cmd, BasicReader.RC_OK, BasicReader.tlv(tagsAndValues));
	}

	private static byte[] reply(byte cmd, int status, byte[] tlv) {
		byte[] r = new byte[tlv.length + 3];
		r[0] = cmd;
		r[1] = (byte) (status >> 8);
		r[2] = (byte) status;
		System.arraycopy(tlv, 0, r, 3, tlv.length);
		return r;
	}

	private static byte[] text(String text) {
		return BasicReader.tlv(MPosTag.TAG_DISPLAY_TEXT_BY_LINE_COLUMN, bytes(text));
	}

	private static byte[] bytes(String text) {
		return BasicReader.bytes(text);
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		mRandom.nextBytes(b);
		return b;
	}

	/**
	 * A key with its check value: key(16, or 24) then the first 4 bytes of its encryption of
	 * zeros; what follows is left (the LanZhou track key load adds its PIN and MAC keys). A
	 * 16-byte key whose second half is zero is a single DES key. It is decrypted with kek unless
	 * that is null.
	 */
	static byte[] key(byte[] data, byte[] kek) throws GeneralSecurityException {
		if (data == null || data.length < 20) {
			throw new GeneralSecurityException("short key");
		}
		int length = data.length == 28 ? 24 : 16;
		byte[] key = Arrays.copyOf(data, length);
		boolean single = length == 16 && Arrays.equals(Arrays.copyOfRange(key, 8, 16), new byte[8]);
		if (single) {
			key = Arrays.copyOf(key, 8);
		}
		if (kek != null) {
			key = des(kek, key, false);
		}
		if (!Arrays.equals(Arrays.copyOf(kcv(key), 4), Arrays.copyOfRange(data, length, length + 4))) {
			throw new GeneralSecurityException("check value");
		}
		return key;
	}

	/** 3DES (or DES for an 8-byte key) in ECB of whole 8-byte blocks. */
	public static byte[] des(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) {
			k[i] = key[key.length == 16 && i >= 16 ? i - 16 : i % key.length];
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return cipher.doFinal(data);
	}

	/** Check value: the key's encryption of 8 zero bytes. */
	public static byte[] kcv(byte[] key) throws GeneralSecurityException {
		return des(key, new byte[8], true);
	}

	/** ISO 9797-1 algorithm 3 over data padded with zeros: DES CBC with the left half, the last block 3DES. */
	public static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] left = Arrays.copyOf(key, 8);
		byte[] block = new byte[8];
		byte[] padded = pad(data);
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				block[j] ^= padded[i + j];
			}
			block = i + 8 < padded.length ? des(left, block, true) : des(key, block, true);
		}
		return block;
	}

	/** ISO 9564 format 0: 0, the PIN's length, the PIN, F padding, XOR 0000 and the PAN's 12 digits before the check digit. */
	public static byte[] pinBlock(String pin, String pan) {
		StringBuilder p = new StringBuilder(String.format("0%X%s", pin.length(), pin));
		while (p.length() < 16) {
			p.append('F');
		}
		byte[] block = ByteUtils.hexString2ByteArray(p.toString());
		byte[] account = ByteUtils.hexString2ByteArray("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= account[i];
		}
		return block;
	}

	public static byte[] encryptTrack(byte[] key, String track) throws GeneralSecurityException {
		return track == null ? null : des(key, pad(track.getBytes(StandardCharsets.US_ASCII)), true);
	}

	/** The data the ARQC/TC is computed over (CDOL): amounts, country, TVR, currency, date, type, UN, AIP, ATC. */
	public static byte[] cdol(Map<String, byte[]> emv) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String tag : new String[] { "9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36", "8A" }) {
			byte[] v = emv.get(tag);
			if (v != null) {
				data.write(v, 0, v.length);
			}
		}
		return data.toByteArray();
	}

	/** ARPC: the ARQC XOR the answer code (2 bytes, then zeros) encrypted with the card key. */
	public static byte[] arpc(byte[] cardKey, byte[] arqc, byte[] arc) throws GeneralSecurityException {
		byte[] block = Arrays.copyOf(arqc, 8);
		block[0] ^= arc[0];
		block[1] ^= arc[1];
		return des(cardKey, block, true);
	}

	public static byte[] pad(byte[] data) {
		return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
	}

	private static byte[] dol(Map<String, byte[]> emv, String... tags) {
		Object[] tagsAndValues = new Object[tags.length * 2];
		for (int i = 0; i < tags.length; i++) {
			tagsAndValues[2 * i] = tags[i];
			tagsAndValues[2 * i + 1] = emv.get(tags[i]);
		}
		return BasicReader.tlv(tagsAndValues);
	}

	public static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] b) {
		return ByteUtils.byteArray2HexString(b);
	}
}
