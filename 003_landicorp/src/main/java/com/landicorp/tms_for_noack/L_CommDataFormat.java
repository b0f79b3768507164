/*
 * Message type codes, each an ASCII letter stored as a byte and compared with L_CommData's type.
 */
package com.landicorp.tms_for_noack;

public class L_CommDataFormat {
	public final static byte COMMAND = 'A';
	public final static byte NAK = 'N';
	public final static byte DATA = 'D';
	public final static byte PARAMATER = 'P';
	public final static byte CANCEL = 'C';
	public final static byte SHUTDOWN = 'S';
	public final static byte MESSAGE = 'M';
}
