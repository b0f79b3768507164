/*
 * Extends the default online flow for PBOC/EMV chip-card transactions. Its start hooks keep the
 * context's PBOCTransaction and decide once whether the transaction is in the EMV process. That
 * decision routes each send result to handleEMVTransferResult or handleNormalTransferResult.
 * Before the inherited reversal step it may upload a script notification as a silent transaction
 * whose result goes to handleScriptTransferResult, so the order is script upload, then reversal,
 * then the main send. The remaining helpers read TLV data from the PBOC object or store it in the
 * context.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.app.FinanceApplication;

/**
 * EMV交易基类
 * */
public abstract class EMVTransactionController extends DefaultTransactionController{

	/**
	 * 上送脚本通知所用到的交易名称
	 */
	private String scriptUploadTransName;
	
	private PBOCTransaction pboc;
	
	private boolean isInEmvTransaction;
	
	/**
	 * Own copies of the UI, transaction and context are needed because the parent's fields are
	 * private; the start hooks set them.
	 */
	private UIController ui;
	private Transaction transaction;
	private TransactionContext transactionContext;

	//*******************************************************************//
	//		初始化变量以及需复写方法				//
	//*******************************************************************//
	
	/**
	 * 获取上送脚本所用的交易名称
	 */
	public String getScriptUploadTransName() {
		return scriptUploadTransName;
	}

	/**
	 * 设置上送脚本所用的交易名称
	 */
	public void setScriptUploadTransName(String scriptUploadTransName) {
		this.scriptUploadTransName = scriptUploadTransName;
	}
	
	@Override
	protected void onPrepareToStart(FinanceApplication app, Transaction x,
			TransactionContext transactionContext, UIController ui) {
		this.pboc = transactionContext.getPBOCTransaction();
		// EMV mode needs both a PBOC object and the value "isInEmvProcess" equal to "true". It is
		// fixed here at start and not checked again.
		this.isInEmvTransaction =  pboc != null && "true".equals(transactionContext.getValue("isInEmvProcess"));
		this.transactionContext = transactionContext;
		this.transaction=x;
		this.ui=ui;
	}
	
	@Override
	protected void onOfflineStart(FinanceApplication application, Transaction t,
			TransactionContext transactionContext, UIController ui) {
		this.pboc = transactionContext.getPBOCTransaction();
		// The offline start sets exactly the same state as onPrepareToStart.
		this.isInEmvTransaction =  pboc != null && "true".equals(transactionContext.getValue("isInEmvProcess"));
		this.transactionContext = transactionContext;
		this.transaction = t;
		this.ui = ui;
	}

	//*******************************************************************//
	// 子类必须实现的方法											
	//*******************************************************************//
	
	protected abstract void handleEMVTransferResult(UIController ui, int result, String msg,
			Transaction transaction, TransactionContext transactionContext,
			NextStepInvoker nextInvoker);
	
	protected abstract void handleNormalTransferResult(UIController ui, int result, String msg,
			Transaction transaction, TransactionContext transactionContext,
			NextStepInvoker nextInvoker);
	
	/**
	 * 是否需要执行上送脚本
	 */
	protected abstract boolean hasEMVScript(FinanceApplication application);

	protected abstract void handleScriptTransferResult(RetryHandler retryTimes, UIController ui, int result, String msg,
			Transaction uploadScriptTransaction, TransactionContext uploadScriptContext,
			NextStepInvoker nextInvoker);
	
	//*******************************************************************//
	//	事务基类控制接口(内容勿需改)										
	//*******************************************************************//
	
	@Override
	protected final void handleTransferResult(final UIController ui,
			final int result, final String msg, final Transaction transaction,
			final TransactionContext transactionContext,
			final NextStepInvoker nextInvoker) {

		// Routing uses the flag captured at start, not the current context value.
		if (isInEmvTransaction()) {
			handleEMVTransferResult(ui, result, msg, transaction, transactionContext,nextInvoker);
		} else {
			handleNormalTransferResult(ui, result, msg, transaction, transactionContext, nextInvoker);
		}
	}

	
	//*******************************************************************//
	// EMV相关接口(内容勿需改)										
	//*******************************************************************//
	
	/**
	 * 是否在EMV交易流程中
	 */
	protected boolean isInEmvTransaction() {	
		return isInEmvTransaction;
	}
	

