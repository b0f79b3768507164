/*
 * Writes a runtime global value through DataManager.setGlobalValue, under the name given at
 * construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 填充 @runtime/名称：写入运行时全局值
 */
class RuntimeValueSetter implements ValueSetter {
	private String key;

	public RuntimeValueSetter(String key) {
		this.key = key;
	}

	@Override
	public void setValue(DataManager context, String value) {
		context.setGlobalValue(key, value);
	}
}
