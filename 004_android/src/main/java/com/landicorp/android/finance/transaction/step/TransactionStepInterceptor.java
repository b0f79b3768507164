/*
 * Runs a configured class by reflection and maps what it returns to a step result name: null gives
 * success, and anything else gives its toString.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.lang.reflect.Method;

/**
 * 步骤拦截器：创建配置的类（需有public无参构造函数），调用其public intercept(TransactionContext)方法。
 * 返回null表示success，其他返回值的字符串即为结果；调用失败的结果为exception。
 */
public class TransactionStepInterceptor {
	private String className;

	public void setClassName(String className) {
		this.className = className;
	}

	public String intercept(TransactionContext context) {
		try {
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod("intercept", TransactionContext.class);
			// A new instance is made on every call, so nothing carries over between calls. A
			// failure in the class lookup, the method lookup, construction or the call itself
			// yields the result exception.
			Object r = m.invoke(clazz.newInstance(), context);
			return r == null ? AbstractStep.RESULT_SUCCESS : r.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "exception";
		}
	}
}
