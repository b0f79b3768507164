package com.landicorp.android.finance.transaction.exception;

/**
 * 通讯超时<br>
 * isConnecting tells a connect timeout from a send or receive timeout.
 */
public class CommunicateTimeoutException extends CommunicateException {
	private static final long serialVersionUID = 1L;
	private boolean isConnecting;

	public CommunicateTimeoutException(String message, boolean isConnecting) {
		super(message);
		this.isConnecting = isConnecting;
	}

	public CommunicateTimeoutException(boolean isConnecting) {
		this(isConnecting ? "服务器连接超时" : "数据接收超时", isConnecting);
	}

	public boolean isConnecting() {
		return isConnecting;
	}
}
