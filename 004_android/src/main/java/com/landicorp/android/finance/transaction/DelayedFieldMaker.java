/*
 * isDelayed tells whether makeField is deferred until the packet is about to be sent.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.communicate.Packet;

/**
 * 延迟生成的报文域：不作为步骤执行，在发送报文前才写入报文
 */
public interface DelayedFieldMaker {
	boolean isDelayed();

	void makeField(DataManager context, Packet packet);
}
