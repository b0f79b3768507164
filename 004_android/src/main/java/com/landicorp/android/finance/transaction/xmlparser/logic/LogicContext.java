package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.content.Context;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;

/**
 * 逻辑执行的上下文<br>
 * getValue and setValue hold the logic's own named values (for example the columns of the row
 * being printed); getDataManager gives the transaction data behind them.
 */
public interface LogicContext {
	/**
	 * @return the named list, or null when there is none
	 */
	LogicIterator getList(String listName);

	String getValue(String name);

	void setValue(String name, String value);

	DataManager getDataManager();

	Context getBaseContext();

	/**
	 * An object the items need, such as the printer while a template prints.
	 */
	Object getExtraParameter();

	DatabaseManager getDBManager();
}
