/*
 * Chooses once, per reference, which of two getter kinds to build. Each captures its setting in a
 * final local, so a later getValue call only does the lookup.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * 创建逻辑取值器。"$名称"读取逻辑上下文的值（如record、foreach当前行的列），
 * 其他引用（@context/、@field/……或常量）按ValueGetterCreator的规则从上下文的数据管理器取值。
 */
public class LogicValueGetterCreator {

	public static LogicValueGetter create(final String value) {
		// A null value takes the second branch and is handed to ValueGetterCreator as it is.
		if (value != null && value.startsWith("$")) {
			// For "$amount" the name is "amount"; the $ is dropped once here rather than on every
			// read.
			final String name = value.substring(1);
			return new LogicValueGetter() {
				@Override
				public String getValue(LogicContext context) {
					return context.getValue(name);
				}
			};
		}
		final ValueGetter getter = ValueGetterCreator.create(value);
		return new LogicValueGetter() {
			@Override
			public String getValue(LogicContext context) {
				return getter.getValue(context.getDataManager());
			}
		};
	}
}
