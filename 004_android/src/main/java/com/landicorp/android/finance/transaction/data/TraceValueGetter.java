/*
 * Returns the current trace number as given by the data manager's getTraceNo.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * 取值 @context/traceNo：当前流水号
 */
class TraceValueGetter implements ValueGetter {

	@Override
	public String getValue(DataManager context) {
		return context.getTraceNo();
	}
}
