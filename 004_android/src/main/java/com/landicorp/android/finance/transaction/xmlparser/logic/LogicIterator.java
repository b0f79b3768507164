package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * 列表遍历器：next移到下一行，getValue读取当前行的值
 */
public interface LogicIterator {
	/**
	 * @return false when there are no more rows; the iterator is then released
	 */
	boolean next();

	/**
	 * @return the named value of the current row, or null when the row has no such name
	 */
	String getValue(String name);
}
