/*
 * Base for transaction steps that holds a step's identity, its configured parameters, named
 * results, skip conditions and interceptors, and reports completion through one finish listener.
 * execute runs beforeExecute and only then the subclass's onExecute. beforeExecute checks each
 * condition in order and then each interceptor in order, and ends the step itself on the first one
 * that stops it. Subclasses report their outcome by calling a finish method, which forwards to the
 * listener given to setOnFinishListener, so that listener must be set before a step runs.
 */
package com.landicorp.android.finance.transaction.step;

import android.app.Activity;
import android.util.Pair;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractStep implements TransactionStep, Cloneable {

	public static final String RESULT_SUCCESS = "success";

	private String fieldId;
	private String stepId;
	private boolean isAnonymous;
	private OnStepFinishListener onFinish;

	private List<TransactionStepResult> results;
	private List<TransactionStepCondition> conditions;
	private List<TransactionStepInterceptor> interceptors;
	private List<Pair<String, ValueGetter>> params;

	/**
	 * Stays -1 until setIndex is called.
	 */
	private int index = -1;

	public AbstractStep(String id, String fieldId, boolean isAnonymous) {
		this.fieldId = fieldId;
		this.stepId = id;
		this.isAnonymous = isAnonymous;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String getId() {
		return this.stepId;
	}

	@Override
	public boolean isFieldType() {
		// A step counts as a field step exactly when it was built with a non-null field id.
		return fieldId != null;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public String getFieldName() {
		return fieldId;
	}

	@Override
	public boolean isAnonymous() {
		return isAnonymous;
	}
	
	@Override
	public boolean isFinal() {
		return isAnonymous();
	}

	public void setParameter(String key, String value) {
		if (params == null) {
			params = new ArrayList<Pair<String, ValueGetter>>();
		}
		// The value string becomes a getter now but is evaluated only in getParameters, so each
		// call sees the data current at that time; repeated keys are kept as separate entries.
		params.add(new Pair<String, ValueGetter>(key,
				ValueGetterCreator.create(value)));
	}

	@Override
	public void getParameters(Map<String, String> optoptor, DataManager context) {
		if (params != null) {
			for (Pair<String, ValueGetter> param : params) {
				// Entries are put in the order they were added, so for a repeated key the last one
				// wins in the map.
				optoptor.put(param.first, param.second.getValue(context));
			}
		}
	}

	@Override
	public void addResult(TransactionStepResult result) {
		if (results == null) {
			results = new ArrayList<TransactionStepResult>();
		}
		results.add(result);
	}

	public final boolean beforeExecute(TransactionContext context) {
		if (conditions != null) {
			for (TransactionStepCondition condition : conditions) {
				if (!condition.execute(context)) {
					// A false condition ends the step as skipped with a success result, and
					// onExecute never runs.
					finish(RESULT_SUCCESS, true);
					return false;
				}
			}
		}
		if (interceptors != null) {
			for (TransactionStepInterceptor interceptor : interceptors) {
				String result = interceptor.intercept(context);
				// Any result other than success ends the step, unskipped, with the interceptor's
				// own result; later interceptors are not consulted.
				if (!RESULT_SUCCESS.equals(result)) {
					finish(result, false);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void executeOnBack(TransactionContext context) {
		if (!hasUI()) {
			execute(context);
		} else {
			// For a step whose hasUI returns true, going back only re-runs the conditions and
			// interceptors; their boolean is discarded and onExecute is not called.
			beforeExecute(context);
		}
	}

	@Override
	public final void execute(TransactionContext context) {
		if (beforeExecute(context)) {
			onExecute(context);
		}
	}

	protected abstract void onExecute(TransactionContext context);

	@Override
	public void addCondition(TransactionStepCondition condition) {
		if (conditions == null) {
			conditions = new ArrayList<TransactionStepCondition>();
		}
		conditions.add(condition);
	}

	@Override
	public void addInterceptor(TransactionStepInterceptor interceptor) {
		if (interceptors == null) {
			interceptors = new ArrayList<TransactionStepInterceptor>();
		}
		interceptors.add(interceptor);
	}

	@Override
	public TransactionStepResult getResult(String resultName) {
		if (results == null) {
			return null;
		}
		for(TransactionStepResult r : results){
			// Returns the first result with a matching name, or null when none matches or no
			// result was added.
			if(r.getName().equals(resultName)){
				return r;
			}
		}
		return null;
	}

	@Override
	public void setOnFinishListener(OnStepFinishListener l) {
		this.onFinish = l;
	}
	
	protected void finish(String finalResult) {
		finish(finalResult, false);
	}
	protected void finish(String finalResult, boolean isSkiped) {
		if(onFinish == null){
			// Thrown when a subclass finishes before setOnFinishListener was called.
			throw new IllegalStateException("系统状态错!");
		}
		onFinish.onStepFinish(finalResult, isSkiped);
	}

	protected void finish(Activity activity, String finalResult) {
		if(onFinish == null){
			throw new IllegalStateException("系统状态错!");
		}
		onFinish.onStepFinish(activity, finalResult, false);
	}
	
	protected void exception(){
		finish("exception", false);
	}

	@Override
	public AbstractStep clone() {
		try {
			// Object.clone makes a shallow copy, so the clone shares the result, condition,
			// interceptor and parameter lists with this step.
			return (AbstractStep) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;

	}

}
