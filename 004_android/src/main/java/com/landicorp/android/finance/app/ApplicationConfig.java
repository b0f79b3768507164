/*
 * Holds what is read from the application configuration: the transaction set, the database
 * manager, the printer templates and the code descriptor. Each field stays null until its setter
 * is called, and each getter returns the stored object itself.
 */
package com.landicorp.android.finance.app;

import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;

/**
 * 应用配置（config/application.xml）的内容
 */
class ApplicationConfig {
	/**
	 * Loaded transactions by name, with their default application, area and controller.
	 */
	private TransactionSet transactionSet;
	private DatabaseManager databaseManager;
	private PrinterTemplateManager printerTemplateManager;
	/**
	 * Maps reply codes to their descriptions; an unknown code gives null.
	 */
	private CodeDescriptor codeDescriptor;

	public TransactionSet getTransactionSet() {
		return transactionSet;
	}

	public void setTransactionSet(TransactionSet transactionSet) {
		this.transactionSet = transactionSet;
	}

	public DatabaseManager getDatabaseManager() {
		return databaseManager;
	}

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	public PrinterTemplateManager getPrinterTemplateManager() {
		return printerTemplateManager;
	}

	public void setPrinterTemplateManager(PrinterTemplateManager printerTemplateManager) {
		this.printerTemplateManager = printerTemplateManager;
	}

	public CodeDescriptor getCodeDescriptor() {
		return codeDescriptor;
	}

	public void setCodeDescriptor(CodeDescriptor codeDescriptor) {
		this.codeDescriptor = codeDescriptor;
	}
}
