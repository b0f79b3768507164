package com.landicorp.liu.comm.api;

/**
 * A received Bluetooth frame that breaks the frame format; the type is one of the FrameUtil
 * FRAME_..._ERROR codes.
 */
public class FrameParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorType = 0;

	public FrameParseException(String message) {
		super(message);
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
}
