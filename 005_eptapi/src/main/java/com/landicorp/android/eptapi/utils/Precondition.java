/*
 * Static guards that throw unchecked exceptions when a condition fails: IllegalArgumentException
 * for bad arguments, IllegalStateException for checkTrue and checkFalse, NullPointerException for
 * null references and IndexOutOfBoundsException for indexes. A null message becomes an empty
 * exception message through format(String). checkInRange and checkNotInRange only return a
 * boolean, which checkRange turns into a throw.
 */
package com.landicorp.android.eptapi.utils;

import java.util.Locale;

/**   
* 提供默认条件检测的API方法
*/
public final class Precondition {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private Precondition() {
	}

	/**
	 * 检测参数是否合法
	 * @param expression
	 */
	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 检测参数是否合法
	 * @param expression
	 */
	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(format(message));
		}
	}

	/**
	 * 检测方法状态是否为true
	 * @param expression
	 */
	public static void checkTrue(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

	/**
	 * 检测方法状态是否为true
	 * @param expression
	 */
	public static void checkTrue(boolean expression, String message) {
		if (!expression) {
			throw new IllegalStateException(format(message));
		}
	}
	
	/**
	 * 检测方法状态是否为false
	 * @param expression
	 */
	public static void checkFalse(boolean expression) {
		// Inverts into checkTrue, so a true expression throws IllegalStateException.
		checkTrue(!expression);
	}
	
	/**
	 * 检测方法状态是否为false
	 * @param expression
	 */
	public static void checkFalse(boolean expression,String message) {
		checkTrue(!expression,message);
	}

	/**
	 * 不是null
	 */
	public static <T> void checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Same as the check above, with message as the exception text, or empty text when message is
	 * null.
	 */
	public static <T> void checkNotNull(T reference, String message) {
		if (reference == null) {
			throw new NullPointerException(format(message));
		}
	}

	/**
	 * 不是null和空
	 */
	public static <T> void checkNotNullEmpty(T[] array) {
		if (array == null || array.length == 0) {
			throw new IllegalArgumentException();
		}
	}

	public static <T> void checkNotNullEmpty(T[] array, String message) {
		if (array == null || array.length == 0) {
			throw new IllegalArgumentException(format(message));
		}
	}
	
	/**
	 * 固定大小
	 */
	public static void checkArraySize(byte[] array, int expectedSize) {
		// A null message adds no prefix to the size text.
		checkArraySize(array, expectedSize, null);
	}

	public static void checkArraySize(byte[] array, int expectedSize,
			String message) {
		// A null array throws NullPointerException with only the caller's message and no size
		// details.
		if (array == null) {
			throw new NullPointerException(format(message));
		}
		if (array.length != expectedSize) {
			throw new IllegalArgumentException(format(array, expectedSize,
					message));
		}
	}

	/**
	 * The message is prefixed with no separator: message "key", expected 8, real 16 gives
	 * "keyexpected size:<8> but real size:<16>".
	 */
	private static String format(byte[] array, int expectedSize, String message) {
		String r = "";
		if (message != null) {
			r += message;
		}
		r += "expected size:<" + expectedSize + "> but real size:<"
				+ array.length + ">";
		return r;
	}

	/**
	 * 不是null和空
	 */
	public static void checkNotEmpty(byte[] array) {
		checkNotEmpty(array, null);
	}

	public static void checkNotEmpty(byte[] array, String message) {
		if (array == null || array.length == 0) {
			throw new IllegalArgumentException(format(message));
		}
	}

	public static void checkNotEmpty(String str) {
		checkNotEmpty(str, null);
	}

	public static void checkNotEmpty(String str, String message) {
		if (str == null || str.length() == 0) {
			throw new IllegalArgumentException(format(message));
		}
	}

	private static String format(String message) {
		if (message == null) {
			return "";
		}
		return message;
	}

	/**
	 * long 范围
	 */
	public static boolean checkInRange(long value, long min, long max) {
		// Both bounds are inclusive: value 5 with range 1 to 5 is in range.
		if (value >= min && value <= max) {
			return true;
		}
		return false;
	}

	/**
	 * Exact complement of checkInRange.
	 */
	public static boolean checkNotInRange(long value, long min, long max) {
		if (value >= min && value <= max) {
			return false;
		}
		return true;
	}

	public static void checkRange(long value, long min, long max) {
		if (!checkInRange(value, min, max)) {
			throw new IllegalArgumentException(format(value, min, max, null));
		}
	}

	public static void checkRange(long value, long min, long max, String message) {
		if (!checkInRange(value, min, max)) {
			throw new IllegalArgumentException(format(value, min, max, message));
		}
	}

	/**
	 * Value 9, range 0 to 5 and message "len" give "len actual:<9> but range:[0, 5]".
	 */
	static String format(long value, long min, long max, String message) {
		String r = "";
		if (message != null) {
			r += message + " ";
		}
		r += "actual:<" + value + "> but range:[" + min + ", " + max + "]";

		return r;
	}

	/**
	 * 检测下标是否在范围内
	 */
	public static void checkElementIndex(int index, int size) {
		checkElementIndex(index, size, null);
	}

	public static void checkElementIndex(int index, int size, String desc) {
		// Valid indexes are 0 to size - 1, so size 0 rejects every index.
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException(
					badElementIndex(index, size, desc));
	}

	/**
	 * A negative index is reported first, and a negative size only when index is at least 0. Index
	 * 3, size 3 and desc "slot" give "slot (3) must be less than size: 3.", and a null desc leaves
	 * a leading space.
	 */
	private static String badElementIndex(int index, int size, String desc) {
		if (desc == null) {
			desc = "";
		}
		if (index < 0) {
			return String.format(Locale.US,
					"%s (%d) must not be negative.", desc, index);
		} else if (size < 0) {
			return String.format(Locale.US,
					"%s negative size: %d.",desc, size);
		} else {
			return String.format(Locale.US,
					"%s (%d) must be less than size: %d.", desc, index, size);
		}
	}
}
