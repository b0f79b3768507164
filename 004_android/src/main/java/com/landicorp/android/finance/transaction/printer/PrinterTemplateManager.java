/*
 * Keeps print templates in a map keyed by name, for lookup through getTemplate.
 */
package com.landicorp.android.finance.transaction.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * 打印模板管理器，按名称保存模板
 */
public class PrinterTemplateManager {
	private Map<String, PrinterTemplate> templates = new HashMap<String, PrinterTemplate>();

	void addTemplate(PrinterTemplate template) {
		// A later template with the same name replaces the earlier one.
		templates.put(template.getName(), template);
	}

	/**
	 * @return the template with this name, or null
	 */
	public PrinterTemplate getTemplate(String name) {
		return templates.get(name);
	}
}
