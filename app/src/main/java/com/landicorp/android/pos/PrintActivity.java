package com.landicorp.android.pos;

import android.os.Bundle;
import android.widget.TextView;

import com.landicorp.android.finance.app.TransactionStepActivity;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate;

/**
 * 打印步骤：按模板打印签购单，各联连续打印；缺纸或打印错误时结束本步骤并给出错误。
 */
public class PrintActivity extends TransactionStepActivity implements PrinterTemplate.OnPrintStateChangeListener {
	private String title;
	private String template;
	private TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		info = (TextView) findViewById(R.id.info);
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
	public void onNoPaper(ResumeRequest request) {
		if (request != null) {
			request.cancel();
		}
		fail("打印机缺纸");
	}

	@Override
	public void onPrintError(int code, ResumeRequest request) {
		request.cancel();
		fail("打印失败[" + code + "]");
	}

	private void fail(String error) {
		setContextValue("error", error);
		finish("error");
	}
}
