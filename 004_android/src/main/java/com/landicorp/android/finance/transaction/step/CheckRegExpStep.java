/*
 * Succeeds when the value parameter matches the regular expression in the match parameter; a
 * missing parameter gives fail.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckRegExpStep extends AbstractStep {

	private String value;
	private String match;

	public CheckRegExpStep(String id) {
		super(id, null, false);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		value = context.getParameter("value");
		match = context.getParameter("match");
		if (value == null || match == null) {
			Log.w("CheckRegExpStep", "param is not valid. value : " + value
					+ " match : " + match);
			finish("fail");
			return;
		}
		// String.matches needs the whole string to match, so 123 against the pattern \d+ succeeds
		// but 12a fails.
		finish(value.matches(match) ? RESULT_SUCCESS : "fail");
	}

}
