package com.landicorp.host.mispos;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The ISO8583 messages between the misPOS terminal stand-in and the bank stand-in, packed and
 * parsed with j8583: binary message type and bitmap, BCD numbers. Fields: 2 card number, 3
 * processing code, 4 amount in cents, 11 trace (voucher), 12 time, 13 date, 14 expiry, 22 entry
 * mode, 37 reference number, 38 authorisation code, 39 response code, 41 terminal, 42 merchant,
 * 48 settlement totals, 54 balance, 60 type code, batch and network code, 61 original batch,
 * voucher and date, 62 keys, parameters or signature, 63 operator.
 */
public class Iso8583 {

	static final MessageFactory<IsoMessage> FACTORY = new MessageFactory<IsoMessage>();

	private static final Object[][] FIELDS = { { 2, IsoType.LLVAR, 0 }, { 3, IsoType.NUMERIC, 6 },
			{ 4, IsoType.NUMERIC, 12 }, { 11, IsoType.NUMERIC, 6 }, { 12, IsoType.NUMERIC, 6 },
			{ 13, IsoType.NUMERIC, 4 }, { 14, IsoType.NUMERIC, 4 }, { 22, IsoType.NUMERIC, 3 },
			{ 37, IsoType.ALPHA, 12 }, { 38, IsoType.ALPHA, 6 }, { 39, IsoType.ALPHA, 2 }, { 41, IsoType.ALPHA, 8 },
			{ 42, IsoType.ALPHA, 15 }, { 48, IsoType.LLLVAR, 0 }, { 54, IsoType.LLLVAR, 0 },
			{ 60, IsoType.LLLVAR, 0 }, { 61, IsoType.LLLVAR, 0 }, { 62, IsoType.LLLVAR, 0 },
			{ 63, IsoType.LLLVAR, 0 } };

	static {
		FACTORY.setUseBinaryMessages(true);
		Map<Integer, FieldParseInfo> guide = new HashMap<Integer, FieldParseInfo>();
		for (Object[] f : FIELDS) {
			guide.put((Integer) f[0], FieldParseInfo.getInstance((IsoType) f[1], (Integer) f[2], "UTF-8", true));
		}
		for (int type : new int[] { 0x200, 0x220, 0x320, 0x400, 0x500, 0x800, 0x820 }) {
			FACTORY.setParseMap(type, guide);
			FACTORY.setParseMap(type + 0x10, guide);
		}
	}

	/** A new message of the type, its fields set from number, value pairs. */
	static IsoMessage message(int type, Object... fields) {
		IsoMessage m = FACTORY.newMessage(type);
		set(m, fields);
		return m;
	}

	static void set(IsoMessage m, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			int number = (Integer) fields[i];
			for (Object[] f : FIELDS) {
				if ((Integer) f[0] == number && fields[i + 1] != null) {
					m.setValue(number, fields[i + 1].toString(), (IsoType) f[1], (Integer) f[2]);
				}
			}
		}
	}

	/** The message with its 2-byte length before it, as it goes over the line. */
	static byte[] pack(IsoMessage m) {
		byte[] body = m.writeData();
		byte[] b = new byte[body.length + 2];
		b[0] = (byte) (body.length >> 8);
		b[1] = (byte) body.length;
		System.arraycopy(body, 0, b, 2, body.length);
		return b;
	}

	/** The message of a body without its length. */
	static IsoMessage parse(byte[] body) throws Exception {
		return FACTORY.parseMessage(body, 0);
	}

	/** A field's text, "" when absent. */
	static String get(IsoMessage m, int number) {
		return m.hasField(number) ? m.getField(number).toString() : "";
	}
}
