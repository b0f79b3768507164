/*
 * Debug output helpers that all do nothing while the static DEBUG flag is false. Text messages go
 * to the Android log, and the two hex dumps print byte arrays to standard output, sixteen bytes
 * per row.
 */
package com.landicorp.android.util;

import android.util.Log;

import java.util.Arrays;

public final class DebugHelper {
	public static boolean DEBUG = true;
	/**
	 * 在本地环境下主要用于Activity中的打印函数
	 * @param msg
	 */
	public static void d(String tag, String msg){
		if(!DEBUG)
			return;
		// A null or empty message is logged as the literal text "null", so the call still leaves a
		// visible line.
		if( msg!=null && msg.length()>0)
			Log.d(tag, msg);
		else
			Log.d(tag, "null");
	}
	
	

	public static void fwh(String msg){
		if(!DEBUG)
			return;
		d( "fwh", "-------------"+msg);
	}
	
	/**
	 * 以16进制打印数据,无其他任何内容
	 */
	public static void dumpHexOnly( String msg, byte[] data) {
		if(!DEBUG)
			return;
		
		// Twenty bytes of 0x20 form a space indent printed before each row. For example, 40 bytes
		// print as rows of 16, 16 and 8, each after 20 spaces.
		byte[] prefixArray = new byte[20];
		System.out.print(msg);
		System.out.println();
		Arrays.fill(prefixArray, (byte) 0x20);
		System.out.println();
		System.out.printf(new String(prefixArray));
		for(int i=0; i<data.length; ++i) {
			// The i != 0 test stops an empty indented row from being printed before the first
			// byte.
			if(((i % 16) == 0) && (i != 0)) {
				System.out.println();
				System.out.printf(new String(prefixArray));
			}
			System.out.printf("%02X ", data[i]);
		}
	}
	
	public static void dumpHex(byte[] data) {
		dumpHex(null, data);
	}
	public static void dumpHex(String msg, byte[] data) {
		if(!DEBUG)
			return;
		if (data == null)
			return;
		int len = data.length;
		if (msg == null) {
			msg = "";
		}
		System.out.printf("--------------- %s(len:%d) -------------\n", msg, len);
		final StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// Unlike dumpHexOnly, a newline also comes before byte 0, so the first row starts on
			// its own line under the header.
			if (i % 16 == 0) {
				sBuilder.append("\n");
			}
			sBuilder.append(String.format("%02X ", data[i]));
		}
		System.out.println(sBuilder.toString());
		System.out.println("");
	}
}
