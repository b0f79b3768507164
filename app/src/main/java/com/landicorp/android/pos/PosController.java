/*
 * Decides each step's result after an online exchange. A normal reply on success clears the
 * reversal and goes by response code 39. An EMV reply also hands the host's verdict and field 55
 * to the card, stores any script results under script.*, and keeps the reversal, now with field
 * 55, when the host approved but the card did not return TC. Failed reversals and failed script
 * uploads are sent again while their counters allow. finishByResponseCode is shared by both reply
 * paths.
 */
package com.landicorp.android.pos;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.EMVTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.communicate.Communication;

/**
 * 交易控制器：处理联机应答、冲正应答和脚本通知应答。
 * <pre>
 * 	收到应答即不再需要冲正；通讯失败、MAC校验失败时保留冲正数据，下一笔联机交易前先冲正。
 * 	IC卡交易的发卡行脚本结果保存在应用参数script.*中，下一笔联机交易前以脚本通知上送。
 * </pre>
 */
public class PosController extends EMVTransactionController {
	/**
	 * Keys saved for the script upload: 2, 4 and 11 from the request, 37 from the response, and 55
	 * as the card's script TLV.
	 */
	private static final String[] SCRIPT_DATA = { "2", "4", "11", "37", "55" };

	public PosController() {
		// Names the transaction that uploads the stored script results.
		setScriptUploadTransName("scriptUpload");
	}

	@Override
	protected void handleNormalTransferResult(UIController ui, int result, String msg, Transaction transaction,
			TransactionContext transactionContext, NextStepInvoker nextInvoker) {
		// On a communication failure the reversal data stays, so a reversal is sent before the
		// next online transaction.
		if (result != Communication.RESULT_SUCCESS) {
			setLastError(msg);
			ui.finishStep("error");
			return;
		}
		// A reply came, so no reversal is needed, even when the code turns out to be a decline.
		clearReversalData();
		finishByResponseCode(ui, transactionContext, nextInvoker);
	}

	@Override
	protected void handleEMVTransferResult(UIController ui, int result, String msg, Transaction transaction,
			TransactionContext transactionContext, NextStepInvoker nextInvoker) {
		if (result != Communication.RESULT_SUCCESS) {
			setLastError(msg);
			ui.finishStep("error");
			return;
		}
		String code = transactionContext.getResponseField("39");
		// The host verdict passed to the card is 0 for "00" and 1 for any other code, e.g. "51"
		// gives 1. The response's field 55 goes to the card as issuer data.
		int ret = onlineDataProcess((byte) 0, (byte) ("00".equals(code) ? 0 : 1),
				transactionContext.getResponseField("55"), new StringBuilder());
		PBOCTransaction pboc = transactionContext.getPBOCTransaction();
		// Script values are written only when the card has script results. Syncing persists them
		// until the next online transaction, where hasEMVScript finds script.55.
		if (pboc.hasScriptResult()) {
			for (String id : SCRIPT_DATA) {
				String value = id.equals("55") ? pboc.getUploadScriptTLV()
						: id.equals("37") ? transactionContext.getResponseField(id) : transactionContext.getField(id);
				// Null values are skipped, so no key is written for them.
				if (value != null) {
					transactionContext.setPersistenceValue("script." + id, value);
				}
			}
			transactionContext.syncPersistenceValues();
		}
		// 主机批准而卡片拒绝时须冲正：冲正数据中补上IC卡数据
		if ("00".equals(code) && ret != PBOCTransaction.ONLINE_RESULT_TC) {
			saveReversalTLV("55");
			setLastError("IC卡拒绝交易");
			ui.finishStep("error");
			return;
		}
		// Reached when the host declined or the card returned TC. The reversal is cleared and the
		// chip's result TLV is saved before the code is checked.
		clearReversalData();
		saveResultTLV("55");
		finishByResponseCode(ui, transactionContext, nextInvoker);
	}

	/**
	 * "00" approves and saves the record; any other code ends the step with its description.
	 */
	private void finishByResponseCode(UIController ui, TransactionContext transactionContext,
			NextStepInvoker nextInvoker) {
		String code = transactionContext.getResponseField("39");
		if (!"00".equals(code)) {
			String description = getDescription(code);
			// With no description, e.g. for code "12", the error reads "交易失败[12]".
			setLastError(description == null ? "交易失败[" + code + "]" : description);
			ui.finishStep("error");
		} else if (saveRecord()) {
			nextInvoker.invoke();
		} else {
			// A failed save ends with "error" even though the host approved; no error text is set
			// here.
			ui.finishStep("error");
		}
	}

	/**
	 * The reversal is done once the host answers "00", or "25" when it never had the original. Else
	 * it is sent again until reversalMaxTimes sends have failed; then the transaction stops and the
	 * reversal waits for the next online transaction.
	 */
	@Override
	protected void handleReversalTransferResult(UIController ui, int result, String msg,
			Transaction reversalTransaction, TransactionContext reversalContext, NextStepInvoker invoker) {
		String code = reversalContext.getResponseField("39");
		if (result == Communication.RESULT_SUCCESS && ("00".equals(code) || "25".equals(code))) {
			clearReversalData();
			invoker.invoke();
			return;
		}
		// Each failed reply counts one attempt before it checks whether another is allowed.
		countReversalTimes();
		if (hasNextReversal()) {
			// Sends the same reversal again; its reply comes back to this method.
			transfer(reversalTransaction, reversalContext, true, false, false);
		} else {
			setLastError("冲正失败:" + (result == Communication.RESULT_SUCCESS ? getDescription(code) : msg));
			ui.finishStep("error");
		}
	}

	@Override
	protected boolean hasEMVScript(FinanceApplication application) {
		// A script is waiting exactly when script.55 is stored, which handleEMVTransferResult
		// writes only when the card has script results.
		return application.getApplicationParameter("script.55") != null;
	}

	/**
	 * A failed upload is sent again while retries are left; then, or once it went through, the
	 * script data is dropped and the transaction goes on.
	 */
	@Override
	protected void handleScriptTransferResult(RetryHandler retryHandler, UIController ui, int result, String msg,
			Transaction uploadScriptTransaction, TransactionContext uploadScriptContext,
			NextStepInvoker nextInvoker) {
		// Only communication failures are sent again; any reply counts as done, whatever its code.
		if (result != Communication.RESULT_SUCCESS && retryHandler.hasNextRetry()) {
			retryHandler.retry();
			return;
		}
		// All five keys are removed even after the last failed try, so the script is not uploaded
		// again by the next transaction.
		for (String id : SCRIPT_DATA) {
			uploadScriptContext.removePersistenceValue("script." + id);
		}
		uploadScriptContext.syncPersistenceValues();
		nextInvoker.invoke();
	}

	@Override
	protected void onRecordSaveFail(String recordHandlerName, TransactionContext transactionContext) {
		setLastError("交易记录保存失败");
	}
}
