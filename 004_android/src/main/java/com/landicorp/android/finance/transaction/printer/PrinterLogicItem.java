/*
 * Base leaf item for the render step: excute takes the Printer from the context's extra parameter
 * and calls doPrint, which subclasses override.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItem;

/**
 * 打印渲染环节的打印逻辑项目<p>
 * 
 * 执行时从上下文的附加参数中取得打印机，并调用doPrint进行打印。
 * 
 */
abstract class PrinterLogicItem implements LogicItem {

	@Override
	public int excute(LogicContext context) {
		try {
			doPrint((Printer) context.getExtraParameter(), context);
		} catch (Exception e) {
			// Any exception, including a failed cast, is only printed, and 0 is still returned as
			// on success.
			e.printStackTrace();
		}
		return 0;
	}

	protected void doPrint(Printer printer, LogicContext manager) throws Exception {

	}

	@Override
	public void addChild(LogicItem child) {

	}

	@Override
	public boolean isContainer() {
		return false;
	}

}
