/*
 * Container print item that holds a LogicItemGroup of children, created on the first addChild, and
 * remembers the result of running them.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItem;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItemGroup;

/**
 * 打印渲染环节的打印逻辑项目组<p>
 * 
 * 此类的作用是保存{@link com.landicorp.android.finance.transaction.xmlparser.logic.LogicItemGroup}执行时的运行状态。
 * 
 */
class PrinterLogicItemGroup extends PrinterLogicItem {
	
	private LogicItemGroup children;
	
	private int lastResult;

	@Override
	public int excute(LogicContext context) {
		try {
			doPrint((Printer) context.getExtraParameter(), context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The value is set by the last doPrint, so a subclass that skips super.doPrint returns an
		// earlier run's result, or 0 initially.
		return lastResult;
	}

	@Override
	public void addChild(LogicItem child) {
		if(children == null){
			children = new LogicItemGroup();
		}
		children.addChild(child);
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		// A group with no children reports 0.
		if(children == null){
			lastResult = 0;
		}else{
			lastResult = children.excute(context);
		}
	}

	@Override
	public boolean isContainer() {
		return true;
	}

}
