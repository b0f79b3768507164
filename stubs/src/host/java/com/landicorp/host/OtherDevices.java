package com.landicorp.host;

import android.os.Parcel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the smaller devices behind the device service (notes/survey-eptapi.md §2.4): the
 * magnetic stripe reader (requests 1 and 2, event 0x101; input "track1" to "track3"), the cash
 * box (1025, 1026), the inner barcode scanner (1537 to 1539, event 0x501; input "barcode"), the
 * resident ID card reader (1793 to 1805, event 0x701; input "idcard", the fields name, sex code,
 * nation code, birthday, address, number, department, start and end date joined by '|', and
 * "idcard.photo" in hex; it keeps no control version or data), the customer LED display (3587
 * to 3592: two lines of 8 digits, the amount and balance lights), the sign panel (4097 to 4107,
 * event 0x901; input "sign", the signature data in hex; it has no JBIG codec) and the Wi-Fi dock
 * (5120, event 0xB21; input "dock", the name of the dock in reach).
 */
class OtherDevices {
	private static final int LINES = 2, DIGITS = 8, ERRPARAM = 0x8B, OVERFLOW = 17, EM_ERROR = 1,
			DEVICE_DISABLE = 141;

	private final MasterCtlService service;
	private boolean keyLocked;
	final String[] display = { "", "" };
	private final Map<Integer, Integer> lights = new HashMap<Integer, Integer>();
	private final Set<String> signPanels = new HashSet<String>();
	private final Map<Integer, Integer> signParams = new HashMap<Integer, Integer>();
	private byte[] signature;
	private int signSeq;
	private boolean paired;

	OtherDevices(MasterCtlService service) {
		this.service = service;
	}

	boolean request(String pkg, int code, Parcel in, Parcel out) {
		if (code == 1) {
			Object[] tracks = { 0, 0, "", 0, "", 0, "" };
			for (int i = 0; i < 3; i++) {
				String track = service.input("track" + (i + 1));
				if (track != null) {
					tracks[1 + 2 * i] = 1;
					tracks[2 + 2 * i] = track;
				}
			}
			if (tracks[1].equals(1) || tracks[3].equals(1) || tracks[5].equals(1)) {
				service.fire(pkg, 0x101, tracks);
			}
		} else if (code == 1025) {
			out.writeInt(keyLocked ? 1 : 0);
		} else if (code == 1026) {
			keyLocked = in.readInt() == 1;
			out.writeInt(0);
		} else if (code == 1537) {
			String barcode = service.input("barcode");
			service.fire(pkg, 0x501, barcode != null ? new Object[] { 0, barcode.getBytes(MasterCtlService.GBK) } : new Object[] { 3 });
		} else if (code == 1538 || code == 1539) {
			out.writeInt(0);
		} else if (code >= 1793 && code <= 1805) {
			idCard(pkg, code, in, out);
		} else if (code >= 3587 && code <= 3592) {
			digled(code, in, out);
		} else if (code >= 4097 && code <= 4107) {
			signPanel(pkg, code, in, out);
		} else if (code == 5120) {
			dock(pkg, in, out);
		} else {
			return code == 2;
		}
		return true;
	}

