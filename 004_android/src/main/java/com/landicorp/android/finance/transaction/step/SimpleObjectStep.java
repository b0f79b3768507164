/*
 * Runs a configured public method, by default execute, that takes a TransactionContext, on a fresh
 * instance of a class named by a string. The step finishes with the method's returned value as
 * text, or with success when it returns null.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimpleObjectStep extends AbstractStep{
	
	private String className;
	private String methodName = "execute";

	public SimpleObjectStep(String id, String fieldId, boolean isAnonymous) {
		super(id, fieldId, isAnonymous);
	}

	public void setTargetClass(String className) {
		if(className.trim().length() == 0){
			throw new IllegalArgumentException("class属性不为空!");
		}
		this.className = className;
	}

	public void setTargetMethod(String methodName) {
		if(methodName == null){
			// A null name keeps the default execute, while a blank one is rejected.
			return;
		}
		if(methodName.trim().length() == 0){
			throw new IllegalArgumentException("method属性不为空!");
		}
		this.methodName = methodName;
	}

	@Override
	public void onExecute(TransactionContext context) {
		try {
			Class<?> clazz = getTargetClass();
			// A new instance is made on every run through the class's no-argument constructor.
			Object target = newTarget(clazz);
			Method m = getExcuteMethod(clazz);
			Object r = m.invoke(target, context);
			if(r == null){
				finish(RESULT_SUCCESS);
			}
			else{
				finish(r.toString());
			}
			// Returning here keeps exception from also being called after a normal finish.
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Each reflective failure caught above, including an exception thrown by the target method
		// and wrapped as InvocationTargetException, ends the step with the exception result.
		exception();
	}

	private Object newTarget(Class<?> clazz) throws IllegalAccessException,
			InstantiationException {
		return clazz.newInstance();
	}

	private Class<?> getTargetClass() throws ClassNotFoundException {
		return Class.forName(className);
	}

	private Method getExcuteMethod(Class<?> clazz) throws SecurityException,
			NoSuchMethodException {
		return clazz.getMethod(methodName, TransactionContext.class);
	}

}
