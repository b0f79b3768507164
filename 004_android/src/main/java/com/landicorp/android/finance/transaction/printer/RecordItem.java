/*
 * Prints its child items once, against the first row of a SQL query built from its table,
 * selection and conditions. Each part is a LogicValueGetter resolved against the print context at
 * print time, so the same template can select different rows per transaction. The row reaches the
 * children through a CursorContextProxy wrapping the original context.
 */
package com.landicorp.android.finance.transaction.printer;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

import java.util.ArrayList;
import java.util.List;

class RecordItem extends PrinterLogicItemGroup {

	/**
	 * 查询数据库
	 * @param printer
	 * @param context
	 * @throws Exception
	 */
	@Override
	protected void doPrint(Printer printer, LogicContext context)
			throws Exception {
		String tableName;
		// Without a table attribute the DB manager's default table is used; a null table name or
		// selection skips the item and all its children.
		if(table == null) {
			tableName = context.getDBManager().getDefaultTableName();
		}else {
			tableName = table.getValue(context);
		}
		if(tableName == null)
			return;
		// setSelection must have been called, which the parser ensures by rejecting record tags
		// without select.
		String selection = this.selection.getValue(context);
		if(selection == null)
			return;
		
		StringBuilder sql = new StringBuilder("select");
		sql.append(" ");
		sql.append(selection);
		sql.append(" from ");
		sql.append(tableName);
		
		// Example: selection "*", table t, conditions id="5" and name resolving to null give
		// "select * from t where id='5' and name=null".
		if(conditions != null) {	
			sql.append(" where ");
			for(QueryCondition queryCondition : conditions) {
				String conditionValue = queryCondition.getValue().getValue(context);
				sql.append(queryCondition.getName());
				sql.append("=");
				if(conditionValue == null) {
					sql.append("null");
				}else {
					sql.append("'");
					// 转义单引号，避免破坏SQL字符串字面量
					sql.append(conditionValue.replace("'", "''"));
					sql.append("'");
				}
				sql.append(" and ");
			}
			// Drops the trailing " and " (5 characters) left after the last condition.
			sql.setLength(sql.length() - 5);
		}
		Cursor cursor = null;
		try {
			cursor = context.getDBManager().query(sql.toString());
			// Only the first row is used; with no rows nothing is printed. SQLite errors are
			// logged and print nothing, and the cursor is closed on every path.
			if(cursor != null && cursor.getCount() != 0) {
				if(cursor.moveToNext())
					super.doPrint(printer, new CursorContextProxy(context, cursor));
			}
		}catch(SQLiteException e) {
			e.printStackTrace();
		}finally {
			if(cursor != null)
				cursor.close();
		}
	}

	private LogicValueGetter selection;
	private LogicValueGetter table;
	
	public void setSelection(String selection) {
		this.selection  = LogicValueGetterCreator.create(selection);
	}
	
	public void setTable(String table) {
		this.table = LogicValueGetterCreator.create(table);
	}
	
	private List<QueryCondition> conditions;
	public void addCondition(String condition,String value) {
		if(conditions == null)
			conditions = new ArrayList<QueryCondition>();
		
		QueryCondition c = new QueryCondition();
		c.setName(condition);
		c.setValue(LogicValueGetterCreator.create(value));
		conditions.add(c);
	}
}
