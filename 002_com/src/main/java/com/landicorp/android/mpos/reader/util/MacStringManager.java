/*
 * Builds the MAC input string by joining selected message fields from a map in a fixed order, and
 * keeps it for getMacStrig. The getter returns null until setMacStrig has run, and a null map
 * leaves any earlier value unchanged.
 */
package com.landicorp.android.mpos.reader.util;

import android.util.Log;

import java.util.HashMap;

public class MacStringManager {
	private String macString;

	/**
	 * 功能：	获取mac字符串
	 */
	public String getMacStrig() {
		return macString;
	}

	/**
	 * 功能：	根据map列表的内容拼接计算Mac的必需字符串
	 * 输入参数：pMap	map类型的数据
	 */
	public void setMacStrig(HashMap<String, String> pMap) {
		String ret=new String();
		
		if(pMap==null)
			return;
		
		// Each field is added only when present and non-empty, in the order field2, field4, date
		// and time, field11, RspCode, TerNo, field49, field60, field90; that order defines the MAC
		// input.
		if(pMap.containsKey("field2")){
			if(pMap.get("field2")!=null&&pMap.get("field2").length()!=0)
				ret+=pMap.get("field2");
		}
		
		// field60以"80000"开头时不拼接field4
		boolean hasCardSequnceNo=false;
		if(pMap.containsKey("field60")){
			String field60=pMap.get("field60");
			if(field60!=null &&field60.length()!=0)	
			{
				// field60 needs at least five characters here or substring throws; when it starts
				// with 80000, field4 is left out of the string.
				if(field60.substring(0, 5).equals("80000"))
				{
					hasCardSequnceNo=true;	
				}
				else
				{
					hasCardSequnceNo=false;
				}
			}
		}
		if(hasCardSequnceNo==false&&pMap.containsKey("field4")){
			if(pMap.get("field4")!=null&&pMap.get("field4").length()!=0)
			ret+=pMap.get("field4");
		}
		
		if(pMap.containsKey("ReqDt")&&pMap.get("ReqDt")!=null&&pMap.get("ReqDt").length()!=0){			
			if(pMap.containsKey("ReqTm")&&pMap.get("ReqTm")!=null&&pMap.get("ReqTm").length()!=0){
				// Takes characters 4 to 7 of ReqDt, so ReqDt needs eight characters: abcdefgh
				// gives efgh, then all of ReqTm follows. Both keys must be non-empty, or neither
				// is used.
				ret+=pMap.get("ReqDt").substring(4, 8);
				ret+=pMap.get("ReqTm");
			}
		}
		
		if(pMap.containsKey("field11")){
			if(pMap.get("field11")!=null&&pMap.get("field11").length()!=0)
			ret+=pMap.get("field11");
		}
		
		if(pMap.containsKey("RspCode")){
			if(pMap.get("RspCode")!=null&&pMap.get("RspCode").length()!=0)
			ret+=pMap.get("RspCode");
		}
		
		if(pMap.containsKey("TerNo")){
			if(pMap.get("TerNo")!=null&&pMap.get("TerNo").length()!=0)
			ret+=pMap.get("TerNo");
		}
		
		if(pMap.containsKey("field49")){
			if(pMap.get("field49")!=null&&pMap.get("field49").length()!=0)
			ret+=pMap.get("field49");
		}
		
		if(pMap.containsKey("field60")){
			if(pMap.get("field60")!=null&&pMap.get("field60").length()!=0){
				ret+=pMap.get("field60");
			}
		}
		
		if(pMap.containsKey("field90")){
			if(pMap.get("field90")!=null&&pMap.get("field90").length()!=0)
			ret+=pMap.get("field90");
		}
		
		this.macString=ret;
		Log.d("LanZhouBankTransactions", "本次交易SDK MAC字符串是>>"+macString);
	}
}
