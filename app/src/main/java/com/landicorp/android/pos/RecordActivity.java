/*
 * Shows one stored transaction found by its trace number. The number is padded with '0' to six
 * characters before lookup in the default table. The record's fields are listed one "key: value"
 * line each, or "无此交易" is shown when no record matches. Pressing OK moves on with next().
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.finance.app.TransactionStepActivity;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

/**
 * 交易查询：显示按凭证号找到的交易记录，按确定继续。
 */
public class RecordActivity extends TransactionStepActivity {
	private String title;
	private String traceNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		DBRecord record = getTransactionContext().getDBManager().getDefaultTable()
				.findRecordById(FieldTypeUtil.addPadding(traceNo, true, '0', 6));
		// The StringBuilder is final so the anonymous field handler can append to it.
		final StringBuilder text = new StringBuilder();
		if (record == null) {
			text.append("无此交易");
		} else {
			record.foreachField(new DBRecord.FieldHandler() {
				@Override
				public boolean handle(String key, String value) {
					text.append(key).append(": ").append(value).append('\n');
					return true;
				}
			});
		}
		((TextView) findViewById(R.id.info)).setText(text);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}
}
