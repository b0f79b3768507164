/*
 * Flushes printer output from inside a template. With no buffer name it flushes the template
 * directly. With a name, it replays that buffer into the printer and flushes, repeating both steps
 * until the template's flush returns true.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 打印缓冲区冲刷操作<p>
 * 
 * 在打印渲染环节，打印任务已经提交，但仍然留有数据在打印机缓冲区未实际打印时，<br>
 * 使用flush方法启动打印机，打印留在打印机缓冲区中的数据。<br>
 * 此项位于PrinterTemplate内部有效，仅在PrinterTemplate内部的子元素执行打印时调用。<br>
 * 
 * @see PrinterTemplate
 */
class FlushItem extends PrinterLogicItem {

	private PrinterTemplate template;
	private String buffer;

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		if (buffer == null) {
			getTemplate().flush();
		} else {
			PrintBuffer buf = template.openPrintBuffer(buffer);
			if (buf == null || buf.isEmpty()) {
				return;
			}
			boolean flush;
			do {
				buf.flush();
				flush = getTemplate().flush();
			} while(!flush);
			// The buffer is emptied only after the flush succeeds, so a later flush under the same
			// name has nothing left to replay.
			buf.clear();
		}
	}

	public PrinterTemplate getTemplate() {
		return template;
	}

	public void setTemplate(PrinterTemplate template) {
		this.template = template;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

}
