/*
 * Input step: shows a title and a text box. On OK it saves the entered text as this step's field
 * value through the transaction context, then calls next.
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landicorp.android.finance.app.TransactionStepActivity;

/**
 * 输入步骤：操作员输入一个数值（如金额、凭证号），按确定后存入本步骤的报文域。
 */
public class InputActivity extends TransactionStepActivity {
	private String title;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		input = (EditText) findViewById(R.id.input);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With empty input OK does nothing and the step keeps waiting.
				if (input.length() > 0) {
					getTransactionContext().saveFieldValue(input.getText().toString());
					next();
				}
			}
		});
	}
}
