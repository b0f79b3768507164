package com.landicorp.android.eptapi.utils;

/**
 * 此类为内部工具类，请忽略。
 */
public final class DeviceKeys {

	/**
	 * For example, "a.b" and "C" give "a.b#C".
	 */
	public static String createKey(String packageName, String className) {
		// Null or empty becomes the literal "null", the same key as a real "null" name.
		packageName = isEmpty(packageName)?"null":packageName;
		className = isEmpty(className)?"null":className;
		return packageName + "#" + className;
	}
	
	public static String createKey(String packageName, String className, String uuids) {
		packageName = isEmpty(packageName)?"null":packageName;
		className = isEmpty(className)?"null":className;
		uuids = isEmpty(uuids)?"null":uuids;
		return packageName + "#" + className + "#" + uuids;
	}
	
	public static boolean matchPackageName(String key, String packageName) {
		
		if(isEmpty(key) || isEmpty(packageName))
			return false;
		
		// The first "#" ends the package, so a package name containing "#" never matches its own
		// key.
		int pos = key.indexOf("#");
		
		if(pos == -1)
			return false;
		
		String pkgName = key.substring(0, pos);
		
		return pkgName.equals(packageName);
	}

	/**
	 * Returns true if the string is null or 0-length.
	 * @param str the string to be examined
	 * @return true if str is null or zero length
	 */
	private static boolean isEmpty(CharSequence str) {
		if(str == null || str.length() == 0)
			return true;
		else
			return false;
	}
	
	private DeviceKeys() {}

}
