/*
 * Reads a request-packet field through DataManager.getField, using the field number given at
 * construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @field/域号：请求报文的域
 */
class FieldValueGetter implements ValueGetter {
	private String key;

	public FieldValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		return context.getField(key);
	}
}
