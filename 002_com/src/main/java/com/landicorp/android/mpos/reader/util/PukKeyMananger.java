/*
 * Splits a hex string of public key records into one string per record, where a record is a 9F06
 * entry followed by 9F22 and DF05 entries. Each pass measures one record, adds it with its tags,
 * then cuts it off the front of the input. An input that does not start with 9F06 yields an empty
 * list.
 */
package com.landicorp.android.mpos.reader.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PukKeyMananger {
	
	public List<String> parsePukeyListInfo(String rcPukey,int len){
		List<String> pukeyList=new ArrayList<String>();
		int temp=0;
		String takePukeyInfo;
		int puKeyInfoTemp=0;
		// 每个公钥参数依次包含9F06、9F22、DF05三个标签
		while(rcPukey.substring(0,4).equals("9F06")){
			puKeyInfoTemp+=4;
			takePukeyInfo=rcPukey.substring(puKeyInfoTemp,puKeyInfoTemp+2);
			// Integer.parseInt reads the length in base ten here, so 02 skips four characters.
			// Example: 9F060212349F2201AADF0501BB ends at 26, its full length, and is added whole.
			temp=Integer.parseInt(takePukeyInfo);
			puKeyInfoTemp+=2;
			puKeyInfoTemp+=(temp)*2;
			if(rcPukey.substring(puKeyInfoTemp,puKeyInfoTemp+4).equals("9F22")){
				puKeyInfoTemp+=4;
				takePukeyInfo=rcPukey.substring(puKeyInfoTemp,puKeyInfoTemp+2);
				temp=Integer.parseInt(takePukeyInfo);
				puKeyInfoTemp+=2;
				puKeyInfoTemp+=(temp)*2;
				if(rcPukey.substring(puKeyInfoTemp,puKeyInfoTemp+4).equals("DF05")){
					puKeyInfoTemp+=4;
					takePukeyInfo=rcPukey.substring(puKeyInfoTemp,puKeyInfoTemp+2);
					temp=Integer.parseInt(takePukeyInfo);
					puKeyInfoTemp+=2;
					puKeyInfoTemp+=(temp)*2;
					pukeyList.add(rcPukey.substring(0, puKeyInfoTemp));
					if(puKeyInfoTemp>=rcPukey.length())
						break;
					else {
						rcPukey=rcPukey.substring(puKeyInfoTemp);
						puKeyInfoTemp=0;
					}
				}
			}
		}
		Log.d("LanZhouBankTransactions", "SDK解析公钥参数成功！");
		return pukeyList;
	}
}
