/*
 * Base of a chain of text formatters linked through innerFormat. insertFormat appends at the
 * innermost end, and format runs the innermost formatter first, feeding each result outward. When
 * B and then C are inserted into A, A.format(f, v) returns A.doFormat(f, B.doFormat(f,
 * C.doFormat(f, v))). Both methods are final, so subclasses only supply doFormat.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * 文本格式化，每个文本格式都能使用前一个格式产生的结果。
 * 格式化链的关系如下：
 * <br/>
 * <code>
 * <pre>{@code
 *				+------+	   +------+	  +------+
 *				|Format|	   |Format| 	  |Format|
 * 				+------+	   +------+	  +------+
 *  					\				/ 
 *  					  \	          /
 *  						  \      /  
 *  		                    \  /
 *  		                +-------+
 *  		                |finalFormat|(TextFormatChain)
 *  		                +-------+
 * }</pre>
 * </code>
 */
abstract class TextFormat implements TextFormatChain {

	public final String format(Printer.Format format, String value) {
		if (innerFormat != null) {
			return doFormat(format, innerFormat.format(format, value));
		} else {
			return doFormat(format, value);
		}
	}

	/**
	 * 真正执行格式化的地方。
	 * @param format  本行的Printer.Format对象
	 * @param value  待格式化的文本
	 * @return 格式化后的文本
	 */
	protected abstract String doFormat(Printer.Format format, String value);

	@Override
	public final void insertFormat(TextFormat format) {
		if (innerFormat == null) {
			innerFormat = format;
		} else {
			innerFormat.insertFormat(format);
		}
	}

	private TextFormat innerFormat;
}
