/*
 * Formats the current time as 24-hour HHmmss, so 2:05:09 pm gives 140509, in the default time
 * zone.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 取值 @app/time：当前时间，HHmmss（报文第12域的格式）
 */
class CurrentTimeValueGetter implements ValueGetter {

	@Override
	public String getValue(DataManager context) {
		return new SimpleDateFormat("HHmmss").format(new Date());
	}
}
