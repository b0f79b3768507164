package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.app.FinanceApplication;

/**
 * 中央控制器，负责联机、脱机交易以及冲正、记录的保存<br>
 * Chosen per transaction by its "controller" attribute and created through its no-argument
 * constructor.
 */
public interface TransactionController {
	void startOnlineTransaction(FinanceApplication app, UIController ui);

	void startOfflineTransaction(FinanceApplication app, UIController ui);

	void saveReversalData();

	void clearReversalData();

	boolean saveRecord();

	boolean saveOfflineRecord();

	boolean saveRecord(String name);

	/**
	 * 界面操作器，由发起联机交易的界面实现
	 */
	interface UIController {
		/**
		 * Ends the UI step that started the exchange with the given result.
		 */
		void finishStep(String result);

		/**
		 * Runs the task on the UI thread.
		 */
		void runOnUi(Runnable task);

		void showInfo(String info);

		/**
		 * @param state a Communication.STATE_ code, or a controller's own progress code
		 */
		void onCommunicationStateChanged(int state);

		/**
		 * @param result a Communication.RESULT_ code
		 */
		void onCommunicationFinish(int result, String msg);
	}
}
