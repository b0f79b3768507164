package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * 与后台的连接<br>
 * A simple I/O connection does the whole exchange in simpleSendAndReceive; the others go through
 * connect, send, receive and disconnect.
 */
public interface Connection {
	void connect(SocketAddress localAddress) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException;

	void send(byte[] data) throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException;

	byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException;

	void disconnect() throws IOException, CommunicateInterruptException;

	boolean isSimpleIO();

	byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateRejectException, CommunicateInterruptException;

	/**
	 * Breaks a blocking call from another thread.
	 */
	void abort();
}
