/*
 * Builds one value by joining the values of its sub-configs in the order they were added.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;

import java.util.ArrayList;
import java.util.List;

public class DataGroupConfig implements DataConfig{


	private List<DataConfig> data = new ArrayList<DataConfig>();
	private String id;
	private boolean trim;

	@Override
	public String getValue(DataManager context) {
		StringBuilder value = new StringBuilder();
		boolean isNotNull = false;
		for (DataConfig d : data) {
			String v = d.getValue(context);
			if (v != null) {
				isNotNull = true;
				value.append(v);
			}
		}
		// The result is null when no sub-config gave a value, including when there are none;
		// trimming applies to the joined string, so sub-values " 12", null and "34 " give "1234".
		return !isNotNull ? null : trim ? value.toString().trim() : value.toString();
	}
	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}

	public void setTrimEnabled(String trim) {
		if(trim != null){
			// Only turns trimming on; a later call with anything else leaves it on.
			if("true".equals(trim)){
				this.trim = true;
			}
		}
	}

	public void addSubDataConfig(DataConfig d){
		data.add(d);
	}
}
