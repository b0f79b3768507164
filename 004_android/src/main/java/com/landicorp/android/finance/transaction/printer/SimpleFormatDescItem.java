/*
 * Runs DescItem's text through an optional TextFormat chain; the first inserted format heads it
 * and later ones nest inside and run earlier. Without formats the text passes unchanged.
 */
package com.landicorp.android.finance.transaction.printer;

class SimpleFormatDescItem extends DescItem implements TextFormatChain {

	/**
	 * 按格式链格式化输出文本
	 * 
	 * @param value
	 * @return
	 */
	@Override
	protected String makeText(String value) {
		if (format == null)
			return super.makeText(value);
		else
			return format.format(null, super.makeText(value));
	}

	@Override
	public void insertFormat(TextFormat format) {
		if (this.format == null) {
			this.format = format;
		} else {
			this.format.insertFormat(format);
		}
	}

	private TextFormat format;
}
