/*
 * Prints a line break by sending a single newline to whichever printer it is given, such as a text
 * buffer inside complex text.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 换行（br标签）
 */
class BreakItem extends PrinterLogicItem {

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		printer.printText("\n");
	}
}
