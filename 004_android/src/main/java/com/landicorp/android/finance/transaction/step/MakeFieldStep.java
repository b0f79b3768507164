/*
 * Builds a field value by joining the non-null values of its data configs in order. When the step
 * runs, it saves that value to the context; through makeField, it writes the value into a packet
 * under this step's field name.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.DelayedFieldMaker;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class MakeFieldStep extends AbstractStep implements DelayedFieldMaker {
	
	private List<DataConfig> data;
	private boolean isDelayed;
	private boolean extend;

	public MakeFieldStep(String id, String filedId) {
		super(id, filedId, false);
	}

	@Override
	public void onExecute(TransactionContext context) {
		if (data != null) {
			StringBuilder fieldValue = new StringBuilder();
			boolean isNotNull = false;
			for (DataConfig d : data) {
				String v = d.getValue(context);
				if (v != null) {
					isNotNull = true;
					fieldValue.append(v);
				}
			}
			// Nothing is saved when every config gave null, yet the step still finishes with
			// success.
			if (isNotNull) {
				// Only this path applies FieldTypeUtil.extend; makeField writes the joined string
				// as it is.
				String s = extend ? FieldTypeUtil.extend(fieldValue.toString()) :
					fieldValue.toString();
				context.saveFieldValue(s);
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

	@Override
	public void makeField(DataManager context, Packet packet) {
		// With no data configs the packet is left untouched.
		if (data == null) {
			return;
		}
		StringBuilder fieldValue = new StringBuilder();
		boolean isNotNull = false;
		for (DataConfig d : data) {
			String v = d.getValue(context);
			if (v != null) {
				isNotNull = true;
				fieldValue.append(v);
			}
		}
		if (isNotNull) {
			packet.setData(getFieldName(), fieldValue.toString());
		}
	}

	@Override
	public boolean isDelayed() {
		return isDelayed;
	}

	public void setDelayed(String delayed) {
		// Any value other than the exact string true turns delaying off.
		isDelayed = "true".equals(delayed);
	}

	public void setExtend(String ex) {
		// Only turns extension on; it is never turned back off.
		if ("true".equals(ex)) {
			extend = true;
		}
	}

}
