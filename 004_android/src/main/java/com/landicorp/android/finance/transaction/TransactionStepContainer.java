package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.TransactionStep;

/**
 * 步骤容器
 */
public interface TransactionStepContainer {
	/**
	 * @return the step with this id, or null
	 */
	TransactionStep getStep(String id);

	/**
	 * @return the step at this position, or null when out of range
	 */
	TransactionStep getStep(int index);

	void addStep(TransactionStep step);
}
