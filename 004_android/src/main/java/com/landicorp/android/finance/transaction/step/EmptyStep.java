/*
 * Finishes at once with a configured result name, or with success when none was set, so a flow can
 * branch without doing any work.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 空步骤：不做任何事，以默认结果（未设置时为success）结束
 */
public class EmptyStep extends AbstractStep {
	private String defaultResult;

	public EmptyStep(String id) {
		super(id, null, false);
	}

	public void setDefaultResult(String defaultResult) {
		this.defaultResult = defaultResult;
	}

	@Override
	protected void onExecute(TransactionContext context) {
		finish(defaultResult == null ? RESULT_SUCCESS : defaultResult);
	}
}
