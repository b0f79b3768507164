package com.landicorp.android.finance.transaction.communicate;

/**
 * 报头处理器：生成请求报头，并从响应中取出报头
 */
public interface PacketHeaderHandler {
	byte[] makeHeader();

	/**
	 * @param response the whole reply
	 * @return the header at the start of the reply; its length is cut off before unpacking
	 */
	byte[] getHeader(byte[] response);
}
