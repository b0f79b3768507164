package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Sine wave: each level is a half sine, so the signal crosses zero at the turns.
 */
public class SineEncodeForProtocol extends Encode {

	public SineEncodeForProtocol(CSetting setting) {
		super(setting);
	}

	@Override
	protected void EncodeLevel(short[] buffer, int from, int to, int sign) {
		int n = to - from;
		for (int i = from; i < to; i++) {
			buffer[i] = (short) (sign * mAmplitude * Math.sin(Math.PI * (i - from + 0.5) / n));
		}
	}
}
