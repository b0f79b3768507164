/*
 * Resolves the current batch number by reading the persisted application parameter batchNo from
 * the data manager.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @context/batchNo：当前批次号，保存在应用参数batchNo中
 */
class BatchNoValueGetter implements ValueGetter {

	@Override
	public String getValue(DataManager context) {
		return context.getPersistenceValue("batchNo");
	}
}
