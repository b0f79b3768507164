/*
 * Formats today's date as month and day, so 5 March gives 0305, in the device's default time zone.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 取值 @app/date：当前日期，MMdd（报文第13域的格式）
 */
class CurrentDateValueGetter implements ValueGetter {

	@Override
	public String getValue(DataManager context) {
		return new SimpleDateFormat("MMdd").format(new Date());
	}
}
