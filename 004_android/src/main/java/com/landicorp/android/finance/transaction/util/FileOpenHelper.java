package com.landicorp.android.finance.transaction.util;

import java.io.InputStream;
import java.util.List;

/**
 * 配置文件打开器，配置中引用的文件相对于引用它的文件打开
 */
public interface FileOpenHelper {
	/**
	 * @return the stream, or null when the file cannot be opened
	 */
	InputStream openInputFile(String file);

	boolean isRelative(String path);

	InputStream openRelativeInputFile(String currentFile, String relativeFile);

	/**
	 * @return the names in the directory, or null when it cannot be listed
	 */
	List<String> listDir(String currentFile, String relativeDir);
}
