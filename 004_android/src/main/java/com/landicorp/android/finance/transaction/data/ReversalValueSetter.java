/*
 * Stores one reversal data item under the name given at construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 填充 @reversalData/名称：写入冲正数据并立即同步到文件
 */
class ReversalValueSetter implements ValueSetter {
	private String key;

	public ReversalValueSetter(String key) {
		this.key = key;
	}

	@Override
	public void setValue(DataManager context, String value) {
		context.setReversalData(key, value);
		// Syncs after every write, so each item reaches the file at once.
		context.syncReversalData();
	}
}
