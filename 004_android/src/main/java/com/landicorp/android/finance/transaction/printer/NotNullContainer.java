/*
 * Prints its children only when the test expression resolves to a non-null value in the current
 * context; an empty string still counts as present.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

/**
 * 仅在目标对象非空(null)时，打印所有的子元素<p>
 * 
 *@see NullContainer
 */
class NotNullContainer extends PrinterLogicItemGroup {
	
	private LogicValueGetter test;
	
	/**
	 * The test target must be set before printing, because doPrint reads it without a null check.
	 */
	public void setTestTarget(String test){
		this.test = LogicValueGetterCreator.create(test);
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		String value = test.getValue(context);
		if(value != null){
			super.doPrint(printer, context);
		}
	}

}
