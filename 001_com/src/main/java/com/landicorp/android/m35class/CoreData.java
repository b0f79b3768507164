/*
 * Holds process-wide static settings that the SDK's classes share: the app context, the
 * transaction callbacks, flags that change how TLV values are encoded, the device channel
 * (Bluetooth by default) and a main-looper Handler.
 */
package com.landicorp.android.m35class;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.android.mispos.CallbackFun;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

public class CoreData 
{
	/**
	 *  SDK版本号
	 */
	public static String version="V010103";

	/**
	 * 程序上下文
	 */
	public static Context appContext=null;
	
	/**
	 * 交易结果回调函数
	 */
	public static CallbackFun.TransCallBack transCB=null;
	
	/**
	 * 过程中需要交换数据的回调
	 */
	public static CallbackFun.ProcessExchangeTrans progressExchange=null;
	
	/**
	 * 需要新一轮交易时的回调
	 */
	public static CallbackFun.RequestNewTrans	transNew=null;
	
	/**
	 * 检查返回的数据长度，添加返回无数据的长度的情况：
	 */
	public static boolean	checkLenth=false;
	
	/**
	 * m35返回数据标准格式Path
	 */
	public static boolean isStanderTLV=true;
	
	public static boolean isTraning=false;
	
	public static CommunicationManagerBase.DeviceCommunicationChannel channel = CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
	
	public static int waitTermTimeout=70;
	
	/**
	 * handleMessage does nothing; this Handler is only used to post Runnables onto the main
	 * thread.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg) 
		{
		}
	};

	/**
	 * Posting at the front of the queue makes run execute before any messages already pending on
	 * the main looper.
	 */
	public static void runOnMain(Runnable run)
	{
		handler.postAtFrontOfQueue(run) ;
	}

}
