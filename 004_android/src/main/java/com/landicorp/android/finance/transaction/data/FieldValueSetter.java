/*
 * Writes a value into a request-packet field, chosen by field number.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 填充 @field/域号：写入请求报文；只有交易上下文带有报文，其他数据管理器忽略写入
 */
class FieldValueSetter implements ValueSetter {
	private String key;

	public FieldValueSetter(String key) {
		this.key = key;
	}

	@Override
	public void setValue(DataManager context, String value) {
		// Other data managers have no packet, so the write is dropped without notice, and the
		// boolean returned by Packet.setData is not checked.
		if (context instanceof TransactionContext) {
			((TransactionContext) context).getBasePacket().setData(key, value);
		}
	}
}
