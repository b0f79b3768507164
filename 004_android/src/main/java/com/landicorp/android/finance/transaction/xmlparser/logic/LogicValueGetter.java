/*
 * Computes one text value from a logic context each time it is asked.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * 逻辑取值器，由LogicValueGetterCreator创建
 */
public interface LogicValueGetter {
	String getValue(LogicContext context);
}
