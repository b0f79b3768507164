/*
 * Public entry point whose every method forwards to the ScanModule_internal singleton, so all
 * ScanModule objects share one scanning state. The init overloads choose camera or software
 * scanning and can limit decoding to 1D or 2D codes; startScan or startScan_laser must follow
 * init, and stopScan and exit end the session. Return codes pass through unchanged.
 */
package com.landicorp.android.scan.scanDecoder;

import android.content.Context;

public class ScanModule {

	private static final String TAG = "ScanDecoder_ScanModule";

	/** 初始化硬件扫描
	 * @param cameraId ID=0：使用后置摄像头；ID=1：使用前置摄像头
	 * @param cb 解码成功的回调
	 * @return 0:创建成功；1:申请解码库失败；2:您曾经创建过；3:打开摄像头失败
	 */
	public int init(final int cameraId, ScanDecoder.ResultCallback cb) {
		int ret = 0;
			ret=ScanModule_internal.getInstance().init(cameraId, cb);
		return ret;
	}
	
	/**
	 * 初始化软件扫描
	 * @param cb 扫描成功回调对象，用于获取条码内容
	 * @return 0成功； 非0失败
	 */
	public  int init(final ScanDecoder.ResultCallback cb) {
		return ScanModule_internal.getInstance().init(cb);
	}
	
	public int init(final int cameraId, ScanDecoder.ResultCallback cb,Boolean enable_1d,Boolean enable_2d) {
		return  ScanModule_internal.getInstance().init(cameraId,cb,enable_1d,enable_2d);
	}
	
	public int init(final ScanDecoder.ResultCallback cb,Boolean enable_1d,Boolean enable_2d) {
		return  ScanModule_internal.getInstance().init(cb, enable_1d, enable_2d);
	}
	
	/**
	 * 开始扫描，要求在 init()方法调用后调用
	 * @param context 启动扫描程序的上下文，该方法必须在Activity中执行，在其他地方执行时，函数return 1
	 * 										必须是android.app.Activity子类
	 * @return 1:开始扫描失败；0:开始扫描成功
	 */
	public int startScan(Context context) {
		return ScanModule_internal.getInstance().startScan(context);
	}
	
	public int startScan_laser(Context context) {
		return ScanModule_internal.getInstance().startScan_laser(context);
	}
	/**
	 * 停止扫描
	 * @return 1:停止扫描失败；0:停止扫描成功
	 */
	public int stopScan() {
		return ScanModule_internal.getInstance().stopScan();
	}
	
	/**
	 * 释放模块
	 */
	public void exit() {
		ScanModule_internal.getInstance().exit();
	}
	
	/**
	 * 获得扫码类型
	 * @return 如二维码QR_CODE
	 */
	public static int getCodeType() {
		// Static and instance-free because it reads ScanModule_internal's static state directly.
		return ScanModule_internal.getCodeType();
	}
}
