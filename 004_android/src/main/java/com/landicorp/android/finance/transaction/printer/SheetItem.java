/*
 * Prints its children only when the sheet name stored in the context's data manager under
 * SHEET_NAME_IN_CONTEXT_KEY equals this item's sheetName; a null sheetName never prints.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

class SheetItem extends PrinterLogicItemGroup {

	@Override
	protected void doPrint(Printer printer, LogicContext context)
			throws Exception {
		if(sheetName != null) {
			String name = context.getDataManager().getValue(SHEET_NAME_IN_CONTEXT_KEY);
			if(sheetName.equals(name))
				super.doPrint(printer, context);
		}
	}

	private String sheetName;

	public static final String SHEET_NAME_IN_CONTEXT_KEY = "#printer_template.current.sheetname";

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
