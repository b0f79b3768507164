/*
 * Holds a view name and the statement that creates the view.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库视图（view标签）：sql为创建视图的语句，每次打开数据库时重新创建
 */
class DatabaseView {
	private String name;
	private String createViewSql;

	void setName(String name) {
		this.name = name;
	}

	void setCreateViewSql(String createViewSql) {
		this.createViewSql = createViewSql;
	}

	void init(SQLiteDatabase db) {
		// Dropping the view first lets init run again on each open without failing because the
		// view already exists.
		db.execSQL("drop view if exists " + name);
		db.execSQL(createViewSql);
	}
}
