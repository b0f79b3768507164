/*
 * Prints its children's text as one piece: the children write into a TextBufferedPrinter, and the
 * joined text is formatted and printed on flush.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 组合文本（complex-text标签）：子项目打印的文本先连接起来，再整体按格式链格式化后打印
 */
class ComplexTextItem extends PrinterLogicItemGroup implements TextFormatChain {
	private TextFormat format;

	@Override
	public void insertFormat(TextFormat format) {
		// The first format heads the chain, and each later one is inserted through it.
		if (this.format == null) {
			this.format = format;
		} else {
			this.format.insertFormat(format);
		}
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		TextBufferedPrinter buffer = new TextBufferedPrinter(printer);
		// The proxy context hands the buffer to the children as their printer.
		super.doPrint(buffer, new PrinterProxyLogicContext(context, buffer));
		buffer.flushText(format);
	}
}
