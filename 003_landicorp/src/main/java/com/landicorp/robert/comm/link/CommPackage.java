package com.landicorp.robert.comm.link;

/**
 * One frame of the audio link: STX, type, number (2 bytes), length (2 bytes), data, LRC, then
 * ETX for the last frame of a message or ETB for one that more follow. The LRC is the XOR of
 * type, number, length and data.
 */
public class CommPackage {

	public static final byte STX = 0x02;

	public static final byte ETX = 0x03;

	public static final byte ETB = 0x17;

	/**
	 * GetLastError values: 0 a last frame, -10 a frame with more to come, -1 no STX, -2 a wrong
	 * length, -5 no ETX or ETB.
	 */
	public static final int ERROR_NONE = 0;

	public static final int ERROR_STX = -1;

	public static final int ERROR_LENGTH = -2;

	public static final int ERROR_ETX = -5;

	public static final int ERROR_NOT_OVER = -10;

	private byte mType;

	private short mNumber;

	private byte[] mData;

	private byte mLRC;

	private byte mETX;

	private int mLastError = ERROR_NONE;

	public CommPackage(byte[] data, byte type, short number, boolean last) {
		mData = data;
		mType = type;
		mNumber = number;
		mETX = last ? ETX : ETB;
		mLastError = last ? ERROR_NONE : ERROR_NOT_OVER;
		mLRC = (byte) (type ^ (number >> 8) ^ number ^ (getFrameLength() >> 8) ^ getFrameLength()
				^ CalcLRC(data, 0, getFrameLength()));
	}

	/**
	 * Reads a received frame.
	 */
	public CommPackage(byte[] raw) {
		if (raw == null || raw.length < 8) {
			mLastError = ERROR_LENGTH;
			return;
		}
		if (raw[0] != STX) {
			mLastError = ERROR_STX;
			return;
		}
		mType = raw[1];
		mNumber = (short) (((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF));
		int length = ((raw[4] & 0xFF) << 8) | (raw[5] & 0xFF);
		if (raw.length < length + 8) {
			mLastError = ERROR_LENGTH;
			return;
		}
		mData = new byte[length];
		System.arraycopy(raw, 6, mData, 0, length);
		mLRC = raw[6 + length];
		mETX = raw[7 + length];
		mLastError = mETX == ETX ? ERROR_NONE : mETX == ETB ? ERROR_NOT_OVER : ERROR_ETX;
	}

	public static byte CalcLRC(byte[] data, int offset, int length) {
		byte lrc = 0;
		for (int i = offset; i < offset + length; i++) {
			lrc ^= data[i];
		}
		return lrc;
	}

	public short getFrameNumber() {
		return mNumber;
	}

	public byte getFrameType() {
		return mType;
	}

	public int getFrameLength() {
		return mData == null ? 0 : mData.length;
	}

	public byte[] getFrameData() {
		return mData;
	}

	public byte getFrameLRC() {
		return mLRC;
	}

	public void setFrameLRC(byte lrc) {
		mLRC = lrc;
	}

	public byte getETX() {
		return mETX;
	}

	public int GetLastError() {
		return mLastError;
	}
}
