/*
 * Prints a text expression resolved from the logic context. doPrint skips when no text is set or
 * the value resolves to null. It then writes to the Printer taken from the context's extra
 * parameter, not the printer argument. Subclasses change the output through makeText or the
 * two-argument doPrint.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

class TextItem extends PrinterLogicItem {

	@Override
	public void doPrint(Printer printer, LogicContext context) throws Exception {
		if(text == null)
			return;
		String value = getText(text, context);
		if(value == null)
			return;
		// Exceptions from casting or printing are logged and not rethrown.
		try {
			Printer printTarget = (Printer)context.getExtraParameter();
			doPrint(printTarget, value);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 子类覆盖这个，以实现格式化输出
	 * @param value
	 * @return
	 */
	protected String makeText(String value) {
		return value;
	}
	
	protected void doPrint(Printer printer, String value) throws Exception {
		printer.printText(makeText(value));
	}

	/**
	 * 等效于 text.getValue(context);
	 * @param text
	 * @param context
	 * @return
	 */
	protected String getText(LogicValueGetter text, LogicContext context) {
		return text.getValue(context);
	}

	public void setText(String t) {
		text = LogicValueGetterCreator.create(t);
	}

	private LogicValueGetter text;
}
