/*
 * Plain record of the reader's device details, with public String fields and no methods. Callers
 * read and write the fields directly.
 */
package com.landicorp.mpos.reader.model;

/**
 * 读卡器返回的设备信息；electPercent为十进制的电量百分比
 */
public class MPosDeviceInfo {
	public String clientSN;// 客户序列号
	public String deviceSN;// 设备序列号
	public String electPercent;// 电量百分比
	public String bootSoftVer;
	public String ctrlSoftVer;
	public String userSoftVer;
	public String macAddress;// 蓝牙MAC地址
	public String productModel;// 机器型号
}
