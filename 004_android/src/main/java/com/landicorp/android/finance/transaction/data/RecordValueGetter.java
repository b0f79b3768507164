/*
 * Looks up one column of the data manager's current database record by name, returning null when
 * no record is current or the record has no such column.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DBRecord;

class RecordValueGetter implements ValueGetter {
	
	private String key;

	public RecordValueGetter(String key){
		this.key = key;
	}
	
	@Override
	public String getValue(DataManager context) {
		
		DBRecord record = context.getCurrentRecord();
		
		return record == null ? null : context.getCurrentRecord().get(key);
	}

}
