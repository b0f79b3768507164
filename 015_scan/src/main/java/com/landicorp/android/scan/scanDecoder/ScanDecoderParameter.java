/*
 * Holds process-wide scanner settings as static fields: a bit flag for each symbology, the
 * decode-library and beep-mode ids, and the current library id, decode-count limit, symbology
 * mask, beep mode and JNI library version. ScanDecoder_internal writes these while it creates the
 * decoder. It reads the library id, count limit and mask back when it initializes, configures and
 * exits the native decoder, so values set here last across create and destroy cycles within the
 * process.
 */
package com.landicorp.android.scan.scanDecoder;

import android.util.Log;

import com.landicorp.android.scan.util.Util;

public class ScanDecoderParameter 
{	
	private static final String TAG = "ScanDecoderParameter";
	
	/**
	 * Possible beep modes. The stored mode is whatever the native GetBeepMode call returns, and
	 * BEEP_UNKNOWN stays until creation sets it.
	 */
	public static final int BEEP_UNKNOWN = 0;
	public static final int USE_SPEAKER = 1;
	public static final int USE_PWM_BEEP = 2;
	public static final int USE_GPIO_BEEP = 3;

	//定义能识别的码制种类
	public static final long CODE_2D_AZTEC = 0x0000000000000002L;  
	/**
	 * Each symbology is one distinct bit, so several can be OR-ed into a single mask for
	 * setCodeOrder. Bit 0 belongs to no constant, since the lowest flag, Aztec, is 0x2.
	 */
	public static final long CODE_1D_CODABAR = 0x0000000000000004L;
	public static final long CODE_1D_CODABLOCK_A = 0x0000000000000008L;
	public static final long CODE_1D_CODABLOCK_F = 0x0000000000000010L;
	public static final long CODE_1D_CODE_11 = 0x0000000000000020L;
	public static final long CODE_1D_CODE_128 = 0x0000000000000040L;
	public static final long CODE_1D_CODE_39 = 0x0000000000000080L;
	public static final long CODE_1D_CODE_93 = 0x0000000000000100L;
	public static final long CODE_2D_COMPOSITE_CODE = 0x0000000000000200L;
	public static final long CODE_2D_DATA_MATRIX = 0x0000000000000400L;
	public static final long CODE_1D_HONG_KONG_2_OF_5 = 0x0000000000000800L;
	public static final long CODE_2D_HANXIN = 0x0000000000001000L;
	public static final long CODE_1D_INTERLEAVED_2_OF_5 = 0x0000000000002000L;
	public static final long CODE_1D_KOREA_POST = 0x0000000000004000L;
	public static final long CODE_1D_MATRIX_2_OF_5 = 0x0000000000008000L;
	public static final long CODE_2D_MAXICODE = 0x0000000000010000L;
	public static final long CODE_2D_MICRO_PDF417 = 0x0000000000020000L;
	public static final long CODE_1D_MSI_PLESSEY = 0x0000000000040000L;
	public static final long CODE_1D_NEC_2_OF_5 = 0x0000000000080000L;
	public static final long CODE_2D_PDF417 = 0x0000000000100000L;
	public static final long CODE_1D_PHARMACODE = 0x0000000000200000L;
	public static final long CODE_1D_POSTAL = 0x0000000000400000L;
	public static final long CODE_2D_QR_CODE = 0x0000000000800000L;
	public static final long CODE_1D_REDUCED_SPACE_SYMBOLOGY = 0x0000000001000000L;
	public static final long CODE_1D_STRAIGHT_2_OF_5_2SS = 0x0000000002000000L;
	public static final long CODE_1D_STRAIGHT_2_OF_5_3SS = 0x0000000004000000L;
	public static final long CODE_1D_TELEPEN = 0x0000000008000000L;
	public static final long CODE_1D_TRIOPTIC_CODE_39 = 0x0000000010000000L;
	public static final long CODE_1D_UPC_EAN_JAN = 0x0000000020000000L;
	public static final long CODE_2D_GM = 0x0000000040000000L;
	
