package com.landicorp.android.finance.transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * 交易集合：按名称保存已加载的交易，以及交易默认的应用名、地区和控制器
 */
public class TransactionSet {
	private String application;
	private String area;
	private String controller;
	private Map<String, Transaction> transactions = new HashMap<String, Transaction>();

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getController() {
		return controller;
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	/**
	 * A later transaction with the same name replaces the earlier one.
	 */
	public void saveTransaction(Transaction transaction) {
		transactions.put(transaction.getName(), transaction);
	}

	/**
	 * @return the stored transaction, or null when none has that name
	 */
	public Transaction findTransaction(String name) {
		return transactions.get(name);
	}
}
