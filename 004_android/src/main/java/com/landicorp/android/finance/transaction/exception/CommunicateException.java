package com.landicorp.android.finance.transaction.exception;

/**
 * 通讯异常的基类<br>
 * Not an IOException, so callers can tell timeouts, rejects and aborts apart from plain I/O
 * failures.
 */
public class CommunicateException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommunicateException(String message) {
		super(message);
	}
}
