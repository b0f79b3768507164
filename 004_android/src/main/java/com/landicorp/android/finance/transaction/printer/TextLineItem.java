/*
 * Prints the made text and then a newline through Printer.println.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * 整行文本（textline标签）：打印后换行
 */
class TextLineItem extends TextItem {

	@Override
	protected void doPrint(Printer printer, String value) throws Exception {
		printer.println(makeText(value));
	}
}
