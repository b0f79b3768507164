/*
 * Root of a print template: it renders its children with a default font, drives asynchronous
 * printing through a Printer.Progress subclass, and owns the named buffers used by append and
 * flush items. print resets the buffers, binds a new progress to the caller's context and
 * listener, and starts it. The progress evaluates the print mode and sheet list once, renders the
 * template for each sheet, and on finish either advances a sheet, pausing if asked, or clears the
 * run state and reports completion. Errors reach the listener with a resume request.
 */
package com.landicorp.android.finance.transaction.printer;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印逻辑控制节点，定义打印模板的内容及打印方式<p>
 * 
 * 在更灵活的打印控制中，开发者需要有机会明确的了解打印的状态，如纸张耗尽时需要提示插入纸张，打印完成后需要提示取走打印件，<br>
 * 故打印功能应明确的分为几个阶段： <br>
 * <li>加载：装入打印数据</li>
 * <li>渲染：根据已装入的打印数据按打印模板规则进行渲染</li>
 * <li>打印：在打印服务未繁忙的情况下，打印已经渲染好的数据</li>
 * <br>
 * 此节点位于打印逻辑中的渲染环节。<br>
 * 在其下方可以放置样式控制元素，所有嵌套在这些控制元素下的打印逻辑将在一个打印模板之内。<br>
 * 
 * @see FontItem
 * @see NullContainer
 * @see StringItem
 * @see TableItem
 * @see RepeatContainer
 * @see ImageItem
 * @see BarcodeItem
 * @see BlankItemDescriptor
 * @see NotNullContainer
 */
public class PrinterTemplate extends NamedFontItem implements PrintBufferManager {

	// 名字，用于标志唯一的模板
	private String name;
	// 打印联次列表（以|分隔）的取值对象描述
	private ValueGetter sheets;
	// 打印模式的取值对象描述
	private ValueGetter printMode;

	/**
	 * Passed to Progress.start, and checked by cancel to decide whether to abort the progress.
	 */
	private boolean hasFlushItem;

	/**
	 * Buffers for the current run, created on first use and set to null at the start of each
	 * print, on final finish, on cancel and on crash.
	 */
	private Map<String, PrintBuffer> namedBuffers;
	
	/**
	 * Connects flush items to the current run's progress; flush() dereferences it, so it is only
	 * set between print() and the end of that run.
	 */
	private TemplatePrintProgress.FlushOperator flushOp;

	/**
	 * 模板打印过程
	 * 
	 */
	private class TemplatePrintProgress extends Printer.Progress {

		private LogicContext context;

		private OnPrintStateChangeListener listener;

		/**
		 * Becomes false when no sheets expression is set or it evaluates to null, and the template
		 * is then finished after one pass.
		 */
		private boolean useSheets = true;

		/**
		 * Both flags default to true but are overwritten once a mode string exists. Each becomes
		 * true only if its keyword is listed, e.g. the mode "PAUSE_ON_NO_PAPER" sets
		 * pauseOnSheetEnd to false.
		 */
		private boolean pauseOnNoPaper = true;
		private boolean pauseOnSheetEnd = true;

		private boolean isInited;

		private String[] sheetList;
		private int currentSheetIndex;

		/**
		 * Given to the listener after a sheet ends or a print error occurs. resume calls start
		 * again, and a RequestException from that call is reported as a service crash.
		 */
		private OnPrintStateChangeListener.ResumeRequest request = new OnPrintStateChangeListener.ResumeRequest() {

			@Override
			public void resume() {
				try {
					start();
				} catch (RequestException e) {
					onCrash();
				}
			}

			// Cancelling aborts the progress only when the template has flush items, and always
			// releases the buffers and the flush operator.
			@Override
			public void cancel() {
				if(PrinterTemplate.this.hasFlushItem()){
					abort();					
				}
				namedBuffers = null;
				flushOp = null;
			}
		};
		/**
		 * Used for errors raised while flushing mid-render; resume and cancel call the progress's
		 * own resume and abort instead of restarting it with start.
		 */
		private OnPrintStateChangeListener.ResumeRequest requestOnFlushError = new OnPrintStateChangeListener.ResumeRequest() {

			@Override
			public void resume() {
				TemplatePrintProgress.this.resume();
			}

			@Override
			public void cancel() {
				TemplatePrintProgress.this.abort();
			}

		};

		public TemplatePrintProgress(PausableHandler handler, LogicContext context, OnPrintStateChangeListener listener) {
			super(handler);
			this.context = context;
			this.listener = listener;
		}

		public TemplatePrintProgress(LogicContext context, OnPrintStateChangeListener listener) {
			this.context = context;
			this.listener = listener;
		}

