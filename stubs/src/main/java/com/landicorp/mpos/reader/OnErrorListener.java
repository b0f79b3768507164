package com.landicorp.mpos.reader;

/**
 * Stand-in for the mPOS reader SDK (an outside library): the error half of its listeners, with
 * the reader's error code (e.g. 0x8E10 timeout) and its text.
 */
public interface OnErrorListener {
	void onError(int errCode, String errDesc);
}
