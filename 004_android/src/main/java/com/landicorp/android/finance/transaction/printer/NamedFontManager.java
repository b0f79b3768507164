package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

import java.util.HashMap;
import java.util.Map;

/**
 * 命名字体表，按组名和字体名保存；组名为null时属于默认组
 */
class NamedFontManager {
	private static NamedFontManager instance = new NamedFontManager();
	private Map<String, Printer.Format> fonts = new HashMap<String, Printer.Format>();

	public static NamedFontManager getInstance() {
		return instance;
	}

	/**
	 * A later font with the same group and name replaces the earlier one.
	 */
	public void addFont(String group, String name, Printer.Format format) {
		fonts.put(group + "/" + name, format);
	}

	public Printer.Format get(String group, String name) {
		return fonts.get(group + "/" + name);
	}
}
