package com.landicorp.android.finance.transaction.printer;

/**
 * 打印缓冲区管理器
 */
interface PrintBufferManager {
	PrintBuffer createOrOpenPrintBuffer(String name);

	/**
	 * @return the buffer, or null when it was not created in this print run
	 */
	PrintBuffer openPrintBuffer(String name);
}
