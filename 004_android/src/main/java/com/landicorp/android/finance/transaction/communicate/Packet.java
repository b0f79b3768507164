package com.landicorp.android.finance.transaction.communicate;

/**
 * 报文包<br>
 * Values are kept by data key; toBinary packs them for sending and fromBinary fills them from a
 * reply. The header travels beside the body and is set by the communication layer.
 */
public interface Packet {
	byte[] toBinary();

	boolean fromBinary(byte[] data);

	String toXML();

	/**
	 * Description of the last pack or unpack failure, or null.
	 */
	String getError();

	byte[] getHeader();

	void setHeader(byte[] header);

	boolean setData(String key, String value);

	String getData(String key);

	void clear();
}