	/** Text of fixed widths in UTF-16LE, 256 bytes, then the photo, each length in two bytes. */
	private byte[] idCardData() {
		String[] f = service.input("idcard").split("\\|");
		int[] widths = { 15, 1, 2, 8, 35, 18, 15, 8, 26 };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < widths.length; i++) {
			text.append(String.format("%-" + widths[i] + "s", i < f.length ? f[i] : ""));
		}
		byte[] t = text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
		byte[] photo = MasterCtlService.hex(service.input("idcard.photo") == null ? "" : service.input("idcard.photo"));
		return CpuCard.concat(new byte[] { (byte) (t.length >> 8), (byte) t.length, (byte) (photo.length >> 8),
				(byte) photo.length }, t, photo);
	}

	private void idCard(String pkg, int code, Parcel in, Parcel out) {
		String dev = MasterCtlService.gbk(in);
		boolean card = service.input("idcard") != null;
		String number = card ? service.input("idcard").split("\\|")[5] : "";
		if (code == 1793) {
			if (card) {
				service.fire(pkg, 0x701, dev, 0, number.getBytes(MasterCtlService.GBK));
			}
		} else if (code == 1794) {
			MasterCtlService.put(out, card ? new Object[] { 0, idCardData() } : new Object[] { 161 });
		} else if (code == 1805) {
			// The photo is kept decoded on this card, so converting it gives it back as it is.
			MasterCtlService.put(out, 0, in.createByteArray());
		} else if (code == 1802) {
			MasterCtlService.put(out, card ? new Object[] { 0, number.getBytes(MasterCtlService.GBK) } : new Object[] { 161 });
		} else if (code == 1800 || code == 1801) {
			out.writeInt(ERRPARAM);
		} else {
			out.writeInt(0);
		}
	}

	private void digled(int code, Parcel in, Parcel out) {
		if (code == 3590) {
			lights.put(in.readInt(), in.readInt());
			out.writeInt(0);
			return;
		} else if (code == 3591) {
			Integer state = lights.get(in.readInt());
			MasterCtlService.put(out, 0, state == null ? 0 : state);
			return;
		} else if (code == 3592) {
			int item = in.readInt();
			in.readInt();
			int count = in.readInt();
			int[] values = item == 1 ? new int[] { LINES } : item == 2 ? new int[] { 2 } : item == 3 ? new int[] { DIGITS }
					: Arrays.copyOf(new int[] { 1, 2 }, count);
			MasterCtlService.put(out, 0, values.length);
			for (int v : values) {
				out.writeInt(v);
			}
			return;
		}
		int line = in.readInt();
		if (line < 1 || line > LINES) {
			out.writeInt(ERRPARAM);
			return;
		}
		String text = "";
		if (code != 3589) {
			int align = in.readInt();
			if (code == 3587) {
				String format = MasterCtlService.gbk(in);
				try {
					text = String.format(Locale.ROOT, format, in.readFloat());
				} catch (IllegalFormatException e) {
					out.writeInt(ERRPARAM);
					return;
				}
			} else {
				StringBuilder seg = new StringBuilder();
				for (int n = in.readInt(); n > 0; n--) {
					seg.append(String.format("[%02X]", in.readInt()));
				}
				text = seg.toString();
			}
			if (code == 3587 && text.replace(".", "").length() > DIGITS) {
				out.writeInt(OVERFLOW);
				return;
			}
			text = String.format((align & 0x0F) == 1 ? "%-" + DIGITS + "s" : "%" + DIGITS + "s", text);
		}
		display[line - 1] = text;
		out.writeInt(0);
	}

	private void signPanel(String pkg, int code, Parcel in, Parcel out) {
		if (code >= 4104) {
			out.writeInt(EM_ERROR);
			return;
		}
		String dev = MasterCtlService.gbk(in);
		if (code == 4097) {
			signPanels.add(dev);
			out.writeInt(0);
		} else if (code == 4098) {
			signPanels.remove(dev);
		} else if (code == 4099) {
			if (!signPanels.contains(dev)) {
				service.fire(pkg, 0x901, DEVICE_DISABLE, dev);
				return;
			}
			signature = MasterCtlService.hex(service.input("sign"));
			service.fire(pkg, 0x901, 0, dev, 1, signature != null ? 0 : 138);
		} else if (code == 4101) {
			signParams.put(in.readInt(), in.readInt());
			out.writeInt(0);
		} else if (code == 4102) {
			Integer value = signParams.get(in.readInt());
			MasterCtlService.put(out, 0, value == null ? 0 : value);
		} else if (code == 4103) {
			MasterCtlService.put(out, signature != null ? new Object[] { 0, ++signSeq, signature } : new Object[] { EM_ERROR });
		}
	}

	/** Commands 3 pair, 4 add a network, 5 open the pairing screen, to the dock named. */
	private void dock(String pkg, Parcel in, Parcel out) {
		int cmd = in.readInt();
		boolean inReach = MasterCtlService.gbk(in).equals(service.input("dock"));
		if (cmd == 3) {
			paired = inReach;
			service.fire(pkg, 0xB21, paired ? 0 : 1);
		} else if (cmd == 4) {
			out.writeInt(paired && inReach ? 0 : 1);
		} else {
			out.writeInt(inReach ? 0 : 1);
		}
	}
}
