/*
 * Message step: shows the title and message it gets from grantParametersFromContext, and calls
 * next when OK is pressed. The two fields are set nowhere else, so grantParametersFromContext must
 * run before they are shown.
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.finance.app.TransactionStepActivity;

/**
 * 提示步骤：显示一条信息，按确定继续。
 */
public class MessageActivity extends TransactionStepActivity {
	private String title;
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		((TextView) findViewById(R.id.info)).setText(message);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}
}
