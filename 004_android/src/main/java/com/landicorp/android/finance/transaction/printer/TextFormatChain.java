/*
 * Lets formats be added to a chain one at a time.
 */
package com.landicorp.android.finance.transaction.printer;

/**
 * 文本格式链：后插入的格式先执行
 */
interface TextFormatChain {
	void insertFormat(TextFormat format);
}
