package com.landicorp.host;

import android.os.Parcel;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the terminal's thermal printer behind the device service (requests 0x101 print and
 * 0x102 status, event 0x201). It renders the print command stream
 * into text lines on a 384-dot paper: text wraps by the width of the current font, barcodes and
 * images are drawn with one character per dot column (images two dot rows per line). Input
 * "paper=out" leaves it without paper.
 */
class StandInPrinter {
	private static final int WIDTH = 384;
	private static final int ERROR_PAPERENDED = 240;

	final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private final MasterCtlService service;
	/** ASCII size and scale, Hanzi size and scale, x space: the current format. */
	private int[] format = { 4, 1, 2, 1, 0 };
	private boolean autoTrunc;
	private StringBuilder line = new StringBuilder();
	private int lineDots;

	StandInPrinter(MasterCtlService service) {
		this.service = service;
	}

	private int status() {
		return "out".equals(service.input("paper")) ? ERROR_PAPERENDED : 0;
	}

	boolean request(String pkg, int code, Parcel in, Parcel out) {
		if (code == 0x102) {
			out.writeInt(status());
		} else if (code == 0x101) {
			int err = status();
			if (err == 0) {
				print(in);
			}
			service.fire(pkg, 0x201, err);
		} else {
			return false;
		}
		return true;
	}

	private synchronized void print(Parcel in) {
		in.readInt(); // mode
		while (in.dataAvail() > 0) {
			switch (in.readInt()) {
			case 1:
				setFormat(in.createByteArray());
				break;
			case 2:
				text(MasterCtlService.gbk(in));
				break;
			case 3:
				text(MasterCtlService.gbk(in) + "\n");
				break;
			case 4:
				int offset = in.readInt();
				newLineIfUsed();
				text(spaces(offset / charDots('a')) + MasterCtlService.gbk(in) + "\n");
				break;
			case 5:
				int[] saved = format.clone();
				setFormat(in.createByteArray());
				text(MasterCtlService.gbk(in));
				format = saved;
				break;
			case 6:
				in.readInt();
				int height = in.readInt();
				int halign = in.readInt();
				in.readInt();
				barcode(Math.max(halign, 0), height, MasterCtlService.gbk(in));
				break;
			case 7:
				image(in.readInt(), in.readInt(), in.readInt(), in.createByteArray());
				break;
			case 8:
				boolean byLine = in.readByte() == 1;
				boolean forward = in.readByte() == 1;
				int n = in.readInt();
				newLineIfUsed();
				for (int i = forward ? (byLine ? n : n / 24) : 0; i > 0; i--) {
					lines.add("");
				}
				break;
			case 9:
			case 0x15:
			case 0x16:
				in.readByte();
				break;
			case 0x10:
			case 0x12:
			case 0x17:
				in.readInt();
				break;
			case 0x11:
				autoTrunc = in.readByte() == 1;
				break;
			case 0x13:
				String text = MasterCtlService.gbk(in);
				boolean mid = in.readInt() == 1;
				newLineIfUsed();
				text((mid ? spaces((WIDTH - dots(text)) / 2 / charDots('a')) : "") + text + "\n");
				break;
			case 0x14:
				int align = in.readInt();
				String content = MasterCtlService.gbk(in);
				in.readInt();
				barcode(-align, in.readInt(), content);
				break;
			default:
				throw new IllegalArgumentException("unknown print command");
			}
		}
		newLineIfUsed();
	}

	/** Bytes of 0 leave that part of the format as it was; the picture scale is not used here. */
	private void setFormat(byte[] f) {
		for (int i = 0; i < 5; i++) {
			if (f[i] != 0) {
				format[i] = i == 4 && f[i] == -1 ? 0 : f[i] & 0xFF;
			}
		}
	}

	private int charDots(char c) {
		int[] widths = c < 0x80 ? new int[] { 0, 7, 7, 8, 12, 8, 12 } : new int[] { 0, 16, 24, 16, 24 };
		int[] scales = { 1, 1, 2, 2, 1, 2, 1, 2, 3, 3, 3 };
		int size = c < 0x80 ? format[0] : format[2];
		int scale = c < 0x80 ? format[1] : format[3];
		return widths[size] * scales[scale] + format[4];
	}

	private int dots(String text) {
		int d = 0;
		for (char c : text.toCharArray()) {
			d += charDots(c);
		}
		return d;
	}

	private void text(String text) {
		for (char c : text.toCharArray()) {
			if (c == '\n') {
				lines.add(line.toString());
				line = new StringBuilder();
				lineDots = 0;
			} else if (c >= ' ') {
				if (lineDots + charDots(c) > WIDTH) {
					if (autoTrunc) {
						continue;
					}
					text("\n");
				}
				line.append(c);
				lineDots += charDots(c);
			}
		}
	}

	private void newLineIfUsed() {
		if (line.length() > 0) {
			text("\n");
		}
	}

	/**
	 * Code 128 bars, one character a module, one line per 24 dots of height (48 by default). A
	 * negative position is an alignment: 0 left, -1 centre, -2 right.
	 */
	private void barcode(int position, int height, String content) {
		newLineIfUsed();
		BitMatrix bars = new Code128Writer().encode(content, com.google.zxing.BarcodeFormat.CODE_128, 0, 1);
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < bars.getWidth(); x++) {
			sb.append(bars.get(x, 0) ? '█' : ' ');
		}
		int free = WIDTH - sb.length();
		int left = position >= 0 ? position : position == -1 ? free / 2 : position == -2 ? free : 0;
		for (int i = Math.max(1, (height > 0 ? height : 48) / 24); i > 0; i--) {
			lines.add(spaces(left) + sb);
		}
	}

	/** Each byte holds a column of 8 dots, bit 0 the top one, band after band of 8 rows. */
	private void image(int left, int width, int height, byte[] data) {
		newLineIfUsed();
		for (int y = 0; y < height; y += 2) {
			StringBuilder sb = new StringBuilder(spaces(left));
			for (int x = 0; x < width; x++) {
				boolean top = dot(data, width, x, y);
				boolean bottom = y + 1 < height && dot(data, width, x, y + 1);
				sb.append(top ? (bottom ? '█' : '▀') : (bottom ? '▄' : ' '));
			}
			lines.add(sb.toString().replaceAll("\\s+$", ""));
		}
	}

	private static boolean dot(byte[] data, int width, int x, int y) {
		return (data[y / 8 * width + x] >> (y % 8) & 1) != 0;
	}

	private static String spaces(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
