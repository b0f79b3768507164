/*
 * Builds the named class through ClassDefinedPBOCFactory when it can be loaded, and otherwise
 * falls back to a UnionPayPBOCTransaction.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Map;

/**
 * 默认的PBOC交易工厂：emv属性为PBOCTransaction的类名时创建该类，否则创建银联PBOC交易
 */
public class DefaultPBOCFactory extends ClassDefinedPBOCFactory {

	@Override
	public PBOCTransaction createTransaction(String name, TransactionContext transContext,
			Map<String, String> attributes) {
		try {
			// Only checks that the class exists; a ClassNotFoundException selects the fallback.
			Class.forName(name);
			return super.createTransaction(name, transContext, attributes);
		} catch (ClassNotFoundException e) {
			return new UnionPayPBOCTransaction();
		}
	}
}
