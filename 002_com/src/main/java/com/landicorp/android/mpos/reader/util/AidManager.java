/*
 * Splits a hex string of back-to-back 9F06 entries into a list with one string per entry, each
 * keeping its tag and length prefix. Parsing stops at the first segment that does not start with
 * 9F06, and a null input gives an empty list.
 */
package com.landicorp.android.mpos.reader.util;

import java.util.ArrayList;
import java.util.List;

public class AidManager {

	/*************************************************
	 * 函数功能：		解析aid参数，按9F06标签拆分为单个aid参数
	 * 函数参数：	rc为aid参数数据，
	 * 				len为aid个数
	 * 返回值：   	  	List<String> 每个aid参数的TAG
	 * *************************************************/
	public List<String> parseAidList(String rc,int len) {
		List<String> aidList=new ArrayList<String>();
		String aid=new String();
		int pos=0;
		int aidLength=0;
		int startlen=0;
		if (rc!=null) {
			while(rc.length()>pos){
				if(rc.substring(pos,pos+4).equals("9F06")){
					pos+=4;
					// The length is one hex byte counting bytes, so 02 moves past four characters:
					// 9F0602ABCD9F0601EF yields 9F0602ABCD and 9F0601EF.
					aidLength=Integer.parseInt(rc.substring(pos,pos+2),16);
					pos+=2;
					pos+=(aidLength)*2;
					aid=rc.substring(startlen,pos);
					startlen=pos;
					aidList.add(aid);
				}else {
					return aidList;
				}	
			}
		}
		return aidList;
	}	
}