	//解码库的id
	public static final int LIB_ID_HONEYWELL = 0;  
	public static final int LIB_ID_PENGUIN = 1;  
	public static final int LIB_ID_BCTEST = 2; //BC
	public static final int LIB_ID_TUTENG = 3;
    
	/**
	 * Default 1D mask: 0x4 | 0x40 | 0x80 | 0x100 | 0x2000 | 0x20000000 = 0x200021C4.
	 */
	public static long ENABLE_CODE_1D = (CODE_1D_CODABAR
										| CODE_1D_CODE_128
										| CODE_1D_CODE_39
										| CODE_1D_CODE_93
										| CODE_1D_INTERLEAVED_2_OF_5
										| CODE_1D_UPC_EAN_JAN);
    
	/**
	 * Default 2D mask: 0x400 | 0x100000 | 0x800000 = 0x00900400.
	 */
	public static long ENABLE_CODE_2D = ( CODE_2D_DATA_MATRIX
										| CODE_2D_PDF417
										| CODE_2D_QR_CODE);
	
	/**
	 * Union of the two masks above, 0x209025C4, used by the Create overloads when no narrower
	 * choice is made.
	 */
	public static long ENABLE_CODE_DEFAULT = ENABLE_CODE_1D | ENABLE_CODE_2D;
	public static long ENABLE_CODE_ALL = 0x000000001E9FB7E6L;
	
	/**
	 * Library id handed to InitDecoder and later to ExitDecoder. LIB_ID_HONEYWELL is both the
	 * start value and the fallback when the native lookup is unavailable.
	 */
	public static int mLibID = LIB_ID_HONEYWELL;
	/**
	 * Limit passed to InitDecoder. 55 is only the start value: Create_internal overwrites it with
	 * 100 for camera 0 and 55 for any other camera.
	 */
	public static int mMaxDecodeCounts = 55;
	/**
	 * Mask sent to native EnableCodeOrder only during Create_internal, so a later change reaches
	 * the decoder only on the next creation.
	 */
	public static long mCodeOrder = ENABLE_CODE_DEFAULT;
	public static int mBeepMode = BEEP_UNKNOWN;//beep模式
	/**
	 * Version read from the native layer, or 0 when that call is missing. Create_internal compares
	 * it with a threshold to choose the GetBeepMode argument.
	 */
	public static int mJniLibVer = 0;

	
	public static int getLibID() 
	{
		return mLibID;
	}
	
	public static void setLibID(int libID) 
	{

		mLibID = libID;
		Log.i(TAG,Util.getMethodLine()+ "LibID=" + mLibID); 
	}
	
	public static int getMaxDecodeCounts() 
	{
		return mMaxDecodeCounts;
	}
	
	public static void setMaxDecodeCounts(int maxDecodeCounts) 
	{
		Log.i(TAG,Util.getMethodLine()+ "MaxDecodeCounts=" + maxDecodeCounts); 
		mMaxDecodeCounts = maxDecodeCounts;
	}
	

	
	public static long getCodeOrder() 
	{
		return mCodeOrder;
	}
	
	public static void setCodeOrder(long codeOrder) 
	{
		Log.i(TAG,Util.getMethodLine() + "codeOrder=" + codeOrder); 
		mCodeOrder = codeOrder;
	}

	public static int getBeepMode() 
	{
		return mBeepMode;
	}
	
	public static void setBeepMode(int beepMode) 
	{
		Log.i(TAG,Util.getMethodLine() + "beepMode=" + beepMode); 
		mBeepMode = beepMode;
	}

	public static int getJniLibVersion() 
	{
		return mJniLibVer;
	}
	public static void setJniLibVersion(int jniLibVersion) 
	{
		mJniLibVer = jniLibVersion;
		Log.i(TAG,Util.getMethodLine()+ "mJniLibVer=" + mJniLibVer); 
	}


	
}
