/*
 * Routes requests by code range to the RF, NFC and FeliCa handlers, which share one card built
 * from the input: its kind, UID and blocks, whether it is active, the sector last authenticated
 * and the Mifare value register. Commands for a CPU card go to its CpuCard, while the other kinds
 * read and write the blocks array here.
 */
package com.landicorp.host;

import android.os.Parcel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the terminal's contactless readers behind the device service: the RF card reader
 * with its CPU and Mifare commands (requests 513 to 528, events 0x301, 0x302, 771), the NFC reader
 * (3841 to 3848, event 0x801) and the FeliCa reader (4353 to 4363, events 2561 to 2563).
 * One card lies in the field, the one the input gives: "rf" is its
 * kind (PRO or CPU for a CPU card, S50 or S70 for Mifare, FELICA), "rf.uid" its UID (the IDm of
 * a FeliCa card) and "rf.data" its content: data objects for a CPU card (see CpuCard), blocks of
 * 16 bytes in hex for the others, Mifare sector trailers holding keys A and B; "rf.log" the log
 * records of a CPU card.
 */
class ContactlessReaders {
	private static final int NOTAGERR = 2, AUTHERR = 4, NOTAUTHERR = 8, PROTERR = 0xA3, CARDNOACT = 0xB3,
			DEVICE_DISABLE = 0x8D, FELICA_TYPE = 0x10;
	private static final String[] KINDS = { "S50", "S70", "PRO", "", "", "CPU" };

	private final MasterCtlService service;
	final String kind;
	private final byte[] uid;
	final CpuCard cpu;
	private final byte[] blocks;
	private final Set<String> opened = new HashSet<String>();
	private boolean active;
	private int authSector = -1;
	private byte[] register;

	ContactlessReaders(MasterCtlService service) {
		this.service = service;
		kind = service.input("rf");
		uid = MasterCtlService.hex(service.input("rf.uid"));
		String data = service.input("rf.data");
		cpu = "PRO".equals(kind) || "CPU".equals(kind) ? new CpuCard(service.input("rf.uid"), data, null, service.input("rf.log")) : null;
		int size = "S70".equals(kind) ? 4096 : 1024;
		blocks = Arrays.copyOf(MasterCtlService.hex(data == null ? "" : data), Math.max(size, data == null ? 0 : data.length() / 2));
		int sectors = "S50".equals(kind) ? 16 : "S70".equals(kind) ? 40 : 0;
		for (int s = 0; s < sectors; s++) {
			int t = trailer(s);
			if (Arrays.equals(Arrays.copyOfRange(blocks, t * 16, t * 16 + 16), new byte[16])) {
				System.arraycopy(MasterCtlService.hex("FFFFFFFFFFFFFF078069FFFFFFFFFFFF"), 0, blocks, t * 16, 16);
			}
		}
	}

	private int type() {
		return Arrays.asList(KINDS).indexOf(kind);
	}

	/** ATQA, then each 4 bytes of the UID with their BCC and the SAK. */
	private byte[] activation() {
		byte[] out = new byte[] { 0, (byte) (type() == 1 ? 2 : 4) };
		for (int i = 0; i < uid.length; i += 4) {
			byte[] part = Arrays.copyOfRange(uid, i, Math.min(i + 4, uid.length));
			byte bcc = 0;
			for (byte b : part) {
				bcc ^= b;
			}
			out = CpuCard.concat(out, part, new byte[] { bcc, (byte) (cpu != null ? 0x20 : type() == 1 ? 0x18 : 0x08) });
		}
		return out;
	}

	private boolean activate(String driver) {
		active = kind != null && (driver.equals(kind) || cpu != null && (driver.equals("PRO") || driver.equals("CPU")));
		return active;
	}

	boolean request(String pkg, int code, Parcel in, Parcel out) {
		if (code >= 513 && code <= 528) {
			rf(pkg, code, in, out);
		} else if (code >= 3841 && code <= 3848) {
			nfc(pkg, code, in, out);
		} else if (code >= 4353 && code <= 4363) {
			felica(pkg, code, in, out);
		} else {
			return false;
		}
		return true;
	}

