/*
 * Raised when the other side rejects the communication; the caller supplies the reason as the
 * message.
 */
package com.landicorp.android.finance.transaction.exception;

/**
 * 通讯被对方拒绝
 */
public class CommunicateRejectException extends CommunicateException {
	private static final long serialVersionUID = 1L;

	public CommunicateRejectException(String message) {
		super(message);
	}
}
