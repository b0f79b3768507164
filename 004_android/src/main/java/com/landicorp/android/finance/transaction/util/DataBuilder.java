package com.landicorp.android.finance.transaction.util;

import java.lang.reflect.InvocationTargetException;

/**
 * 数据对象构造器：创建（或接过）一个对象，再通过其public setXxx(String)方法设置成员
 */
public class DataBuilder {
	private Object data;

	public static DataBuilder forData(Object data) {
		DataBuilder builder = new DataBuilder();
		builder.data = data;
		return builder;
	}

	/**
	 * Creates the object through its no-argument constructor; later setMember calls fill it.
	 */
	public Object createData(String className) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		data = Class.forName(className).newInstance();
		return data;
	}

	/**
	 * Calls set + the member name with its first letter upper-cased, e.g. "cardNo" calls
	 * setCardNo(String).
	 */
	public void setMember(String name, String value) throws SecurityException,
			IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		data.getClass().getMethod(setter, String.class).invoke(data, value);
	}
}
