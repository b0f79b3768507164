/*
 * Callback through which two-phase trade data is passed on for sending to the transaction server.
 */
package com.landicorp.android.mpos.lanzhoubankinterface;

import java.util.HashMap;

/**
 * 注意：仅用于银联二阶段交易接口的服务器回调.
 */
public interface ServiceCallback {
	/**
	 * Values for the mode argument of sendServiceData.
	 */
	public static int FIRST = 1;
	public static int SECOND = 2;
	public static int THREE = 3;
	/**
	 * 第一或第二次交易中发送第二或第三方交易服务器
	 * @param data 需要发送到交易服务器的结果,里面包括二、四、五、六、十一、二十二、二十三、二十五、三十五、三十七、三十八、三十九、四十一、四十二、六十二(前四个字节)、六十三、八十一、一百一十二、一百一十五、一百三十六
	 * @param mode 有FIRST、SECOND、THREE三种,表示发送第一次返回结果、发送第二次返回结果或第三次返回的结果
	 */
	void sendServiceData(HashMap<String,String> data, int mode);
}
