/*
 * Runs the online leg of a transaction as a chain of callbacks. startOnlineTransaction caches the
 * current transaction, its context, its reversal handler and the UI, then hands control to the
 * superclass. doTransaction calls onBeforeTransfering, onTransfering and onAfterTransfering in
 * turn, and each stage moves on only when its NextStepInvoker fires, ending with
 * finishStep("success"). Before the main send, a pending reversal of an earlier transaction is
 * replayed and must succeed. Send results reach the abstract handleTransferResult and
 * handleReversalTransferResult through listeners on the shared Communication singleton, and
 * reversal attempt counts live in the context's persistent values.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.util.JLog;

/**
 * 默认事务控制器
 * <PRE>
 * 	在联机交易前处理上一笔交易的冲正
 * </PRE>
 * */
public abstract class DefaultTransactionController extends
		SimpleTransactionController {

	private static final String TAG = "DefaultTransactionController";
	
	/**
	 * Set by startOnlineTransaction or startOfflineTransaction. Methods that read it, such as
	 * getAttribute, throw NullPointerException if neither has run first.
	 */
	private TransactionContext transactionContext;
	private ReversalHandler reversalHandler;

	/**
	 * True unless the context's macType attribute is exactly "none", so a missing attribute counts
	 * as having a MAC. The main send in onTransfering passes it to transfer.
	 */
	private boolean hasMac;

	private FinanceApplication app;

	/**
	 * When false, state codes still reach ui.onCommunicationStateChanged, but the text prompts in
	 * onTransfering are skipped.
	 */
	private boolean notifyStateMessage = true;
	private Transaction transaction;
	private UIController ui;


	@Override
	public final void startOnlineTransaction(FinanceApplication application,
			UIController ui) {
		// The reversal handler may be null; saveReversalData checks for that before using it.
		this.reversalHandler = application.getCurrentTransaction()
				.getReversalHandler();
		this.transactionContext = application.getTransactionContext();
		this.transaction = application.getCurrentTransaction();
		this.ui = ui;
		this.app = application;
		this.hasMac = !"none".equals(transactionContext.getAttribute("macType")); 
		// The subclass hook runs after every field is set and before the superclass starts the
		// flow, so overrides can rely on the context and the UI.
		onPrepareToStart(application, transaction, transactionContext, ui);

		super.startOnlineTransaction(application, ui);
	}
	/**
	 * 获取界面操作器
	 */
	protected UIController getUI() {
		return ui;
	}

	/**
	 * 是否通知通讯状态的变化
	 */
	private boolean isNotifyStateMessage() {
		return notifyStateMessage;
	}

	/**
	 * 设置是否通知通讯状态的变化
	 */
	public void setNotifyStateMessage(boolean notifyStateMessage) {
		this.notifyStateMessage = notifyStateMessage;
	}

	/**
	 * 开始事务之前的准备
	 */
	protected void onPrepareToStart(FinanceApplication app, Transaction x, 
			TransactionContext transactionContext, UIController ui) {
	}

	// ********************************************************************** //
	//                              脱机事务                                 //
	// ********************************************************************** //
	
	@Override
	public final void startOfflineTransaction(FinanceApplication application,
			UIController ui) {
		// Sets the same fields as the online path except hasMac and does not call the superclass,
		// so onOfflineStart carries the whole offline flow.
		this.reversalHandler = application.getCurrentTransaction()
				.getReversalHandler();
		this.transactionContext = application.getTransactionContext();
		this.app = application;
		this.transaction = application.getCurrentTransaction();
		this.ui = ui;
		onOfflineStart(application, transaction, transactionContext, ui);
	}
	/**
	 * 开始脱机事务
	 */
	protected void onOfflineStart(FinanceApplication application, Transaction t, 
			TransactionContext transactionContext, UIController ui) {
	}
	
	
	// ********************************************************************** //
	//                              通讯相关                                 //
	// ********************************************************************** //
	

	@Override
	final protected void doTransaction(final UIController ui,
			final FinanceApplication application, final Transaction transaction) {
		// Each stage receives an invoker for the next one. If a stage never calls invoke, the
		// chain stops and finishStep("success") is not reached; prepareReversal, for example, ends
		// with finishStep("error") instead.
		JLog.i(transaction.getName());
		onBeforeTransfering(application, ui, new NextStepInvoker() {

			@Override
			public void invoke() {
				onTransfering(ui, transaction, new NextStepInvoker() {

					@Override
					public void invoke() {
						onAfterTransfering(application, ui, new NextStepInvoker() {

							@Override
							public void invoke() {
								ui.finishStep("success");
							}
						});
					}
				});
			}

		});
		
	}
	
	/**
	 * 数据发送之前被调用
	 * <PRE>
	 * 	默认先执行上一笔交易的冲正，可以在此事件中进行一些前置操作
	 * </PRE>
	 */
	protected void onBeforeTransfering(FinanceApplication application,
			UIController ui, final NextStepInvoker invokeListener) {
		// The default pre-send stage replays any pending reversal and then continues to the
		// transfer stage.
		prepareReversal(ui, application, new NextStepInvoker() {

			@Override
			public void invoke() {
				invokeListener.invoke();
			}
		});
	}
	
	/**
	 * 通讯交互完成后被调用
	 */
	protected void onAfterTransfering(FinanceApplication application,
			UIController ui, NextStepInvoker invokeListener) {
		// The default post-send stage adds nothing and continues straight to finishing the step.
		invokeListener.invoke();
	}
	
	/**
	 * 与后台交互
	 */
	protected void onTransfering(final UIController ui, final Transaction transaction, final NextStepInvoker invoker) {
		// The listeners are replaced on the shared Communication instance, overwriting any left by
		// a reversal or an earlier send. They must therefore be set before transfer is called.
		Communication.getInstance().setOnTransferStateChangeListener(
				new Communication.OnTransferStateChangeListener() {

					@Override
					public void onCommunicationStateChange(final int state) {
						// The state change is posted to the UI thread before the UI is touched.
						ui.runOnUi(new Runnable() {

							@Override
							public void run() {
								ui.onCommunicationStateChanged(state);

								if (isNotifyStateMessage()) {
									// Codes 1, 2, 3, 4 and 7 show the preparing, connecting,
									// sending, receiving and processing prompts. Any other code
									// shows no text, but it was still passed to
									// onCommunicationStateChanged above.
									switch (state) {
									case 1:
										ui.showInfo("正在准备通讯......");
										break;
									case 2:
										ui.showInfo("正在连接服务器......");
										break;
									case 3:
										ui.showInfo("正在发送数据......");
										break;
									case 4:
										ui.showInfo("正在接收数据......");
										break;
									case 7:
										ui.showInfo("正在处理中,请稍后......");
										break;
									}
								}
							}
						});

					}
				});

		Communication.getInstance().setOnTransferResultListener(
				new Communication.OnTransferResultListener() {

					@Override
					public void onTransferFinish(final int result, final String msg) {
						ui.runOnUi(new Runnable() {

							@Override
							public void run() {
								ui.onCommunicationFinish(result, msg);

								// The subclass decides whether and when to call invoker, which
								// leads to onAfterTransfering.
								handleTransferResult(ui, result, msg, transaction, transactionContext, invoker);
							}
						});
					}
				});
		// The main send uses the MAC flag computed at start and passes true for both trailing
		// flags. The reversal send instead passes false and a configurable trace-number flag.
		transfer(transaction, transactionContext, hasMac, true, true);
	}
	
	
	
	
	// ********************************************************************** //
	//                              其他工具                                 //
	// ********************************************************************** //
	


	protected final Transaction createLastReversalTransaction(
			FinanceApplication application) {
		// Returns null when ReversalHandler reports no pending target name; otherwise the
		// application builds a transaction by that name.
		String lastReversalTransactionName = ReversalHandler.getLastTarget(transactionContext);
		if (lastReversalTransactionName == null) {
			return null;
		} else {
			Transaction reversal = application.createTransaction(lastReversalTransactionName);
			return reversal;
		}
	}



	protected final DefaultTransactionContext createSlienceTransactionContext() {
		// Casts the shared context, so it must be a DefaultTransactionContext or a
		// ClassCastException is thrown. The reversal runs in the context returned here, not in the
		// current one.
		DefaultTransactionContext reversalContext = ((DefaultTransactionContext)transactionContext)
				.newContextForSilenceTransaction();
		return reversalContext;
	}





	protected void prepareReversal(final UIController ui,
			final FinanceApplication application, final NextStepInvoker invoker) {

		// When reversal is disabled or nothing is pending, it is skipped entirely and the flow
		// continues at once.
		if (!isReversalEnabledInThisTransaction()) {
			invoker.invoke();
		} else {
			final Transaction reversalTransaction = createLastReversalTransaction(application);
			if (reversalTransaction == null) {
				invoker.invoke();
			} else {
				final DefaultTransactionContext reversalContext = createSlienceTransactionContext();

				reversalTransaction
						.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
							@Override
							public void onTransactionFinish(
									String finalResult) {
								// The reversal transaction's own steps run first, and only a
								// "success" result leads to sending it. Any other result stores an
								// error and ends the UI step with "error", so the current
								// transaction is never sent.
								if ("success".equals(finalResult)) {
									doLastReversal(ui, reversalTransaction, reversalContext, invoker);
								} else {
									setLastError("冲正交易出错!");
									ui.finishStep("error");
								}
							}
						});
				
				// Executing the reversal transaction fires the finish listener above when it
				// completes.
				reversalTransaction.execute(reversalContext);
			}
		}
	}
	


	protected void doLastReversal(final UIController ui, final Transaction reversalTransaction, 
			final DefaultTransactionContext reversalContext, final NextStepInvoker invoker) {

		ui.showInfo("正在执行冲正......");
		Communication.getInstance().setOnTransferStateChangeListener(
				new Communication.OnTransferStateChangeListener() {

					@Override
					public void onCommunicationStateChange(final int state) {
						ui.runOnUi(new Runnable() {

							@Override
							public void run() {
								ui.onCommunicationStateChanged(state);
							}
						});
					}

				});

		Communication.getInstance().setOnTransferResultListener(
				new Communication.OnTransferResultListener() {

					@Override
					public void onTransferFinish(final int result, final String msg) {
						ui.runOnUi(new Runnable() {

							@Override
							public void run() {
								handleReversalTransferResult(ui, result, msg, reversalTransaction, reversalContext, invoker);
							}
						});
					}
				});
		// The attempt counter is zeroed before the send. handleReversalTransferResult can then use
		// countReversalTimes and hasNextReversal to count retries against reversalMaxTimes.
		resetReversalTimes();
		ui.onCommunicationStateChanged(16711682);
		
		// Only the exact string "true" enables the trace-number increase for the reversal. The MAC
		// flag is always true for the reversal send.
		boolean autoIncreaseTraceNo = "true".equals(reversalContext.getAttribute("autoIncreaseTraceNo")); 
		transfer(reversalTransaction, reversalContext, true, false, autoIncreaseTraceNo);
	}
	
	protected abstract void handleTransferResult(final UIController ui, final int result, final String msg, 
			Transaction transaction, TransactionContext transactionContext, NextStepInvoker nextInvoker);
	
	protected abstract void handleReversalTransferResult(UIController ui, int result, String msg,
			Transaction reversalTransaction, TransactionContext reversalContext, NextStepInvoker invoker);
	

	/**
	 * 此交易是否支持冲正
	 * <pre>
	 * 	当此交易的reversalEnabled属性为false时不支持冲正。
	 * 	子类可重写此方法以改变判断条件。
	 * </pre>
	 */
	protected boolean isReversalEnabledInThisTransaction() {
		// Only the literal "false" disables reversal; null or any other value keeps it enabled.
		return !"false".equals(getAttribute("reversalEnabled"));
	}

	/**
	 * 获取某一属性值
	 */
	protected String getAttribute(String name) {
		return transactionContext.getAttribute(name);
	}
	
	protected void resetReversalTimes() {
		// Writes and syncs only when the stored value is not already "0", which includes the case
		// where it is null.
		String value = transactionContext.getPersistenceValue("reversalTimes");
		if (!"0".equals(value)) {
			transactionContext.setPersistenceValue("reversalTimes", "0");
			transactionContext.syncPersistenceValues();
		}
	}

	protected int countReversalTimes() {
		// Increments and persists the counter: a stored "1" becomes "2" and 2 is returned.
		// Integer.parseInt throws NumberFormatException if the stored value is missing or not a
		// number.
		int value = getReversalTimes();
		value++;
		transactionContext.setPersistenceValue("reversalTimes", String.valueOf(value));
		transactionContext.syncPersistenceValues();
		return value;
	}
	
	protected boolean hasNextReversal() {
		int maxTimes = getMaxReversalTimes();
        int times = getReversalTimes();
		// True while the count is below the maximum. For example, a maximum of 3 with a count of 2
		// gives true, and a count of 3 gives false.
		if(maxTimes > times){
			return true;
		} else {
			return false;
		}
	}
	

	protected final int getMaxReversalTimes() {
		// Both reversalMaxTimes and reversalTimes must be stored as decimal strings, or
		// Integer.parseInt throws.
		return Integer.parseInt(transactionContext.getPersistenceValue("reversalMaxTimes"));
	}
	

	protected final int getReversalTimes() {
		return Integer.parseInt(transactionContext.getPersistenceValue("reversalTimes"));
	}


	@Override
	public void saveReversalData() {
		// When the current transaction has no reversal handler, this only logs and stores nothing.
		if (reversalHandler == null) {
			Log.i("DefaultTransactionController", "--- current trans has no reversal ---");
		} else {
			reversalHandler.saveReversalData(transactionContext);
		}
	}
	

	/**
	 * 删除冲正记录
	 */
	@Override
	public void clearReversalData() {
		// Uses the same "false" rule as isReversalEnabledInThisTransaction. The counter is reset
		// and the persisted reversal data cleared only when reversal is enabled.
		if (!"false".equals(transactionContext.getAttribute("reversalEnabled"))) {
			resetReversalTimes();
			transactionContext.clearReversalData();
			transactionContext.syncReversalData();
		}
	}
	
	@Override
	public boolean saveRecord() {
		// Passes a null name to getRecordHandlerByName; which handler that yields depends on the
		// transaction.
		return saveRecord(null);
	}
	
	@Override
	protected void setLastError(String error) {
		// The error text is stored as the context value "error", where later steps can read it.
		transactionContext.setValue("error", error);
	}
	
	/**
	 * 根据错误结果码描述
	 * */
	protected String getDescription(String GoToSendCode) {
		String description = app.getCodeDescription(GoToSendCode);
		// Returns null when the application has no description for the code. Otherwise it joins
		// the code, a space and the description, so "12" with "desc" gives "12 desc".
		return description == null ? null : new StringBuilder(String.valueOf(GoToSendCode)).append(" ").append(description).toString();
	}
	
	

	@Override
	public boolean saveOfflineRecord() {
		// This controller keeps no offline record and reports false; EMVTransactionController
		// overrides it.
		return false;
	}
	
	@Override
	public boolean saveRecord(String name) {		
		RecordHandler r = transaction.getRecordHandlerByName(name);
		// Returns true when no handler exists under that name. Only a handler whose save fails
		// triggers onRecordSaveFail and a false result.
		if (r != null && !r.saveRecord(transactionContext)) {
			onRecordSaveFail(name, transactionContext);
			return false;
		}
		return true;
	}
	
	/**
	 * The continuation passed between stages; calling invoke starts the next stage.
	 */
	protected interface NextStepInvoker {
		void invoke();
	}

	public interface ConfirmHandler {

		void confirm();

		void cancel();
	}



	protected abstract void onRecordSaveFail(String recordHandlerName, TransactionContext transactionContext);
	


}
