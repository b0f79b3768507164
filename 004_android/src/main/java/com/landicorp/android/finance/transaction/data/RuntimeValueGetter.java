/*
 * Reads a runtime global value through DataManager.getGlobalValue, using the name given at
 * construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @runtime/名称：运行时全局值
 */
class RuntimeValueGetter implements ValueGetter {
	private String key;

	public RuntimeValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		return context.getGlobalValue(key);
	}
}
