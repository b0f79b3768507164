/*
 * Formats the current date and time with the SimpleDateFormat pattern given at construction, so
 * yyyyMMddHHmmss gives fourteen digits.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 取值 @app/datetime('格式')：按SimpleDateFormat格式输出的当前日期时间
 */
class DateTimeValueGetter implements ValueGetter {
	private String format;

	public DateTimeValueGetter(String format) {
		this.format = format;
	}

	@Override
	public String getValue(DataManager context) {
		// A bad pattern shows up only here, as an IllegalArgumentException from SimpleDateFormat.
		return new SimpleDateFormat(format).format(new Date());
	}
}
