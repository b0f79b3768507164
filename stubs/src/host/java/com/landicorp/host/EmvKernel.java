package com.landicorp.host;

import android.os.Parcel;

import com.landicorp.pinpad.PinpadDevice;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the EMV level 2 kernel inside the device service: the step API of EMVL2 (request
 * 0xFF0002 with its operation ids, and the quick contactless transaction, event 0x601) and the
 * event-driven EMVL2Process (request 0xFF0003, event 0x602). It walks
 * the steps with APDUs to the CpuCard in the reader named (application selection by PSE, PPSE or
 * the terminal's AID list, final selection, processing options, records, cardholder verification
 * by the card's CVM list, action analysis and the second GENERATE AC after the online answer),
 * keeping TVR and TSI, and reads the card's transaction log. EMVL2Process lets the client choose
 * among several applications and verifies an offline plaintext PIN with the PIN typed at the
 * pinpad stand-in. Replies use the byte layouts of the emv.data beans. It does no offline data
 * authentication (the TVR says so); operations it does not know answer 0x8F.
 */
class EmvKernel {
	private static final int FAILED = 0x8F, NOSUCHDATA = 53, NOAPP = 0xEE02;
	private static final String CDOL = "9F02069F03069F1A0295055F2A029A039C019F3704";

	private final MasterCtlService service;
	private final Map<String, byte[]> terminal = new HashMap<String, byte[]>();
	private final List<byte[]> aids = new ArrayList<byte[]>();
	private int keys;
	private final StringBuilder log = new StringBuilder();
	private CpuCard card;
	private Map<String, byte[]> cardData = new HashMap<String, byte[]>();
	private List<byte[][]> candidates = new ArrayList<byte[][]>();
	private byte[] tvr = new byte[5], tsi = new byte[2], cvmr = new byte[3], arc = new byte[2];
	private int cvm;
	/** EMVL2Process: the client, and the step whose NEXT is awaited (0 when idle). */
	private String processClient;
	private int step;
	private String qpbocClient;
	private Object[] qpboc;

	EmvKernel(MasterCtlService service) {
		this.service = service;
	}

	boolean request(String pkg, int code, Parcel in, Parcel out) {
		if (code == 0xFF0002) {
			level2(pkg, in.readInt(), in, out);
		} else if (code == 0xFF0003) {
			process(pkg, in.readInt(), in, out);
		} else {
			return false;
		}
		return true;
	}

	private CpuCard card(boolean contactless, String device) {
		Object c = contactless ? service.contactless.cpu : service.contact.card(device == null ? "USERCARD" : device);
		return c instanceof CpuCard ? (CpuCard) c : null;
	}

	/** Sends an APDU and keeps the objects answered; the data when the status is 9000, else null. */
	private byte[] send(String apdu, byte[]... data) {
		byte[] result = exchange(apdu, data);
		if (result != null) {
			cardData.putAll(CpuCard.parse(result));
		}
		return result;
	}

	private byte[] exchange(String apdu, byte[]... data) {
		byte[] body = CpuCard.concat(data);
		byte[] command = CpuCard.concat(MasterCtlService.hex(apdu), body.length > 0 ? new byte[] { (byte) body.length } : null,
				body, new byte[1]);
		byte[] answer = card.apdu(command);
		log.append(">> ").append(MasterCtlService.hex(command)).append("\n<< ").append(MasterCtlService.hex(answer)).append('\n');
		int n = answer.length - 2;
		if (answer[n] != (byte) 0x90 || answer[n + 1] != 0) {
			return null;
		}
		return Arrays.copyOf(answer, n);
	}

	/** Application selection: the card's directory (PSE, or PPSE when contactless), else the AID list. */
	private void selectApplications(boolean contactless) {
		cardData = new HashMap<String, byte[]>();
		candidates = new ArrayList<byte[][]>();
		tvr = new byte[5];
		tsi = new byte[2];
		String pse = contactless ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01";
		byte[] fci = card == null ? null : send("00A40400", pse.getBytes());
		List<byte[][]> found = new ArrayList<byte[][]>();
		if (fci != null) {
			byte[] directory = contactless ? fci : send(String.format("00B201%02X", (cardData.get("88")[0] << 3) | 4));
			for (byte[] entry : CpuCard.all(directory == null ? new byte[0] : directory, "61")) {
				found.add(application(CpuCard.parse(entry), "4F"));
			}
		} else if (card != null) {
			for (byte[] aid : aids) {
				byte[] adf = send("00A40400", aid);
				if (adf != null) {
					found.add(application(CpuCard.parse(adf), "84"));
				}
			}
		}
		for (byte[][] app : found) {
			boolean supported = aids.isEmpty();
			for (byte[] t : aids) {
				supported |= app[0].length >= t.length && Arrays.equals(t, Arrays.copyOf(app[0], t.length));
			}
			if (supported) {
				candidates.add(app);
			}
		}
	}

	/** A directory entry or an application's FCI: its AID (under the tag given) and label. */
	private static byte[][] application(Map<String, byte[]> objects, String aidTag) {
		return new byte[][] { objects.get(aidTag), objects.containsKey("50") ? objects.get("50") : new byte[0] };
	}

	/** CandidateAppInfo: AID length and AID, label, preferred name, issuer code table flag. */
	private static byte[] candidateInfo(byte[][] c) {
		byte[] b = new byte[50];
		b[0] = (byte) c[0].length;
		System.arraycopy(c[0], 0, b, 1, c[0].length);
		System.arraycopy(c[1], 0, b, 17, Math.min(16, c[1].length));
		return b;
	}

	private void putCandidates(Parcel out) {
		out.writeInt(candidates.size());
		for (byte[][] c : candidates) {
			out.writeByteArray(candidateInfo(c));
		}
	}

	/** Final selection of candidate no. */
	private boolean finalSelect(int no) {
		return no >= 0 && no < candidates.size() && send("00A40400", candidates.get(no)[0]) != null;
	}

	/** Processing options, the records the AFL names and the check of the expiry date. */
	private boolean readApplication() {
		if (send("80A80000", CpuCard.tlv("83", dol(cardData.get("9F38")))) == null) {
			return false;
		}
		byte[] afl = cardData.get("94");
		for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
			for (int r = afl[i + 1]; r <= afl[i + 2]; r++) {
				if (send(String.format("00B2%02X%02X", r, afl[i] & 0xF8 | 4)) == null) {
					return false;
				}
			}
		}
		byte[] expiry = cardData.get("5F24");
		if (expiry != null && MasterCtlService.hex(expiry).compareTo(MasterCtlService.hex(value("9A"))) < 0) {
			tvr[1] |= 0x40;
		}
		tvr[0] |= (byte) 0x80;
		return true;
	}

	/** The card's first CVM rule: 1 online PIN, 2 offline PIN, 0 none to do here. */
	private int cardholderVerification() {
		tsi[0] |= 0x40;
		byte[] list = cardData.get("8E");
		int rule = list == null || list.length < 10 ? 0x1F : list[8] & 0x3F;
		cvmr = new byte[] { (byte) rule, list == null ? 0 : list[9], 0 };
		return rule == 0x02 ? 1 : rule == 0x01 ? 2 : 0;
	}

	/** The plaintext PIN block of VERIFY: 0x2N, the digits, padded with F. */
	private static byte[] plainPin(String pin) {
		return MasterCtlService.hex(String.format("2%X%-14s", pin.length(), pin).replace(' ', 'F'));
	}

	private byte[] value(String tag) {
		if (tag.equals("95")) {
			return tvr;
		} else if (tag.equals("9B")) {
			return tsi;
		} else if (tag.equals("9F34")) {
			return cvmr;
		} else if (tag.equals("9A") && !terminal.containsKey(tag)) {
			return MasterCtlService.hex(new SimpleDateFormat("yyMMdd").format(new Date()));
		} else if (tag.equals("9F37") && !terminal.containsKey(tag)) {
			byte[] r = new byte[4];
			new SecureRandom().nextBytes(r);
			terminal.put(tag, r);
		}
		return cardData.containsKey(tag) ? cardData.get(tag) : terminal.get(tag);
	}

	/** The terminal's values for a DOL, each right-aligned in its length. */
	private byte[] dol(byte[] dol) {
		byte[] out = new byte[0];
		for (Map.Entry<String, byte[]> e : CpuCard.dolValues(dol, new byte[1024]).entrySet()) {
			byte[] v = value(e.getKey());
			byte[] field = e.getValue();
			if (v != null) {
				int n = Math.min(v.length, field.length);
				System.arraycopy(v, v.length - n, field, field.length - n, n);
			}
			out = CpuCard.concat(out, field);
		}
		return out;
	}

	/** GENERATE AC of the type asked for (0x40 TC, 0x80 ARQC, 0x00 AAC); the card's answer type. */
	private int generateAC(int type) {
		byte[] cdol = cardData.containsKey("8C") ? cardData.get("8C") : MasterCtlService.hex(CDOL);
		tsi[0] |= 0x20;
		if (send(String.format("80AE%02X00", type), dol(cdol)) == null) {
			return -1;
		}
		return cardData.get("9F27")[0] & 0xC0;
	}

	/** TransData: TVR, TSI, AC, CID flag and CID, issuer data, UN, ATC, AIP, CVM results, ARC, scripts. */
	private byte[] transData() {
		byte[] b = new byte[114];
		byte[] iad = cardData.containsKey("9F10") ? cardData.get("9F10") : new byte[0];
		int at = 0;
		for (byte[] part : new byte[][] { tvr, tsi, fixed(cardData.get("9F26"), 8),
				{ (byte) (cardData.containsKey("9F27") ? 1 : 0), cid() }, { (byte) iad.length }, fixed(iad, 32),
				fixed(value("9F37"), 4), fixed(cardData.get("9F36"), 2), fixed(cardData.get("82"), 2), cvmr, arc }) {
			System.arraycopy(part, 0, b, at, part.length);
			at += part.length;
		}
		return b;
	}

	private byte cid() {
		return cardData.containsKey("9F27") ? cardData.get("9F27")[0] : 0;
	}

	private static byte[] fixed(byte[] v, int len) {
		return Arrays.copyOf(v == null ? new byte[0] : v, len);
	}

	private static int aaResult(int cid) {
		return cid == 0x40 ? 0 : cid == 0x80 ? 2 : 1;
	}

	/** StartAppData: type, amount, other amount (ints at 4 and 8), date and time. */
	private void startData(byte[] b) {
		terminal.put("9C", new byte[] { b[0] });
		terminal.put("9F02", bcd(b[4] & 0xFF | (b[5] & 0xFF) << 8 | (b[6] & 0xFF) << 16 | b[7] << 24));
		terminal.put("9F03", bcd(b[8] & 0xFF | (b[9] & 0xFF) << 8 | (b[10] & 0xFF) << 16 | b[11] << 24));
		if (b[12] != 0) {
			terminal.put("9A", Arrays.copyOfRange(b, 12, 15));
			terminal.put("9F21", Arrays.copyOfRange(b, 15, 18));
		}
	}

	private static byte[] bcd(long amount) {
		return MasterCtlService.hex(String.format("%012d", amount));
	}

	private void level2(String pkg, int op, Parcel in, Parcel out) {
		int status = 0;
		switch (op) {
		case 1:
			byte[] fix = in.createByteArray();
			terminal.put("9F01", Arrays.copyOfRange(fix, 0, 6));
			terminal.put("9F1A", Arrays.copyOfRange(fix, 6, 8));
			terminal.put("5F2A", Arrays.copyOfRange(fix, 8, 10));
			terminal.put("9F15", Arrays.copyOfRange(fix, 10, 12));
			break;
		case 2:
			byte[] app = in.createByteArray();
			String floor = new String(app, 270, 13, MasterCtlService.GBK).trim().replace("\0", "");
			terminal.put("9F1B", bcd(floor.isEmpty() ? 0 : Long.parseLong(floor)));
			break;
		case 3:
			int protocol = in.readInt();
			in.readInt();
			in.readInt();
			card = card(protocol == 1, in.dataAvail() > 0 ? MasterCtlService.gbk(in) : null);
			selectApplications(protocol == 1);
			out.writeInt(candidates.isEmpty() ? 64 : 0);
			putCandidates(out);
			return;
		case 43:
			// Candidates count from 1. A selected application leaves no list; one that fails is
			// dropped and the others are listed to choose again.
			int selNo = in.readInt() - 1;
			boolean selected = finalSelect(selNo);
			if (!selected && selNo >= 0 && selNo < candidates.size()) {
				candidates.remove(selNo);
			}
			out.writeInt(selected ? 0 : FAILED);
			if (selected) {
				out.writeInt(0);
			} else {
				putCandidates(out);
			}
			out.writeByteArray(cardData.containsKey("9F38") ? cardData.get("9F38") : new byte[0]);
			return;
		case 44:
			in.readInt();
			startData(in.createByteArray());
			MasterCtlService.put(out, readApplication() ? 0 : 73, 0);
			return;
		case 6:
			// The PAN, its sequence number and the expiry date, each after its length.
			byte[] appData = new byte[0];
			for (String t : new String[] { "5A", "5F34", "5F24" }) {
				byte[] v = cardData.containsKey(t) ? cardData.get(t) : new byte[0];
				appData = CpuCard.concat(appData, new byte[] { (byte) v.length }, v);
			}
			MasterCtlService.put(out, 0, appData);
			return;
		case 7:
			break;
		case 8:
			long floorLimit = Long.parseLong(MasterCtlService.hex(value("9F1B") == null ? new byte[1] : value("9F1B")));
			boolean over = Long.parseLong(MasterCtlService.hex(value("9F02"))) > floorLimit;
			tvr[3] |= over ? (byte) 0x80 : 0;
			tsi[0] |= 0x08;
			MasterCtlService.put(out, 0, over ? 1 : 0);
			return;
		case 9:
			MasterCtlService.put(out, 0, (tvr[1] & 0x40) != 0 ? 4 : 0);
			return;
		case 42:
			in.readInt();
			int entered = in.readInt();
			byte[] pins = in.dataAvail() > 0 ? in.createByteArray() : null;
			if (entered == 0) {
				cvm = cardholderVerification();
				status = cvm;
			} else if (cvm == 2 && pins != null) {
				status = send("00200080", plainPin(new String(pins, MasterCtlService.GBK).replace("\0", ""))) != null ? 0 : 85;
			}
			cvmr[2] = (byte) (status == 0 ? 2 : 1);
			MasterCtlService.put(out, status, new byte[0]);
			return;
		case 10:
			int asked = in.readInt() == 1 || tvr[0] != (byte) 0x80 || tvr[1] != 0 || tvr[3] != 0 ? 0x80 : 0x40;
			int cid = generateAC(asked);
			MasterCtlService.put(out, cid < 0 ? FAILED : aaResult(cid), transData());
			return;
		case 11:
			byte[] answer = in.createByteArray();
			Map<String, byte[]> issuer = CpuCard.parse(Arrays.copyOfRange(answer, 2, answer.length));
			arc = issuer.containsKey("8A") ? issuer.get("8A") : new byte[] { 'Z', '3' };
			boolean approved = answer[0] == 0 && Arrays.equals(arc, "00".getBytes());
			int second = generateAC(approved ? 0x40 : 0x00);
			MasterCtlService.put(out, second == 0x40 ? 0 : 1, transData());
			return;
		case 13:
			terminal.putAll(CpuCard.parse(in.createByteArray()));
			break;
		case 14:
		case 15:
			byte[] v = value(MasterCtlService.hex(in.createByteArray()));
			MasterCtlService.put(out, v == null ? NOSUCHDATA : 0, v == null ? new byte[0] : v);
			return;
		case 21:
			aids.clear();
			break;
		case 24:
			aids.add(in.createByteArray());
			break;
		case 25:
			status = aids.size();
			break;
		case 27:
			keys = 0;
			break;
		case 30:
			keys++;
			break;
		case 32:
			status = keys;
			break;
		case 36:
			MasterCtlService.put(out, 0, value("9F1E") == null ? new byte[0] : value("9F1E"));
			return;
		case 39:
			MasterCtlService.put(out, 0, new SecureRandom().nextInt());
			return;
		case 40:
			MasterCtlService.put(out, 0, transData());
			return;
		case 41:
			byte[] balance = card == null ? null : send("80CA9F79");
			MasterCtlService.put(out, balance == null ? FAILED : 0, balance == null ? new byte[0] : cardData.get("9F79"));
			return;
		case 45:
			byte[] tag = in.createByteArray();
			byte[] got = card == null ? null : send(String.format("80CA%04X", tag.length == 1 ? tag[0] & 0xFF : (tag[0] & 0xFF) << 8 | tag[1] & 0xFF));
			MasterCtlService.put(out, got == null ? FAILED : 0, got == null ? new byte[0] : got);
			return;
		case 46:
			byte[] tlvs = new byte[0];
			for (int n = in.readInt(); n > 0; n--) {
				String t = MasterCtlService.hex(in.createByteArray());
				if (value(t) != null) {
					tlvs = CpuCard.concat(tlvs, CpuCard.tlv(t, value(t)));
				}
			}
			MasterCtlService.put(out, 0, tlvs);
			return;
		case 51:
			MasterCtlService.put(out, 0, log.toString().getBytes(MasterCtlService.GBK));
			return;
		case 52:
			in.readInt();
			in.readInt();
			// Candidates count from 1; the log entry in the FCI gives the SFI and the number of records.
			int chosen = in.readInt() - 1;
			if (!finalSelect(chosen)) {
				out.writeInt(FAILED);
				return;
			}
			byte[] entry = cardData.get("9F4D");
			out.writeInt(0);
			out.writeInt(entry == null ? 0 : 1);
			if (entry != null) {
				// CardLogInfo: AID length and AID as in CandidateAppInfo, then SFI and number of records.
				out.writeByteArray(CpuCard.concat(Arrays.copyOf(candidateInfo(candidates.get(chosen)), 17), entry));
			}
			return;
		case 53:
			byte[] format = card == null ? null : send("80CA9F4F");
			MasterCtlService.put(out, format == null ? FAILED : 0, format == null ? new byte[0] : cardData.get("9F4F"));
			return;
		case 54:
			int record = in.readInt();
			byte[] logRecord = card == null ? null : exchange(String.format("00B2%02X%02X", record, in.readInt() << 3 | 4));
			MasterCtlService.put(out, logRecord == null ? FAILED : 0, logRecord == null ? new byte[0] : logRecord);
			return;
		case 12:
		case 37:
		case 38:
		case 49:
			break;
		case 0xFF01:
		case 0xFF03:
			startQuickPass(pkg, op == 0xFF03, in);
			break;
		case 0xFF02:
			status = qpboc != null ? 1 : 0;
			qpboc = null;
			break;
		default:
			status = FAILED;
		}
		out.writeInt(status);
	}

	/**
	 * The quick contactless transaction: reads what it needs of QPBOCData (amount, terminal data,
	 * capabilities, reader) and runs once the card is in the field; until then abort cancels it.
	 */
	private void startQuickPass(String pkg, boolean v2, Parcel in) {
		in.createByteArray();
		int txnType = in.readInt();
		in.readInt();
		in.readInt();
		byte[] fix = in.createByteArray();
		terminal.put("9F1A", Arrays.copyOfRange(fix, 6, 8));
		terminal.put("5F2A", Arrays.copyOfRange(fix, 8, 10));
		for (int list = 0; list < 2; list++) {
			for (int n = in.readInt(); n > 0; n--) {
				in.createByteArray();
			}
		}
		terminal.put("9F02", v2 ? MasterCtlService.hex(new String(in.createByteArray(), MasterCtlService.GBK)) : bcd(in.readInt()));
		terminal.put("9F03", new byte[6]);
		terminal.put("9C", new byte[] { (byte) (txnType == 2 ? 0x31 : 0) });
		in.readInt();
		in.createByteArray();
		in.createByteArray();
		in.createByteArray();
		in.readInt();
		in.readInt();
		in.readInt();
		terminal.put("9F66", MasterCtlService.hex("28000000"));
		byte[] termCap = in.createByteArray();
		String device = MasterCtlService.gbk(in);
		qpbocClient = pkg;
		qpboc = new Object[] { termCap, device };
		if (service.contactless.kind != null) {
			quickPass();
		}
	}

	private void quickPass() {
		byte[] termCap = (byte[]) qpboc[0];
		String device = (String) qpboc[1];
		qpboc = null;
		card = service.contactless.cpu;
		if (card == null) {
			service.fire(qpbocClient, 0x601, 1, 2, 0xFF01, 0, device);
			return;
		}
		selectApplications(true);
		if (candidates.isEmpty() || !finalSelect(0) || !readApplication()) {
			service.fire(qpbocClient, 0x601, 1, candidates.isEmpty() ? 4 : 7, candidates.isEmpty() ? 0xFF03 : 0xFF0B, 3, device);
			return;
		}
		int cid = cid() & 0xC0;
		byte[] balance = send("80CA9F79") != null ? cardData.get("9F79") : null;
		String track2 = MasterCtlService.hex(cardData.containsKey("57") ? cardData.get("57") : new byte[0]);
		service.fire(qpbocClient, 0x601, 2, cid == 0x40 ? 97 : cid == 0x80 ? 98 : 96,
				(int) (System.currentTimeMillis() / 1000), 0, digits(cardData.get("5A")), digits(cardData.get("5F34")),
				digits(cardData.get("5F24")), track2.replace('D', '=').replaceAll("F+$", ""),
				balance == null ? "" : MasterCtlService.hex(balance), candidateInfo(candidates.get(0)), termCap, device);
	}

	private static String digits(byte[] b) {
		return b == null ? "" : MasterCtlService.hex(b).replaceAll("F+$", "");
	}

	/**
	 * EMVL2Process: ACT starts a run on the reader named (or waits for the card), NEXT goes on to
	 * the step after the one last reported, STOP ends the run.
	 */
	private void process(String pkg, int op, Parcel in, Parcel out) {
		switch (op) {
		case 5:
			int option = in.readInt();
			byte[] aid = in.createByteArray();
			if (option == 1) {
				aids.add(aid);
			} else if (option == 2) {
				aids.removeIf(a -> Arrays.equals(a, aid));
			} else {
				aids.clear();
			}
			break;
		case 11:
		case 24:
			int signal = in.readInt();
			if (signal == 1) {
				processClient = pkg;
				step = 0;
				useDriver(in.readInt(), MasterCtlService.gbk(in));
			} else if (signal == 2) {
				next(in.dataAvail() > 0 ? in.createByteArray() : null);
			} else {
				step = 0;
			}
			break;
		case 12:
			MasterCtlService.put(out, 0, transData());
			return;
		case 13:
			MasterCtlService.put(out, 0, cardData.containsKey("9F79") ? cardData.get("9F79") : new byte[0]);
			return;
		case 14:
			in.readInt();
			in.readInt();
			byte[] answer = card == null ? null : card.apdu(in.createByteArray());
			MasterCtlService.put(out, answer == null ? FAILED : 0, answer == null ? new byte[0] : answer);
			return;
		case 18:
			in.readInt();
			terminal.put(MasterCtlService.hex(in.createByteArray()), in.createByteArray());
			break;
		case 19:
			in.readInt();
			terminal.putAll(CpuCard.parse(in.createByteArray()));
			break;
		case 20:
			byte[] v = value(MasterCtlService.hex(in.createByteArray()));
			MasterCtlService.put(out, v == null ? NOSUCHDATA : 0, v == null ? new byte[0] : v);
			return;
		case 21:
			MasterCtlService.put(out, 0, log.toString());
			return;
		case 22:
			useDriver(in.readInt(), MasterCtlService.gbk(in));
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			break;
		case 23:
			if (step == 11) {
				verifyOfflinePin();
			}
			break;
		default:
			out.writeInt(FAILED);
			return;
		}
		out.writeInt(0);
	}

	private void useDriver(int cardType, String device) {
		card = card(cardType == 1, device);
		if (card == null) {
			service.fire(processClient, 0x602, 1, 0);
			return;
		}
		selectApplications(cardType == 1);
		if (candidates.size() < 2) {
			finalSelection(0);
			return;
		}
		// Application selection: not EMV only, the candidates, their AIDs as 4F objects.
		step = 2;
		List<Object> fields = new ArrayList<Object>(Arrays.asList(2, 0, candidates.size()));
		byte[] aidList = new byte[0];
		for (byte[][] c : candidates) {
			fields.add(candidateInfo(c));
			aidList = CpuCard.concat(aidList, CpuCard.tlv("4F", c[0]));
		}
		fields.add(aidList);
		service.fire(processClient, 0x602, fields.toArray());
	}

	private void finalSelection(int no) {
		if (!finalSelect(no)) {
			end(NOAPP);
			return;
		}
		step = 3;
		service.fire(processClient, 0x602, 3, cardData.get("6F"));
	}

	/**
	 * After application selection (the answer's first byte is the index chosen) the final
	 * selection, after that the records, then cardholder verification, action analysis, the end.
	 */
	private void next(byte[] answer) {
		if (step == 2) {
			finalSelection(answer == null || answer.length == 0 ? 0 : answer[0]);
		} else if (step == 3) {
			if (!readApplication()) {
				end(FAILED);
				return;
			}
			step = 4;
			service.fire(processClient, 0x602, 4, CpuCard.tlv("70", cardData.get("70")));
		} else if (step == 4) {
			cvm = cardholderVerification();
			if (cvm == 2) {
				askOfflinePin();
			} else {
				verified();
			}
		} else if (step == 5) {
			int cid = generateAC(0x80);
			if (cid == 0x80) {
				step = 6;
				service.fire(processClient, 0x602, 6, transData());
			} else {
				end(cid < 0 ? FAILED : 0);
			}
		} else if (step == 6) {
			Map<String, byte[]> issuer = CpuCard.parse(answer == null ? new byte[0] : answer);
			arc = issuer.containsKey("8A") ? issuer.get("8A") : new byte[] { 'Z', '3' };
			int cid = generateAC(Arrays.equals(arc, "00".getBytes()) ? 0x40 : 0x00);
			end(cid < 0 ? FAILED : 0);
		}
	}

	/** Offline PIN event: the CVM code, the PIN tries left, no key for a plaintext PIN. */
	private void askOfflinePin() {
		step = 11;
		service.fire(processClient, 0x602, 11, (int) cvmr[0], send("80CA9F17") != null ? cardData.get("9F17") : new byte[0],
				new byte[0]);
	}

	/**
	 * The client's answer ends the PIN entry: the PIN typed at the pinpad goes to the card, and a
	 * wrong one is asked for again while tries are left.
	 */
	private void verifyOfflinePin() {
		String pin = PinpadDevice.takeOfflinePin();
		boolean entered = pin != null && !pin.isEmpty();
		boolean right = entered && send("00200080", plainPin(pin)) != null;
		if (entered && !right && send("80CA9F17") != null && cardData.get("9F17")[0] > 0) {
			askOfflinePin();
			return;
		}
		cvmr[2] = (byte) (right ? 2 : 1);
		// TVR: verification failed, with the PIN try limit exceeded or no PIN entered.
		tvr[2] |= right ? 0 : entered ? 0xA0 : 0x88;
		verified();
	}

	private void verified() {
		step = 5;
		service.fire(processClient, 0x602, 5, cvmr);
	}

	private void end(int result) {
		step = 0;
		service.fire(processClient, 0x602, 8, result, transData());
	}
}
