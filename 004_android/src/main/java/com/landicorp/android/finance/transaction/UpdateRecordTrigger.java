/*
 * Updates one existing database record. The id getter is resolved against the DataManager, each
 * data config becomes a column value, and the row is written to the named table or the default
 * one. A missing id getter, id or table makes execute return false without writing.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.step.DataConfig;

class UpdateRecordTrigger extends RecordTrigger {
	private ValueGetter recordId;
	private ValueGetter tableName;

	@Override
	public boolean execute(DataManager dm) {
		if (recordId == null) {
			return false;
		}

		String id = recordId.getValue(dm);
		if (id == null) {
			return false;
		}
		DBRecord record = new DBRecord();
		for (DataConfig dc : getDataConfigs()) {
			record.add(dc.getId(), dc.getValue(dm));
		}
		DatabaseTable table;
		if (this.tableName != null) {
			table = dm.getDBManager().getTable(this.tableName.getValue(dm));
		} else {
			table = dm.getDBManager().getDefaultTable();
		}
		if (table == null) {
			return false;
		}

		// The resolved id goes under the table's primary key column so modifyRecord can locate the
		// row to change.
		record.add(table.getPrimaryKey(), id);
		return table.modifyRecord(record);

	}

	public void setRecordId(String id) {
		this.recordId = ValueGetterCreator.create(id);
	}

	public void setTableName(String tableName) {
		this.tableName = ValueGetterCreator.create(tableName);
	}
}
