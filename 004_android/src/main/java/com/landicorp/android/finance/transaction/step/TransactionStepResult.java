package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionStepContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类表示将要进行的下一步和在返回当前步骤结果时所要执行的附加操作（拦截器）<br/>
 * 若直接调用setGoAhead，则表示从 allSteps 中该step的 startIndex 后顺延下一步执行<br/>
 * 否则若调用setNextStep，则表示要进行的下一步
 * @see TransactionStepInterceptor
 * @see TransactionStep
 */
public class TransactionStepResult {
	/**
	 * 返回的下一个step对象（或step id），若为null，则隐含指示本步步骤（step）后当前业务处理结束
	 */
	private Object nextStep;
	/**
	 * 顺序顺延下一步的标记
	 */
	private boolean isGoAhead;
	/**
	 * 所有注册的用于当前结果分支的拦截器对象。用于在当前步骤分支返回时注入额外处理的操作
	 */
	private List<TransactionStepInterceptor> interceptors;
	/**
	 * 当前TransactionStepResult对象的名称
	 */
	private String name;

	/**
	 * 是否为跳转的标记
	 */
	private boolean isJumpType;

	/**
	 * 注册下一步step对象
	 * 
	 * @param step
	 *            下一个step对象。若为null，则隐含指示本步步骤（step）后当前业务处理结束
	 * @see TransactionStep
	 */
	public void setNextStep(TransactionStep step) {
		this.nextStep = step;
	}

	/**
	 * 注册下一步step id。注册了step id则会从步骤容器中取出对应的step对象
	 * 
	 * @param stepid
	 *            step id
	 * @see TransactionStepContainer
	 */
	public void setNextStepId(String stepid) {
		this.nextStep = stepid;
		isJumpType = true;
	}

	/**
	 * 注册顺序顺延下一步标记 <br/>
	 * 从TransactionStepContainer中该步骤的 startIndex 后顺延下一步
	 */
	public void setGoAhead() {
		this.isGoAhead = true;
	}

	/**
	 * 当前实例是否已经注册了下一步
	 * 
	 * @see TransactionStepResult#setNextStep(TransactionStep)
	 * @see TransactionStepResult#setNextStepId(String)
	 */
	public boolean hasNextStep() {
		if (nextStep != null)
			return true;

		return false;
	}

	/**
	 * 获取当前TransactionStepResult对象的名称。
	 * 
	 * @return 实例对象名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置当前TransactionStepResult对象的名称。
	 * 
	 * @param name
	 *            实例对象名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return 是否通过step id 注册了下一步跳转
	 */
	public boolean isJumpType() {
		return isJumpType;
	}

	public void addInterceptor(TransactionStepInterceptor interceptor) {
		if (interceptors == null)
			interceptors = new ArrayList<TransactionStepInterceptor>();

		interceptors.add(interceptor);
	}

	public void onOccurred(TransactionContext context) {
		if (interceptors == null)
			return;

		for (TransactionStepInterceptor interceptor : interceptors) {
			String returnFlow = interceptor.intercept(context);
			if (!"success".equals(returnFlow))
				return;
		}
	}

	/**
	 * 返回下一步相关的步骤对象，若为null，将表现为业务运行结束
	 * 
	 * @param currentIndex
	 *            本返回结果对应的当前step的container索引
	 * @param allSteps
	 *            该结果对应的step所在的步骤容器
	 * @return 下一个step对象
	 */
	public TransactionStep getNextStep(int currentIndex, TransactionStepContainer allSteps) {
		if (isGoAhead)
			return allSteps.getStep(currentIndex + 1);
		else {
			if (nextStep instanceof String) {
				TransactionStep step = allSteps.getStep(nextStep.toString());
				if (step != null)
					return step;
				else
					throw new IllegalStateException("################## step is not found : " + nextStep.toString());
			} else
				return (TransactionStep) nextStep;
		}
	}
}
