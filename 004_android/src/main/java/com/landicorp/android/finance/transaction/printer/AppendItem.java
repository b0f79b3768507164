/*
 * Sends the output of its child items into a named print buffer instead of the printer. It creates
 * or reopens that buffer through the buffer manager, then runs the children against the buffer
 * with a proxy context built around it.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 打印缓冲区追加操作
 * 
 */
class AppendItem extends PrinterLogicItemGroup {

	private PrintBufferManager bufferManager;
	private String buffer;

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		// With no buffer name the children are skipped entirely.
		if (getBuffer() != null) {
			PrintBuffer buf = getBufferManager().createOrOpenPrintBuffer(getBuffer());
			super.doPrint(buf, new PrinterProxyLogicContext(context, buf));
		}
	}

	public PrintBufferManager getBufferManager() {
		return bufferManager;
	}

	public void setBufferManager(PrintBufferManager bufferManager) {
		this.bufferManager = bufferManager;
	}

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

}
