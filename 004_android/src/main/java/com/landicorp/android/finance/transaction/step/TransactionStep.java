package com.landicorp.android.finance.transaction.step;

import android.app.Activity;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;

import java.util.Map;

/**
 * 交易步骤<br>
 * A step runs through execute and reports its result to the finish listener; the result chooses
 * the next step.
 */
public interface TransactionStep {
	int getIndex();

	void setIndex(int index);

	String getId();

	/**
	 * True when the step writes a packet field.
	 */
	boolean isFieldType();

	boolean hasUI();

	String getFieldName();

	/**
	 * An anonymous step is one written inline in a result.
	 */
	boolean isAnonymous();

	/**
	 * The transaction ends with the result of a final step.
	 */
	boolean isFinal();

	/**
	 * Puts the step's parameters, evaluated against context, into target.
	 */
	void getParameters(Map<String, String> target, DataManager context);

	void addResult(TransactionStepResult result);

	void addCondition(TransactionStepCondition condition);

	void addInterceptor(TransactionStepInterceptor interceptor);

	/**
	 * @return the result mapping with this name, or null
	 */
	TransactionStepResult getResult(String resultName);

	void setOnFinishListener(OnStepFinishListener listener);

	void execute(TransactionContext context);

	/**
	 * Runs the step again when the flow comes back to it.
	 */
	void executeOnBack(TransactionContext context);

	TransactionStep clone();

	interface OnStepFinishListener {
		void onStepFinish(String result, boolean isSkiped);

		void onStepFinish(Activity finishedActivity, String result, boolean isSkiped);
	}
}