	/**
	 *	联机授权返回数据校验 
	 */
	protected int onlineDataProcess(byte arpc110, byte arpc120, String tlvData,
			StringBuilder previousTlv) {
		// On the QPBOC path the PBOC object is not called and no prompt shows: the result is 0
		// only when both bytes are 0, otherwise 1. On other paths a prompt chosen by whether the
		// card type is 0 is shown, then the PBOC object processes the data.
		if (pboc.isUseQPBOC()) {
			return arpc110 == 0 && arpc120 == 0 ? 0 : 1;
		} else if (pboc.getCardType() == 0) {
			ui.showInfo("处理中，请勿拔卡!");
		} else {
			ui.showInfo("处理中，请勿移卡!");
		}
		return pboc.onlineDataProcess(arpc110, arpc120, tlvData, previousTlv);
	}
	
	@Override
	protected void onBeforeTransfering(final FinanceApplication application,
			final UIController ui, final NextStepInvoker invokeListener) {
		uploadScript(application, ui, new NextStepInvoker() {

			@Override
			public void invoke() {
				// The parent's pre-send stage, the reversal step, runs only after the script step
				// continues, and it receives the original next-stage invoker.
				EMVTransactionController.super.onBeforeTransfering(application, ui, invokeListener);
			}

		});
	}
	
	
	/**
	 * 当条件成立时上送脚本
	 */
	protected void uploadScript(final FinanceApplication application, final UIController ui,
			final NextStepInvoker invoker) {
		
		// The upload is skipped when there is no script or when the uploadScriptEnabled attribute
		// is exactly "false".
		if (!hasEMVScript(application) || !isUploadScriptEnabledInThisTransaction()) {
			invoker.invoke();
		} else {
			ui.showInfo("正在上送脚本通知......");
			ui.onCommunicationStateChanged(16711682);
			// 以静默交易方式上送脚本通知，结果交由子类处理
			new SilenceTransactionExecutor(this, getScriptUploadTransName()) {

				@Override
				protected void onTransferResult(RetryHandler retryHandler, int result, String msg,
						Transaction uploadScriptTransaction, TransactionContext uploadScriptContext) {
					// The subclass receives the retry handler and must call invoker to continue to
					// the reversal step.
					handleScriptTransferResult(retryHandler, ui, result, msg,
							uploadScriptTransaction, uploadScriptContext, invoker);
				}
			}.start(true, false, false);
		}
	}
	
	
	/**
	 * 存储冲正数据
	 * @param dataName
	 * @return true 保存成功
	 */
	protected boolean saveReversalTLV(String dataName) {
		// Returns false and stores nothing when the PBOC object has no reversal TLV. Otherwise the
		// TLV is saved under dataName and synced.
		String reversalTLV = pboc.getReversalTLV();
		if (reversalTLV != null) {
			transactionContext.setReversalData(dataName, reversalTLV);
			transactionContext.syncReversalData();
			return true;
		}
		return false;
	}
	
	/**
	 * 保存55域
	 */
	public void saveResultTLV(String dataName) {
		// Stored as a plain context value, not as reversal data, so nothing is synced here.
		transactionContext.setValue(dataName, pboc.getResultTLV());
	}
	
	/**
	 * 获取当前交易的冲正数据
	 */
	public String getReversalTLV() {
		return pboc.getReversalTLV();
	}
	
	/**
	 * 获取55域
	 */
	public String getResultTLV() {
		return pboc.getResultTLV();
	}
	
	/**
	 * 此交易是否支持脚本上送(uploadScriptEnabled属性为false时不支持)
	 */
	protected boolean isUploadScriptEnabledInThisTransaction() {
		return !"false".equals(getAttribute("uploadScriptEnabled"));
	}
	

	/**
	 * 判断此交易类型是否为消费
	 */

	protected boolean isPurchesType() {
		// True only when the PBOC transaction category equals 1; isQueryType and isECLoadType test
		// 3 and 2 the same way.
		if(pboc.getTransCategory()==1){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 判断是否为查询交易
	 */
	protected boolean isQueryType() {
		if (pboc.getTransCategory() == 3) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isECLoadType() {
		if (pboc.getTransCategory() == 2) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean saveOfflineRecord() {
		// Offline saving goes through the handler named by getOfflineRecordHandlerName, "offline"
		// by default, unlike the parent, which returns false.
		return saveRecord(getOfflineRecordHandlerName());
	}
	

	
	/**
	 * 获取脱机交易成功明细处理器名称
	 */
	protected String getOfflineRecordHandlerName() {
		return "offline";
	}
	
	/**
	 * Passed to handleScriptTransferResult so the subclass can check for, perform and count
	 * retries of the script upload.
	 */
	protected interface RetryHandler {
		boolean hasNextRetry ();
		int retry ();
		int getCurrentTimes();
	}
}
