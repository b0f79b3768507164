package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 预定义的查询语句（statement标签）。sql中的?由query的参数依次绑定
 */
public class DatabaseStatement implements Cloneable {
	private String name;
	private String sql;
	private SQLiteDatabase db;

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	void setSql(String sql) {
		this.sql = sql;
	}

	void init(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * @param args values bound to the ? placeholders in order; null when the sql has none
	 */
	public Cursor query(String[] args) {
		return db.rawQuery(sql, args);
	}

	@Override
	public DatabaseStatement clone() throws CloneNotSupportedException {
		return (DatabaseStatement) super.clone();
	}
}
