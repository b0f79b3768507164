/*
 * Pads text to a fixed length with a padding character, placed after, before or around the text
 * depending on the alignment. Text already at or beyond the length is returned unchanged and never
 * truncated.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * 指定固定字符串长度
 * 
 */
class FixedLengthFormat extends TextFormat {

	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_CENTER = 1;
	private static final int ALIGN_RIGHT = 2;

	private int length;
	private int align;
	private char padding = ' ';

	public void setFixLength(String len) {
		length = Integer.parseInt(len);
	}

	/**
	 * A null or unrecognised value leaves the alignment unchanged; the field starts at 0, which
	 * means left alignment.
	 */
	public void setAlign(String align) {
		if (align == null) {
			return;
		} else if ("left".equals(align)) {
			this.align = ALIGN_LEFT;
		} else if ("right".equals(align)) {
			this.align = ALIGN_RIGHT;
		} else if ("center".equals(align)) {
			this.align = ALIGN_CENTER;
		}
	}

	public void setPadding(String padding) {
		if (padding == null) {
			return;
		}
		// Only the first character is used, e.g. "*-" pads with '*'.
		this.padding = padding.charAt(0);
	}

	@Override
	protected String doFormat(Printer.Format format, String text) {
		if (length <= text.length()) {
			return text;
		}
		StringBuilder ret = new StringBuilder(text);
		switch (align) {
		case ALIGN_LEFT:// 左对齐
			appendString(ret, padding, length - text.length(), false);
			break;
		case ALIGN_RIGHT:// 右对齐
			appendString(ret, padding, length - text.length(), true);
			break;
		case ALIGN_CENTER:// 居中对齐
			// Centering puts the smaller half in front: "ab" with length 7 needs 5 pads, so 2 are
			// inserted before the text and 3 appended after it.
			appendString(ret, padding, (length - text.length()) / 2, true);
			appendString(ret, padding, (length - text.length() + 1) / 2, false);
			break;
		}
		return ret.toString();
	}

	private void appendString(StringBuilder b, char c, boolean left) {
		if (left) {
			b.insert(0, c);
		} else {
			b.append(c);
		}
	}

	private void appendString(StringBuilder b, char c, int repeatNum, boolean left) {
		for (int i = 0; i < repeatNum; i++) {
			appendString(b, c, left);
		}
	}

}
