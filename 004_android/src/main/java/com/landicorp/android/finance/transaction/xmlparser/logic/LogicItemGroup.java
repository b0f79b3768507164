/*
 * Serves two roles: the container item the parser fills with child items, and the base that
 * foreach extends to run the same children once per row. An empty group returns 0.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * 逻辑项目组：按加入顺序执行子项目，遇到非0结果时停止并返回该结果
 */
public class LogicItemGroup implements LogicItem {
	private List<LogicItem> children = new ArrayList<LogicItem>();

	@Override
	public int excute(LogicContext context) {
		for (LogicItem item : children) {
			int ret = item.excute(context);
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}

	@Override
	public void addChild(LogicItem child) {
		children.add(child);
	}

	@Override
	public boolean isContainer() {
		return true;
	}
}
