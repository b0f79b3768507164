package com.landicorp.robert.comm.decode;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns recorded samples back into the bits of the bursts Encode makes. Samples come in blocks
 * of any size; a burst may span blocks. A burst ends after a silence of SILENCE_BITS bit times,
 * and is returned from its first start bit on, the lead ones dropped.
 */
public abstract class Decode {

	public static final int SILENCE_BITS = 4;

	protected int mSampleRate = 44100;

	protected int mBaudRate = 3675;

	protected List<Integer> mBits = new ArrayList<Integer>();

	public void SetParameter(int sampleRate, int baudRate) {
		mSampleRate = sampleRate;
		mBaudRate = baudRate;
		Reset();
	}

	/**
	 * Forgets a burst under way.
	 */
	public abstract void Reset();

	/**
	 * Takes the next block of samples; returns the bursts that ended in it.
	 */
	public abstract List<int[]> DecodeData(short[] samples);

	/**
	 * The bits of the burst so far, from the first 0 on; an empty array when there is none.
	 */
	protected int[] takeBurst() {
		int start = mBits.indexOf(0);
		int[] bits = new int[start < 0 ? 0 : mBits.size() - start];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = mBits.get(start + i);
		}
		mBits.clear();
		return bits;
	}
}
