/*
 * String constants for the String-to-String maps the callback interfaces carry; interface fields
 * are implicitly public static final, so none can be reassigned.
 */
package com.landicorp.android.mpos.lanzhoubankinterface;

public interface HashMapKey {

	public static String TRADETYPE = "TRADETYPE";//交易请求是接口内部传递使用
	public static String CONSUME = "consume";//消费接口
	public static String CONSUMECANCEL = "consumeCancel";//撤销接口
	/**
	 * Map lookups are case sensitive, so callers must use these constants rather than retyping the
	 * text; several values differ in case from their names.
	 */
	public static String RspCode = "RspCode";//应答码

	public static String ChannelDt = "ChannelDt";//渠道日期
	public static String ChannelTm = "ChannelTm";//渠道时间
	public static String ReqSn = "ReqSn";//渠道流水号
	public static String ReqDt = "ReqDt";//本地交易日期
	public static String ReqTm = "ReqTm";//本地交易时间
	public static String TerNo = "TerNo";//终端号

	public static String PIK = "pik";//PIK接口
	public static String MAK = "mak";//MAK接口
	public static String  TDK = "tdk";//TDK接口
	public static String DEVICESN = "DEVICESN";//设备序列号
	/**
	 * Each random number has a matching ENCRYPT key, so one map can carry both the plaintext and
	 * the ciphertext of one exchange.
	 */
	public static String RN1 = "RN1";//平台发送规约的随机数
	public static String RN1ENCRYPT = "RN1ENCRYPT";//设备主密钥加密显文后的密文
	public static String RN2 = "RN2";//设备发送规约的随机数
	public static String RN2ENCRYPT = "RN2ENCRYPT";//平台主密钥加密显文后的密文
	public static String MAINKEY = "MAINKEY";//带有分散因子的主密钥

	/**
	 * resultDescribe maps to "describe", so the constant name and the key text differ.
	 */
	public static String resultDescribe = "describe";//结果说明
	/**
	 * Keys named fieldN, one per numbered message field; the value string is lowercase, e.g.
	 * Field55 maps to "field55".
	 */
	public static String Field2 = "field2";
	public static String Field4 = "field4";
	public static String Field11 = "field11";
	public static String Field14 = "field14";
	public static String Field18 = "field18";
	public static String Field22 = "field22";
	public static String Field23 = "field23";
	public static String Field25 = "field25";
	public static String Field26 = "field26";
	public static String Field32 = "field32";
	public static String Field33 = "field33";
	public static String Field35 = "field35";
	public static String Field37 = "field37";
	public static String Field41 = "field41";
	public static String Field42 = "field42";
	public static String Field48 = "field48";
	public static String Field49 = "field49";
	public static String Field52 = "field52";
	public static String Field53 = "field53";
	public static String Field55 = "field55";
	public static String Field60 = "field60";
	public static String Field61 = "field61";
	public static String Field70 = "field70";
	public static String Field90 = "field90";
	public static String Field100 = "field100";
	public static String Field122 = "field122";
	public static String Field128 = "field128";

	/**
	 * NeedDownCount keeps its mixed-case text, while the text of CHARGEBACKINFO is lowercase.
	 */
	public static String NeedDownCount = "NeedDownCount";

	public static String CHARGEBACKINFO = "chargebackinfo";
}
