/*
 * Resolves to null every time, whatever the data manager holds.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @null：空值
 */
class NullValueGetter implements ValueGetter {

	@Override
	public String getValue(DataManager context) {
		return null;
	}
}
