/*
 * Reads one value through a getter made by setValue, trims it if enabled, and passes it with the
 * configured offset and length to StringUtil.subString.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.util.StringUtil;

public class SimpleDataConfig implements DataConfig {

	private ValueGetter getter;
	private String id;
	private boolean trim;
	private int offset = 0;
	private int len = -1;

	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}

	public void setTrimEnabled(String trim) {
		this.trim = "true".equals(trim);
	}

	@Override
	public String getValue(DataManager context) {
		// getter is only assigned by setValue, so that must be called before this.
		String value = getter.getValue(context);
		if (value == null) {
			// A null value skips trimming and slicing.
			return null;
		}
		if (trim) {
			value = value.trim();
		}
		return StringUtil.subString(value, offset, len);
	}

	public void setValue(String v) {
		getter = ValueGetterCreator.create(v);
	}

	public int getValueOffset() {
		return offset;
	}

	public void setValueOffset(int o) {
		if(o < 0){
			// A negative offset is only logged; the previous offset, 0 by default, stays in force.
			Log.w("DataConfig", "offset is not valid!");
		}
		else{
			offset = o;
		}
	}

	public int getValueLength() {
		return len;
	}

	public void setValueLength(int l) {
		len = l;
	}

}
