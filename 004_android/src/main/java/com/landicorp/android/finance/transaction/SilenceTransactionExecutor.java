package com.landicorp.android.finance.transaction;

/**
 * Runs a named transaction silently for an EMV controller, sends its packet, and hands every
 * transfer result to onTransferResult together with a RetryHandler that can send it again.
 */
abstract class SilenceTransactionExecutor extends SimpleTransactionController.SilenceTransactionHandler {
	/**
	 * 最多重发次数
	 */
	private static final int MAX_RETRY_TIMES = 3;

	private int times;

	private EMVTransactionController.RetryHandler retryHandler = new EMVTransactionController.RetryHandler() {
		@Override
		public boolean hasNextRetry() {
			return times < MAX_RETRY_TIMES;
		}

		/**
		 * Runs the transaction again with the flags of the last start and returns the number of
		 * retries made so far, this one included.
		 */
		@Override
		public int retry() {
			times++;
			restart();
			return times;
		}

		@Override
		public int getCurrentTimes() {
			return times;
		}
	};

	public SilenceTransactionExecutor(EMVTransactionController controller, String transName) {
		controller.super(transName);
	}

	@Override
	public void onTransferFinish(int result, String msg) {
		onTransferResult(retryHandler, result, msg, getTransaction(), getContext());
	}

	protected abstract void onTransferResult(EMVTransactionController.RetryHandler retryHandler, int result,
			String msg, Transaction transaction, TransactionContext context);
}
