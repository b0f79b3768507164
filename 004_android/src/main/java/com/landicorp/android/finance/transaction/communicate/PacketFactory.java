/*
 * Builds ISO 8583 packets whose configuration is looked up in this factory's registry by
 * application and area name each time a packet asks for it. Configs are registered with addConfig
 * and read by getConfig, so configs added after a packet is created still reach it. Response
 * packets differ only in reporting isForResponse as true, unless setDefaultFactorySelf has been
 * called on the factory.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.packet.ISO8583Config;
import com.landicorp.android.finance.packet.PacketConfig;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.util.HashMap;
import java.util.Map;

/** 报文包工厂类
 */
public class PacketFactory {
	/**
	 * Null until the first addConfig call creates it.
	 */
	private Map<String, PacketConfig> configs = null;

	private static PacketFactory defaultFactory = new PacketFactory();
	private boolean isResponsePacketDifferent = true;

	protected PacketFactory() {
	}
	
	/**
	 * 获取默认的工厂
	 */
	public static PacketFactory getDefaultFactory(){
		return defaultFactory;
	}
	
	/**
	 * 将自己设置为默认的工厂，响应报文包与请求报文包不再区分
	 */
	public void setDefaultFactorySelf(){
		// Replaces the shared static instance, so later getDefaultFactory callers receive this
		// object.
		defaultFactory = this;
		this.isResponsePacketDifferent = false;
	}

	/**
	 * 创建一个报文包
	 * 
	 * @param appSettings
	 *            本地应用同步配置
	 * @param commSettings
	 *            本地通信同步配置
	 * @return 报文包
	 */
	public Packet createPacket(SyncedSettings appSettings, SyncedSettings commSettings) {
		Packet packet = new ISO8583LocalPacket() {
			@Override
			public ISO8583Config getConfig() {
				PacketConfig config = PacketFactory.this.getConfig(getApplicationName(), getAreaName());
				// A stored config that is not an ISO8583Config yields null, the same as a missing
				// one.
				return config==null ? null : (config instanceof ISO8583Config ? (ISO8583Config)config : null);
			}

		};
		return packet;
	}
	
	/**
	 * 创建一个响应报文包
	 * 
	 * @param appSettings
	 *            本地应用同步配置
	 * @param commSettings
	 *            本地通信同步配置
	 * @return 报文包
	 */
	public Packet createResponsePacket(SyncedSettings appSettings, SyncedSettings commSettings) {
		// Once setDefaultFactorySelf has run, responses are built exactly like requests.
		if(!isResponsePacketDifferent){
			return this.createPacket(appSettings, commSettings);
		}
		Packet packet = new ISO8583LocalPacket() {
			
			@Override
			public ISO8583Config getConfig() {
				PacketConfig config = PacketFactory.this.getConfig(getApplicationName(), getAreaName());
				return config==null ? null : (config instanceof ISO8583Config ? (ISO8583Config)config : null);
			}

			@Override
			protected boolean isForResponse(){
				return true;
			}
		};
		return packet;
	}

	/**
	 * 根据应用名称和地区名称获取对应的报文配置
	 * @param appName 应用名称
	 * @param areaName 地区名称
	 * @return 报文配置，不存在时为null
	 */
	public PacketConfig getConfig(String appName, String areaName) {
		return configs==null ? null : configs.get(appName + "@" + areaName);
	}

	/**
	 * 添加报文配置
	 * @param config 报文配置
	 */
	public void addConfig(PacketConfig config) {
		if (configs==null)
			configs = new HashMap<String, PacketConfig>();
		// For application "A" and area "B" the key is "A@B", matching getConfig; a second config
		// with the same pair overwrites the first.
		configs.put(config.getApplicationName() + "@" + config.getAreaName(), config);
	}

}
