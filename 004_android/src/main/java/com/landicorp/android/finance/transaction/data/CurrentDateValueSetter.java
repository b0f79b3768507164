/*
 * Sets the system date from an MMdd or yyyyMMdd string and keeps the current time of day.
 */
package com.landicorp.android.finance.transaction.data;

import android.os.SystemClock;

import com.landicorp.android.finance.transaction.DataManager;

import java.util.Calendar;

/**
 * 填充 @app/date：用MMdd或yyyyMMdd格式的日期设置系统日期（如同步后台返回的第13域），时间不变。
 * 其他格式被忽略；设置系统时钟需要系统权限。
 */
class CurrentDateValueSetter implements ValueSetter {

	@Override
	public void setValue(DataManager context, String value) {
		// Only 4 or 8 digits pass, because the optional group makes the year prefix all or
		// nothing; null is ignored as well.
		if (value == null || !value.matches("(\\d{4})?\\d{4}")) {
			return;
		}
		Calendar c = Calendar.getInstance();
		if (value.length() == 8) {
			c.set(Calendar.YEAR, Integer.parseInt(value.substring(0, 4)));
			// Once the year is taken, the remaining four digits follow the MMdd path.
			value = value.substring(4);
		}
		// Calendar months start at 0, so 03 becomes 2.
		c.set(Calendar.MONTH, Integer.parseInt(value.substring(0, 2)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(value.substring(2, 4)));
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}
}
