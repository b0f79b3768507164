package com.landicorp.host;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * Stand-in for a CPU card in one of the terminal's readers (user card, PSAM, contactless card),
 * built from the data given: its ATR or UID, its data objects as BER-TLV hex (4F, the AID of its
 * one application, 50 its label, or one 61 template with 4F and 50 for each of several; 9F38 its
 * PDOL, 9F79 an electronic cash balance, 9F4D its log entry (SFI, number of records) and 9F4F its
 * log format, the rest go into its record), an offline PIN and the records of its transaction log
 * (hex, comma-separated, the latest first). It answers SELECT (by AID, PSE or PPSE), READ RECORD,
 * GET PROCESSING OPTIONS, GET DATA, VERIFY, GET CHALLENGE, GENERATE AC and EXTERNAL AUTHENTICATE.
 */
class CpuCard {
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final String PSE = "1PAY.SYS.DDF01";
	private static final String PPSE = "2PAY.SYS.DDF01";
	private static final String[] NOT_IN_RECORD = { "4F", "50", "9F38", "82", "94", "9F79", "9F36", "61", "87", "9F4D", "9F4F" };

	final byte[] atr;
	final Map<String, byte[]> data;
	/** The applications, as the values of their directory entries (61). */
	private final List<byte[]> apps;
	private final List<byte[]> log = new ArrayList<byte[]>();
	private final String pin;
	private int pinTries = 3;
	private int atc;
	private String selected;

	CpuCard(String atr, String tlv, String pin, String logRecords) {
		this.atr = MasterCtlService.hex(atr);
		byte[] objects = MasterCtlService.hex(tlv == null ? "" : tlv);
		this.data = parse(objects);
		this.pin = pin;
		apps = all(objects, "61");
		if (apps.isEmpty() && data.containsKey("4F")) {
			apps.add(concat(tlv("4F", data.get("4F")), tlv("50", label(data)), tlv("87", new byte[] { 1 })));
		}
		for (String record : logRecords == null ? new String[0] : logRecords.split(",")) {
			log.add(MasterCtlService.hex(record));
		}
	}

	private static byte[] label(Map<String, byte[]> objects) {
		return objects.containsKey("50") ? objects.get("50") : new byte[0];
	}

	private byte[] directory() {
		byte[] entries = new byte[0];
		for (byte[] app : apps) {
			entries = concat(entries, tlv("61", app));
		}
		return entries;
	}

	byte[] apdu(byte[] c) {
		int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
		byte[] body = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
		switch (ins) {
		case 0xA4:
			return select(new String(body, MasterCtlService.GBK), body);
		case 0xB2:
			return readRecord(p1, p2 >> 3);
		case 0xA8:
			return "APP".equals(selected) ? gpo(body) : sw(0x6985);
		case 0xCA:
			byte[] value = getData(String.format("%02X%02X", p1, p2).replaceFirst("^00", ""));
			return value == null ? sw(0x6A88) : ok(tlv(String.format("%02X%02X", p1, p2).replaceFirst("^00", ""), value));
		case 0x20:
			return verify(body);
		case 0x84:
			byte[] challenge = new byte[c[4] == 0 ? 8 : c[4]];
			new SecureRandom().nextBytes(challenge);
			return ok(challenge);
		case 0xAE:
			return "APP".equals(selected) ? ok(generateAC(p1 & 0xC0, body)) : sw(0x6985);
		case 0x82:
			return OK.clone();
		default:
			return sw(0x6D00);
		}
	}

	private byte[] select(String name, byte[] body) {
		if (name.equals(PSE) || name.equals(PPSE)) {
			selected = name;
			byte[] prop = name.equals(PSE) ? tlv("88", new byte[] { 2 }) : tlv("BF0C", directory());
			return ok(tlv("6F", tlv("84", body), tlv("A5", prop)));
		}
		for (byte[] app : apps) {
			Map<String, byte[]> entry = parse(app);
			byte[] aid = entry.get("4F");
			if (body.length > 0 && body.length <= aid.length && Arrays.equals(body, Arrays.copyOf(aid, body.length))) {
				selected = "APP";
				byte[] pdol = data.containsKey("9F38") ? tlv("9F38", data.get("9F38")) : new byte[0];
				byte[] logEntry = data.containsKey("9F4D") ? tlv("BF0C", tlv("9F4D", data.get("9F4D"))) : new byte[0];
				return ok(tlv("6F", tlv("84", aid), tlv("A5", tlv("50", label(entry)), tlv("87", new byte[] { 1 }), pdol, logEntry)));
			}
		}
		return sw(0x6A82);
	}

	/**
	 * The PSE directory is record 1 of SFI 2; the application's data is record 1 of SFI 1; the log
	 * records are in the SFI of the log entry.
	 */
	private byte[] readRecord(int record, int sfi) {
		if (PSE.equals(selected) && sfi == 2 && record == 1) {
			return ok(tlv("70", directory()));
		}
		byte[] logEntry = data.get("9F4D");
		if ("APP".equals(selected) && logEntry != null && sfi == logEntry[0] && record >= 1 && record <= log.size()) {
			return ok(log.get(record - 1));
		}
		if (!"APP".equals(selected) || sfi != 1 || record != 1) {
			return sw(0x6A83);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : data.entrySet()) {
			if (!Arrays.asList(NOT_IN_RECORD).contains(e.getKey())) {
				out.writeBytes(tlv(e.getKey(), e.getValue()));
			}
		}
		return ok(tlv("70", out.toByteArray()));
	}

