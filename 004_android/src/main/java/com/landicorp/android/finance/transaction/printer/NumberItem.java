/*
 * Strips leading zeros from a digit string.
 */
package com.landicorp.android.finance.transaction.printer;

/**
 * 数字（number标签）：去掉数字串前面的0，如"000123"打印为"123"；非数字原样打印
 */
class NumberItem extends TextItem {

	@Override
	protected String makeText(String value) {
		if (!value.matches("\\d+")) {
			return value;
		}
		String s = value.replaceFirst("^0+", "");
		// An all-zero string such as 000 would become empty, so it prints as 0.
		return s.length() == 0 ? "0" : s;
	}
}
