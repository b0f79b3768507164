/*
 * Saves one database record built from its data configs, wrapped in a database transaction with
 * triggers around it. Before-triggers run in the order added, then the record is built from each
 * config's id and value and saved to the configured table, and then after-triggers run. The first
 * trigger or save that fails stops the rest.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class RecordHandler {

	private String dbTableName;
	private List<DataConfig> dataConfigs;
	private List<RecordTrigger> beforeTriggers;
	private List<RecordTrigger> afterTriggers;
	private String name;


	public boolean saveRecord(final DataManager context) {
		// The method returns whatever startDBTransaction returns for the callback below.
		return context.getDBManager().startDBTransaction(
				new DatabaseManager.DBTransaction() {

					@Override
					public boolean excute() {
						if(beforeTriggers != null){
							for (RecordTrigger t : beforeTriggers) {
								if (!t.execute(context)) {
									// A failing before-trigger stops the work before any record is
									// built.
									return false;
								}
							}
						}
						DBRecord record = new DBRecord();
						for (DataConfig d : dataConfigs) {
							// Each config is added with its value even when that value is null.
							record.add(d.getId(), d.getValue(context));
						}
						boolean success = context.saveRecord(dbTableName, record);
						if(!success){
							// A failed save skips the after-triggers.
							return false;
						}
						if(afterTriggers != null){
							for (RecordTrigger t : afterTriggers) {
								if (!t.execute(context)) {
									return false;
								}
							}
						}
						return true;
					}
				}
		);
	}

	public String getDatabaseTableName() {
		return dbTableName;
	}

	public void setDatabaseTableName(String tableName) {
		dbTableName = tableName;
	}

	public void addDataConfig(DataConfig d) {
		if (dataConfigs == null) {
			dataConfigs = new ArrayList<DataConfig>();
		}
		dataConfigs.add(d);
	}

	public void addTrigger(RecordTrigger t) {
		// 0: runs after the record is saved; anything else runs before
		if (t.getWhen() == 0) {
			if(afterTriggers == null){
				afterTriggers = new ArrayList<RecordTrigger>();
			}
			afterTriggers.add(t);
		} else {
			if(beforeTriggers == null){
				beforeTriggers = new ArrayList<RecordTrigger>();
			}
			beforeTriggers.add(t);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String tableName) {
		this.name = tableName;
	}

}
