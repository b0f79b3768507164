package com.landicorp.host;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the smaller devices behind the device service: the
 * magnetic stripe reader (requests 1 and 2, event 0x101; input "track1" to "track3"), the cash
 * box (1025, 1026), the inner barcode scanner (1537 to 1539, event 0x501; input "barcode"), the
 * resident ID card reader (1793 to 1805, event 0x701; input "idcard", the fields name, sex code,
 * nation code, birthday, address, number, department, start and end date joined by '|', and
 * "idcard.photo" in hex; it keeps no control version or data), the customer LED display (3587
 * to 3592: two lines of 8 digits, the amount and balance lights), the sign panel (4097 to 4107,
 * event 0x901; input "sign", the signature data in hex; its pictures are coded by JBigKit, and the
 * resize for stylus printers, 4107, is refused) and the Wi-Fi dock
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
			signImage(code, in, out);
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

	/**
	 * 4104 a 1-bit BMP (type 0) or a binary PBM (type 1) to JBIG; 4105 JBIG to the BMP or PBM of the
	 * type asked; 4106 JBIG to the BMP that the printer's printImage reads. The BMPs given back are
	 * ShadowJBigUtil's, black on white.
	 */
	private static void signImage(int code, Parcel in, Parcel out) {
		byte[] data = in.createByteArray();
		byte[] image = code == 4105 || code == 4106 ? JBigKit.decode(data) : null;
		Matcher pbm = Pattern.compile("P4\\s+(\\d+)\\s+(\\d+)\\s").matcher(new String(data, StandardCharsets.ISO_8859_1));
		if (code == 4104 && pbm.lookingAt()) {
			int w = Integer.parseInt(pbm.group(1)), h = Integer.parseInt(pbm.group(2));
			MasterCtlService.put(out, 0, 1, JBigKit.encode(Arrays.copyOfRange(data, pbm.end(), data.length), w, h));
		} else if (code == 4104 && data.length > 62 && data[0] == 'B' && data[1] == 'M' && data[28] == 1) {
			ByteBuffer bmp = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int w = bmp.getInt(18), h = bmp.getInt(22), row = (w + 7) / 8, stride = (w + 31) / 32 * 4;
			// Rows lie bottom-up; a dark palette entry 0 means that bit 0 is black, as PrintableImage
			// reads it.
			int invert = data[54] == (byte) 0xFF ? 0 : 0xFF;
			byte[] plane = new byte[row * h];
			for (int i = 0; i < plane.length; i++) {
				plane[i] = (byte) (data[bmp.getInt(10) + (h - 1 - i / row) * stride + i % row] ^ invert);
			}
			MasterCtlService.put(out, 0, 0, JBigKit.encode(plane, w, h));
		} else if (image != null) {
			ByteBuffer size = ByteBuffer.wrap(image);
			byte[] head = String.format("P4\n%d %d\n", size.getInt(0), size.getInt(4)).getBytes(StandardCharsets.US_ASCII);
			MasterCtlService.put(out, 0, code == 4105 && in.readInt() == 1
					? CpuCard.concat(head, Arrays.copyOfRange(image, 8, image.length)) : ShadowJBigUtil.jbgDecompressReverse(data));
		} else {
			out.writeInt(code == 4107 ? EM_ERROR : ERRPARAM);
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
