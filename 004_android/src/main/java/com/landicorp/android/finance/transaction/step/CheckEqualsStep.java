/*
 * Succeeds when the left and right parameters are both null or are equal strings; a single null or
 * differing values give fail, so left 12 and right 012 fail.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckEqualsStep extends AbstractStep {

	private String left;
	private String right;

	public CheckEqualsStep(String id) {
		super(id, null, false);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		left = context.getParameter("left");
		right = context.getParameter("right");
		if (left == null && right == null) {
			finish(RESULT_SUCCESS);
		} else if (left != null && right != null) {
			finish(left.equals(right) ? RESULT_SUCCESS : "fail");
		} else {
			finish("fail");
		}
	}

}
