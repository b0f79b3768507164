package com.landicorp.android.finance.transaction.communicate;

/**
 * MAC计算器<br>
 * data is the whole packed packet; its last bytes are the MAC field.
 */
public interface BaseMacCalculator<T extends Packet> {
	/**
	 * @return the MAC to write over the end of data, or null on failure
	 */
	byte[] calculateMac(T packet, byte[] data);

	boolean checkMac(T packet, byte[] data);
}
