/*
 * Applies a printer text format around its children and restores the enclosing format afterwards,
 * using a static stack shared by every font item. The string setters build the format lazily,
 * mapping attribute text to Printer.Format constants by reflection. doPrint sets and pushes its
 * own format, prints the children, pops, then re-applies whatever is now on top. refreshFormat
 * re-applies that top format on demand, and PrinterTemplate clears the stack with resetStack
 * before each render.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

import java.util.Stack;

/**
 * 控制打印字体格式<p>
 * 
 * 在父Item已设置过打印格式时，子Item将使用父Item的格式作为默认格式。<p>
 * 打印完成后将复原为父Item的格式。
 *
 */
class FontItem extends PrinterLogicItemGroup {

	private Printer.Format format;

	/**
	 * Created on the first push; null and empty both mean there is no enclosing format.
	 */
	private static Stack<Printer.Format> formatStack = null;

	private static Printer.Format getParentFormat() {
		return formatStack == null || formatStack.isEmpty() ? null : formatStack.peek();
	}

	private static void pushFormat(Printer.Format f) {
		if (f == null) {
			// Null is rejected so that every stacked entry is a real format that getParentFormat
			// can apply.
			throw new IllegalArgumentException();
		}
		if (formatStack == null) {
			formatStack = new Stack<Printer.Format>();
		}
		formatStack.push(f);
	}

	private static void popFormat() {
		formatStack.pop();
	}

	protected static void resetStack() {
		formatStack = null;
	}

	protected boolean hasFormat() {
		return format != null;
	}

	protected void setFormat(Printer.Format format) {
		this.format = format;
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		if (format != null) {
			printer.setFormat(format);
			pushFormat(format);
		}
		super.doPrint(printer, context);
		// Only an item that pushed a format pops one, which keeps pushes and pops paired across
		// nested items.
		if (format != null) {
			popFormat();
		}
		// After the pop, the top of the stack is the nearest enclosing format. It is re-applied so
		// following siblings print in the parent's style; with an empty stack the printer keeps
		// its current format.
		Printer.Format parentFormat = getParentFormat();
		if (parentFormat != null) {
			printer.setFormat(parentFormat);
		}
	}

	public static void refreshFormat(Printer printer) throws Exception {
		Printer.Format f = getParentFormat();
		if (f == null) {
			return;
		}
		printer.setFormat(f);
	}

	/**
	 * 将字符串转为{@link Printer.Format}属性对象
	 * 
	 * @param f
	 *            格式属性名
	 * @return 相应的属性对象
	 */
	private static Object getFormatType(String f) {
		try {
			// Reads a public static field by name. Any reflection failure is printed and null is
			// returned, and the setter then receives null.
			return Printer.Format.class.getField(f).get(Printer.Format.class);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void setAscDotFormat(Printer.Format format, String f) {
		if (f == null) {
			return;
		}
		// The suffix is lowercased, e.g. "24X12" becomes the field ASC_DOT24x12.
		format.setAscSize((Printer.Format.AscSize) getFormatType(new StringBuilder().append("ASC_DOT").append(f.toLowerCase()).toString()));
	}

	public static void setAscScaleFormat(Printer.Format format, String f) {
		if (f == null) {
			return;
		}
		// e.g. "1X1" selects ASC_SC1x1 and "2X1SP" ASC_SC2x1SP.
		format.setAscScale((Printer.Format.AscScale) getFormatType(new StringBuilder().append("ASC_SC").append(f.replace('X', 'x')).toString()));
	}

	public static void setHzDotFormat(Printer.Format format, String f) {
		if (f == null) {
			return;
		}
		format.setHzSize((Printer.Format.HzSize) getFormatType(new StringBuilder().append("HZ_DOT").append(f.toLowerCase()).toString()));
	}

	public static void setHzScaleFormat(Printer.Format format, String f) {
		if (f == null) {
			return;
		}
		format.setHzScale((Printer.Format.HzScale) getFormatType(new StringBuilder().append("HZ_SC").append(f.toLowerCase()).toString()));
	}

	public void setAscDotFormat(String f) {
		if (f == null) {
			return;
		}
		initFormat();
		setAscDotFormat(format, f);
	}

	public void setAscScaleFormat(String f) {
		if (f == null) {
			return;
		}
		initFormat();
		setAscScaleFormat(format, f);
	}

	public void setHzDotFormat(String f) {
		if (f == null) {
			return;
		}
		initFormat();
		setHzDotFormat(format, f);
	}

	public void setHzScaleFormat(String f) {
		if (f == null) {
			return;
		}
		initFormat();
		setHzScaleFormat(format, f);
	}

	public void setYSpace(String ySpace) {
		if (ySpace == null) {
			return;
		}
		initFormat();
		format.setYSpace(Integer.parseInt(ySpace));
	}

	protected void setXSpace(String xSpace) {
	}

	private void initFormat() {
		if (format == null) {
			format = new Printer.Format();
		}
	}

}
