/*
 * Prints its children only when the flag resolves to exactly "true". A missing getter, a null
 * value or any other string such as "TRUE" skips them.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

/**
 * 根据标志，决定是否打印子项目
 * 
 */
class FlagItem extends PrinterLogicItemGroup {

	private LogicValueGetter flag;

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		if (flag == null) {
			return;
		}
		String v = flag.getValue(context);
		if (v == null) {
			return;
		}
		if ("true".equals(v)) {
			super.doPrint(printer, context);
		}
	}

	/**
	 * A null expression keeps any earlier getter.
	 */
	public void setFlag(String flag) {
		if (flag != null) {
			this.flag = LogicValueGetterCreator.create(flag);
		}
	}

	public void setFlag(LogicValueGetter flag) {
		this.flag = flag;
	}

}