		public void onCrash() {
			namedBuffers = null;
			flushOp = null;
			listener.onServiceCrash();
		}

		/**
		 * Codes 240 and 244 are reported as no paper, with a null request when pausing on no paper
		 * is off; every other code goes to onPrintError.
		 */
		protected void onFlushError(int error) {
			switch (error) {
			// 缺纸
			case 240:
			case 244:
				listener.onNoPaper(pauseOnNoPaper ? requestOnFlushError : null);
				break;
			default:
				listener.onPrintError(error, requestOnFlushError);
				break;
			}
		}

		public void onFinish(int code) {
			if (code == 0) {
				if (useSheets) {
					// Every sheet but the last offers a resume request when pausing at sheet end
					// is on; the last sheet never does.
					if (currentSheetIndex < sheetList.length - 1) {
						listener.onSheetPrintFinish(currentSheetIndex, sheetList[currentSheetIndex], pauseOnSheetEnd ? request : null);
					} else {
						listener.onSheetPrintFinish(currentSheetIndex, sheetList[currentSheetIndex], null);
					}
				}
				if (useSheets && currentSheetIndex < sheetList.length - 1) {
					currentSheetIndex++;
					saveSheetName();
					// Without a pause the next sheet starts at once; with one, the run waits for
					// request.resume.
					if (!pauseOnSheetEnd) {
						try {
							start();
						} catch (RequestException e) {
							onCrash();
						}
					}
				} else {
					namedBuffers = null;
					flushOp = null;
					listener.onPrintFinish();
				}
			} else {
				// A failure leaves currentSheetIndex and the saved sheet name unchanged for the
				// resumed attempt.
				switch (code) {
				// 缺纸
				case 240:
				case 244:
					listener.onNoPaper(pauseOnNoPaper ? request : null);
					break;
				default:
					listener.onPrintError(code, request);
					break;
				}
			}
		}

