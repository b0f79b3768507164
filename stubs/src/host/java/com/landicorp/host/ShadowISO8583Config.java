package com.landicorp.host;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

/**
 * Stand-in for the terminal's native ISO8583 packer, the library finance_jni behind
 * com.landicorp.android.finance.packet.ISO8583Config: a Robolectric shadow that keeps the field
 * layouts in Java and packs and unpacks for real (with ShadowISO8583PacketData).
 * <p>
 * A message is the type (field 0, n4 unless configured), the bitmap (8 bytes, 16 with a secondary
 * bitmap when a field above 64 is present) and the fields in order. Types: n digits, z track data
 * (digits, '=' or D as separator), a/an/ans text, b binary. A fixed b length counts bits (b64 is
 * 8 bytes); every other length counts digits or bytes. Variable fields ("..", "...") carry a
 * 2- or 3-digit length. In compressed mode n and z values and the lengths are BCD, two digits a
 * byte; otherwise they are ASCII. Short fixed fields are padded, on the left when right-aligned,
 * with the field's padding character or by default '0' for n and z, a space for text and 0x00 for
 * b; an odd-length BCD value gets one padding nibble on the same side.
 * <p>
 * apply() makes a config the current one for the PacketData calls that follow, and
 * applyForResponse() lays the response types over it. Unpacking errors return
 * (field &lt;&lt; 8) | 0xFF, field 0 for the type and 1 for the bitmap.
 */
@Implements(className = "com.landicorp.android.finance.packet.ISO8583Config", isInAndroidSdk = false)
public class ShadowISO8583Config {
	private static final Map<Integer, Layout> LAYOUTS = new HashMap<Integer, Layout>();
	private static int nextHandle = 1;
	static Layout current;
	static boolean currentForResponse;

	@RealObject
	private Object realConfig;

	/** One field's type as the packet config describes it. */
	static class FieldDef {
		final String type;
		final int maxLength;
		final boolean rightAlign;
		final boolean var;
		final boolean longVar;

		FieldDef(String type, int maxLength, boolean rightAlign, boolean var, boolean longVar) {
			this.type = type;
			this.maxLength = maxLength;
			this.rightAlign = rightAlign;
			this.var = var;
			this.longVar = longVar;
		}

		boolean isDigits() {
			return type.equals("n") || type.equals("z");
		}
	}

	/** The field types of one config. */
	static class Layout {
		final boolean compress;
		final Map<Integer, FieldDef> request = new HashMap<Integer, FieldDef>();
		final Map<Integer, FieldDef> response = new HashMap<Integer, FieldDef>();
		final Map<Integer, Character> padding = new HashMap<Integer, Character>();

		Layout(boolean compress) {
			this.compress = compress;
		}

		FieldDef def(int id, boolean forResponse) {
			FieldDef d = forResponse ? response.get(id) : null;
			d = d != null ? d : request.get(id);
			if (d == null && id == 0) {
				d = new FieldDef("n", 4, false, false, false);
			}
			return d;
		}
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static synchronized int createInnerObject(boolean compress) {
		LAYOUTS.put(nextHandle, new Layout(compress));
		return nextHandle++;
	}

	@Implementation
	protected static synchronized void destroyInnerObject(int innerObject) {
		LAYOUTS.remove(innerObject);
	}

	private synchronized Layout layout() {
		return LAYOUTS.get((Integer) ReflectionHelpers.getField(realConfig, "innerObject"));
	}

	@Implementation
	protected void addFieldConfig(int index, String lengthType, int maxlength, boolean rightAlign, boolean var,
			boolean longLength) {
		layout().request.put(index, new FieldDef(lengthType, maxlength, rightAlign, var, longLength));
	}

	@Implementation
	protected void addResponseFieldConfig(int index, String lengthType, int maxlength, boolean rightAlign,
			boolean var, boolean longLength) {
		layout().response.put(index, new FieldDef(lengthType, maxlength, rightAlign, var, longLength));
	}

	@Implementation
	protected void setPadding(int id, char padding) {
		layout().padding.put(id, padding);
	}

	@Implementation
	protected boolean isBinaryField(int index) {
		Layout l = layout();
		FieldDef d = l.def(index, l == current && currentForResponse);
		return d != null && d.type.equals("b");
	}

	@Implementation
	protected void apply() {
		synchronized (ShadowISO8583Config.class) {
			current = layout();
			currentForResponse = false;
		}
	}

	@Implementation
	protected void applyForResponse() {
		synchronized (ShadowISO8583Config.class) {
			current = layout();
			currentForResponse = true;
		}
	}

	/** Checks a value against its field type; false when it does not fit. */
	static boolean accepts(Layout l, FieldDef d, byte[] value) {
		if (d.isDigits()) {
			String s = new String(value);
			String chars = d.type.equals("n") ? "\\d*" : "[0-9A-Fa-f=]*";
			return s.matches(chars) && s.length() <= d.maxLength;
		}
		return value.length <= (d.type.equals("b") && !d.var ? d.maxLength / 8 : d.maxLength);
	}

