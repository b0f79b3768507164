/*
 * Wraps a logic context so that child items print to a different printer: getExtraParameter
 * returns that printer, while lists, values, the data manager, the database manager and the
 * Android context all come from the wrapped context.
 */
package com.landicorp.android.finance.transaction.printer;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

/**
 * 以另一个打印机（如打印缓冲区）执行子项目的上下文，其余均交给原上下文
 */
class PrinterProxyLogicContext implements LogicContext {

	/**
	 * The wrapped context; writes through setValue land in it, so they stay visible after the
	 * proxy is gone.
	 */
	private LogicContext context;

	private Printer printer;

	public PrinterProxyLogicContext(LogicContext context, Printer printer) {
		this.context = context;
		this.printer = printer;
	}

	@Override
	public LogicIterator getList(String listName) {
		return context.getList(listName);
	}

	@Override
	public String getValue(String name) {
		return context.getValue(name);
	}

	@Override
	public void setValue(String name, String value) {
		context.setValue(name, value);
	}

	@Override
	public DataManager getDataManager() {
		return context.getDataManager();
	}

	@Override
	public Context getBaseContext() {
		return context.getBaseContext();
	}

	@Override
	public Object getExtraParameter() {
		// This is the one call that is not delegated: it returns the printer given at
		// construction, not the wrapped context's extra parameter.
		return printer;
	}

	@Override
	public DatabaseManager getDBManager() {
		return context.getDBManager();
	}

}
