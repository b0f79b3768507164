/*
 * Sets the time of day on the system clock from a six-digit HHmmss string and keeps today's date.
 */
package com.landicorp.android.finance.transaction.data;

import android.os.SystemClock;

import com.landicorp.android.finance.transaction.DataManager;

import java.util.Calendar;

/**
 * 填充 @app/time：用HHmmss格式的时间设置系统时间（如同步后台返回的第12域），日期不变。
 * 其他格式被忽略；设置系统时钟需要系统权限。
 */
class CurrentTimeValueSetter implements ValueSetter {

	@Override
	public void setValue(DataManager context, String value) {
		// Null, or anything other than exactly six digits, leaves the clock untouched.
		if (value == null || !value.matches("\\d{6}")) {
			return;
		}
		// The calendar starts from now, so the date and milliseconds carry over unchanged.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(value.substring(2, 4)));
		c.set(Calendar.SECOND, Integer.parseInt(value.substring(4, 6)));
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}
}
