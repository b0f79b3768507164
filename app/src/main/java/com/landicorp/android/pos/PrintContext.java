/*
 * Acts as the root LogicContext handed to a printer template. Value lookups read the DataManager's
 * current record. List lookups return null, writes are dropped, and database access goes to the
 * data manager's DatabaseManager. PrintActivity builds one with the transaction context as the
 * data and itself as the Android context.
 */
package com.landicorp.android.pos;

import android.content.Context;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

/**
 * 打印的根逻辑上下文：模板中的"$名称"读取交易刚保存的记录的列，其余引用读取交易数据。
 */
public class PrintContext implements LogicContext {
	private DataManager data;
	private Context context;

	/**
	 * data must be non-null, because getValue and getDBManager call it without a check.
	 */
	public PrintContext(DataManager data, Context context) {
		this.data = data;
		this.context = context;
	}

	/**
	 * No list is named at the root: templates list rows with foreach sql.
	 */
	@Override
	public LogicIterator getList(String listName) {
		return null;
	}

	@Override
	public String getValue(String name) {
		// When no record is current, every name resolves to null rather than failing.
		DBRecord record = data.getCurrentRecord();
		return record == null ? null : record.get(name);
	}

	/**
	 * The root keeps no values of its own.
	 */
	@Override
	public void setValue(String name, String value) {
	}

	@Override
	public DataManager getDataManager() {
		return data;
	}

	@Override
	public Context getBaseContext() {
		return context;
	}

	@Override
	public Object getExtraParameter() {
		return null;
	}

	@Override
	public DatabaseManager getDBManager() {
		return data.getDBManager();
	}
}
