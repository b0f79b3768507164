/*
 * A single yes-or-no test evaluated against the live transaction context.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 步骤执行条件，不成立时跳过该步骤
 */
public interface TransactionStepCondition {
	boolean execute(TransactionContext context);
}
