/*
 * Strips a single trailing 'F' from the tag value, so "1234F" becomes "1234" and "12FF" becomes
 * "12F"; null stays null.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取tlv类型的数据，在处理卡号时忽略最后的一个'F'
 */
class TagDataWithoutFGetter extends TagDataGetter {
	public TagDataWithoutFGetter(ValueGetter dataGetter, String tag) {
		super(dataGetter, tag);
	}

	public String getValue(DataManager context){
		String value = super.getValue(context);
		return value != null && value.endsWith("F") ? value.substring(0, value.length() - 1) : value;
	}
}
