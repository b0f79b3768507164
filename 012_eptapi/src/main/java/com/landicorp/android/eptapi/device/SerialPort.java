/*
 * Java binding for a serial port whose operations are native methods in the eptand_jni library.
 * The library is loaded when the class initialises. The constants are the argument values expected
 * by init and the error codes it returns.
 */
package com.landicorp.android.eptapi.device;

public class SerialPort {
	/**
	 * The baud rate constants are small codes, not rates (BPS_9600 is 4), and their order is not
	 * by speed (BPS_19200 is 7, after BPS_28800).
	 */
	public final static int BPS_1200 = 1;
	public final static int BPS_2400 = 2;
	public final static int BPS_4800 = 3;
	public final static int BPS_9600 = 4;
	public final static int BPS_14400 = 5;
	public final static int BPS_28800 = 6;
	public final static int BPS_19200 = 7;
	public final static int BPS_57600 = 8;
	public final static int BPS_115200 = 9;
	public final static int BPS_38400 = 10;
	
	/**
	 * Parity is given as character codes 'N', 'E' and 'O'.
	 */
	public final static int PAR_NOPAR  	= 'N';
	public final static int PAR_EVEN	= 'E';
	public final static int PAR_ODD    	= 'O';
	
	public final static int DBS_7 = 7;
	public final static int DBS_8 = 8;

	public final static int ERROR_NONE = 0;
	public final static int ERROR_OTHER = 1;
	public final static int ERROR_TIMEOUT = 138;
	public final static int ERROR_ERRPARAM = 139;
	public final static int ERROR_DEVICE_DISABLE = 141;
	
	private int devHandle;
	
	private String devName;
	
	public SerialPort(String devName) {
		this.devName = devName;
	}
	
	public native int open();

	public native int init(int bps, int par, int dbs);

	public native int read(byte[] buffer, int timeout);

	public native int write(byte[] buffer, int len);

	public native int close();

	public native int clearInputBuffer();

	public native boolean isBufferEmpty(boolean clear);
	
	
	static {
		System.loadLibrary("eptand_jni");
	}

}
