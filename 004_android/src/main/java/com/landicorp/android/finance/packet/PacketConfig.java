/*
 * Names the application and area that select a packet configuration.
 */
package com.landicorp.android.finance.packet;

/**
 * 报文配置，按应用名和地区区分
 */
public interface PacketConfig {
	String getApplicationName();

	String getAreaName();
}
