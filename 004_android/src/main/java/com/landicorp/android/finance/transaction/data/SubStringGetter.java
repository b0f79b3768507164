/*
 * Wraps another getter and returns part of its value.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.util.StringUtil;

/**
 * 取子串：引用后缀{start,end}，取被包装取值器的值从start起的len个字符（len为-1时取到末尾）
 */
class SubStringGetter implements ValueGetter {
	private int start;
	private int len;
	/**
	 * The inner getter is set after construction through setValue, and getValue needs it set
	 * first.
	 */
	private ValueGetter value;

	public SubStringGetter(int start, int len) {
		this.start = start;
		this.len = len;
	}

	public void setValue(ValueGetter value) {
		this.value = value;
	}

	@Override
	public String getValue(DataManager context) {
		String v = value.getValue(context);
		// A null inner value passes through as null and never reaches StringUtil.subString.
		return v == null ? null : StringUtil.subString(v, start, len);
	}
}
