/*
 * Advances the paper by the configured number of text lines through Printer.feedLine.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 走纸若干行（feed标签）
 */
class FeedLineItem extends PrinterLogicItem {
	/**
	 * Stays 0 until setLine is called.
	 */
	private int line;

	public void setLine(int line) {
		this.line = line;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		printer.feedLine(line);
	}
}
