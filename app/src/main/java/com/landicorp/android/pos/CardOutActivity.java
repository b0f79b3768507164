/*
 * Step that ends once no chip card is left in the reader. onStart starts the waiter only once.
 * Whether the first check finds no card or a card is removed later, done is posted to the idle
 * handler, and done calls next. onDestroy aborts the waiter so it stops reporting after the screen
 * is gone.
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.widget.TextView;

import com.landicorp.android.finance.app.TransactionStepActivity;
import com.landicorp.android.finance.transaction.util.CardOutWaiter;

/**
 * 取卡步骤：IC卡仍插着时提示取卡，取出后（或本来无卡时）结束本步骤。
 */
public class CardOutActivity extends TransactionStepActivity {
	private String title;
	private boolean waiting;

	private Runnable done = new Runnable() {
		@Override
		public void run() {
			next();
		}
	};

	private CardOutWaiter waiter = new CardOutWaiter() {
		@Override
		protected void onFirstCheck(boolean isExists) {
			if (!isExists) {
				// When a card is present nothing is posted here; onCardOut posts done after the
				// card is removed.
				getIdleHandler().post(done);
			}
		}

		@Override
		protected void onCardOut() {
			getIdleHandler().post(done);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
	}

	/**
	 * The card is looked for once the step has logged in to the device service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Prevents a second wait when onStart runs again.
		if (!waiting) {
			waiting = true;
			waiter.waitInsertCardOut(0);
		}
	}

	@Override
	protected void onDestroy() {
		waiter.abort();
		super.onDestroy();
	}
}
