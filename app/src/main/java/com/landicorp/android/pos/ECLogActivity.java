/*
 * Step that waits for a chip card and reads its electronic cash log with ECRecordReader. An
 * insertion starts the reader, which takes the first application and, when the records are ready,
 * shows one numbered line per record. Every other outcome of the search or the reader only changes
 * the text: no records, no application, an error or a crash. The step never ends by itself and
 * moves on only when OK is pressed.
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.ECRecordReader;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.finance.app.TransactionStepActivity;

import java.util.List;

/**
 * 电子现金明细：插卡后读出卡片的电子现金交易日志并逐条显示（每条为其TLV数据），按确定继续。
 */
public class ECLogActivity extends TransactionStepActivity {
	private String title;
	private TextView info;
	private boolean searching;

	private ECRecordReader reader = new ECRecordReader() {
		/**
		 * 多个应用时读第一个
		 */
		@Override
		public void onSelectApplication(List<String> infoName) {
			selectApplication(0);
		}

		@Override
		protected void onPrepared() {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < getRecordNum(); i++) {
				// Lines are numbered from 1 while records are indexed from 0; three records give
				// lines "1: …", "2: …", "3: …".
				text.append(i + 1).append(": ").append(getRecord(i)).append('\n');
			}
			info.setText(text);
		}

		@Override
		protected void onNoRecord() {
			info.setText("无交易记录");
		}

		@Override
		protected void onNoApplication() {
			info.setText("卡片无可用应用");
		}

		@Override
		protected void onError(int errCode) {
			info.setText("读卡失败[" + errCode + "]");
		}

		@Override
		protected void onServiceCrash() {
			info.setText("读卡器不可用");
		}
	};

	private InsertCardReader.OnSearchListener listener = new InsertCardReader.OnSearchListener() {
		@Override
		public void onCardInsert() {
			// The insertion only starts the reader; the search is not stopped or restarted.
			reader.start(ECRecordReader.CARD_INSERT);
		}

		@Override
		public void onFail(int errcode) {
			// There is no retry after a failed search; the operator can only press OK.
			info.setText("读卡失败[" + errcode + "]");
		}

		@Override
		public void onCrash() {
			info.setText("读卡器不可用");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		info = (TextView) findViewById(R.id.info);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	/**
	 * The card is looked for once the step has logged in to the device service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Prevents a second search when onStart runs again.
		if (!searching) {
			searching = true;
			try {
				InsertCardReader.getInstance().searchCard(listener);
			} catch (RequestException e) {
				info.setText("读卡器不可用");
			}
		}
	}
}
