package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.exception.CommunicateException;

/**
 * 直接读写数据的通讯设备（如Modem）
 */
public interface CommSimpleIODevice {
	/**
	 * @return 0 once connected, 5 on timeout, any other value on failure
	 */
	int waitForConnectResult(int timeoutMs);

	void write(byte[] data, int offset, int len, int timeoutMs) throws CommunicateException;

	/**
	 * @return the number of bytes read; 0 or less means nothing arrived in time
	 */
	int read(byte[] buffer, int offset, int len, int timeoutMs) throws CommunicateException;

	void abortIO();
}
