/*
 * Reads a response-packet field through DataManager.getResponseField, using the field number given
 * at construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @respField/域号：响应报文的域
 */
class ResponseFieldValueGetter implements ValueGetter {
	private String key;

	public ResponseFieldValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		return context.getResponseField(key);
	}
}
