/*
 * Reads a persisted application parameter through DataManager.getPersistenceValue, using the name
 * given at construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @app/名称：应用参数（持久化的值）
 */
class PersistenceValueGetter implements ValueGetter {
	private String key;

	public PersistenceValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		return context.getPersistenceValue(key);
	}
}
