/*
 * Resolves a communication parameter by looking up its name in the comm area of the data manager.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @comm/名称：通讯参数
 */
class CommParameterValueGetter implements ValueGetter {
	/**
	 * Parameter name taken from the reference.
	 */
	private String key;

	public CommParameterValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		return context.getAreaValue("comm", key);
	}
}
