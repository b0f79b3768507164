/*
 * Wraps a Printer so that printText only collects text in a buffer; flushText later sends the
 * whole buffer to the wrapped printer in one call, optionally through a TextFormat.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * 本类的主要用法：先以append方式向缓冲区填充数据，然后在合适的时机调用flush输出数据到真正的打印设备。
 */
class TextBufferedPrinter extends Printer {

	public TextBufferedPrinter(Printer printer) {
		this.printer = printer;
	}
	
	public void flushText(TextFormat format) {
		// Output is skipped only when the buffer is empty and no format is given; with a format,
		// even an empty buffer is formatted and printed. Runtime exceptions propagate, while
		// checked ones are dropped.
		if (buffer.length() == 0 && format == null)
			return;
		try {
			if (format != null)
				printer.printText(format.format(null, buffer.toString()));
			else
				printer.printText(buffer.toString());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
		}
	}

	@Override
	public void printText(String text) {
		buffer.append(text);
	}

	private StringBuilder buffer = new StringBuilder();
	private Printer printer;
}
