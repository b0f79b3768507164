/*
 * Advances the paper by the configured number of dots through Printer.feedPix, for spacing finer
 * than whole lines.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 走纸若干点（feed type="pixel"）
 */
class FeedPixelItem extends PrinterLogicItem {
	/**
	 * Stays 0 until setPixel is called.
	 */
	private int pixel;

	public void setPixel(int pixel) {
		this.pixel = pixel;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		printer.feedPix(pixel);
	}
}
