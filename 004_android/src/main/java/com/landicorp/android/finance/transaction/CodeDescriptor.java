package com.landicorp.android.finance.transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * 应答码描述表
 */
public class CodeDescriptor {
	private Map<String, String> codes = new HashMap<String, String>();

	public void setCodeConfig(String code, String description) {
		codes.put(code, description);
	}

	/**
	 * @return the description of the code, or null when it has none
	 */
	public String descript(String code) {
		return codes.get(code);
	}
}
