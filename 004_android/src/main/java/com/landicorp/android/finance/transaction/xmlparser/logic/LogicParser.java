package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.content.Context;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.exception.ParserException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 逻辑解析器<br>
 * Builds the item of an element and, for a container, the items of its element children. The
 * foreach tag is handled here; every other tag goes to the given parser, and a tag it does not
 * know (null) is left out.
 * <pre>{@code
 * <foreach sql="select amount from trans">...</foreach>   children run once per result row
 * <foreach list="name">...</foreach>                       the same over context.getList(name)
 * }</pre>
 * Inside a foreach, "$column" reads the current row.
 */
public class LogicParser {

	/**
	 * 解析逻辑解析器不支持的标签
	 */
	public interface UnsupportItemParser {
		LogicItem parse(Element node) throws ParserException;
	}

	public LogicItem parse(Element node, UnsupportItemParser parser) throws ParserException {
		LogicItem item = node.getTagName().equals("foreach") ? makeForeach(node) : parser.parse(node);
		if (item == null || !item.isContainer()) {
			return item;
		}
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				LogicItem child = parse((Element) nodes.item(i), parser);
				if (child != null) {
					item.addChild(child);
				}
			}
		}
		return item;
	}

	private LogicItem makeForeach(Element node) throws ParserException {
		if (node.hasAttribute("sql")) {
			return new ForeachItem(new SqlListGetter(node.getAttribute("sql")));
		}
		if (node.hasAttribute("list")) {
			final String name = node.getAttribute("list");
			return new ForeachItem(new ListGetter() {
				@Override
				public LogicIterator getList(LogicContext logicContext) {
					return logicContext.getList(name);
				}
			});
		}
		throw new ParserException("foreach标签需指定sql或list属性!");
	}

	/**
	 * Runs its children once per row, each time in a context that reads the row's values first.
	 */
	private static class ForeachItem extends LogicItemGroup {
		private ListGetter list;

		ForeachItem(ListGetter list) {
			this.list = list;
		}

		@Override
		public int excute(final LogicContext context) {
			final LogicIterator rows = list.getList(context);
			if (rows == null) {
				return 0;
			}
			LogicContext rowContext = new LogicContext() {
				@Override
				public LogicIterator getList(String listName) {
					return context.getList(listName);
				}

				@Override
				public String getValue(String name) {
					String v = rows.getValue(name);
					return v != null ? v : context.getValue(name);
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
					return context.getExtraParameter();
				}

				@Override
				public DatabaseManager getDBManager() {
					return context.getDBManager();
				}
			};
			boolean drained = false;
			try {
				while (rows.next()) {
					int ret = super.excute(rowContext);
					if (ret != 0) {
						return ret;
					}
				}
				drained = true;
			} finally {
				if (!drained) {
					// read the remaining rows so the iterator reaches its end and closes
					while (rows.next()) {
					}
				}
			}
			return 0;
		}
	}
}
