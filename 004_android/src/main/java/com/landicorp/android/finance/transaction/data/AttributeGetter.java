/*
 * Reads a named attribute from the transaction context; only a TransactionContext carries
 * attributes, so any other DataManager yields null.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;

class AttributeGetter implements ValueGetter {
	private String attr;
	
	public AttributeGetter(String attr){
		this.attr = attr;
	}

	@Override
	public String getValue(DataManager context) {
		return context instanceof TransactionContext ? ((TransactionContext) context).getAttribute(attr) : null;
	}
}
