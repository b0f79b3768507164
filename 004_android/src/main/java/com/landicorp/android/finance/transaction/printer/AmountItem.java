/*
 * Prints an amount held in cents as yuan with two decimals.
 */
package com.landicorp.android.finance.transaction.printer;

/**
 * 金额（amount标签）：以分为单位的数字串打印为元，如"000000001234"打印为"12.34"；
 * 非数字原样打印
 */
class AmountItem extends TextItem {

	@Override
	protected String makeText(String value) {
		if (!value.matches("\\d+")) {
			return value;
		}
		long cents = Long.parseLong(value);
		// For 5 cents, 5 / 100 is 0 and 5 % 100 is 05, which gives 0.05.
		return String.format("%d.%02d", cents / 100, cents % 100);
	}
}
