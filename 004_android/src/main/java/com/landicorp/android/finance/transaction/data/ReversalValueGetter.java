/*
 * Reads one item of the stored reversal data through DataManager.getReversalData, using the name
 * given at construction.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @reversalData/名称：冲正数据
 */
class ReversalValueGetter implements ValueGetter {
	private String key;

	public ReversalValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		return context.getReversalData(key);
	}
}
