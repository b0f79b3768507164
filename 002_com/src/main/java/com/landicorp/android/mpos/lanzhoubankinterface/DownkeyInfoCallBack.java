package com.landicorp.android.mpos.lanzhoubankinterface;

import java.util.HashMap;

/**
 * @class DownkeyInfoCallBack
 * @callback 打开更新公钥回调
 */

public interface DownkeyInfoCallBack extends CallbackBaseInferface{
	/**
	 * 
	 * @param data : 需要返回给客户端的结果
	 */
	void onSuccess(HashMap<String,String> data);
	/**
	 * 仅用于银联二阶段交易接口的回调
	 * @param data : 需要返回给客户端的结果
	 */
	void onSuccess(ServiceCallback callback,HashMap<String,String> data);
	
	/**
	 * 出错回调
	 * @param Method
	 * @param error : 错误码
	 * @param msg : 错误码对应的说明
	 */
	void onError(int Method, int error, String msg);
	/**
	 * 交易过程回调
	 * @param Method
	 * @param ProcMsg : 提示信息
	 */
	void onProcess(int Method,String ProcMsg);
}
