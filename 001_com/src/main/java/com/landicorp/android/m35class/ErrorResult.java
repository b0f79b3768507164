/*
 * Maps each integer result code to a Chinese description. Codes 0–20 are outcomes from the app
 * side: network, device, socket and framing. Codes 30–43 and 115 report errors returned by the
 * device. getErrorDesc reads the static map, which is filled once when the class loads, and falls
 * back to the text for M35_RESP_UNKNOWN_ERROR for any code the map does not hold.
 */
package com.landicorp.android.m35class;

import java.util.HashMap;

/**
 * 错误信息封装类
 *
 */
public class ErrorResult
{
	//静态常量，统一调试信息的必填项
	public static final String DEBUG_TAG = "CommonVariable";
	
	//返回值
	public static final int TRANS_SUCCESS = 0;
	public static final int TRANS_ERROR_NETWORK = 1;//网络不可用
	public static final int TRANS_ERROR_DEVICE_OUT = 2;//设备未接入
	public static final int TRANS_ERROR_TRANSING = 3;//正在交易，不允许新的交易
	public static final int TRANS_ERROR_DEVICE_OPEN = 4;//设备打开失败
	/**
	 * Unlike most of its neighbours this code has no trailing comment; its map text is "交易取消".
	 */
	public static final int TRANS_ERROR_CANCEL = 5;
	public static final int TRANS_ERROR_SOCKET_SEND = 6;//数据发送失败
	/**
	 * Codes 7 and 9 sit among the error codes but describe successful socket send and receive.
	 */
	public static final int TRANS_ERROR_SOCKET_SEND_NORMAL = 7;//数据发送成功
	public static final int TRANS_ERROR_SOCKET_RECEIVE = 8;//数据接收失败
	public static final int TRANS_ERROR_SOCKET_RECEIVE_NORMAL = 9;//数据接收成功
	public static final int TRANS_ERROR_SOCKET_TIMEOUT = 10;//服务器超时
	public static final int TRANS_ERROR_SOCKET_UNKNOW = 11;//服务器未知异常
	public static final int TRANS_ERROR_AUDIO_SEND = 12;//向M35发送数据失败
	public static final int TRANS_ERROR_AUDIO_TIMEOUT = 13;//等待M35响应超时
	public static final int TRANS_ERROR_M35_DATA_FORM = 14;//M35的返回的报文格式不对
	public static final int TRANS_ERROR_M35_DATA_LEN = 15;//M35的返回的报文长度不对
	public static final int TRANS_ERROR_RETURNCODE = 16;//终端响应码不为00
	public static final int TRANS_ERROR_INIT = 17;//通讯初始化不成功
	public static final int TRANS_ERROR_SOCKET_CONNECT = 18;//服务器连接失败
	public static final int TRANS_ERROR_NOT_SAME_TRANSACTION = 19;//发送的交易请求和紧接着返回的应答不在同一笔交易里面
	public static final int TRANS_ERROR_M35_DATA_PATH = 20;//终端应答数据path错

	// M35返回错误信息
	public static final int M35_RESP_UNKNOWN_ERROR = 30;
	/**
	 * The device's response errors start at 30, which leaves a gap after the app-side codes that
	 * end at 20.
	 */
	public static final int M35_RESP_GENERIC_FAILED = 31;
	public static final int M35_RESP_TRANS_FAILED = 32;
	public static final int M35_RESP_RECV_POSP_TIMEOUT = 33;
	public static final int M35_RESP_CLIENT_PACKET_FORMAT_ERROR = 34;
	public static final int M35_RESP_CLIENT_PACKET_CONTENT_ERROR = 35;
	public static final int M35_RESP_POSP_PACKET_FORMAT_ERROR = 36;
	public static final int M35_RESP_8583_CONTENT_ERROR = 37;
	public static final int M35_RESP_USER_TIMEOUT = 38;
	public static final int M35_RESP_USER_CANCEL = 39;
	public static final int M35_RESP_CLIENT_SEND_POSP_TIMEOUT = 40;
	public static final int M35_RESP_CALC_MAC_ERROR = 41;
	public static final int M35_RESP_CHECK_MAC_ERROR = 42;
	public static final int M35_RESP_RECV_POSP_IN_EXCEPTION_STATE = 43;

	/**
	 * 115 stands apart from the 30–43 block and is registered in the map like the others.
	 */
	public static final int  M35_RESP_PASSWORD_ERROR = 115;

	/**
	 * WAITTIMEOUT is a String flag, not an int code, so it has no entry in errorDesc.
	 */
	public static final String  WAITTIMEOUT = "WAITTIMEOUT";//等待超时标志

