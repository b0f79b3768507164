package com.landicorp.android.mpos.lanzhoubankinterface;

/**
 *	@class ConnectCallback
 *	@note  回调类，用于接收回调方法
 */
public interface ConnectCallback{
	/**
	 * 连接成功回调
	 */
	void onConnectSuc();
	/**
	 * 链接失败断开回调
	 */
	void onDisConnectSuc();
	/**
	 * 错误信息回调
	 * @param error 错误码
	 * @param msg 对应错误信息
	 */
	void onError(int error, String msg);
	
}
