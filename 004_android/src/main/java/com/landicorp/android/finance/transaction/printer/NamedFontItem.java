/*
 * Looks up a font by group and name at print time, applies it, then prints through FontItem.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

/**
 * 使用font-declare中声明的命名字体。字体在打印时按组名和名称查找，未找到时沿用自身的格式
 */
class NamedFontItem extends FontItem {
	private String fontGroup;
	private String fontName;

	public void setFontGroup(String fontGroup) {
		this.fontGroup = fontGroup;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		// With no name the item keeps its own format, and a name that is not found leaves the
		// format unchanged too.
		if (fontName != null) {
			Printer.Format f = NamedFontManager.getInstance().get(fontGroup, fontName);
			if (f != null) {
				// setFormat replaces the item's format, so a found font stays in place for later
				// prints as well.
				setFormat(f);
			}
		}
		super.doPrint(printer, context);
	}
}
