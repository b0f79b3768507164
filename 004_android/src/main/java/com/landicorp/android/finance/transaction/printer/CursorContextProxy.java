/*
 * Adapts a database cursor to LogicContext so that template items read values from the cursor's
 * current row. List lookups, managers, the base context and the extra parameter pass straight
 * through to the wrapped context.
 */
package com.landicorp.android.finance.transaction.printer;

import android.content.Context;
import android.database.Cursor;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

class CursorContextProxy implements LogicContext {
	
	LogicContext context;
	Cursor cursor;
	
	public CursorContextProxy(LogicContext context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
		
	}

	@Override
	public LogicIterator getList(String listName) {
		return context.getList(listName);
	}

	@Override
	public String getValue(String name) {
		// An unknown column gives index -1, and the value is then reported as null instead of
		// being read.
		int index = cursor.getColumnIndex(name);
		return index == -1 ? null : cursor.getString(index);
	}

	/**
	 * Writes are dropped, so neither the cursor nor the wrapped context changes.
	 */
	@Override
	public void setValue(String name, String value) {
	}

	@Override
	public DataManager getDataManager() {
		return context.getDataManager();
	}

	@Override
	public Context getBaseContext() {
		return context.getBaseContext();
	}

	@Override
	public Object getExtraParameter() {
		return context.getExtraParameter();
	}

	@Override
	public DatabaseManager getDBManager() {
		return context.getDBManager();
	}

}