	/**
	 * Keys are the int constants above, boxed to Integer; every constant from 0 to 43, plus 115,
	 * gets exactly one entry.
	 */
	private static HashMap<Integer, String> errorDesc=new HashMap<Integer, String>();
	static
	{
		// A put with a key that is already present would overwrite the earlier description, so
		// each constant must keep a distinct value.
		errorDesc.put(TRANS_SUCCESS, "交易成功");
		errorDesc.put(TRANS_ERROR_NETWORK, "网络不可用");
		errorDesc.put(TRANS_ERROR_DEVICE_OUT, "设备未接入");
		errorDesc.put(TRANS_ERROR_TRANSING, "正在交易，不允许新的交易");
		errorDesc.put(TRANS_ERROR_DEVICE_OPEN, "设备打开失败");
		errorDesc.put(TRANS_ERROR_CANCEL, "交易取消");
		errorDesc.put(TRANS_ERROR_SOCKET_SEND, "向服务器发送数据异常");
		errorDesc.put(TRANS_ERROR_SOCKET_SEND_NORMAL, "向服务器发送数据成功");
		errorDesc.put(TRANS_ERROR_SOCKET_RECEIVE, "接收服务器数据异常");
		errorDesc.put(TRANS_ERROR_SOCKET_RECEIVE_NORMAL, "接收服务器数据成功");
		errorDesc.put(TRANS_ERROR_SOCKET_TIMEOUT, "服务器超时");
		errorDesc.put(TRANS_ERROR_SOCKET_UNKNOW, "服务器未知错误");
		errorDesc.put(TRANS_ERROR_AUDIO_SEND, "与终端通讯出错");
		errorDesc.put(TRANS_ERROR_AUDIO_TIMEOUT, "APP与终端通讯超时");
		errorDesc.put(TRANS_ERROR_M35_DATA_FORM, "终端应答数据格式错");
		errorDesc.put(TRANS_ERROR_M35_DATA_LEN, "终端应答数据长度错");
		errorDesc.put(TRANS_ERROR_RETURNCODE, "终端响应码不为00");
		errorDesc.put(TRANS_ERROR_INIT, "初始化通讯失败");
		errorDesc.put(TRANS_ERROR_SOCKET_CONNECT, "服务器连接失败");
		errorDesc.put(TRANS_ERROR_NOT_SAME_TRANSACTION, "不是同一笔交易");
		errorDesc.put(TRANS_ERROR_M35_DATA_PATH, "终端应答数据path错");
		
		// The entry for 30 is also what getErrorDesc returns for any code that has no entry of its
		// own.
		errorDesc.put(M35_RESP_UNKNOWN_ERROR, "未定义错误");
		errorDesc.put(M35_RESP_GENERIC_FAILED, "通用错误");
		errorDesc.put(M35_RESP_TRANS_FAILED, "交易失败");
		errorDesc.put(M35_RESP_RECV_POSP_TIMEOUT, "接收数据失败");
		errorDesc.put(M35_RESP_CLIENT_PACKET_FORMAT_ERROR, "客户端报文格式错误");
		errorDesc.put(M35_RESP_CLIENT_PACKET_CONTENT_ERROR, "客户端报文内容错误");
		errorDesc.put(M35_RESP_POSP_PACKET_FORMAT_ERROR, "POSP报文格式错误");
		errorDesc.put(M35_RESP_8583_CONTENT_ERROR, "POSP8583报文格式错误");
		errorDesc.put(M35_RESP_USER_TIMEOUT, "用户操作超时");
		errorDesc.put(M35_RESP_USER_CANCEL, "用户取消");
		errorDesc.put(M35_RESP_CLIENT_SEND_POSP_TIMEOUT, "发送数据失败");
		errorDesc.put(M35_RESP_CALC_MAC_ERROR, "MAC计算出错");
		errorDesc.put(M35_RESP_CHECK_MAC_ERROR, "MAC校验出错");
		errorDesc.put(M35_RESP_RECV_POSP_IN_EXCEPTION_STATE, "非正常状态下收到POSP应答");
		
		errorDesc.put(M35_RESP_PASSWORD_ERROR, "密码错误");
	}
	
	/**
	 * For example, getErrorDesc(14) returns "终端应答数据格式错", while getErrorDesc(50) misses containsKey
	 * and returns "未定义错误", the text for code 30.
	 */
	public static String getErrorDesc(int errCode)
    {
		if( errorDesc.containsKey(new Integer(errCode)) )
			return errorDesc.get(errCode);
		else
			return errorDesc.get(M35_RESP_UNKNOWN_ERROR);
		
    }
}
