/*
 * Holds device details as plain get/set fields: serial strings, Bluetooth MAC, user, boot and
 * control version strings, battery level and device type. Nothing is checked or derived, so each
 * getter returns what its setter last stored, or null or 0 if it was never set.
 */
package com.landicorp.android.mpos.newReader;

/**
 * 设备信息
 */
public class MposDeviceInfo {
	private String CSN;//序列号
	private String LandiSn;
	private String BtMac;
	private String userVer;
	private String bootVer;
	private String ctrlVer;
	/**
	 * Read and written only through getBatteryPercent and setBatteryPercent, which pass the value
	 * through unchanged with no range check.
	 */
	private int batteryLevel;
	private String devType;

	public String getCSN() {
		return CSN;
	}

	public void setCSN(String CSN) {
		this.CSN = CSN;
	}

	public String getLandiSn() {
		return LandiSn;
	}

	public void setLandiSn(String landiSn) {
		LandiSn = landiSn;
	}

	public String getBtMac() {
		return BtMac;
	}

	public void setBtMac(String btMac) {
		BtMac = btMac;
	}

	public String getUserVer() {
		return userVer;
	}

	public void setUserVer(String userVer) {
		this.userVer = userVer;
	}

	public String getBootVer() {
		return bootVer;
	}

	public void setBootVer(String bootVer) {
		this.bootVer = bootVer;
	}

	public String getCtrlVer() {
		return ctrlVer;
	}

	public void setCtrlVer(String ctrlVer) {
		this.ctrlVer = ctrlVer;
	}

	public int getBatteryPercent() {
		return batteryLevel;
	}

	public void setBatteryPercent(int batteryPercent) {
		this.batteryLevel = batteryPercent;
	}

	public String getDevType() {
		return devType;
	}

	/**
	 * Stores the value that getDevType returns.
	 */
	public void setDevTyoe(String devType) {
		this.devType = devType;
	}
}
