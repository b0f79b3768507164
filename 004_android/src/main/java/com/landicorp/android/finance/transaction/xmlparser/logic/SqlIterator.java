/*
 * Walks a database cursor row by row and closes it as soon as moveToNext fails, so a caller
 * releases it just by reading to the end.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.database.Cursor;

/**
 * 遍历查询结果，列名即取值名
 */
class SqlIterator implements LogicIterator {
	private Cursor cursor;

	public SqlIterator(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public boolean next() {
		if (cursor != null && cursor.moveToNext()) {
			return true;
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return false;
	}

	@Override
	public String getValue(String name) {
		int index = cursor == null ? -1 : cursor.getColumnIndex(name);
		// A missing column gives null, and so does any read after the cursor has been closed.
		return index == -1 ? null : cursor.getString(index);
	}
}
