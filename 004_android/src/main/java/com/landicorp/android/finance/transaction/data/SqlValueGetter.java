/*
 * Runs a fixed SQL query text and returns the first column of the first row, or null when there is
 * no cursor or no rows, closing the cursor after reading.
 */
package com.landicorp.android.finance.transaction.data;

import android.database.Cursor;

import com.landicorp.android.finance.transaction.DataManager;

class SqlValueGetter implements ValueGetter {
	
	private String sql;

	public SqlValueGetter(String key){
		sql = key;
	}
	
	@Override
	public String getValue(DataManager context) {
		
		Cursor cur = context.getDBManager().query(sql);
		String result = null;
		if(cur != null && cur.getCount() != 0 && cur.moveToFirst()){
			result = cur.getString(0);
		}
		if(cur != null){
			cur.close();
		}
		
		return result;
	}

}
