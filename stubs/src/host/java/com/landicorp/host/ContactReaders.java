package com.landicorp.host;

import android.os.Parcel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's contact card readers behind the device service: the IC card reader
 * and PSAM slots (requests 769 to 775, events 0x401, 1026, 1027) and the memory card commands of
 * SIM4442, SIM4428, AT1604 and AT1608 cards (0x311 to 0x361).
 * A slot holds the card the input gives under its port name: "&lt;PORT&gt;.atr" and
 * "&lt;PORT&gt;.data" make a CPU card (see CpuCard), "&lt;PORT&gt;=SIM4442" (or SIM4428, AT1604,
 * AT1608) with "&lt;PORT&gt;.memory" (hex) a memory card; "&lt;PORT&gt;.pin" is the PIN of
 * either (digits for a CPU card, hex for a memory card). Memory cards keep their memory, PIN
 * retry counters and protection. "&lt;PORT&gt;.log" holds the log records of a CPU card.
 */
class ContactReaders {
	private static final int NOPOWER = 227, NOCARD = 251, FAILED = 1, ERRPARAM = 0x8B, NOVERIFY = 0xE7,
			CHGDISABLE = 0x44;

	private final MasterCtlService service;
	private final Map<String, Object> cards = new HashMap<String, Object>();
	private final Map<String, Boolean> powered = new HashMap<String, Boolean>();

	ContactReaders(MasterCtlService service) {
		this.service = service;
	}

	/** The card in the slot named port, made from the input when first asked for. */
	Object card(String port) {
		if (!cards.containsKey(port)) {
			String type = service.input(port);
			if (service.input(port + ".atr") != null) {
				cards.put(port, new CpuCard(service.input(port + ".atr"), service.input(port + ".data"),
						service.input(port + ".pin"), service.input(port + ".log")));
			} else if (type != null) {
				cards.put(port, new MemoryCard(type, service.input(port + ".memory"), service.input(port + ".pin")));
			} else {
				cards.put(port, null);
			}
		}
		return cards.get(port);
	}

	boolean request(String pkg, int code, Parcel in, Parcel out) {
		if (code < 769 || code > 865) {
			return false;
		}
		String port = MasterCtlService.gbk(in);
		Object card = card(port);
		switch (code) {
		case 769:
			if (card != null) {
				service.fire(pkg, 0x401, 0);
			}
			return true;
		case 770:
			return true;
		case 771:
			out.writeInt(card != null ? 1 : 0);
			return true;
		case 772:
			powered.remove(port);
			return true;
		case 773:
			if (card instanceof CpuCard) {
				powered.put(port, true);
				service.fire(pkg, 1027, port, 0, 0, ((CpuCard) card).atr);
			} else {
				service.fire(pkg, 1027, port, card == null ? NOCARD : 162);
			}
			return true;
		case 774:
			out.writeInt(powered.remove(port) != null ? 0 : NOPOWER);
			return true;
		case 775:
			byte[] apdu = in.createByteArray();
			if (powered.containsKey(port)) {
				service.fire(pkg, 1026, port, 0, ((CpuCard) card).apdu(apdu));
			} else {
				service.fire(pkg, 1026, port, card == null ? NOCARD : NOPOWER);
			}
			return true;
		default:
			if (!(card instanceof MemoryCard)) {
				out.writeInt(NOCARD);
			} else {
				((MemoryCard) card).request(code, in, out);
			}
			return true;
		}
	}

	/**
	 * A memory card: its memory, the PIN (per key type on AT1604 and AT1608) with a retry counter,
	 * the write protection of SIM4442 and SIM4428 bytes, and the AT1608 user zone, fuse and
	 * authentication values.
	 */
	static class MemoryCard {
		private final String type;
		private final byte[] memory;
		private final boolean[] protect;
		private final Map<Integer, byte[]> pins = new HashMap<Integer, byte[]>();
		private final Map<Integer, Integer> tries = new HashMap<Integer, Integer>();
		private final int maxTries;
		private boolean verified, keyLocked;
		private int zone, accessStatus, fuse = 1, aac = 8;
		private byte[] nc = new byte[8], gc = new byte[8];

		MemoryCard(String type, String memory, String pin) {
			this.type = type;
			this.memory = MasterCtlService.hex(memory);
			this.protect = new boolean[this.memory.length];
			this.maxTries = type.equals("SIM4442") ? 3 : 8;
			for (int key = 0; key < 8; key++) {
				pins.put(key, MasterCtlService.hex(pin));
				tries.put(key, maxTries);
			}
		}

