package com.landicorp.android.pos;

import android.os.Bundle;
import android.widget.TextView;

import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.finance.app.TransactionStepActivity;

/**
 * 刷卡步骤：读磁条卡，卡号、二磁道数据和有效期存入交易上下文的pan、track2、expiry。
 */
public class CardActivity extends TransactionStepActivity {
	private String title;
	private TextView info;
	private boolean searching;

	private MagCardReader.OnSearchListener listener = new MagCardReader.OnSearchListener() {
		@Override
		public void onCardStriped(boolean[] hasTrack, String[] track) {
			searching = false;
			String track2 = track[1];
			int sep = track2.indexOf('=') < 0 ? track2.indexOf('D') : track2.indexOf('=');
			if (!hasTrack[1] || sep < 0) {
				info.setText("读卡失败，请重新刷卡");
				searchCard();
				return;
			}
			setContextValue("pan", track2.substring(0, sep));
			setContextValue("expiry", track2.substring(sep + 1, sep + 5));
			setContextValue("track2", track2);
			next();
		}

		@Override
		public void onFail(int errcode) {
			searching = false;
			info.setText("读卡失败[" + errcode + "]，请重新刷卡");
			searchCard();
		}

		@Override
		public void onCrash() {
			searching = false;
			setContextValue("error", "读卡器不可用");
			finish("error");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		info = (TextView) findViewById(R.id.info);
	}

	/**
	 * The search starts once the step has logged in to the device service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!searching) {
			searchCard();
		}
	}

	private void searchCard() {
		try {
			MagCardReader.getInstance().searchCard(listener);
			searching = true;
		} catch (RequestException e) {
			setContextValue("error", "读卡器不可用");
			finish("error");
		}
	}
}
