package com.landicorp.android.finance.transaction.communicate;

/**
 * ISO8583报文包，数据键为域号
 */
public interface ISO8583Packet extends Packet {
	boolean setField(int index, String value);

	String getField(int index);

	void removeField(int index);

	boolean fromXML(String xml);

	void setApplicationName(String applicationName);

	void setArea(String area);

	int getLastError();

	/**
	 * The bytes of the last reply given to fromBinary.
	 */
	byte[] getRawData();
}
