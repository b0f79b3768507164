/*
 * Holds exactly when EqualsCondition does not, using the same value and test target set through
 * its setters.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 不相等判断条件，与EqualsCondition相反
 */
public class NotEqualsCondition extends EqualsCondition {

	@Override
	public boolean execute(TransactionContext context) {
		return !super.execute(context);
	}

}