	/** Packs the type, the bitmap and the fields (field 1, the bitmap, is always made anew). */
	static byte[] pack(Layout l, boolean forResponse, TreeMap<Integer, byte[]> fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] mti = fields.get(0);
		if (mti != null) {
			encode(out, l, 0, l.def(0, forResponse), mti);
		}
		boolean secondary = !fields.isEmpty() && fields.lastKey() > 64;
		byte[] bitmap = new byte[secondary ? 16 : 8];
		if (secondary) {
			bitmap[0] |= 0x80;
		}
		for (int id : fields.keySet()) {
			if (id > 1) {
				bitmap[(id - 1) / 8] |= 0x80 >> ((id - 1) % 8);
			}
		}
		out.write(bitmap, 0, bitmap.length);
		for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
			if (e.getKey() > 1) {
				encode(out, l, e.getKey(), l.def(e.getKey(), forResponse), e.getValue());
			}
		}
		return out.toByteArray();
	}

	private static void encode(ByteArrayOutputStream out, Layout l, int id, FieldDef d, byte[] value) {
		boolean bcd = l.compress && d.isDigits();
		int units = value.length;
		int length = d.var ? units : d.type.equals("b") ? d.maxLength / 8 : d.maxLength;
		if (d.var) {
			String len = String.format(d.longVar ? "%03d" : "%02d", units);
			writeDigits(out, l.compress, d.longVar && l.compress ? "0" + len : len);
		}
		if (d.isDigits()) {
			String s = FieldTypeUtil.addPadding(new String(value), d.rightAlign, padChar(l, id, d), length);
			if (bcd && s.length() % 2 != 0) {
				s = FieldTypeUtil.addPadding(s, d.rightAlign, padChar(l, id, d), s.length() + 1);
			}
			if (bcd) {
				writeDigits(out, true, s);
			} else {
				out.write(s.getBytes(), 0, s.length());
			}
		} else {
			byte[] b = new byte[length];
			byte fill = (byte) padChar(l, id, d);
			java.util.Arrays.fill(b, fill);
			System.arraycopy(value, 0, b, d.rightAlign ? length - value.length : 0, value.length);
			out.write(b, 0, b.length);
		}
	}

	private static char padChar(Layout l, int id, FieldDef d) {
		Character c = l.padding.get(id);
		return c != null ? c : d.isDigits() ? '0' : d.type.equals("b") ? '\0' : ' ';
	}

	/** Writes digits as BCD (an even count) or as ASCII. */
	private static void writeDigits(ByteArrayOutputStream out, boolean bcd, String digits) {
		if (!bcd) {
			out.write(digits.getBytes(), 0, digits.length());
			return;
		}
		for (int i = 0; i < digits.length(); i += 2) {
			out.write((nibble(digits.charAt(i)) << 4) | nibble(digits.charAt(i + 1)));
		}
	}

	private static int nibble(char c) {
		return c == '=' ? 0xD : Character.digit(c, 16);
	}

	/**
	 * Unpacks data into fields; returns 0, or the error code of the first field that does not
	 * fit.
	 */
	static int unpack(Layout l, boolean forResponse, byte[] data, Map<Integer, byte[]> fields) {
		int[] pos = {0};
		byte[] mti = decode(l, l.def(0, forResponse), data, pos);
		if (mti == null) {
			return 0xFF;
		}
		fields.put(0, mti);
		if (pos[0] + 8 > data.length) {
			return (1 << 8) | 0xFF;
		}
		int bitmapLength = (data[pos[0]] & 0x80) != 0 ? 16 : 8;
		if (pos[0] + bitmapLength > data.length) {
			return (1 << 8) | 0xFF;
		}
		byte[] bitmap = java.util.Arrays.copyOfRange(data, pos[0], pos[0] + bitmapLength);
		pos[0] += bitmapLength;
		if (l.def(1, forResponse) != null) {
			fields.put(1, bitmap);
		}
		for (int id = 2; id <= bitmapLength * 8; id++) {
			if ((bitmap[(id - 1) / 8] & (0x80 >> ((id - 1) % 8))) == 0) {
				continue;
			}
			FieldDef d = l.def(id, forResponse);
			byte[] value = d == null ? null : decode(l, d, data, pos);
			if (value == null) {
				return (id << 8) | 0xFF;
			}
			fields.put(id, value);
		}
		return 0;
	}

	private static byte[] decode(Layout l, FieldDef d, byte[] data, int[] pos) {
		boolean bcd = l.compress && d.isDigits();
		int units;
		if (d.var) {
			String len = readDigits(l.compress, data, pos, d.longVar ? 3 : 2, true);
			if (len == null || !len.matches("\\d+") || Integer.parseInt(len) > d.maxLength) {
				return null;
			}
			units = Integer.parseInt(len);
		} else {
			units = d.type.equals("b") ? d.maxLength / 8 : d.maxLength;
		}
		if (!d.isDigits()) {
			if (pos[0] + units > data.length) {
				return null;
			}
			byte[] value = java.util.Arrays.copyOfRange(data, pos[0], pos[0] + units);
			pos[0] += units;
			return value;
		}
		String digits = readDigits(bcd, data, pos, units, d.rightAlign);
		return digits == null ? null : digits.getBytes();
	}

	/**
	 * Reads count digits; in BCD an odd count takes a whole byte and drops its padding nibble,
	 * the first one when padFirst (right-aligned), else the last.
	 */
	private static String readDigits(boolean bcd, byte[] data, int[] pos, int count, boolean padFirst) {
		int bytes = bcd ? (count + 1) / 2 : count;
		if (pos[0] + bytes > data.length) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			int v = data[pos[0] + i] & 0xFF;
			if (bcd) {
				b.append(Character.toUpperCase(Character.forDigit(v >> 4, 16)));
				b.append(Character.toUpperCase(Character.forDigit(v & 0x0F, 16)));
			} else {
				b.append((char) v);
			}
		}
		pos[0] += bytes;
		if (b.length() > count) {
			return padFirst ? b.substring(b.length() - count) : b.substring(0, count);
		}
		return b.toString();
	}
}
