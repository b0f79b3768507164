/*
 * Owns one SQLite database together with its configured tables, named statements and views. The
 * loader registers these first; init then opens the database file and passes the handle to each
 * table, then each statement, then each view. After that, callers look up tables, clone
 * statements, run raw queries or wrap work in a transaction.
 */
package com.landicorp.android.finance.transaction.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager {
	
	/** 数据库文件名称 */
	private String dbFileName;
	/** 默认表 */
	private String defaultTableName;
	/** 表集合 */
	private Map<String, DatabaseTable> tables;
	
	/** 语句集合 */
	private Map<String, DatabaseStatement> statements;

	/** 视图，在表之后创建 */
	private List<DatabaseView> views = new ArrayList<DatabaseView>();
	
	/**
	 * Null until init, so query, close, startDBTransaction and getInnerDB rely on init having run.
	 */
	private SQLiteDatabase db;
	
	public void init(Context context){
		// MODE_PRIVATE opens or creates the file in the app's own database directory.
		db = context.openOrCreateDatabase(dbFileName, Context.MODE_PRIVATE, null);
		
		if(tables != null){
			// HashMap iteration means the tables are initialised in no set order.
			for(Map.Entry<String, DatabaseTable> entry : tables.entrySet()){
				entry.getValue().init(db);
			}
		}

		if(statements != null){
		    for(Map.Entry<String, DatabaseStatement> statement : statements.entrySet()){
		        statement.getValue().init(db);
            }
        }
		for(DatabaseView view : views){
			view.init(db);
		}
	}
	
	void addView(DatabaseView view){
		views.add(view);
	}

	void addTable(DatabaseTable table){
		if(tables == null){
			tables = new HashMap<String, DatabaseTable>();
		}
		
		// A second table with the same name replaces the first.
		tables.put(table.getName(), table);
	}
	
	public DatabaseTable getTable(String tableName){
		return tables == null ? null : tables.get(tableName);
	}
	
	public DatabaseTable getDefaultTable(){
		// With no default name and exactly one table, that table is the default. Otherwise lookup
		// is by name, and absent names, or no tables at all, give null.
		if(tables == null){
			return null;
		}
		if(defaultTableName == null && tables.size() == 1){
			for(Map.Entry<String, DatabaseTable> entry : tables.entrySet()){
				return entry.getValue();
			}
		}
		
		return tables.get(defaultTableName);
	}
	
	public String getDatabaseFileName() {
		return dbFileName;
	}
	
	public void setDatabaseFileName(String dbFileName) {
		this.dbFileName = dbFileName;
	}
	
	public String getDefaultTableName() {
		return defaultTableName;
	}
	
	public void setDefaultTableName(String defaultTable) {
		defaultTableName = defaultTable;
	}
	
	public void close(){
		db.close();
	}
	
	/**
	 * 执行查询sql语句
	 */
	public Cursor query(String querySql){
		return db.rawQuery(querySql, null);
	}
	
	/**
	 * Marks the transaction successful only when excute returns true, and endTransaction in
	 * finally then commits or else rolls back; an SQLiteException gives false, while other
	 * exceptions propagate after endTransaction.
	 */
	public boolean startDBTransaction(DBTransaction dbTransaction){
		db.beginTransaction();
		
		try{
			if(dbTransaction.excute()){
				db.setTransactionSuccessful();
			}
			else {
				return false;
			}
		}
		catch(SQLiteException ex){
			return false;
		}
		finally{
			db.endTransaction();
		}
		
		return true;
	}


    void addStatement(DatabaseStatement statement){
        if(statements == null){
            statements = new HashMap<String, DatabaseStatement>();
        }

        // A statement registered under an existing name replaces the earlier one.
        statements.put(statement.getName(), statement);
    }

    /**
     * Returns clone() of the registered statement; the result is null when no statements exist,
     * the name is unknown or cloning is not supported.
     */
    public DatabaseStatement createStatement(String statementName){
        if(statements == null){
            return null;
        }

        DatabaseStatement statement = statements.get(statementName);
        if(statement == null){
            return null;
        }

        try {
            return statement.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
	
	public static interface DBTransaction {
		boolean excute();
	}

	/**
	 * 获取内部数据库对象
     */
	public SQLiteDatabase getInnerDB() {
		return db;
	}
	
}