		void request(int code, Parcel in, Parcel out) {
			int base = code >= 0x350 ? 0x350 : code & 0xFF0;
			int op = code - base;
			// AT1604 sends the card type before the key type; AT1608 names the key with a flag.
			boolean keyed = base == 0x330 || base == 0x350;
			if (base == 0x350 && op >= 8) {
				at1608(op, in, out);
				return;
			}
			switch (op) {
			case 1:
				in.readInt();
				MasterCtlService.put(out, 0, Arrays.copyOf(memory, 4));
				break;
			case 2:
				verified = false;
				out.writeInt(0);
				break;
			case 3:
				verify(key(in, base), in.createByteArray(), out);
				break;
			case 4:
				int key = key(in, base);
				byte[] newPin = in.createByteArray();
				if (!verified) {
					out.writeInt(NOVERIFY);
				} else if (keyLocked) {
					out.writeInt(CHGDISABLE);
				} else {
					pins.put(key, newPin);
					out.writeInt(0);
				}
				break;
			case 5:
				MasterCtlService.put(out, 0, tries.get(key(in, base)));
				break;
			default:
				int rw = keyed ? op - 6 : op - 7;
				if (rw == 0) {
					read(in.readInt(), in.readInt(), out);
				} else if (rw == 1) {
					boolean protecting = base == 0x320 && in.readInt() == 1;
					write(in.readInt(), in.createByteArray(), protecting, out);
				} else if (op == 6) {
					keyLocked = true;
					out.writeInt(0);
				} else if (op == 9) {
					int addr = in.readInt();
					MasterCtlService.put(out, 0, addr < protect.length && !protect[addr] ? 1 : 0);
				} else {
					int addr = in.readInt();
					boolean same = addr < memory.length && (memory[addr] & 0xFF) == in.readInt();
					if (same) {
						protect[addr] = true;
					}
					out.writeInt(same ? 0 : FAILED);
				}
			}
		}

		private int key(Parcel in, int base) {
			if (base == 0x330) {
				in.readInt();
			}
			return base == 0x330 || base == 0x350 ? in.readInt() : 0;
		}

		private void verify(int key, byte[] pin, Parcel out) {
			int left = tries.get(key);
			if (left > 0 && Arrays.equals(pin, pins.get(key))) {
				tries.put(key, maxTries);
				verified = true;
				MasterCtlService.put(out, 0, maxTries);
			} else {
				tries.put(key, Math.max(0, left - 1));
				out.writeInt(FAILED);
			}
		}

		private void read(int addr, int len, Parcel out) {
			addr += zone * 256;
			if (addr < 0 || len < 0 || addr + len > memory.length) {
				out.writeInt(ERRPARAM);
			} else {
				MasterCtlService.put(out, 0, Arrays.copyOfRange(memory, addr, addr + len));
			}
		}

		private void write(int addr, byte[] data, boolean protecting, Parcel out) {
			addr += zone * 256;
			if (!verified) {
				out.writeInt(NOVERIFY);
				return;
			} else if (addr < 0 || addr + data.length > memory.length) {
				out.writeInt(ERRPARAM);
				return;
			}
			for (int i = 0; i < data.length; i++) {
				if (protect[addr + i]) {
					out.writeInt(FAILED);
					return;
				}
			}
			for (int i = 0; i < data.length; i++) {
				memory[addr + i] = data[i];
				protect[addr + i] = protecting;
			}
			out.writeInt(0);
		}

		/** AT1608 access status, user zone, fuse and the authentication by NC and GC. */
		private void at1608(int op, Parcel in, Parcel out) {
			switch (op) {
			case 8:
				MasterCtlService.put(out, 0, accessStatus);
				break;
			case 9:
				accessStatus = in.readInt();
				out.writeInt(0);
				break;
			case 10:
				zone = in.readInt();
				out.writeInt(zone >= 0 && zone * 256 < memory.length ? 0 : ERRPARAM);
				break;
			case 11:
				MasterCtlService.put(out, 0, fuse);
				break;
			case 12:
				fuse = 0;
				out.writeInt(0);
				break;
			case 13:
				MasterCtlService.put(out, 0, nc);
				break;
			case 14:
				if (aac > 0 && Arrays.equals(in.createByteArray(), gc)) {
					aac = 8;
					MasterCtlService.put(out, 0, aac);
				} else {
					aac = Math.max(0, aac - 1);
					out.writeInt(0x8F);
				}
				break;
			case 15:
				MasterCtlService.put(out, 0, aac, nc);
				break;
			case 16:
				aac = in.readInt();
				nc = in.createByteArray();
				gc = in.createByteArray();
				out.writeInt(0);
				break;
			default:
				out.writeInt(0);
			}
		}
	}
}
