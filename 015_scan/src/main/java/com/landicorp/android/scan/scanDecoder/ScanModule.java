/*
 * Thin public wrapper: each method forwards to the shared ScanModule_internal instance, so every
 * ScanModule object drives the same underlying module state, and getCodeType forwards statically.
 */
package com.landicorp.android.scan.scanDecoder;

import android.content.Context;

public class ScanModule 
{
	private static final String TAG = "ScanDecoder_ScanModule";
	public ScanModule()
	{
		
	}
	
	
	public int init(ScanDecoder.ResultCallback cb)
	{
		return ScanModule_internal.getInstance().init(cb);
	}
	public int init(ScanDecoder.ResultCallback cb,Boolean enable_1d, Boolean enable_2d)
	{
		return ScanModule_internal.getInstance().init(cb,enable_1d, enable_2d);
	}

	
	public int startScan(Context context)
	{
		return ScanModule_internal.getInstance().startScan(context);
	}
	
	public int stopScan()
	{
		return ScanModule_internal.getInstance().stopScan();
	}
	
	public void exit()
	{
		ScanModule_internal.getInstance().exit();
	}
	
	public static int getCodeType()
	{
		return ScanModule_internal.getCodeType();
	}
}
