/*
 * Keeps both sides of a comparison as value getters built from configuration text. Subclasses read
 * them through getValue and getTestValue at test time and decide how to compare them. Both setters
 * must be called before the condition is executed, since the getters start null.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * 比较两个取值的条件：value为被测值，test为比较目标，两者都可以是取值表达式
 */
public abstract class SimpleTestCondition implements TransactionStepCondition {
	private ValueGetter testTarget;
	private ValueGetter value;

	public void setTestTarget(String test) {
		this.testTarget = ValueGetterCreator.create(test);
	}

	public void setValue(String value) {
		this.value = ValueGetterCreator.create(value);
	}

	protected String getTestValue(TransactionContext context) {
		return testTarget.getValue(context);
	}

	protected String getValue(TransactionContext context) {
		return value.getValue(context);
	}
}
