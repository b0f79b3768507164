/*
 * Joins the non-null values of its data configs in order, optionally passes the result through
 * FieldTypeUtil.extend, and writes it to the variable named at construction; the step always
 * finishes with success.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueSetter;
import com.landicorp.android.finance.transaction.data.ValueSetterCreator;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class MakeValueStep extends AbstractStep {

	private List<DataConfig> data;
	private ValueSetter setter;
	private boolean extend;

	public MakeValueStep(String id, String varName) {
		super(id, null, false);
		// The setter is fixed once here, so each run writes to the same variable.
		setter = ValueSetterCreator.create(varName);
	}

	@Override
	public void onExecute(TransactionContext context) {
		if (data != null) {
			boolean isNotNull = false;
			StringBuilder value = new StringBuilder();
			for (DataConfig d : data) {
				String v = d.getValue(context);
				if (v != null) {
					isNotNull = true;
					value.append(v);
				}
			}
			// If every config gave null, the variable is left as it was.
			if (isNotNull) {
				String s = extend ? FieldTypeUtil.extend(value.toString())
						: value.toString();
				setter.setValue(context, s);
			}
		}
		finish(RESULT_SUCCESS);
	}

	public void addDataConfig(DataConfig d) {
		if (data == null) {
			data = new ArrayList<DataConfig>();
		}
		data.add(d);
	}

	public void setExtend(String ex) {
		if ("true".equals(ex)) {
			extend = true;
		}
	}

}
