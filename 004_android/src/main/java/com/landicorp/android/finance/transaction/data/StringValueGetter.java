/*
 * A constant getter that returns the string fixed at construction and ignores the data manager; a
 * null string stays null.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 常量：原样返回引用字符串
 */
class StringValueGetter implements ValueGetter {
	private String value;

	public StringValueGetter(String value) {
		this.value = value;
	}

	@Override
	public String getValue(DataManager context) {
		return value;
	}
}
