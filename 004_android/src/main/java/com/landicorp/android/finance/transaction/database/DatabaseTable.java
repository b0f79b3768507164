/*
 * Wraps one SQLite table whose name, ordered column list and optional primary key are set through
 * the package-level setters before init creates the table, or drops and recreates it when its
 * columns no longer match. Reads turn cursor rows into DBRecord objects, or into instances of a
 * registered class through DataBuilder, copying every column as a string by its position in the
 * configured field list. Writes turn a DBRecord or an object into ordered (column, value) pairs,
 * build insert, update or delete SQL with ? placeholders, and bind the values in that same order.
 * EachRecordHandler steps through a cursor one row per next() call. The write methods log SQLite
 * exceptions and return false instead of throwing.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.util.DataBuilder;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseTable {
	private SQLiteDatabase db;
	/**
	 * Column names in registration order; every read passes getFieldNameArray as the projection,
	 * so cursor column i always holds fields.get(i).
	 */
	private List<String> fields;
	/**
	 * Names of fields registered with an escape flag of exactly "true"; filled only by
	 * FieldConfig.addEscapeField.
	 */
	private List<String> escapes;

	/**
	 * Callers subclass this and implement handleRecord; foreachRecord hands over the cursor and
	 * field list and calls next() once, and each further row is delivered only when next() is
	 * called again.
	 */
	public abstract static class EachRecordHandler {
		private Cursor cur;
		private List<String> fields;
		private DBRecord currentRecord;

		private void setCursor(Cursor cur) {
			this.cur = cur;
		}

		private void setFields(List<String> fields) {
			this.fields = fields;
		}

		protected abstract void handleRecord(DBRecord dbRecord);

		protected int getCount() {
			return cur.getCount();
		}

		protected int getPosition() {
			return cur.getPosition();
		}

		/**
		 * onBeforeNext runs with the previous row before the cursor is checked, so it also runs on
		 * the call that finds the end; a call after the end, or before foreachRecord, throws
		 * IllegalStateException.
		 */
		public void next() {
			if (currentRecord != null)
				onBeforeNext(currentRecord);
			if (cur == null)
				throw new IllegalStateException();
			if (cur.moveToNext()) {
				currentRecord = new DBRecord();
				for (int i = 0; i < fields.size(); i++) {
					// Reads by position, which relies on the cursor having been queried with the
					// same field order.
					currentRecord.add(fields.get(i), cur.getString(i));
				}
				handleRecord(currentRecord);
			} else {
				// The cursor is closed only here, when next() runs past the last row, and clearing
				// it makes any further next() throw.
				cur.close();
				cur = null;
				fields = null;
				onDone();
			}
		}

		protected void onBeforeNext(DBRecord currentRecord) {
		}

		protected void onDone() {
		};
	}

	protected List<String> getFields() {
		return fields;
	}

	protected void execSQL(String sql) {
		db.execSQL(sql);
	}

	/**
	 * Needs name, fields and primary key set first, since exists, isCurrentTableOld and
	 * createTable all read them; a detected schema change drops the table and loses its rows.
	 */
	public void init(SQLiteDatabase db) {
		this.db = db;
		if (!exists()) {
			createTable();
		} else if (isCurrentTableOld()) {
			dropTable();
			createTable();
		}
	}

	public void clear() {
		// No where clause, so every row is removed while the table itself stays.
		db.execSQL(new StringBuilder("delete from ").append(name).toString());
	}

	/**
	 * Returns false and closes the cursor when nothing matches; otherwise the handler owns the
	 * cursor and has already received the first row when this returns true.
	 */
	public boolean foreachRecord(String where, EachRecordHandler handler) {
		Cursor cur = db.query(name, getFieldNameArray(), where, null, null,
				null, null);
		if (cur != null && cur.getCount() != 0) {
			handler.setCursor(cur);
			handler.setFields(fields);
			handler.next();
			return true;
		} else {
			if (cur != null)
				cur.close();
			return false;
		}
	}

	/**
	 * The returned cursor is not closed here; the caller must close it.
	 */
	public Cursor query(String[] columns, String where) {
		return db.query(name, columns, where, null, null, null, null);
	}

	public List<DBRecord> readRecord(int start, int count) {
		// A negative start reads every row; otherwise LIMIT rides inside the where text, e.g.
		// start 10, count 5 gives " rowid >= 10 LIMIT 5". start is a rowid value, not an offset,
		// so gaps left by deletes shift which rows come back.
		boolean fLimit = start >= 0;
		Cursor cur = db.query(name, getFieldNameArray(), !fLimit ? null
				: new StringBuilder(" rowid >= ").append(start)
						.append(" LIMIT ").append(count).toString(), null,
				null, null, null);
		List<DBRecord> data = new ArrayList<DBRecord>();
		while (cur.moveToNext()) {
			DBRecord recRes = new DBRecord();

			for (int nField = 0; nField < fields.size(); nField++) {
				recRes.add(fields.get(nField), cur.getString(nField));
			}
			data.add(recRes);
		}
		cur.close();

		return data;
	}

	public DBRecord findRecordById(String id) {
		// The key column name is concatenated while the id is bound as an argument; only the first
		// matching row is returned, or null when none matches.
		Cursor cur = db.query(name, getFieldNameArray(), new StringBuilder(
				String.valueOf(primaryKey)).append(" = ?").toString(),
				new String[] { String.valueOf(id) }, null, null, null);
		if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();
			DBRecord recRes = new DBRecord();
			for (int nField = 0; nField < fields.size(); nField++) {
				recRes.add(fields.get(nField), cur.getString(nField));
			}
			cur.close();
			return recRes;
		} else {
			if (cur != null)
				cur.close();
			return null;
		}
	}

	/**
	 * @param where
	 *            限定条件
	 * @return 返回指定条件的记录，0或多条，不会返回null
	 */
	public List<DBRecord> findRecords(String where) {
		// A null where matches all rows; an empty list, never null, comes back when nothing
		// matches.
		Cursor cur = db.query(name, getFieldNameArray(), where, null, null,
				null, null);
		List<DBRecord> data = new ArrayList<DBRecord>();
		while (cur.moveToNext()) {
			DBRecord recRes = new DBRecord();

			for (int nField = 0; nField < fields.size(); nField++) {
				recRes.add(fields.get(nField), cur.getString(nField));
			}
			data.add(recRes);
		}
		cur.close();

		return data;
	}

	public boolean contains(String where) {
		// getRecordCount returns -1 when the count query yields no row, which counts as not
		// contained.
		if (getRecordCount(where) > 0)
			return true;
		else
			return false;
	}

	public boolean addRecord(DBRecord rec) {
		try {
			// Pairs come in the record's own field order, and only those columns appear in the
			// insert, so columns the record lacks get the table default.
			List<Pair<String, String>> data = makeFieldData(rec);
			String strSql = makeInsertSql(data);
			Log.d("ADD RECORD", strSql);
			// makeInsertSql returns null for a record with no fields, which is reported as failure
			// here.
			if (strSql == null)
				return false;
			db.execSQL(strSql, makeInsertArgs(data));
			return true;
		} catch (SQLException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			return false;
		}
	}

	/**
	 * Returns true even when no SQL ran, that is, with no primary key configured or an empty
	 * record, and also when no row had a matching key.
	 */
	public boolean modifyRecord(DBRecord rec) {// 只能修改有primary key的情况
		try {
			List<Pair<String, String>> data = makeFieldData(rec);
			String strSql = makeUpdateSql(data);
			if (strSql != null)
				db.execSQL(strSql, makeUpdateArgs(data));
			return true;
		} catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> readObjectRecord(int start, int count) {
		boolean fLimit = start >= 0;
		Cursor cur = db.query(name, getFieldNameArray(), !fLimit ? null
				: new StringBuilder(" rowid >= ").append(start)
						.append(" LIMIT ").append(count).toString(), null,
				null, null, null);
		List<T> data = new ArrayList<T>();
		DataBuilder builder = new DataBuilder();
		try {
			while (cur.moveToNext()) {
				Object obj = builder.createData(this.objectClass);
				for (int nField = 0; nField < fields.size(); nField++) {
					builder.setMember(fields.get(nField), cur.getString(nField));
				}

				data.add((T) obj);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		cur.close();

		return data;

	}

	// Object类型记录暂不支持条件查询功能
	@SuppressWarnings("unchecked")
	public <T> T findObjectRecordById(String id) {
		// Returns null when no row matches or reflection fails; the finally block closes the
		// cursor on every path after the first row is found.
		Cursor cur = db.query(name, getFieldNameArray(), new StringBuilder(
				String.valueOf(primaryKey)).append(" = ?").toString(),
				new String[] { String.valueOf(id) }, null, null, null);
		if (!cur.moveToFirst()) {
			cur.close();
			return null;
		}
		DataBuilder builder = new DataBuilder();
		try {
			Object obj;
			obj = builder.createData(this.objectClass);
			for (int nField = 0; nField < fields.size(); nField++) {
				builder.setMember(fields.get(nField), cur.getString(nField));
			}
			return (T) obj;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}

		return null;
	}

	public boolean addObjectRecord(Object obj) {
		try {
			// Non-DBRecord objects are turned into column/value pairs by
			// DataFactory.getStringMembers.
			List<Pair<String, String>> data = makeFieldData(obj);
			String strSql = makeInsertSql(data);
			if (strSql != null)
				db.execSQL(strSql, makeInsertArgs(data));
			return true;
		} catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			return false;
		}

	}

	public boolean modifyObjectRecord(Object obj) {// 只能修改有primary key的情况
		try {
			List<Pair<String, String>> data = makeFieldData(obj);
			String strSql = makeUpdateSql(data);
			if (strSql != null)
				db.execSQL(strSql, makeUpdateArgs(data));
			return true;
		} catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			return false;
		}

	}

	/**
	 * Fails without a primary key; a null id turns into "key is null" with no bound argument,
	 * matching makeDeleteSql and makeDeleteArgs.
	 */
	public boolean deleteRecord(String id) {
		if (primaryKey == null)
			return false;
		List<Pair<String, String>> param = new ArrayList<Pair<String, String>>();
		param.add(new Pair<String, String>(primaryKey, id));

		try {
			String strSql = makeDeleteSql(param);
			if (strSql != null)
				db.execSQL(strSql, makeDeleteArgs(param));
			return true;
		} catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			return false;
		}
	}

	public boolean deleteRecord(DBRecord rec) {
		try {
			// Every field in the record becomes a condition joined with "and", so a row is deleted
			// only when all given values match.
			List<Pair<String, String>> data = makeFieldData(rec);
			String strSql = makeDeleteSql(data);
			if (strSql != null)
				db.execSQL(strSql, makeDeleteArgs(data));
			return true;
		} catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			return false;
		}
	}

	public boolean deleteObjectRecord(Object obj) {
		try {
			List<Pair<String, String>> data = makeFieldData(obj);
			String strSql = makeDeleteSql(data);
			if (strSql != null)
				db.execSQL(strSql, makeDeleteArgs(data));
			return true;
		} catch (SQLiteException e) {
			LogUtil.printStackTrace("DatabaseTable", e);
			return false;
		}
	}

	private String name;
	private String primaryKey;
	/**
	 * Class name handed to DataBuilder.createData when rows are read as objects.
	 */
	private String objectClass; // 保存已经注册的类

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	void setObjectRecordClass(String classPackage) {
		objectClass = classPackage;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * The call order fixes column order for table creation and for every positional read.
	 */
	void addField(String fieldName) {
		if (fields == null)
			fields = new ArrayList<String>();
		fields.add(fieldName);
	}

	private boolean exists() {
		boolean fExist = false;
		// A count query always yields one row, so the loop sets fExist once from whether
		// sqlite_master lists the name as a table.
		Cursor cur = db
				.rawQuery(
						"select count(0) from sqlite_master where type = 'table' and tbl_name = ?",
						new String[] { name });
		while (cur.moveToNext()) { // only one iteration
			fExist = cur.getInt(0) > 0;
		}
		cur.close();
		return fExist;
	}

	/**
	 * Treats the table as outdated when a configured column is missing, which makes the query
	 * throw, or when the table has extra columns.
	 */
	private boolean isCurrentTableOld() {
		try {
			// 先用已知字段名查询表中记录，表中不存在对应字段会抛出异常
			String lFields[] = new String[fields.size() + 1];
			fields.toArray(lFields);
			lFields[fields.size()] = "count(0)";

			Cursor cur = db.query(name, lFields, null, null, null, null, null);
			if (cur == null || cur.getCount() == 0) {
				if (cur != null)
					cur.close();
				return true;
			}
			cur.close();

			// 比较字段个数
			cur = db.query(name, new String[] { "*", "count(0)" }, null, null,
					null, null, null);
			int columnCount = cur.getColumnCount();
			cur.close();
			if (columnCount != lFields.length)
				return true;
			return false;
		} catch (Exception e) {
			Log.w("DatabaseTable", "field changed ! ");
			return true;
		}
	}

	/**
	 * Columns get no declared types; with fields id and amount and key id this runs "create table
	 * T(id primary key,amount);".
	 */
	protected void createTable() {
		db.execSQL(new StringBuilder("create table ").append(name).append("(")
				.append(makeFieldConfigSql()).append(");").toString());
	}

	protected void dropTable() {
		db.execSQL(new StringBuilder("drop table ").append(name).toString());
	}

	private List<Pair<String, String>> makeFieldData(Object obj) {
		// The handler returns true for each field, collecting every pair in the record's order.
		if (obj instanceof DBRecord) {
			final List<Pair<String, String>> ls = new ArrayList<Pair<String, String>>();
			((DBRecord) obj).foreachField(new DBRecord.FieldHandler() {

				@Override
				public boolean handle(String fieldName, String data) {
					ls.add(new Pair<String, String>(fieldName, data));
					return true;
				}
			});
			return ls;
		}
		try {
			return DataFactory.getStringMembers(obj);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Reached only after a reflection failure, so callers receive null instead of a list.
		return null;
	}

	/**
	 * For pairs a and b this yields "insert into T(a,b) values (?,?);"; the trailing commas are
	 * trimmed before the clauses are joined.
	 */
	private String makeInsertSql(List<Pair<String, String>> data) {
		if (data.size() == 0)
			return null;
		StringBuilder fieldSql = new StringBuilder();
		StringBuilder valueSql = new StringBuilder();
		for (Pair<String, String> d : data) {
			String fieldName = d.first;

			fieldSql.append(fieldName).append(",");
			valueSql.append("?").append(",");
		}
		fieldSql.setLength(fieldSql.length() - 1);
		valueSql.setLength(valueSql.length() - 1);
		StringBuilder buf = new StringBuilder("insert into ").append(name);
		buf.append("(").append(fieldSql).append(") values (")
				.append(valueSql).append(");");
		return buf.toString();
	}

	/**
	 * The key column is skipped case-insensitively in the set list; pairs id, a, b with key id
	 * give "update T set a=?,b=? where id = ?;", and makeUpdateArgs must follow the same order
	 * with the key value last.
	 */
	private String makeUpdateSql(List<Pair<String, String>> data) {
		if (data.size() == 0 || primaryKey == null)
			return null;
		StringBuilder strFieldsSql = new StringBuilder("update ").append(name)
				.append(" set ");
		for (Pair<String, String> d : data) {
			String fieldName = d.first;
			if (!fieldName.equalsIgnoreCase(primaryKey)) {
				strFieldsSql.append(fieldName).append("=?,");
			}
		}
		strFieldsSql.setLength(strFieldsSql.length() - 1);
		strFieldsSql.append(" where ").append(primaryKey).append(" = ?;");
		return strFieldsSql.toString();
	}

	private Object[] makeInsertArgs(List<Pair<String, String>> data) {
		Object[] args = new Object[data.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = data.get(i).second;
		}
		return args;
	}

	private Object[] makeUpdateArgs(List<Pair<String, String>> data) {
		List<Object> args = new ArrayList<Object>();
		String pk = null;
		for (Pair<String, String> d : data) {
			if (d.first.equalsIgnoreCase(primaryKey))
				pk = d.second;
			else
				args.add(d.second);
		}
		// If the record holds no key field, this binds the text "null" rather than SQL NULL.
		args.add(String.valueOf(pk));
		return args.toArray();
	}

	/**
	 * Null values are skipped because makeDeleteSql writes "is null" with no placeholder for them,
	 * keeping arguments aligned with the ? marks.
	 */
	private Object[] makeDeleteArgs(List<Pair<String, String>> data) {
		List<Object> args = new ArrayList<Object>();
		for (Pair<String, String> d : data) {
			if (d.second != null)
				args.add(d.second);
		}
		return args.toArray();
	}

	/**
	 * Pairs (a,"1") and (b,null) give "delete from T where a=? and b is null ;" with the single
	 * argument "1".
	 */
	private String makeDeleteSql(List<Pair<String, String>> data) {
		if (data.size() == 0)
			return null;
		StringBuilder strFieldsSql = new StringBuilder("delete from ")
				.append(name).append(" where ");
		for (Pair<String, String> d : data) {
			String fieldName = d.first;
			String fieldData = d.second;

			if (fieldData != null)
				strFieldsSql.append(fieldName).append("=?");
			else
				strFieldsSql.append(fieldName).append(" is null ");
			strFieldsSql.append(" and ");
		}
		// Removes the trailing " and ", which is exactly five characters.
		strFieldsSql.setLength(strFieldsSql.length() - 5);
		strFieldsSql.append(";");
		return strFieldsSql.toString();
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. a'b becomes
	 * a''b; null passes through.
	 */
	private String getEscapedValue(String value) {
		if (value == null)
			return null;
		if (value.contains("'")) {
			Log.w("EscapeValue", new StringBuilder("[").append(value)
					.append("]").toString());
			value = value.replace("'", "''");
		}
		return value;
	}

	private String makeFieldConfigSql() {
		if (fields.size() == 0)
			return null;
		StringBuilder buf = new StringBuilder();
		for (String field : fields) {
			buf.append(field);
			// Only the field equal to the primary key, ignoring case, gets the primary key suffix.
			if (primaryKey != null && field.equalsIgnoreCase(primaryKey)) {
				buf.append(" primary key");
			}
			buf.append(",");
		}
		buf.setLength(buf.length() - 1);
		return buf.toString();

	}

	/**
	 * Returns the row with the highest rowid, or null on an empty table, where the subquery yields
	 * NULL and matches nothing.
	 */
	public DBRecord getLastRecord() {
		Cursor cur = db.query(
				name,
				getFieldNameArray(),
				new StringBuilder("rowid = (select max(rowid) from ").append(
						name).append(")").toString(), null, null, null, null);
		if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();
			DBRecord recRes = new DBRecord();
			for (int nField = 0; nField < fields.size(); nField++) {
				recRes.add(fields.get(nField), cur.getString(nField));
			}
			cur.close();
			return recRes;
		} else {
			if (cur != null)
				cur.close();
			return null;
		}
	}

	/**
	 * The projection order here is what lets every reader index cursor columns by field position.
	 */
	private String[] getFieldNameArray() {
		String fields[] = new String[this.fields.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = this.fields.get(i);
		}
		return fields;
	}

	public int getRecordCount() {
		return getRecordCount(null);
	}

	/**
	 * A null where counts all rows; -1 comes back only if the count cursor has no row.
	 */
	public int getRecordCount(String where) {
		Cursor cur = db.query(name, new String[] { "count(0)" }, where, null,
				null, null, null);
		try {
			if (!cur.moveToNext()) {
				return -1;
			} else {
				return cur.getInt(0);
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * 
	 * @param id
	 *            条件
	 * @param obj
	 *            返回参数，更新成id记录的初始状态值
	 * @return 是否成功
	 */
	public boolean refreshObject(String id, Object obj) {
		// Filters on a column literally named id, whatever primaryKey is set to, and writes each
		// column into obj through the builder; returns false when no row matches or reflection
		// fails.
		DataBuilder builder = DataBuilder.forData(obj);
		try {
			String[] fields = new String[this.fields.size()];
			this.fields.toArray(fields);
			Cursor cur = db.query(name, fields, "id=?",
					new String[] { String.valueOf(id) }, null, null, null);
			try {
				if (cur.moveToNext()) {
					for (int nField = 0; nField < this.fields.size(); nField++) {
						builder.setMember(this.fields.get(nField), cur.getString(nField));
					}
					return true;
				}
				return false;
			} finally {
				cur.close();
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes straight into the enclosing table's lists, so fields added here behave like those
	 * added through addField.
	 */
	class FieldConfig {
		void addField(String name) {
			if (DatabaseTable.this.fields == null)
				DatabaseTable.this.fields = new ArrayList<String>();
			DatabaseTable.this.fields.add(name);
		}

		void addEscapeField(String field, String strEscape) {
			// The escapes list is created even when the flag is not "true", so it is non-null
			// after any call.
			if (DatabaseTable.this.escapes == null)
				DatabaseTable.this.escapes = new ArrayList<String>();

			if ("true".equals(strEscape))
				DatabaseTable.this.escapes.add(field);
		}
	}

	public FieldConfig createFieldConfig() {
		return new FieldConfig();

	}
}
