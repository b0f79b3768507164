/*
 * Carries a fixed user-cancelled message and takes no custom text.
 */
package com.landicorp.android.finance.transaction.exception;

/**
 * 通讯被用户中断
 */
public class CommunicateInterruptException extends CommunicateException {
	private static final long serialVersionUID = 1L;

	public CommunicateInterruptException() {
		super("用户取消");
	}
}
