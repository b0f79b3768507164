package com.landicorp.robert.comm.decode;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the level turns of the signal: the time between two turns is a whole bit time for a
 * 0, half of one for each half of a 1. A level is only taken above THRESHOLD, so small noise
 * does not turn it.
 */
public class SquareDecode extends Decode {

	public static final int THRESHOLD = 1000;

	private boolean mInBurst = false;

	private int mLevel = 0;

	private int mSinceTurn = 0;

	private int mSilence = 0;

	private boolean mHalfOne = false;

	@Override
	public void Reset() {
		mInBurst = false;
		mLevel = 0;
		mSinceTurn = 0;
		mSilence = 0;
		mHalfOne = false;
		mBits.clear();
	}

	@Override
	public List<int[]> DecodeData(short[] samples) {
		List<int[]> bursts = new ArrayList<int[]>();
		double bitTime = (double) mSampleRate / mBaudRate;
		for (short sample : samples) {
			int level = sample > THRESHOLD ? 1 : sample < -THRESHOLD ? -1 : 0;
			if (!mInBurst) {
				if (level != 0) {
					mInBurst = true;
					mLevel = level;
					mSinceTurn = 0;
					mSilence = 0;
					mHalfOne = false;
				}
				continue;
			}
			mSinceTurn++;
			mSilence = level == 0 ? mSilence + 1 : 0;
			if (level != 0 && level != mLevel) {
				mLevel = level;
				if (mSinceTurn > bitTime * 0.75) {
					// a dangling half bit before a whole one is lost signal
					if (mHalfOne) {
						mBits.add(-1);
					}
					mBits.add(0);
					mHalfOne = false;
				} else if (mHalfOne) {
					mBits.add(1);
					mHalfOne = false;
				} else {
					mHalfOne = true;
				}
				mSinceTurn = 0;
			} else if (mSilence > bitTime * SILENCE_BITS) {
				bursts.add(takeBurst());
				Reset();
			}
		}
		return bursts;
	}
}
