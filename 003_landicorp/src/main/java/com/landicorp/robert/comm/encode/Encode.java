package com.landicorp.robert.comm.encode;

import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Turns bytes into audio samples. Each byte is framed by FrameUtil.Frame2Bit (start bit, eight
 * data bits, parity, stop bit) and the bits are sent in two-frequency coding: the level turns at
 * every bit boundary, and once more in the middle of a 1. A burst opens with LEAD_BITS ones so
 * that the receiver finds the first start bit, and closes with TAIL_BITS ones. The subclass gives
 * the shape of one level, between two turns.
 */
public abstract class Encode {

	public static final int LEAD_BITS = 16;

	public static final int TAIL_BITS = 2;

	protected int mSampleRate;

	protected int mBaudRate;

	/**
	 * Peak sample value, from the send volume.
	 */
	protected int mAmplitude;

	protected Encode(CSetting setting) {
		mSampleRate = setting.getPlaySampleRate();
		mBaudRate = setting.getPlayBaudRate();
		mAmplitude = (int) (Math.min(1.0f, setting.getPlayVolume()) * 32000);
	}

	/**
	 * Samples of the encoded burst of these bytes.
	 */
	public int LengthOfEncodeData(byte[] data) {
		return bitStart(LEAD_BITS + data.length * 11 + TAIL_BITS);
	}

	/**
	 * Writes length samples of silence from pos; returns the position after them.
	 */
	public int EncodeMuteStream(short[] buffer, int pos, int length) {
		for (int i = pos; i < pos + length; i++) {
			buffer[i] = 0;
		}
		return pos + length;
	}

	/**
	 * Writes the burst of the first length bytes of data from pos; returns the position after
	 * it.
	 */
	public int EncodeData(short[] buffer, int pos, byte[] data, int length) {
		List<Byte> bytes = new ArrayList<Byte>(length);
		for (int i = 0; i < length; i++) {
			bytes.add(data[i]);
		}
		BitSet frameBits = FrameUtil.Frame2Bit(bytes);
		int bitCount = LEAD_BITS + length * 11 + TAIL_BITS;
		int level = -1;
		for (int i = 0; i < bitCount; i++) {
			int dataIndex = i - LEAD_BITS;
			boolean one = dataIndex < 0 || dataIndex >= length * 11 || frameBits.get(dataIndex);
			int from = pos + bitStart(i);
			int to = pos + bitStart(i + 1);
			level = -level;
			if (one) {
				int middle = (from + to) / 2;
				EncodeLevel(buffer, from, middle, level);
				level = -level;
				EncodeLevel(buffer, middle, to, level);
			} else {
				EncodeLevel(buffer, from, to, level);
			}
		}
		return pos + bitStart(bitCount);
	}

	/**
	 * First sample of bit i of a burst.
	 */
	protected int bitStart(int i) {
		return (int) ((long) i * mSampleRate / mBaudRate);
	}

	/**
	 * Fills buffer[from..to) with one level, sign +1 or -1.
	 */
	protected abstract void EncodeLevel(short[] buffer, int from, int to, int sign);
}
