/*
 * Looks up IC card data that the running PBOC transaction keeps under the given key.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 取值 @emvapp/名称：当前PBOC交易过程中保存的IC卡数据；没有PBOC交易时为null
 */
class EmvAppValueGetter implements ValueGetter {
	private String key;

	public EmvAppValueGetter(String key) {
		this.key = key;
	}

	@Override
	public String getValue(DataManager context) {
		// Only a TransactionContext carries a PBOC transaction, so any other data manager, or a
		// context with none running, yields null.
		PBOCTransaction pboc = context instanceof TransactionContext
				? ((TransactionContext) context).getPBOCTransaction() : null;
		return pboc == null ? null : pboc.getTransData(key);
	}
}
