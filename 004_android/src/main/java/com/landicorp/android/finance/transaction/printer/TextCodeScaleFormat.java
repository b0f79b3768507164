/*
 * Converts ASCII characters to their full-width forms, or converts them back.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * 字符宽度转换（code属性）："full"把半角字符转为全角，"half"把全角字符转为半角，其他值不转换。
 * 全角字符与汉字同宽，便于汉字和数字、字母混排时对齐。
 */
class TextCodeScaleFormat extends TextFormat {
	private String scaleType;

	public void setScaleType(String scaleType) {
		this.scaleType = scaleType;
	}

	@Override
	protected String doFormat(Printer.Format format, String value) {
		boolean toFull = "full".equals(scaleType);
		// Any other scale type, null included, returns the text unchanged.
		if (!toFull && !"half".equals(scaleType)) {
			return value;
		}
		StringBuilder b = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (toFull) {
				// Printable ASCII from ! to ~ shifts up by 0xFEE0, so 'A' at 0x41 becomes 0xFF21,
				// and a space becomes the ideographic space U+3000.
				c = c == ' ' ? '\u3000' : c > ' ' && c < 0x7F ? (char) (c + 0xFEE0) : c;
			} else {
				// The reverse step: U+FF01 to U+FF5E shift back down, and U+3000 becomes a plain
				// space.
				c = c == '\u3000' ? ' ' : c > '\uFF00' && c < '\uFF5F' ? (char) (c - 0xFEE0) : c;
			}
			b.append(c);
		}
		return b.toString();
	}
}
