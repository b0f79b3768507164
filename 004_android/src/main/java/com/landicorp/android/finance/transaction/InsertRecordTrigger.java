/*
 * Builds one database record from the trigger's data configs, pairing each id with its value
 * resolved against the given DataManager. The record is inserted into the named table or, when no
 * name is set, into the default table. Returns false when the table lookup yields null; otherwise
 * it returns the insert's result.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.step.DataConfig;

/**
 * 数据库插入记录触发器
 * 
 */
class InsertRecordTrigger extends RecordTrigger {
	private ValueGetter tableName;

	@Override
	public boolean execute(DataManager context) {
		DBRecord record = new DBRecord();
		
		for (DataConfig dataConfig : getDataConfigs()) {
			record.add(dataConfig.getId(), dataConfig.getValue(context));
		}
		
		DatabaseTable table;
		if (tableName != null) {
			String table_name = tableName.getValue(context);
			table = context.getDBManager().getTable(table_name);
		} else {
			table = context.getDBManager().getDefaultTable();
		}
		return table == null? false : table.addRecord(record);
	}

	public void setTableName(String tableName) {
		// The name is wrapped in a ValueGetter so it is resolved against the DataManager when
		// execute runs.
		this.tableName = ValueGetterCreator.create(tableName);
	}

}
