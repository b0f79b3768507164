/*
 * Step that takes the online PIN on the pinpad from the transaction context. It opens the pad,
 * sets a listener and starts entry with a PAN block built from pan and PIN_KEY. Each callback does
 * its work on the UI thread, and the confirm, error and cancel callbacks close the pad first.
 * Confirm saves the PIN when one was entered and calls next, error ends with "error" and the pad's
 * description, and cancel quits.
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.TransactionStepActivity;

/**
 * 输密步骤：持卡人在密码键盘上输入联机密码，PIN密文（十六进制）存入本步骤的报文域。
 */
public class PinActivity extends TransactionStepActivity {
	private String title;
	private String pan;
	private TextView info;
	private Pinpad pinpad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		info = (TextView) findViewById(R.id.info);
		pinpad = getTransactionContext().getPinpad();
		// When the pad fails to open the step ends here, before any listener or entry is set up.
		if (!pinpad.open()) {
			setContextValue("error", "密码键盘不可用");
			finish("error");
			return;
		}
		pinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
			@Override
			public void onInput(final int inputedCnt, int key) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// One asterisk per key, capped at six; 8 digits entered still show
						// "******".
						info.setText("******".substring(0, Math.min(inputedCnt, 6)));
					}
				});
			}

			@Override
			public void onConfirm(final byte[] pin, final boolean isEmpty) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pinpad.close();
						// An empty PIN still moves on but saves no field value.
						if (!isEmpty) {
							getTransactionContext().saveFieldValue(new String(pin));
						}
						next();
					}
				});
			}

			@Override
			public void onError(final int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pinpad.close();
						setContextValue("error", Pinpad.getErrorDescription(errorCode));
						finish("error");
					}
				});
			}

			@Override
			public void onCancel() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pinpad.close();
						quit();
					}
				});
			}
		});
		// ISO 9564格式0的卡号块：卡号去掉校验位后的右12位
		String digits = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		// For pan "6222021234567890123" (19 digits), substring(6, 18) is "123456789012", so digits
		// are "0000123456789012", eight bytes. A pan shorter than 13 characters throws
		// StringIndexOutOfBoundsException.
		pinpad.inputOnlinePin(BytesUtil.hexString2Bytes(digits), PosApplication.PIN_KEY);
	}
}
