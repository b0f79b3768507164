/*
 * Holds a transaction's step results and its named global parameters. Each parameter is stored as
 * a name/ValueGetter pair built from a method string when set. It is evaluated only when
 * getParameters runs it against a DataManager and writes the value into the caller's map.
 */
package com.landicorp.android.finance.transaction;

import android.util.Pair;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Transaction中全局配置信息类，保存和Transaction的一些配置信息
 */
class TransactionGlobalConfig {
	private List<TransactionStepResult> results;
	private List<Pair<String, ValueGetter>> params;

	public List<TransactionStepResult> getResults() {
		return results;
	}

	public void setResults(List<TransactionStepResult> results) {
		this.results = results;
	}

	/**
	 * 获取事务结果对象
	 * 
	 * @param name
	 *            事务结果名称
	 * @return 指定名称的事务结果信息对象，如果没有指定名称的事务，则返回null。
	 */
	public TransactionStepResult getResult(String name) {
		// Linear scan; if several results share a name, the first in list order is returned.
		for (TransactionStepResult rs : results) {
			if (rs.getName().equals(name))
				return rs;
		}
		return null;
	}

	/**
	 * 设置一个交易的全局参数
	 * 
	 * @param name
	 *            参数名称
	 * @param method
	 *            参数取值方法
	 */
	public void setParameter(String name, String method) {
		// The list is created lazily, so with no parameters set getParameters leaves target
		// untouched.
		if (params == null) {
			params = new ArrayList<Pair<String, ValueGetter>>();
		}
		// The getter is built once here; duplicate names are kept as separate pairs in insertion
		// order.
		params.add(new Pair<String, ValueGetter>(name, ValueGetterCreator
				.create(method)));
	}

	/**
	 * 获取全局参数
	 * 
	 * @param target
	 *            用于存放参数名与参数值的映射
	 * @param manager
	 *            用于计算参数值的数据管理器
	 */
	public void getParameters(Map<String, String> target,
			DataManager manager) {
		if (params != null) {
			// Pairs are written in insertion order, so for a repeated name the later pair's value
			// overwrites the earlier one in target.
			for (Pair<String, ValueGetter> p : params) {
				ValueGetter getter = p.second;
				target.put(p.first, getter.getValue(manager));
			}
		}
	}
}
