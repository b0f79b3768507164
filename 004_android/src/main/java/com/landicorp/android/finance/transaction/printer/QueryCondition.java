/*
 * Holds one record-query condition: a column name and the getter whose value that column must
 * equal.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;

/**
 * record标签的查询条件：列名等于取值
 */
class QueryCondition {
	private String name;
	/**
	 * Holds the getter for the compared value, not the value itself.
	 */
	private LogicValueGetter value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LogicValueGetter getValue() {
		return value;
	}

	public void setValue(LogicValueGetter value) {
		this.value = value;
	}
}
