/*
 * Wraps ProtectFile backup calls around a file write: mark() is called before writing and sync()
 * after it. The static block looks for the FileBackuper class, and when that class exists both
 * calls do nothing.
 */
package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptandapi.file.ProtectFile;

/**
 * 文件同步器。在系统中不存在FileBackuper类时，使用ProtectFile进行文件的备份同步
 */
public class FileSynchronizer {
	private String filepath;

	private static boolean useFileBackuper = true;

	static {
		try {
			Class.forName("com.landicorp.android.eptapi.file.FileBackuper");
		} catch (ClassNotFoundException e) {
			useFileBackuper = false;
		}
	}

	/**
	 * 默认构造函数
	 * @param f 文件名
	 */
	public FileSynchronizer(String f) {
		this.filepath = f;
	}
	
	/**
	 * 标记当前文件的同步发生
	 */
	public void mark() {
		if (!useFileBackuper) {
			ProtectFile.fsBackup(filepath);
		}
	}

	/**
	 * 同步标记的文件
	 */
	public void sync() {
		if (!useFileBackuper) {
			ProtectFile.fsEndBackup(filepath);
		}
	}
}
