package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 数据配置（data标签）：以id命名的一个取值
 */
public interface DataConfig {
	/**
	 * @return the value, or null when it has none
	 */
	String getValue(DataManager context);

	String getId();

	void setId(String id);
}
