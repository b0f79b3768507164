/*
 * Passes when the context value fully matches the test value read as a regular expression, or when
 * both are null; if only one is null it fails.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 正则表达式判断条件
 */
public class RegexCondition extends SimpleTestCondition {

	@Override
	public boolean execute(TransactionContext context) {
		// String.matches needs the whole value to match, so "12345" fails the pattern "123" but
		// passes "123.*".
		String testValue = getTestValue(context);
		String value = getValue(context);

		// 若两个值都为null则返回true
		if (testValue == null && value == null)
			return true;

		// 若都不为null这进行匹配
		if (testValue != null && value != null)
			return value.matches(testValue);

		// 其它情况返回false
		return false;
	}

}
