/*
 * Maps four-character progress codes to Chinese prompt texts for display. The codes are public
 * constants, their texts are put into a static map when the class loads, and getTipsDesc looks
 * them up.
 */
package com.landicorp.android.mispos;

import java.util.HashMap;

public class ProgressTips {
	public static final String WAITTING_CARD_CONFIRM = "CE01";
	public static final String WAITTING_AMOUNT_CONFIRM ="CE02";
	public static final String WAITTING_AMOUNT_INPUT = "CE03";
	public static final String WAITTING_CARD = "CEC0";
	public static final String WAITTING_USER_CONFIRM = "CECF";
	public static final String WAITTING_USER_INPUT_PASSWORD = "CEE0";
	public static final String WAITTING_REINPUT_PASSWORD = "CEE1";
	public static final String WAITTING_USER_INPUT = "CEE3";
	/**
	 * No text is put into the map for this code, so getTipsDesc returns the fallback text for it.
	 */
	public static final String WAITTING_SHOW_MSG = "CEE4";
	public static final String WAITTING_UPDATE = "CEFE";
	public static final String WAITTING_SERVICE = "CEFF";
	private static HashMap<String, String> tipsDesc = new HashMap<String, String>();
	static{
		tipsDesc.put(WAITTING_CARD_CONFIRM,"等待用户确认卡号");
		tipsDesc.put(WAITTING_AMOUNT_CONFIRM, "等待用户确认金额");
		tipsDesc.put(WAITTING_AMOUNT_INPUT, "等待用户输入金额");
		tipsDesc.put(WAITTING_CARD, "等待用户出示卡片……");
		tipsDesc.put(WAITTING_USER_CONFIRM, "等待用户确认……");
		tipsDesc.put(WAITTING_USER_INPUT_PASSWORD, "等待用户输入密码……");
		tipsDesc.put(WAITTING_REINPUT_PASSWORD, "密码错误，请重新输入……");
		tipsDesc.put(WAITTING_USER_INPUT, "等待用户输入……");
		tipsDesc.put(WAITTING_UPDATE, "固件升级中");
		tipsDesc.put(WAITTING_SERVICE, "与服务器交互中");
	}
	
	/**
	 * Returns "未知定义" for any code not in the map, including null, because containsKey(null) is
	 * false here.
	 */
	public static String getTipsDesc(String errCode){
		if(tipsDesc.containsKey(errCode))
			return tipsDesc.get(errCode);
		return "未知定义";
	}
	
}
