/*
 * Succeeds when the value parameter, read as an int, is not greater than the max parameter.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckMaxStep extends AbstractStep {

	private String value;
	private String max;

	public CheckMaxStep(String id) {
		super(id, null, false);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		value = context.getParameter("value");
		max = context.getParameter("max");
		if (value == null || max == null) {
			Log.w("CheckMaxStep", "param is not valid. value : " + value
					+ " max : " + max);
			finish("fail");
			return;
		}
		try {
			// Both must parse as base-10 ints: value 5 with max 10 succeeds and 12 with 10 fails,
			// while text or a number beyond int range ends in the catch as fail.
			int maxValue = Integer.parseInt(max);
			int targetValue = Integer.parseInt(value);
			finish(maxValue >= targetValue ? RESULT_SUCCESS : "fail");
		} catch (NumberFormatException nfe) {
			Log.w("CheckMaxStep", " number format error ");
			finish("fail");
		}

	}

}
