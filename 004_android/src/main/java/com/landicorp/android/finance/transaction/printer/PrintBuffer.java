package com.landicorp.android.finance.transaction.printer;

import android.os.Parcel;

import com.landicorp.android.eptapi.device.Printer;

/**
 * 打印缓冲区：打印命令先写入本缓冲区，flush时追加到正在进行的打印任务中
 */
class PrintBuffer extends Printer {
	private Parcel cache;

	public PrintBuffer() {
		cache = initCache();
	}

	public boolean isEmpty() {
		return cache.dataSize() == 0;
	}

	/**
	 * Appends the buffered commands to the running print job; the buffer keeps them until clear.
	 */
	public void flush() {
		appendCache();
	}

	public void clear() {
		cache = initCache();
	}
}
