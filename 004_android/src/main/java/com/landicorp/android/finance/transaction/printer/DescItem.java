/*
 * Prints a value's description from the code table, falling back to the default attribute and then
 * to the value itself.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;

/**
 * 描述（desc标签）：打印取值（如应答码）在描述表中的描述。没有描述时打印default属性，
 * 未设置default时打印取值本身
 */
class DescItem extends TextItem {
	private String defaultValue;

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	protected String getText(LogicValueGetter text, LogicContext context) {
		String code = super.getText(text, context);
		// A null value skips the lookup and stays null.
		if (code == null) {
			return null;
		}
		String desc = context.getDataManager().getCodeDescription(code);
		// A code with no description and no default therefore prints as the code itself.
		return desc != null ? desc : defaultValue != null ? defaultValue : code;
	}
}
