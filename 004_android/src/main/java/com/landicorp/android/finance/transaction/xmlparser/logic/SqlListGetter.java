/*
 * Turns a fixed SQL query into a list for logic evaluation by iterating over the query's cursor.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.database.Cursor;

class SqlListGetter implements ListGetter {
	private String sql;
	public SqlListGetter(String sql) {
		this.sql=sql;
	}
	
	@Override
	public LogicIterator getList(LogicContext logicContext) {
		// The query runs again on every call, so each iterator gets its own fresh cursor.
		Cursor cur = logicContext.getDBManager().query(sql);
		return new SqlIterator(cur);
	}

}
