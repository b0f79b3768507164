/*
 * Prints an image from a path resolved through the data manager, at a configurable offset. Paths
 * under the asset URL prefix are opened from the app's assets and streamed to the printer; any
 * other path is passed to the printer as is.
 */
package com.landicorp.android.finance.transaction.printer;

import java.io.InputStream;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 图片打印
 * 
 */
class ImageItem extends PrinterLogicItem {

	private ValueGetter src;
	private int offset = 0;

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		if (src == null) {
			return;
		}
		String path = src.getValue(context.getDataManager());
		if (path == null) {
			return;
		}
		if (path.startsWith("file:///android_asset/")) {
			path = path.substring("file:///android_asset/".length());
			InputStream in = context.getBaseContext().getAssets().open(path);
			try {
				printer.printImage(getOffset(), in);
			} finally {
				// The asset stream is closed in finally even if printing throws.
				in.close();
			}
		} else {
			printer.printImage(getOffset(), path);
		}
	}

	public void setSource(String src) {
		this.src = ValueGetterCreator.create(src);
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		if (offset != null) {
			this.offset = Integer.parseInt(offset);
		}
	}

}