		public void doPrint(Printer printer) throws Exception {
			try {
				// Mode and sheets are evaluated only on the first render; renders for later sheets
				// and for resumes reuse the results.
				if (!isInited) {
					if (printMode != null) {
						String e = printMode.getValue(context.getDataManager());
						if (e != null) {
							// Lists are split on '|', e.g. "A|B|C" gives three sheets, and the
							// first sheet name is published before rendering.
							List<String> allPrintModes = Arrays.asList(e.split("[|]"));
							pauseOnSheetEnd = allPrintModes.contains("PAUSE_ON_SHEET_END");
							pauseOnNoPaper = allPrintModes.contains("PAUSE_ON_NO_PAPER");
						}
					}

					if (PrinterTemplate.this.sheets == null) {
						useSheets = false;
					} else {
						String e = PrinterTemplate.this.sheets.getValue(context.getDataManager());
						if (e == null) {
							useSheets = false;
						} else {
							sheetList = e.split("[|]");
							currentSheetIndex = 0;
							saveSheetName();
						}
					}

					isInited = true;
				}
				printer.setAutoTrunc(false);
				PrinterTemplate.this.excute(new PrinterProxyLogicContext(context, printer));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void saveSheetName() {
			// Stores the current sheet name under a fixed key so template expressions can read it
			// while rendering.
			context.getDataManager().setValue("#printer_template.current.sheetname", sheetList[currentSheetIndex]);
		}
		
		public boolean doFlush(Printer printer) throws RequestException {
			return flush(printer);
		}
		
		public class FlushOperator {
			boolean flush() throws RequestException{
				return doFlush(Printer.getInstance());
			}
		}
	}

	/**
	 * 打印模板名称<br>
	 * 
	 * 通过名字可以引用模板
	 * 
	 * @return 模板名称
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	void setSheets(String s) {
		this.sheets = ValueGetterCreator.create(s);
	}

	void setMode(String r) {
		this.printMode = ValueGetterCreator.create(r);
	}

	@Override
	public void doPrint(Printer printer, LogicContext context) throws Exception {
		// Clears the shared font stack so formats left by an earlier or interrupted render cannot
		// carry into this one.
		resetStack();
		
		// With no font attributes the template uses 1x1 scaling, ASC_DOT24x12, HZ_DOT24x24 and a
		// y-space of 6. The format is stored, so later runs reuse it.
		if (!hasFormat()) {
			Printer.Format f = new Printer.Format();
			f.setAscScale(Printer.Format.ASC_SC1x1);
			f.setHzScale(Printer.Format.HZ_SC1x1);
			f.setAscSize(Printer.Format.ASC_DOT24x12);
			f.setHzSize(Printer.Format.HZ_DOT24x24);
			f.setYSpace(6);
			setFormat(f);
		}

		super.doPrint(printer, context);
	}

	/**
	 * 异步打印当前模板
	 * 
	 * @param context
	 *            打印数据上下文
	 * @param handler
	 *            事件分发Handler
	 * @param listener
	 *            打印状态变更监听器
	 */
	public void print(LogicContext context, PausableHandler handler, OnPrintStateChangeListener listener) {
		TemplatePrintProgress p = new TemplatePrintProgress(handler, context, listener);
		try {
			// Buffers from any earlier run are discarded, and the flush operator is rebound to
			// this progress before it starts.
			namedBuffers = null;
			flushOp = p.new FlushOperator();
			p.start(hasFlushItem());
		} catch (RequestException e) {
			namedBuffers = null;
			flushOp = null;
			listener.onServiceCrash();
		}
	}

	/**
	 * 异步打印当前模板
	 * 
	 * @param context
	 *            打印数据上下文
	 * @param listener
	 *            打印状态变更监听器
	 */
	public void print(LogicContext context, OnPrintStateChangeListener listener) {
		TemplatePrintProgress p = new TemplatePrintProgress(context, listener);
		try {
			namedBuffers = null;
			flushOp = p.new FlushOperator();
			p.start(hasFlushItem());
		} catch (RequestException e) {
			namedBuffers = null;
			flushOp = null;
			listener.onServiceCrash();
		}
	}

	/**
	 * After flushing, auto-truncation is switched off again, as doPrint does, and the stacked font
	 * is re-applied so printing after a flush item keeps the enclosing style.
	 */
	protected boolean flush() throws Exception {
		boolean ret = flushOp.flush();
		Printer.getInstance().setAutoTrunc(false);
		refreshFormat(Printer.getInstance());
		return ret;
	}

	boolean hasFlushItem() {
		return hasFlushItem;
	}

	void setHasFlushItem(boolean hasFlushItem) {
		this.hasFlushItem = hasFlushItem;
	}

	@Override
	public PrintBuffer createOrOpenPrintBuffer(String name) {
		PrintBuffer buf = null;
		// The map is created lazily; a repeated name returns the same buffer, so appends under one
		// name accumulate until a flush clears them.
		if (namedBuffers == null) {
			namedBuffers = new HashMap<String, PrintBuffer>();
		} else {
			buf = namedBuffers.get(name);
		}
		if (buf == null) {
			buf = new PrintBuffer();
			namedBuffers.put(name, buf);
		}
		return buf;
	}

	@Override
	public PrintBuffer openPrintBuffer(String name) {
		return namedBuffers == null ? null : namedBuffers.get(name);
	}

	/**
	 * 在打印模板环节，模板打印状态变更事件接口<p>
	 * 可通过在模板前正确列出以下几项进行控制<br>
     * <ul><li>PAUSE_ON_SHEET_END - 每联打印完成，弹出 onSheetPrintFinish 事件，此时恢复点击确定将开始下一联的打印；</li>
     * <li>PAUSE_ON_NO_PAPER - 缺纸时，弹出 onNoPaper 事件，用户点击确定将尝试继续打印。无此属性时 onNoPaper 事件的请求对象为空(null)</li></ul><br>
     * 
     * 可用的数值如下：
     * <ul><li>#printer_template.current.sheetname - 当前的联次</li></ul><br>
     * 
	 * 
	 */
	public static interface OnPrintStateChangeListener {

		public static interface ResumeRequest {

			/**
			 * 继续打印
			 */
			void resume();

			/**
			 * 取消本次打印
			 */
			void cancel();

		}

		void onServiceCrash();

		/**
		 * 全部的打印任务已经完成
		 */
		void onPrintFinish();

		/**
		 * 一联打印完成
		 * 
		 * @param request
		 *            请求对象，<b>在不需要再用此对象时，需要置为空(null)</b><br>
		 *            当不为空时，须在用户决定继续打印时，调用ResumeRequest的resume方法
		 */
		void onSheetPrintFinish(int sheetNo, String sheetName, ResumeRequest request);

		/**
		 * 由于打印当前内容而缺纸（错误码240或244）
		 * 
		 * @param request
		 *            请求对象，<b>在不需要再用此对象时，需要置为空(null)</b><br>
		 *            当不为空时，须在用户决定继续打印时，调用ResumeRequest的resume方法
		 */
		void onNoPaper(ResumeRequest request);

		/**
		 * 打印错误，缺纸以外的错误皆属于之
		 * 
		 * @param request
		 *            请求对象，<b>在不需要再用此对象时，需要置为空(null)</b><br>
		 *            当不为空时，须在用户决定继续打印时，调用ResumeRequest的resume方法
		 * @param code
		 *            错误码
		 */
		void onPrintError(int code, ResumeRequest request);

	}

}
