/*
 * Supplies the rows a foreach loop walks, from the given logic context.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * 列表获取器
 */
interface ListGetter {
	LogicIterator getList(LogicContext logicContext);
}
