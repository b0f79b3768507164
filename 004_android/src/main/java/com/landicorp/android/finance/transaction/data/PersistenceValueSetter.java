/*
 * Stores one application parameter under the name given at construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 填充 @app/名称：写入应用参数并立即同步到文件
 */
class PersistenceValueSetter implements ValueSetter {
	private String key;

	public PersistenceValueSetter(String key) {
		this.key = key;
	}

	@Override
	public void setValue(DataManager context, String value) {
		context.setPersistenceValue(key, value);
		// Syncs after each write, so the value reaches the file without waiting for a later sync.
		context.syncPersistenceValues();
	}
}
