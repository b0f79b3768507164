/*
 * Reads a transaction-context value through DataManager.getValue, using the name fixed at
 * construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @context/名称：交易上下文中的值
 */
class ContextValueGetter implements ValueGetter {
	private String key;

	public ContextValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		return context.getValue(key);
	}
}
