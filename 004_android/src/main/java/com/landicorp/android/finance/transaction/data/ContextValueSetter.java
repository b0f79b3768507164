/*
 * Writes the given value into the transaction context through DataManager.setValue, under the name
 * fixed at construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 填充 @context/名称：写入交易上下文
 */
class ContextValueSetter implements ValueSetter {
	private String key;

	public ContextValueSetter(String key) {
		this.key = key;
	}

	@Override
	public void setValue(DataManager context, String value) {
		context.setValue(key, value);
	}
}
