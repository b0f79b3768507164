package com.landicorp.host.link;

import com.landicorp.liu.comm.api.CRC16;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device end of the link protocol of 003's card readers (Bluetooth and audio
 * jack): frames STX type number(2) length(2) data LRC ETX (ETB for a part with more to come), the
 * LRC the XOR of type, number, length and data, over the whole message for the last part. Data
 * are acknowledged with the number of the message's first frame plus one, a broken frame is
 * answered with a NAK, a repeated message is acknowledged again but not taken twice. The
 * device's own data wait for the phone's ACK (number plus one) and are sent again after a NAK or
 * the ACK time, at most RESEND_LIMIT times; a device of the no-ACK variant neither sends nor
 * waits for an ACK.
 * A data payload goes to the firmware download (commands 70, 50, 06, blocks, 60 55 55 55 55),
 * else to the pluggable application, whose answer is sent back as data. The transport (socket
 * streams or audio) is the subclass's.
 */
public abstract class LinkDevice {

	/**
	 * What the device's application answers to a data payload; null for no answer.
	 */
	public interface Application {
		byte[] answer(byte[] data);
	}

	/**
	 * A file received through the download protocol.
	 */
	public static class ReceivedFile {
		/** Type letter of the 50 command: C ctrl, U user, P para, D font, ... */
		public final char type;
		public int size;
		public short crc;
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
		/** All bytes arrived and their CRC16 matches. */
		public volatile boolean complete = false;

		ReceivedFile(char type) {
			this.type = type;
		}
	}

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ETB = 0x17;
	public static final byte ACK = 'A';
	public static final byte NAK = 'N';
	public static final byte DATA = 'D';
	public static final byte PARAMETER = 'P';
	public static final byte CANCEL = 'C';
	public static final byte SHUTDOWN = 'S';
	public static final byte MESSAGE = 'M';

	public static final int RESEND_LIMIT = 3;

	/** Answers each payload with itself. */
	public static final Application ECHO = new Application() {
		public byte[] answer(byte[] data) {
			return data;
		}
	};

	public volatile Application application = ECHO;

	/** Whether the device acknowledges the phone's data and its own data wait for the phone's ACK. */
	public volatile boolean waitAck = true;

	/** Payloads handed to the application, in order. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	/** Files of the download protocol, in order. */
	public final List<ReceivedFile> files = Collections.synchronizedList(new ArrayList<ReceivedFile>());

	private int nextNumber = 0x100;
	private byte[] unacked = null;
	private int unackedNumber = 0;
	private int resends = 0;
	private long ackDeadline = 0;
	private int lastDataNumber = -1;
	private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
	private int partsFirst = -1;
	private ReceivedFile loading = null;

	/** Sends one frame's bytes to the phone. */
	protected abstract void transmit(byte[] frame);

	/** How long the device waits for an ACK, in ms. */
	protected abstract long ackTimeout();

	/** A new connection: the protocol state starts afresh. */
	protected synchronized void reset() {
		unacked = null;
		lastDataNumber = -1;
		parts.reset();
		partsFirst = -1;
		loading = null;
	}

	public static byte[] frame(byte type, int number, byte[] data, byte end) {
		int length = data == null ? 0 : data.length;
		byte[] f = new byte[length + 8];
		f[0] = STX;
		f[1] = type;
		f[2] = (byte) (number >> 8);
		f[3] = (byte) number;
		f[4] = (byte) (length >> 8);
		f[5] = (byte) length;
		if (length > 0) {
			System.arraycopy(data, 0, f, 6, length);
		}
		f[6 + length] = lrc(type, number, data);
		f[7 + length] = end;
		return f;
	}

	public static byte lrc(byte type, int number, byte[] data) {
		int length = data == null ? 0 : data.length;
		byte lrc = (byte) (type ^ (number >> 8) ^ number ^ (length >> 8) ^ length);
		for (int i = 0; i < length; i++) {
			lrc ^= data[i];
		}
		return lrc;
	}