	private void rf(String pkg, int code, Parcel in, Parcel out) {
		switch (code) {
		case 513:
			String dev = MasterCtlService.gbk(in);
			if (type() < 0) {
				return;
			}
			Object[] event = { 0, type(), dev };
			for (int n = in.dataAvail() > 0 ? in.readInt() : 0; n > 0; n--) {
				int cardType = in.readInt(), driver = in.readInt();
				if (cardType == type()) {
					boolean ok = activate(KINDS[driver]);
					event = new Object[] { 0, type(), dev, ok ? 0 : PROTERR, type(), ok ? activation() : new byte[0] };
				}
			}
			service.fire(pkg, 0x301, event);
			break;
		case 515:
			out.writeInt(type() >= 0 ? 1 : 0);
			break;
		case 516:
			active = false;
			authSector = -1;
			break;
		case 517:
		case 528:
			boolean ok = activate(MasterCtlService.gbk(in));
			Object[] result = { ok ? 0 : PROTERR, ok ? activation() : null };
			if (code == 528) {
				MasterCtlService.put(out, result);
			} else if (ok) {
				service.fire(pkg, 0x302, result[0], result[1], MasterCtlService.gbk(in));
			} else {
				service.fire(pkg, 0x302, result[0], MasterCtlService.gbk(in));
			}
			break;
		case 518:
			String port = MasterCtlService.gbk(in);
			byte[] apdu = in.createByteArray();
			if (active && cpu != null) {
				service.fire(pkg, 771, port, 0, cpu.apdu(apdu));
			} else {
				service.fire(pkg, 771, port, CARDNOACT);
			}
			break;
		case 514:
		case 526:
		case 527:
			out.writeInt(0);
			break;
		default:
			mifare(code, in, out);
		}
	}

