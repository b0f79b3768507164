/*
 * Step that serves as the UI of the transaction controller. onCreate starts the online transaction
 * and passes this activity as the UIController. The controller then reports back through its
 * methods: showInfo and onCommunicationFinish change the text, runOnUi moves work onto the main
 * thread, and finishStep ends the step with the controller's result string.
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.widget.TextView;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.app.TransactionStepActivity;
import com.landicorp.android.finance.transaction.TransactionController;

/**
 * 联机步骤：启动交易控制器的联机交易并显示通讯过程，控制器给出的结果即本步骤的结果。
 */
public class OnlineActivity extends TransactionStepActivity implements TransactionController.UIController {
	private String title;
	private TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		info = (TextView) findViewById(R.id.info);
		// 通讯有自己的超时
		setTimeout(0);
		getTransactionContext().getController().startOnlineTransaction((FinanceApplication) getApplication(), this);
	}

	@Override
	public void finishStep(String result) {
		// The controller's result string becomes this step's result unchanged.
		finish(result);
	}

	@Override
	public void runOnUi(Runnable task) {
		runOnUiThread(task);
	}

	@Override
	public void showInfo(String text) {
		info.setText(text);
	}

	@Override
	public void onCommunicationStateChanged(int state) {
	}

	@Override
	public void onCommunicationFinish(int result, String msg) {
		info.setText(msg);
	}
}
