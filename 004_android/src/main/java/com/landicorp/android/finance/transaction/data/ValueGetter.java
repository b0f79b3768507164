/*
 * Resolves one value from a data manager; several implementations can return null.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值器，由ValueGetterCreator按引用字符串创建
 */
public interface ValueGetter {
	String getValue(DataManager context);
}
