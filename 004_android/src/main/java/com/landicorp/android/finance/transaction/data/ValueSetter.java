/*
 * Writes one value into a data manager, and each implementation picks its own store.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 值填充器，由ValueSetterCreator按引用字符串创建
 */
public interface ValueSetter {
	void setValue(DataManager context, String value);
}
