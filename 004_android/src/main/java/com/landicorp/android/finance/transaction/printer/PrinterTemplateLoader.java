package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

/**
 * 打印配置加载器：读取Print配置文件中的全部打印模板
 */
public class PrinterTemplateLoader {

	/**
	 * @param currentFile the file that refers to the print config; src is relative to it
	 */
	public PrinterTemplateManager load(String currentFile, String src, FileOpenHelper helper) throws ParserException {
		PrinterTemplateParser parser = new PrinterTemplateParser(helper.openRelativeInputFile(currentFile, src));
		PrinterTemplateManager manager = new PrinterTemplateManager();
		while (!parser.isEnd()) {
			Object config = parser.nextConfig();
			if (config instanceof PrinterTemplate) {
				manager.addTemplate((PrinterTemplate) config);
			}
		}
		return manager;
	}
}
