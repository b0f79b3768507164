package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * 逻辑项目
 */
public interface LogicItem {
	/**
	 * @return 0 to go on; anything else stops the enclosing group, which returns it
	 */
	int excute(LogicContext context);

	void addChild(LogicItem child);

	/**
	 * Only containers receive the items parsed from their child elements.
	 */
	boolean isContainer();
}
