/*
 * Builds composite keys of the form package#device, where a null or empty part becomes the text
 * "null". matchPackageName compares only the text before the first '#' with a given package name.
 */
package com.landicorp.android.eptapi.utils;

public final class DeviceKeys
{
	private DeviceKeys()
	{
	}

	public static String createKey(final String pkgName, final String devId)
	{
		final String keyPkgName = isEmpty(pkgName) ? "null" : pkgName;
		final String keyDevId = isEmpty(devId) ? "null" : devId;

		return new StringBuilder(keyPkgName).append("#").append(keyDevId).toString();
	}

	public static boolean matchPackageName(final String key, final String pkgName)
	{
		if (isEmpty(key) || isEmpty(pkgName))
		{

			return false;
		}

		// Splits at the first '#', so a package name that itself contains '#' never matches its
		// own key.
		final int index = key.indexOf("#");
		if (index == -1)
		{

			return false;
		}
		final String cmpName = key.substring(0, index);

		return cmpName.equals(pkgName);
	}
	private static boolean isEmpty(final CharSequence value)
	{
		return value == null || value.length() == 0;
	}
}
