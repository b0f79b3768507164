package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;

/**
 * 交易数据管理器，提供交易流程中各类数据的存取接口<br>
 * values: transient values of one transaction; persistence: the application settings kept in a
 * file (synced on demand); reversal data: the reversal file; global values: runtime values shared
 * by all transactions; area values: named setting groups such as "comm"; fields: the request and
 * response packets.
 */
public interface DataManager {
	void setValue(String key, String value);

	String getValue(String key);

	String removeValue(String key);

	void clearValues();

	void setPersistenceValue(String key, String value);

	String getPersistenceValue(String key);

	String removePersistenceValue(String key);

	void clearPersistenceValues();

	void syncPersistenceValues();

	String getReversalData(String key);

	void setReversalData(String key, String value);

	void clearReversalData();

	void syncReversalData();

	/**
	 * 取请求报文中的数据
	 */
	String getField(String key);

	/**
	 * 取响应报文中的数据
	 */
	String getResponseField(String key);

	/**
	 * Saves the record into the named table, or the default table for null, and makes it the
	 * current record.
	 */
	boolean saveRecord(String tableName, DBRecord record);

	DBRecord getCurrentRecord();

	void setCurrentRecord(DBRecord record);

	DatabaseManager getDBManager();

	String getTraceNo();

	String increaseTraceNo();

	void setGlobalValue(String key, String value);

	String getGlobalValue(String key);

	String removeGlobalValue(String key);

	String getAreaValue(String areaName, String name);

	void setAreaValue(String areaName, String name, String value);

	void syncAreaValues(String areaName);

	/**
	 * 取应答码的描述
	 */
	String getCodeDescription(String code);
}
