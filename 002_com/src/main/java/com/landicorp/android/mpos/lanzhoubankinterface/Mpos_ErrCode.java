/*
 * Integer result codes for mPOS operations: 0 means success and each other value names one
 * failure.
 */
package com.landicorp.android.mpos.lanzhoubankinterface;

public interface Mpos_ErrCode {
	/**
	 * These are compile-time constants, so they can serve as switch case labels.
	 */
	public static final int MPOSE_OK = 0;//操作成功
	public static final int MPOSE_ERROR_PARAME = 1;//参数错误
	public static final int MPOSE_TRADE_OUTTIME = 2;//通讯超时
	public static final int MPOSE_OTHER_EXCEPTION = 3;//其他异常
	public static final int MPOSE_NO_SIGNIN = 4;//登录失败
	public static final int MPOSE_DEVICE_FAILURE = 5;//设备故障
	public static final int MPOSE_COMM_ERROR = 6;//通讯错误
	public static final int MPOS_ERROR = 7;//出厂未打入主密钥 
	public static final int MPOS_CHECK_MAC_ERROR = 8;//sign in 时返回的MAC错误 
	public static final int MPOS_SCANBTH_TIMEOUT = 9;//扫描蓝牙超时

	/**
	 * Values jump from 9 to 16; no codes between them are defined here.
	 */
	public static final int MPOS_WORKKEY_LENGERROR = 16;//工作密钥长度错误 
	public static final int MPOS_NO_ICKEYINFO = 17;//无更新IC卡公钥信息

}