	/**
	 * Format 2 answer with AIP and AFL. When the PDOL asks for the terminal transaction qualifiers
	 * (9F66) this is a quick transaction and the card decides at once: offline (TC) when the
	 * amount (9F02) is within its electronic cash balance, which it then spends, else online.
	 */
	private byte[] gpo(byte[] body) {
		byte[] aip = data.containsKey("82") ? data.get("82") : new byte[] { 0x7C, 0x00 };
		byte[] afl = data.containsKey("94") ? data.get("94") : new byte[] { 0x08, 0x01, 0x01, 0x00 };
		Map<String, byte[]> pdol = dolValues(data.get("9F38"), Arrays.copyOfRange(body, 2, body.length));
		if (!pdol.containsKey("9F66")) {
			return ok(tlv("77", tlv("82", aip), tlv("94", afl)));
		}
		long amount = Long.parseLong(MasterCtlService.hex(pdol.get("9F02")));
		long balance = data.containsKey("9F79") ? Long.parseLong(MasterCtlService.hex(data.get("9F79"))) : 0;
		int cid = amount <= balance ? 0x40 : 0x80;
		if (cid == 0x40) {
			data.put("9F79", MasterCtlService.hex(String.format("%012d", balance - amount)));
		}
		return ok(tlv("77", tlv("82", aip), tlv("94", afl), generateAC(cid, body)));
	}

	byte[] getData(String tag) {
		if (tag.equals("9F36")) {
			return new byte[] { (byte) (atc >> 8), (byte) atc };
		} else if (tag.equals("9F17")) {
			return new byte[] { (byte) pinTries };
		}
		return data.get(tag);
	}

	/** Plain-text PIN block: 0x2N, the digits, padded with F. */
	private byte[] verify(byte[] block) {
		if (pin == null) {
			return sw(0x6A81);
		} else if (pinTries == 0) {
			return sw(0x6983);
		}
		String digits = MasterCtlService.hex(block).substring(2, 2 + (block[0] & 0x0F));
		if (digits.equals(pin)) {
			pinTries = 3;
			return OK.clone();
		}
		pinTries--;
		return sw(0x63C0 | pinTries);
	}

	/** The cryptogram type asked for, with an AC computed over the ATC, the PAN and the data. */
	private byte[] generateAC(int cid, byte[] cdolData) {
		atc++;
		byte[] atcBytes = getData("9F36");
		byte[] ac;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(atcBytes);
			md.update(data.containsKey("5A") ? data.get("5A") : new byte[0]);
			ac = Arrays.copyOf(md.digest(cdolData), 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return concat(tlv("9F27", new byte[] { (byte) cid }), tlv("9F36", atcBytes), tlv("9F26", ac));
	}

	/** Splits DOL-ordered data by the tags and lengths of the DOL. */
	static Map<String, byte[]> dolValues(byte[] dol, byte[] values) {
		Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
		int v = 0;
		for (int i = 0; dol != null && i < dol.length; ) {
			int start = i;
			if ((dol[i++] & 0x1F) == 0x1F) {
				while ((dol[i++] & 0x80) != 0) {
				}
			}
			String tag = MasterCtlService.hex(Arrays.copyOfRange(dol, start, i));
			int len = dol[i++] & 0xFF;
			map.put(tag, Arrays.copyOfRange(values, v, Math.min(v + len, values.length)));
			v += len;
		}
		return map;
	}

	/** BER-TLV objects, with those inside constructed templates, in their order. */
	static Map<String, byte[]> parse(byte[] b) {
		Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
		walk(b, map::put);
		return map;
	}

	/** The values of every object with the tag, inside templates too, in their order. */
	static List<byte[]> all(byte[] b, String tag) {
		List<byte[]> values = new ArrayList<byte[]>();
		walk(b, (t, v) -> {
			if (t.equals(tag)) {
				values.add(v);
			}
		});
		return values;
	}

	private static void walk(byte[] b, BiConsumer<String, byte[]> found) {
		for (int i = 0; i < b.length; ) {
			// '00' bytes before, between and after objects are padding (EMV Book 3, annex B)
			if (b[i] == 0) {
				i++;
				continue;
			}
			int start = i;
			if ((b[i++] & 0x1F) == 0x1F) {
				while ((b[i++] & 0x80) != 0) {
				}
			}
			boolean constructed = (b[start] & 0x20) != 0;
			String tag = MasterCtlService.hex(Arrays.copyOfRange(b, start, i));
			int len = b[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) {
					len = len << 8 | (b[i++] & 0xFF);
				}
			}
			byte[] value = Arrays.copyOfRange(b, i, i + len);
			found.accept(tag, value);
			if (constructed) {
				walk(value, found);
			}
			i += len;
		}
	}

	static byte[] tlv(String tag, byte[]... parts) {
		byte[] value = concat(parts);
		byte[] len = value.length > 0xFF ? new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length }
				: value.length > 0x7F ? new byte[] { (byte) 0x81, (byte) value.length } : new byte[] { (byte) value.length };
		return concat(MasterCtlService.hex(tag), len, value);
	}

	static byte[] concat(byte[]... parts) {
		return BytesUtil.merage(parts);
	}

	private static byte[] ok(byte[] body) {
		return concat(body, OK);
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
