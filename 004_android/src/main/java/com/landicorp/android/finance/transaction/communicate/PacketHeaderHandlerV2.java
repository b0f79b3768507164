/*
 * Header handler that builds the request header from the packed body and its packet.
 */
package com.landicorp.android.finance.transaction.communicate;

/**
 * 可根据报文体生成报头的报头处理器
 */
public interface PacketHeaderHandlerV2<T extends Packet> extends PacketHeaderHandler {
	byte[] makeHeader(byte[] body, T packet);
}
