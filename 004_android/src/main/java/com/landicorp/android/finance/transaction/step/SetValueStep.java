/*
 * Evaluates a value expression against the transaction context, saves it as this step's packet
 * field and finishes with success. The expression is compiled once, in the constructor, not on
 * each run.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * 赋值步骤：把value的取值写入本步骤的报文域（field），以success结束
 */
public class SetValueStep extends AbstractStep {
	private ValueGetter value;

	public SetValueStep(String id, String fieldId, String value) {
		super(id, fieldId, false);
		this.value = ValueGetterCreator.create(value);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		context.saveFieldValue(value.getValue(context));
		finish(RESULT_SUCCESS);
	}
}
