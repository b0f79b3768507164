/*
 * Formats text by passing it and a format string to StringUtil.formatString, with a fill direction
 * chosen by setDirection.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.util.StringUtil;

/**
 * 根据格式字符串生成实际的字符串
 * 
 */
class FillingFormat extends TextFormat {

	private static final int DIRECTION_LEFT = 0;
	private static final int DIRECTION_RIGHT = 1;

	private String formatString;
	private int direction = DIRECTION_LEFT;

	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	/**
	 * A null argument keeps the current direction. "right" selects right, and any other string,
	 * including "left", selects left, which is also the default.
	 */
	public void setDirection(String direction) {
		if (direction == null) {
			return;
		}
		if ("right".equals(direction)) {
			this.direction = DIRECTION_RIGHT;
		} else {
			this.direction = DIRECTION_LEFT;
		}
	}

	@Override
	protected String doFormat(Printer.Format format, String text) {
		return StringUtil.formatString(text, formatString, direction == DIRECTION_LEFT);
	}

}
