/*
 * Holds exactly when StartsWithCondition does not, reusing its configured value and test target.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 起始子串不相等判断条件，与StartsWithCondition相反
 */
public class NotStartsWithCondition extends StartsWithCondition {

	@Override
	public boolean execute(TransactionContext context) {
		return !super.execute(context);
	}

}
