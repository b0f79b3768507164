/*
 * Logs a configured message under the DEBUG tag, then finishes the step with success. setMessage
 * compiles the expression once, and onExecute evaluates it against the context on every run.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * 调试步骤（DEBUG标签）：输出消息后以success结束。消息可以是取值表达式，如@field/4
 */
public class DebugStep extends AbstractStep {
	private ValueGetter message;

	public DebugStep(String id) {
		super(id, null, false);
	}

	public void setMessage(String message) {
		this.message = ValueGetterCreator.create(message);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		// String.valueOf logs a null value as the text "null".
		Log.d("DEBUG", String.valueOf(message.getValue(context)));
		finish(RESULT_SUCCESS);
	}
}
