/*
 * Runs TextItem's text through an optional TextFormat chain; the first inserted format heads it
 * and later ones nest inside and run earlier.
 */
package com.landicorp.android.finance.transaction.printer;

class SimpleFormatTextItem extends TextItem implements TextFormatChain {

	@Override
	public void insertFormat(TextFormat format) {
		if (this.format == null) {
			this.format = format;
		} else {
			this.format.insertFormat(format);
		}
	}
	
	@Override
	protected String makeText(String value) {
		if (format == null)
			return super.makeText(value);
		else
			return format.format(null, super.makeText(value));
	}
	
	private TextFormat format;
}
