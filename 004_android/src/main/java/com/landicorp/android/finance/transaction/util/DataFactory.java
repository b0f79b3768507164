/*
 * Reflection helpers that set a declared field by name, list the names of declared String fields,
 * read public getters as name and string-value pairs, and create instances from a Class or a class
 * name. Most failures come back as false, an empty list or null rather than as exceptions.
 * getStringMembers is the exception: errors thrown by the getters it calls are passed on to the
 * caller.
 */
package com.landicorp.android.finance.transaction.util;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 对象构造工厂类
 */
public class DataFactory {

	/** 
	 * 设置成员属性
	 * @param target
	 * @param fieldName
	 * @param value
	 * @return
	 */
	public static boolean setMemberValue(Object target, String fieldName, Object value) {
		return setMemberValue(target.getClass(), target, fieldName, value);
	}

	/** 
	 * 设置成员属性
	 * @param targetClass
	 * @param target
	 * @param fieldName
	 * @param value
	 * @return
	 */
	public static boolean setMemberValue(Class<?> targetClass, Object target, String fieldName, Object value) {
		// Rejects a target that is not an instance of targetClass before any lookup; the
		// one-argument overload passes target.getClass(), so this check always passes there.
		if (!targetClass.isInstance(target)) {
			return false;
		}

		try {
			// getDeclaredField sees only fields declared on targetClass itself, so an inherited
			// field needs its superclass passed as targetClass.
			Field f = targetClass.getDeclaredField(fieldName);
			// Primitive fields accept any value here and rely on Field.set to unbox it: Integer 5
			// into an int field works, while "5" makes set throw IllegalArgumentException, which
			// is reported as false.
			if (value == null || f.getType().isInstance(value) || f.getType().isPrimitive()) {
				// Access is turned on only for the write and then turned off again.
				if (!f.isAccessible()) {
					f.setAccessible(true);
					f.set(target, value);
					f.setAccessible(false);
				} else {
					f.set(target, value);
				}
			} else {
				return false;
			}
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchFieldException e) {
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalAccessException e) {
			return false;
		}
		return true;
	}

	/** 
	 * 获取对象类所有字符串类型的属性成员名称列表
	 * @param object
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static List<String> getDeclaredStringMemberNames(Object object) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		ArrayList<String> memberNames = new ArrayList<String>();
		Field[] fields = object.getClass().getDeclaredFields();
		for (Field f : fields) {
			// This string is the generic type of a plain String field, so only String fields
			// match, static ones included.
			if (f.getGenericType().toString().equals("class java.lang.String")) {
				memberNames.add(f.getName());
			}
		}
		return memberNames;
	}

	/** 
	 * 获取指定类所有字符串类型的属性成员名称列表
	 * @param clazz
	 * @param object
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static List<String> getDeclaredStringMemberNames(Class<?> clazz, Object object)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		ArrayList<String> memberNames = new ArrayList<String>();
		// The object is used only for this check; its values are never read.
		if (!clazz.isInstance(object)) {
			return memberNames;
		}
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			if (f.getGenericType().toString().equals("class java.lang.String")) {
				memberNames.add(f.getName());
			}
		}
		return memberNames;
	}

	/** 
	 * 获取对象的字符串类型属性名及其值
	 * @param object
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static List<Pair<String, String>> getStringMembers(Object object) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Method[] methods = object.getClass().getDeclaredMethods();
		ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		for (Method m : methods) {
			// Only public, non-static methods with no parameters that are declared on the object's
			// own class are considered; inherited getters are skipped.
			if (m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers())
					|| !Modifier.isPublic(m.getModifiers()))
				continue;
			String methodName = m.getName();
			if (methodName.startsWith("get") && methodName.length() > 3
					&& Character.isUpperCase(methodName.charAt(3))) {
				// The property name comes from lowercasing the fourth character, so getCardNo
				// gives "cardNo" and getX gives "x"; a method named just "get" fails the length
				// check above.
				String memberName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
				Object v = m.invoke(object);
				result.add(new Pair<String, String>(memberName, (v == null ? null : v.toString())));
			}
		}
		return result;
	}

	/**
	 * 构造对象
	 * @param objectClass
	 * @return
	 */
	public static <T> T createObject(Class<?> objectClass) {
		try {
			// This needs an accessible no-argument constructor; the unchecked cast means a type
			// mismatch only surfaces where the caller assigns the result.
			return (T) objectClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 构造对象
	 * @param className
	 * @return
	 */
	public static <T> T createObject(String className) {
		try {
			return createObject(Class.forName(className));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
