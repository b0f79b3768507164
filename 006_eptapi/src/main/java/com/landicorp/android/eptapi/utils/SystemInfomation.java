/*
 * Static helpers over the device's native library and system services; the static block loads the
 * JNI library before any native method runs. Identity data comes from native getters, and
 * getDeviceInfo splits the raw serial string into terminal type, version and serial number.
 * Development state is read from a one-byte file, and time is set by sending a Parcel to the
 * MasterController singleton. TUSN reads open and close a Pinpad per call, and module presence
 * tests bits of the native config word against the EM_CID_ masks.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.pinpad.TusnInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class SystemInfomation 
{
	static
	{
		// Must complete before any native method is called; if the library cannot be loaded, class
		// initialization fails.
		System.loadLibrary("eptand_jni");
	}
	
	private SystemInfomation()
	{
		
	}
	
	/** 出货开发状态 */
	public static final int DEVELOP_STATE_UNKNOWN = -1;
	/**
	 * Values returned by getDevelopState, mapped from the characters '0' to '3' in the state file.
	 */
	public static final int DEVELOP_STATE_PRODUCE = 0;
	public static final int DEVELOP_STATE_NORMAL = 1;
	public static final int DEVELOP_STATE_MAINTAIN = 2;
	public static final int DEVELOP_STATE_MOCKUP = 3;
	
	/** 外设 */
	public static final int EM_CID_LCD		=	0x01;
	/**
	 * Single-bit masks for isModuleExist; ORing several together asks whether every one of those
	 * modules is present.
	 */
	public static final int EM_CID_PRINTERTYPE   	=	0x02;
	public static final int EM_CID_MAGCARDTYPE	=	0x04;
	public static final int EM_CID_USBD		=	0x08;
	public static final int EM_CID_USBH		=	0x10;
	public static final int EM_CID_ICCARD	=	0x20;
	public static final int EM_CID_SAM		=	0x40;
	public static final int EM_CID_PINPAD	=	0x80;
	public static final int EM_CID_UART		=	0x100;
	public static final int EM_CID_KEYBOARD	=	0x200;
	public static final int EM_CID_MODEM	=	0x400;
	public static final int EM_CID_WIRELESS	=	0x800;
	public static final int EM_CID_ETHERNET	=	0x1000;
	public static final int EM_CID_RFCARD	=	0x2000;
	public static final int EM_CID_WIFI	=	0x4000;
	public static final int EM_CID_SDCARD   =   0x8000;
	public static final int EM_CID_AUDIO    = 0x10000;
	
	public static final int EM_CID_PRODUCT  = 0x20000;
	public static final int EM_CID_FSK		= 0x80000;
	
	private static native String getSerialNo();
	private static native String getSpecialPsamID();
	private static native String getSpecialSn();

	/**
	 * 获取系统版本
	 */
	public static native String getSystemVersion();
	/**
	 * Fills state with the module bitmask; a nonzero return means the read failed, and
	 * isModuleExist treats that as absence.
	 */
	public static native int getConfig(IntegerBuffer state);

	/**
	 * 获取出货开发状态
	 * @return
	 *  DEVELOP_STATE_UNKNOWN=-1 <br>
        DEVELOP_STATE_PRODUCE=0 <br>
        DEVELOP_STATE_NORMAL=1 <br>
        DEVELOP_STATE_MAINTAIN=2 <br>
        DEVELOP_STATE_MOCKUP=3 <br>
        -1 错误 <br>
        0 出货版本 <br>
        1 开发版本 <br>
        2 维护版本 <br>
        3 模拟版本 <br>
	 */
	public static int getDevelopState()
	{
		// Stays UNKNOWN if the file is missing, unreadable, or starts with any byte other than '0'
		// to '3'.
		int result = DEVELOP_STATE_UNKNOWN;
		
		FileInputStream fs = null;
		try
		{
			fs = new FileInputStream("/usr/sysdata/roprvpara/FINISHED_PRODUCT");
	        byte[] by = new byte[1];  
	        // Reads only the first byte; an empty file leaves by[0] as 0, which falls to the
	        // default case.
	        fs.read(by);  
	        
	        switch (by[0])
	        {
	        case '0':
	        	result = DEVELOP_STATE_PRODUCE;
	        	break;
	        case '1':
	        	result = DEVELOP_STATE_NORMAL;
	        	break;
	        case '2':
	        	result = DEVELOP_STATE_MAINTAIN;
	        	break;
	        case '3':
	        	result = DEVELOP_STATE_MOCKUP;
	        	break;
	        default:
	        	break;
	        }
	        
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}finally
		{
			// fs may still be null here when opening the file failed.
			IOUtils.closeQuietly(fs);
		}
        
        return result;
	}
	
	/**
	 * 设置系统时间
	 * @param dateTime 时间
	 * @return
	 */
	public static boolean setCurrentDateTime(final Date dateTime)
	{
		// The payload is the epoch milliseconds of dateTime, so dateTime must not be null.
		final Parcel data = Parcel.obtain();
		data.writeLong(dateTime.getTime());

		try
		{
			// Any RequestException is printed and reported as false; the Parcel is recycled on
			// both the success and failure paths.
			MasterController.getInstance().request(-2147483647, data);
		} catch (final RequestException e)
		{
			e.printStackTrace();
			return false;
		}finally{
			data.recycle();
		}
		return true;
	}
	
	/**
	 * 设置系统时间
	 * @param packageName
	 * @param dateTime
	 * @return
	 */
	public static boolean setCurrentDateTime(String packageName, Date dateTime) {
		final Parcel data = Parcel.obtain();
		data.writeLong(dateTime.getTime());
		try {
			// Same request code and payload as the single-argument overload, with packageName also
			// passed to MasterController.
			MasterController.getInstance()
					.request(packageName, -2147483647, data);
		} catch (final RequestException e) {
			e.printStackTrace();
			return false;
		} finally {
			data.recycle();
		}
		return true;
	}
	
	/** 设备信息 */
	public static class DeviceInfo
	{
		private String terminalType;
		private String version;
		private String serialNo;
		
		private String specialSerialNo;
		private String specialPSamId;
		
		private String hardwareSn;
		
		public String getTerminalType()
		{
			return terminalType;
		}
		public String getSerialNo()
		{
			return serialNo;
		}
		public String getVersion()
		{
			return version;
		}
		public String getSpecialPSamId() {
			return specialPSamId;
		}
		public String getSpecialSerialNo() {
			return specialSerialNo;
		}
		
		public String getHardWareSn() {
			return hardwareSn;
		}
	}
	
	public static DeviceInfo getDeviceInfo() {
		DeviceInfo deviceInfo = new DeviceInfo();

		String sn = getSerialNo();

		// The raw native string is kept unparsed here, whether or not the parse below succeeds.
		deviceInfo.hardwareSn = sn;

		deviceInfo.specialPSamId = getSpecialPsamID();
		deviceInfo.specialSerialNo = getSpecialSn();

		// layout: 'S', then for each field a one-digit length followed by the field
		if (sn != null && sn.startsWith("S") && sn.length()>1) {
			try {
				// Each length is one decimal digit, so each field holds at most 9 characters. For
				// example, "S3ABC2105XYZ12" gives type "ABC" (pos 2 to 5), version "10" (pos 6 to
				// 8) and serial "XYZ12" (pos 9 to 14).
				int tt_len = sn.charAt(1) - '0';
				int pos = 2;
				deviceInfo.terminalType = sn.substring(pos, pos + tt_len);
				pos = pos + tt_len;

				int v_len = sn.charAt(pos++) - '0';
				deviceInfo.version = sn.substring(pos, pos + v_len);
				pos = pos + v_len;

				int sn_len = sn.charAt(pos++) - '0';
				deviceInfo.serialNo = sn.substring(pos, pos + sn_len);
				pos = pos + sn_len;
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		} else {
			// Without the 'S' prefix the parsed fields are empty strings rather than null.
			deviceInfo.terminalType = "";
			deviceInfo.version = "";
			deviceInfo.serialNo = "";
		}

		return deviceInfo;
	}
	
	public static TusnInfo getTUSN(int pt, byte[] data){
		// A fresh Pinpad is opened on each call; an open failure returns null, and close runs even
		// if getTUSN throws.
		Pinpad pinpad = new Pinpad(0, "IPP");
		if (!pinpad.open()) {
			return null;
		}
		try {
			return pinpad.getTUSN(pt, data);
		} finally {
			pinpad.close();
		}
	}
	
	/** 判断设备是否存在 */
	public static boolean isModuleExist( int moduleId)
	{
		int iRet = 0;
		IntegerBuffer buffer = new IntegerBuffer();
		iRet = getConfig(buffer);
		// A failed config read reports the module as absent.
		if( iRet != 0 )
		{
			return false;
		}
		
		int config = buffer.getData();
		
		// Every bit of moduleId must be set. For example, config 0x88 with EM_CID_PINPAD (0x80)
		// gives true, while 0x88 with EM_CID_USBD|EM_CID_LCD (0x09) gives false. A moduleId of 0
		// always gives true.
		if( (config&moduleId) == moduleId )
		{
			return true;
		}
	
		return false;
	}
}
