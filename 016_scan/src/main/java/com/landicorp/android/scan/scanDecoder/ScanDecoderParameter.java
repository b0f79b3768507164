/*
 * Holds process-wide decoder settings as public static fields with logging setters: the decoder
 * library id, the maximum decode count, a long code-order value and the beep mode. Any class can
 * read or change them, and a change is seen by every later reader in the process. The H_CODE
 * constants are single-bit flags that can be combined into one long. The USE_ and LIB_ID_
 * constants name the values that the beep-mode and library-id fields are meant to hold.
 */
package com.landicorp.android.scan.scanDecoder;

import android.util.Log;

import com.landicorp.android.scan.util.Util;

public class ScanDecoderParameter {
	
	private static final String TAG = "ScanDecoderParameter";
	


	/**
	 * Beep-mode values are 1 to 3, but mBeepMode starts at 0, which matches none of them until
	 * setBeepMode is called.
	 */
	public static final int USE_SPEAKER = 0x01;
    public static final int USE_PWM_BEEP = 0x02;
    public static final int USE_GPIO_BEEP = 0x03;

	
	/**
	 * Each flag is a distinct power of two, from 2 (1<<1) up to 536870912 (1<<29), and bit 0 is
	 * not used. Flags therefore combine with OR and test with AND; for example, CODE_128 | QR_CODE
	 * = 64 + 8388608 = 8388672.
	 */
	public static final long H_CODE_AZTEC = 	2L;
	public static final long H_CODE_CODABAR = 	4L;
	public static final long H_CODE_CODABLOCK_A = 	8L;
	public static final long H_CODE_CODABLOCK_F = 	16L;
	public static final long H_CODE_CODE_11 = 	32L;
	public static final long H_CODE_CODE_128 = 	64L;
	public static final long H_CODE_CODE_39 =  	128L;
	public static final long H_CODE_CODE_93 =  	256L;
	public static final long H_CODE_COMPOSITE_CODE = 	512L;
	public static final long H_CODE_DATA_MATRIX = 	1024L;
	public static final long H_CODE_HONG_KONG_2_OF_5 = 	2048L;
	public static final long H_CODE_HANXIN = 	4096L;
	public static final long H_CODE_INTERLEAVED_2_OF_5 = 	8192L;
	public static final long H_CODE_KOREA_POST = 	16384L;
	public static final long H_CODE_MATRIX_2_OF_5 = 	32768L;
	public static final long H_CODE_MAXICODE = 	65536L;
	public static final long H_CODE_MICRO_PDF417 = 	131072L;
	public static final long H_CODE_MSI_PLESSEY = 	262144L;
	public static final long H_CODE_NEC_2_OF_5 =   524288L;
	public static final long H_CODE_PDF417  = 	1048576L;
	public static final long H_CODE_PHARMACODE = 	2097152L;
	public static final long H_CODE_POSTAL  = 	4194304L;
	public static final long H_CODE_QR_CODE = 		8388608L;
	public static final long H_CODE_REDUCED_SPACE_SYMBOLOGY=16777216L;
	public static final long H_CODE_STRAIGHT_2_OF_5_2SS = 	33554432L;
	public static final long H_CODE_STRAIGHT_2_OF_5_3SS =	67108864L;
	public static final long H_CODE_TELEPEN = 		134217728L;
	public static final long H_CODE_TRIOPTIC_CODE_39=268435456L;
	public static final long H_CODE_UPC_EAN_JAN  = 	536870912L;
	
	/**
	 * Library ids run from 0 to 3; setLibID stores any int without checking it against this range.
	 */
	public static final int LIB_ID_HONEYWELL = 0;
	public static final int LIB_ID_PENGUIN = 1;
	public static final int LIB_ID_BCTEST = 2;
    public static final int LIB_ID_TUTENG = 3;
    
	public static int mLibID = LIB_ID_HONEYWELL;
	
	public static int getLibID(){
		return mLibID;
	}
	public static void setLibID(int id){
		mLibID = id;
		Log.i(TAG,Util.getMethodLine() + "LibID=" + mLibID);
	}
	/**
	 * Defaults to 55. The setter stores any int unchanged, including zero or a negative value.
	 */
	public static int mMaxDecodeCounts = 55;
	public static int getMaxDecodeCounts(){
		return mMaxDecodeCounts;
	}
	public static void setMaxDecodeCounts(int MaxDecodeCounts){
		Log.i(TAG,Util.getMethodLine() + "MaxDecodeCounts=" + MaxDecodeCounts);
		mMaxDecodeCounts = MaxDecodeCounts;
	}
	
	/**
	 * The setter replaces the whole value; nothing masks it to the H_CODE bits.
	 */
	public static long mCodeOrder = 546308548L;
	public static long getCodeOrder(){
		return mCodeOrder;
	}
	public static void setCodeOrder(long codeOrder){
		Log.i(TAG,Util.getMethodLine() + "codeOrder=" +codeOrder);
		mCodeOrder = codeOrder; 
	}
	
	public static int mBeepMode = 0x00;

    /**
     * Widens the int field to long, so callers receive a long even though setBeepMode takes an
     * int.
     */
    public static long getBeepMode() {
        return mBeepMode;
    }
    public static void setBeepMode(int beepMode){
           Log.i(TAG,Util.getMethodLine() + "beepMode=" +beepMode);
           mBeepMode = beepMode; 
    }
	
}
