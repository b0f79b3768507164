package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Map;

/**
 * PBOC交易工厂：交易带有emv属性时，用该属性值创建交易使用的PBOC交易对象
 */
public interface PBOCFactory {
	/**
	 * @param name the value of the transaction's emv attribute
	 * @param attributes the transaction's evaluated attributes
	 * @return the PBOC transaction, or null when none can be made
	 */
	PBOCTransaction createTransaction(String name, TransactionContext transContext,
			Map<String, String> attributes);
}
