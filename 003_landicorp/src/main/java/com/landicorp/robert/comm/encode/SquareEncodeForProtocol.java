package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Square wave: each level is flat at the peak value.
 */
public class SquareEncodeForProtocol extends Encode {

	public SquareEncodeForProtocol(CSetting setting) {
		super(setting);
	}

	@Override
	protected void EncodeLevel(short[] buffer, int from, int to, int sign) {
		for (int i = from; i < to; i++) {
			buffer[i] = (short) (sign * mAmplitude);
		}
	}
}
