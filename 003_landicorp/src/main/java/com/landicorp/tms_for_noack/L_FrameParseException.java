package com.landicorp.tms_for_noack;

import com.landicorp.liu.comm.api.FrameParseException;

/**
 * A received frame that breaks the frame format, as L_FrameUtil and L_landiDownload read it.
 */
public class L_FrameParseException extends FrameParseException {

	private static final long serialVersionUID = 1L;

	public L_FrameParseException(String message) {
		super(message);
	}
}
