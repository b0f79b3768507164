/*
 * Runs one print step: it shows the step's title and a status line, prints the template named by
 * the template field through a PrintContext, and reacts to the template's callbacks. A finished
 * sheet shows its name and resumes to the next sheet. Paper out shows an OK button that resumes
 * printing. The end of printing moves on with next(). Errors end the step through fail().
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.finance.app.TransactionStepActivity;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate;

/**
 * 打印步骤：按模板打印签购单，各联连续打印；缺纸时提示装纸，按确定后继续打印；打印错误时结束本步骤并给出错误。
 */
public class PrintActivity extends TransactionStepActivity implements PrinterTemplate.OnPrintStateChangeListener {
	private String title;
	private String template;
	private TextView info;
	private View ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		info = (TextView) findViewById(R.id.info);
		ok = findViewById(R.id.ok);
		// The button stays hidden until onNoPaper shows it.
		ok.setVisibility(View.GONE);
		setTimeout(0);
	}

	/**
	 * Printing starts once the step has logged in to the device service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (template != null) {
			PrinterTemplate t = getTransactionContext().getPrinterTemplateManager().getTemplate(template);
			// The name is cleared before printing starts, so a later onStart of the same activity
			// skips this block and the slip prints only once.
			template = null;
			t.print(new PrintContext(getTransactionContext(), this), getIdleHandler(), this);
		}
	}

	@Override
	public void onServiceCrash() {
		fail("打印机不可用");
	}

	@Override
	public void onPrintFinish() {
		next();
	}

	@Override
	public void onSheetPrintFinish(int sheetNo, String sheetName, final ResumeRequest request) {
		info.setText(sheetName);
		if (request != null) {
			// 本联结束后再打下一联
			getIdleHandler().post(new Runnable() {
				@Override
				public void run() {
					request.resume();
				}
			});
		}
	}

	@Override
	public void onNoPaper(final ResumeRequest request) {
		// With a null request there is nothing to resume, so running out of paper ends the step.
		if (request == null) {
			fail("打印机缺纸");
			return;
		}
		info.setText("打印机缺纸，装纸后按确定");
		ok.setVisibility(View.VISIBLE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the button again means one press resumes only once for each paper-out
				// report.
				ok.setVisibility(View.GONE);
				request.resume();
			}
		});
	}

	@Override
	public void onPrintError(int code, ResumeRequest request) {
		request.cancel();
		fail("打印失败[" + code + "]");
	}

	/**
	 * Stores the text under "error" and finishes with the "error" result. For example, print error
	 * code 3 becomes "打印失败[3]".
	 */
	private void fail(String error) {
		setContextValue("error", error);
		finish("error");
	}
}