	private static int sector(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	private static int trailer(int sector) {
		return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
	}

	/** Authentication by key A or B of a sector, block reads and writes, and value blocks. */
	private void mifare(int code, Parcel in, Parcel out) {
		if (!active || cpu != null) {
			out.writeInt(CARDNOACT);
			return;
		}
		if (code == 519) {
			boolean bySector = in.readInt() == 1;
			int addr = in.readInt();
			int sector = bySector ? addr : sector(addr);
			int keyOffset = trailer(sector) * 16 + (in.readInt() == 1 ? 0 : 10);
			// A match with the trailer's key allows every operation on the sector here, because
			// access bits are never checked, unlike a real Mifare Classic card, which limits reads
			// and writes by them.
			boolean ok = Arrays.equals(in.createByteArray(), Arrays.copyOfRange(blocks, keyOffset, keyOffset + 6));
			authSector = ok ? sector : -1;
			out.writeInt(ok ? 0 : AUTHERR);
			return;
		}
		int block = in.readInt();
		if (sector(block) != authSector) {
			out.writeInt(NOTAUTHERR);
		} else if (code == 520) {
			// Reading a trailer returns key A as stored, where a real Mifare Classic card returns
			// zeros in its place.
			MasterCtlService.put(out, 0, Arrays.copyOfRange(blocks, block * 16, block * 16 + 16));
		} else if (code == 521) {
			System.arraycopy(in.createByteArray(), 0, blocks, block * 16, 16);
			out.writeInt(0);
		} else if (code == 522) {
			register = Arrays.copyOfRange(blocks, block * 16, block * 16 + 16);
			out.writeInt(0);
		} else if (code == 523) {
			System.arraycopy(register, 0, blocks, block * 16, 16);
			out.writeInt(0);
		} else {
			int delta = code == 524 ? in.readInt() : -in.readInt();
			int v = (blocks[block * 16] & 0xFF) | (blocks[block * 16 + 1] & 0xFF) << 8
					| (blocks[block * 16 + 2] & 0xFF) << 16 | blocks[block * 16 + 3] << 24;
			// The block and the register both change at once here, whereas a real Mifare Classic
			// card only fills its transfer buffer on increment or decrement and changes the block
			// on transfer.
			v += delta;
			for (int i = 0; i < 4; i++) {
				byte b = (byte) (v >> (8 * i));
				blocks[block * 16 + i] = blocks[block * 16 + 8 + i] = b;
				blocks[block * 16 + 4 + i] = (byte) ~b;
			}
			register = Arrays.copyOfRange(blocks, block * 16, block * 16 + 16);
			out.writeInt(0);
		}
	}

	private void nfc(String pkg, int code, Parcel in, Parcel out) {
		String dev = MasterCtlService.gbk(in);
		if (code == 3841) {
			opened.add(dev);
			out.writeInt(0);
		} else if (code == 3842) {
			opened.remove(dev);
		} else if (!opened.contains(dev)) {
			if (code == 3844) {
				service.fire(pkg, 0x801, DEVICE_DISABLE);
			} else if (code != 3845) {
				out.writeInt(DEVICE_DISABLE);
			}
		} else if (code == 3844) {
			if (uid != null) {
				active = true;
				service.fire(pkg, 0x801, 0, dev);
			}
		} else if (code == 3846) {
			byte[] cmd = in.createByteArray();
			if (cpu != null && active) {
				MasterCtlService.put(out, 0, cpu.apdu(cmd));
			} else {
				out.writeInt(CARDNOACT);
			}
		} else if (code == 3847) {
			if (active) {
				MasterCtlService.put(out, 0, uid);
			} else {
				out.writeInt(NOTAGERR);
			}
		} else if (code != 3845) {
			out.writeInt(0);
		}
	}

	/** FeliCa polling and activation, and its commands: polling, read and write without encryption. */
	private void felica(String pkg, int code, Parcel in, Parcel out) {
		String dev = MasterCtlService.gbk(in);
		boolean card = "FELICA".equals(kind) || type() >= 0;
		int type = "FELICA".equals(kind) ? FELICA_TYPE : type();
		Object[] result;
		switch (code) {
		case 4355:
		case 4356:
			in.readInt();
			result = card ? new Object[] { 0, type } : new Object[] { NOTAGERR };
			break;
		case 4357:
		case 4358:
			in.readInt();
			active = card;
			result = card ? new Object[] { 0, uid } : new Object[] { NOTAGERR };
			break;
		case 4359:
		case 4360:
			in.readInt();
			byte[] command = in.createByteArray();
			byte[] response = !active ? null : cpu != null ? cpu.apdu(command) : felicaCommand(command);
			result = response != null ? new Object[] { 0, response } : new Object[] { active ? 1 : CARDNOACT };
			break;
		default:
			result = new Object[] { 0 };
			if (code == 4363) {
				active = false;
			}
		}
		if (code == 4356 || code == 4358 || code == 4360) {
			Object[] event = Arrays.copyOf(result, result.length + 1);
			event[result.length] = dev;
			service.fire(pkg, code == 4356 ? 2561 : code == 4358 ? 2562 : 2563, result.length > 1 ? event : result);
		} else {
			MasterCtlService.put(out, result);
		}
	}

	/** Frames of length, command code, then the command; blocks are listed as 0x80 and number. */
	private byte[] felicaCommand(byte[] c) {
		int cmd = c[1];
		byte[] answer;
		if (cmd == 0x00) {
			// Any system code asked for gets this answer, and the PMm is all zeros rather than a
			// card's own.
			answer = CpuCard.concat(new byte[] { 0x01 }, uid, new byte[8]);
		} else if (cmd == 0x06 || cmd == 0x08) {
			int services = c[10];
			int at = 11 + 2 * services;
			int count = c[at++];
			byte[] data = new byte[0];
			for (int i = 0; i < count; i++) {
				int block = c[at + 2 * i + 1] & 0xFF;
				if (cmd == 0x06) {
					data = CpuCard.concat(data, Arrays.copyOfRange(blocks, block * 16, block * 16 + 16));
				} else {
					System.arraycopy(c, at + 2 * count + 16 * i, blocks, block * 16, 16);
				}
			}
			answer = CpuCard.concat(new byte[] { (byte) (cmd + 1) }, uid, new byte[2],
					cmd == 0x06 ? new byte[] { (byte) count } : null, data);
		} else {
			return null;
		}
		return CpuCard.concat(new byte[] { (byte) (answer.length + 1) }, answer);
	}
}