	static int u16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	/**
	 * Takes one whole frame from the phone (length field and size agree).
	 */
	protected synchronized void onFrame(byte[] f) {
		byte type = f[1];
		int number = u16(f, 2);
		int length = u16(f, 4);
		byte[] data = Arrays.copyOfRange(f, 6, 6 + length);
		byte end = f[7 + length];
		if (end == ETB) {
			if (f[6 + length] != lrc(type, number, data)) {
				nak();
				return;
			}
			if (partsFirst < 0) {
				partsFirst = number;
			}
			parts.write(data, 0, data.length);
			return;
		}
		int first = partsFirst < 0 ? number : partsFirst;
		parts.write(data, 0, data.length);
		byte[] whole = parts.toByteArray();
		parts.reset();
		partsFirst = -1;
		if (end != ETX || f[6 + length] != lrc(type, first, whole)) {
			nak();
			return;
		}
		switch (type) {
		case ACK:
			if (unacked != null && number == ((unackedNumber + 1) & 0xFFFF)) {
				unacked = null;
			}
			break;
		case NAK:
			if (unacked != null) {
				resend();
			}
			break;
		case DATA:
			if (waitAck) {
				transmit(frame(ACK, first + 1, null, ETX));
			}
			if (first == lastDataNumber) {
				return;
			}
			lastDataNumber = first;
			byte[] answer = loading != null || isDownloadCommand(whole) ? download(whole) : answer(whole);
			if (answer != null) {
				send(answer);
			}
			break;
		case PARAMETER:
			transmit(frame(PARAMETER, next(), whole, ETX));
			break;
		case CANCEL:
		case SHUTDOWN:
			unacked = null;
			transmit(frame(type, next(), null, ETX));
			break;
		default:
			break;
		}
	}

	/** Called now and then by the transport: resends what the phone has not acknowledged. */
	protected synchronized void tick() {
		if (unacked != null && System.currentTimeMillis() > ackDeadline) {
			if (resends >= RESEND_LIMIT) {
				unacked = null;
			} else {
				resend();
			}
		}
	}

	/** Hands a payload to the application; its answer or null. */
	protected byte[] answer(byte[] data) {
		received.add(data);
		return application.answer(data);
	}

	private void nak() {
		parts.reset();
		partsFirst = -1;
		transmit(frame(NAK, next(), null, ETX));
	}

	private int next() {
		nextNumber = (nextNumber + 8) & 0x7FFF;
		return nextNumber;
	}

	/** Sends data as one frame; it waits for the ACK unless the device is of the no-ACK kind. */
	protected synchronized void send(byte[] data) {
		int number = next();
		byte[] f = frame(DATA, number, data, ETX);
		if (waitAck) {
			unacked = f;
			unackedNumber = number;
			resends = 0;
			ackDeadline = System.currentTimeMillis() + ackTimeout();
		}
		transmit(f);
	}

	/** Sends a message frame (a progress note for the phone's app), which is not acknowledged. */
	public synchronized void message(byte[] data) {
		transmit(frame(MESSAGE, next(), data, ETX));
	}

	private void resend() {
		resends++;
		ackDeadline = System.currentTimeMillis() + ackTimeout();
		transmit(unacked);
	}

	private static boolean isDownloadCommand(byte[] d) {
		int c = d.length == 0 ? 0 : d[0] & 0xFF;
		return (c == 0x70 && d.length == 3) || (c == 0x50 && d.length == 2) || (c == 0x06 && d.length == 7)
				|| (c == 0x60 && d.length == 5);
	}

	/**
	 * The download sub-protocol: 70 crc (start), 50 t (type; answered 50 crc frames of the file
	 * of that type kept so far, FFFF FFFF for none), 06 crc size(4) (answered 06; a file with the
	 * same CRC is resumed from its last whole 4096-byte frame), then 1024-byte blocks [frame(2)
	 * last 00] data until size bytes are in, their CRC16 checked; 60 55 55 55 55 ends.
	 */
	private byte[] download(byte[] d) {
		if (loading != null && !isDownloadCommand(d)) {
			loading.data.write(d, 4, d.length - 4);
			if (loading.data.size() >= loading.size) {
				loading.complete = new CRC16().getCrc(loading.data.toByteArray()) == loading.crc;
				loading = null;
			}
			return null;
		}
		switch (d[0]) {
		case 0x50:
			ReceivedFile kept = lastFile((char) d[1]);
			if (kept == null) {
				kept = new ReceivedFile((char) d[1]);
				kept.crc = (short) 0xFFFF;
				files.add(kept);
			}
			int frames = kept.size == 0 ? 0xFFFF : kept.data.size() / 4096;
			return new byte[] { 0x50, (byte) (kept.crc >> 8), (byte) kept.crc, (byte) (frames >> 8), (byte) frames };
		case 0x06:
			ReceivedFile file = files.get(files.size() - 1);
			short crc = (short) u16(d, 1);
			int size = ((d[3] & 0xFF) << 24) | ((d[4] & 0xFF) << 16) | ((d[5] & 0xFF) << 8) | (d[6] & 0xFF);
			byte[] resumed = crc == file.crc ? file.data.toByteArray() : new byte[0];
			file.data.reset();
			file.data.write(resumed, 0, resumed.length / 4096 * 4096);
			file.crc = crc;
			file.size = size;
			file.complete = false;
			loading = file.data.size() < size ? file : null;
			return new byte[] { 0x06 };
		default:
			return null;
		}
	}

	private ReceivedFile lastFile(char type) {
		synchronized (files) {
			for (int i = files.size() - 1; i >= 0; i--) {
				if (files.get(i).type == type) {
					return files.get(i);
				}
			}
		}
		return null;
	}
}
