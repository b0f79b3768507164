package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.View;

import com.landicorp.android.scan.util.CommandExecution;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * ScanDecoder类的方法说明：
 * ScanDecoder (Context context)
 * Create (int cameraID,ResultCallback cb,int flashLight)
 * startScanDecode (Activity activity, Map<String, String> par)
 * Destroy () 
 * 
 * */

public class ScanDecoder {
	/** Log Tag */
	private static final String TAG = "ScanDecoder";
	/**表示后置摄像头*/
	public final static int CAMERA_ID_BACK = CameraInfo.CAMERA_FACING_BACK;
	/**表示前置摄像头*/
	public final static int CAMERA_ID_FRONT = CameraInfo.CAMERA_FACING_FRONT;
	/** 扫描管理控制器启动参数键“超时时间” ：值表示扫描管理控制器的超时退出时间（单位：毫秒）
	 * */
	public final static String PAR_SCAN_TIMEOUT = "PAR_SCAN_TIMEOUT";
	/** 扫描管理控制器启动参数键“开/关闪关灯”：值-1表示沿用摄像头创建时创建的状态，0表示关闭闪光灯，1表示开启闪光灯
	 * */
	public final static String PAR_FLASH_LIGHT = "PAR_FLASH_LIGHT";
	/*后置摄像头参数：拍照模式（适用于拍摄高分辨率的图像).
	 * */
	public static final int BACK_CAMERA_PAR_PHOTO_MODE = 0;
	/*后置摄像头参数：扫描模式（适用于扫欧姆龙码）
	 * */
	public static final int BACK_CAMERA_PAR_SCAN_MODE = 1;
	public static String version="v1.2.2.0428";
	/** 扫描管理控制器启动参数“值”可选/参数值，"开启闪光灯"
	 * */
	public final static int FLASH_LIGHT_ENABLE = 1;
	/** 扫描管理控制器启动参数“值”可选参数值， "关闭闪光灯"
	 * */
	public final static int FLASH_LIGHT_DISABLE = 0; 
	/** 扫描管理控制器启动参数“值”可选参数值，"沿用摄像头创建时创建的状态"
	 * */
	public final static int FLASH_LIGHT_DEFAULT = -1;
	
	/**
	 * Loop condition for the LaserLine thread. setLaserLine(false) clears it, and the thread sees
	 * the change only at the top of its next cycle.
	 */
	private volatile boolean bLaserLineOn=false;
	/** The blink thread that currently owns the LaserLine; older threads leave their loop. */
	private volatile LaserLine mLaserLine=null;
	// 镭射指示灯闪烁线程：每60毫秒交替写入'1'和'0'
	private class  LaserLine extends Thread
	{
		/** Blink thread this one replaces; it is waited for before blinking starts. */
		private LaserLine mPrev=null;
		
		public LaserLine ()
		{
			
			
		}	
		/**
		 * One cycle writes '1', waits 60 ms, writes '0' and waits 60 ms, so the line blinks about
		 * every 120 ms. The loop ends when the flag is cleared, another thread takes over, or a
		 * write returns 0 or less.
		 * An interrupt is printed and the loop carries on.
		 */
		public void run()
		{
			int len = 0;
			// Only buf[0] is sent, with length 1; the other four bytes never reach the file.
			byte[] buf=new byte[5];
			if(mPrev!=null){
				try {
					mPrev.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mPrev=null;
			}
			while(bLaserLineOn && mLaserLine==this){		
				buf[0]='1';
				len = FileUtils.writeFile("/proc/redled", buf, 1, false);
				if(len<=0)
				{
					Log.i(TAG,Util.getMethodLine() + "len=" + len +", writeFile (/proc/redled) failed!");
					break;
				}
												
				try {
					Thread.sleep (60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				buf[0]='0';
				len = FileUtils.writeFile("/proc/redled", buf, 1, false);
				if(len<=0)
				{
					Log.i(TAG,Util.getMethodLine() + "len=" + len +", writeFile (/proc/redled) failed!");
					break;
				}
				try {
					Thread.sleep (60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
			}		
		
		}
	}
	/**
	 * 创建结果调用接口，用于开发人员接收扫描结果和返回值，并扩展其他返回值。
	 * */

	public interface ResultCallback{
		
		/*返回扫描结果值
		 * */
		public void onResult(String result);

		/*放弃扫描管理控制器时所调用的方法
		 * */
		public void onCancel();
		
		/*超时退出扫描管理控制器时所调用的方法
		 * */
		public void onTimeout();
	}
	public ScanDecoder(Context context){

		return;
	}
	public ScanDecoder(){
	}
	/**
	 * 该方法为创建扫描管理器。设定扫描头的方向（前置或者后置）及结果回调接受者
	 * @param cameraID 摄像头ID只有两个取值ScanDecoder.CAMERA_ID_FRONT或者
	 *ScanDecoder.CAMERA_ID_BACK
	 * @param cb 解码结果返回接收者
	 * */
	public int Create(int cameraID,ResultCallback cb,int flashLight){		
		
	
		return ScanDecoder_internal.getInstance().Create(cameraID, cb,flashLight);
	}
	/**
	 * 该方法为创建扫描管理器。设定扫描头的方向（前置或者后置）及结果回调接受者
	 * @param cameraID 摄像头ID只有两个取值ScanDecoder.CAMERA_ID_FRONT或者
	 *ScanDecoder.CAMERA_ID_BACK
	 * @param cb 解码结果返回接收者
	 * */
	public int Create(int cameraID,ResultCallback cb){
			
		return ScanDecoder_internal.getInstance().Create(cameraID, cb);
	}
	
	

	public int Create(int cameraID,ResultCallback cb,Boolean enable_1dCode,Boolean enable_2dCode){
			
		
		return ScanDecoder_internal.getInstance().Create(cameraID, cb,enable_1dCode, enable_2dCode);
	}
	
	/**
	 * 该方法从传入的Activity中启动扫描管理控制器，以全屏方式显示；扫码的结果通过
	 * 创建扫描管理器时的回调函数中的onResult()接口进行返回。
	 * */
	public int startScanDecode(Activity activity,Map<String,String> par,ArrayList<View> viewList){
		
		

		return ScanDecoder_internal.getInstance().startScanDecode(activity,par,viewList);
	}
	public int startScanDecode(Activity activity,Map<String,String> par){
		
		

		return ScanDecoder_internal.getInstance().startScanDecode(activity,par);
	}
	
	
	/**
	 * 该方法终止当前正在“打开”状态的扫码管理控制器，并销毁该控制器。
	 * e.g:想要重新初始化SDK 解码模式建议先调用Destroy(),而不是调用Create()
	 * */
	public void Destroy(){

		ScanDecoder_internal.getInstance().Destroy();
		return;
	}	
	/**
	 * 该方法获取SDK当前的版本号
	 * */
	public static String getVesion(){
	
		return version;
	}
	/**
	 * 该方法为设置闪光灯打开或关闭
	 * @param bOn true:闪光灯打开；false:闪光灯关闭
	 * @return 0	成功
	 * @return -1	失败
	 * */
	
	public int setLedFlash(boolean bOn)
	{
	
		// Only the first byte reaches the file: '1' for on, '0' for off.
		byte[] buf=new byte[5];
		int len = 0;
		for(int i=0;i<buf.length;i++)
			buf[i]=0;
		if(bOn)			
			buf[0]='1';
		else
			buf[0]='0';
		len = FileUtils.writeFile("/sys/kernel/debug/ledflash", buf, 1, false);
		// A write count of 0 or less counts as failure and returns -1.
		if(len<=0)
		{
			Log.i(TAG,Util.getMethodLine() + "len=" + len +", writeFile (/sys/kernel/debug/ledflash) failed!");
			return -1;
		}
		Log.i(TAG,Util.getMethodLine() + "len=" + len +", writeFile (/sys/kernel/debug/ledflash) successful!");
		return 0;
	}
	
	/**
	 * 该方法为设置镭射指示灯打开或关闭
	 * @param bOn true:镭射指示打开；false:镭射指示关闭
	 * @return 0	成功
	 * @return -1	失败
	 * */
	
	public synchronized int setLaserLine(boolean bOn)
	{
		
		byte[] buf=new byte[5];
		int len = 0;
		for(int i=0;i<buf.length;i++)
			buf[i]=0;
		// A call with true starts a blink thread unless one is already blinking; a new thread
		// waits for the one it replaces to end before it writes.
		if(bOn)
		{
			buf[0]='1';
			if(!bLaserLineOn || mLaserLine==null || !mLaserLine.isAlive())
			{
				LaserLine mExchangeThread=new LaserLine();
				mExchangeThread.mPrev=mLaserLine;
				mLaserLine=mExchangeThread;
				bLaserLineOn=true;
				mExchangeThread.start();
			}
		}			
		else
		{
			// Clearing the flag ends the blink loop, while the direct write below sets the line at
			// once.
			bLaserLineOn=false;
			buf[0]='0';
		}		
		len = FileUtils.writeFile("/proc/redled", buf, 1, false);
		if(len<=0)
		{
			Log.i(TAG,Util.getMethodLine() + "len=" + len +", writeFile (/proc/redled) failed!");
			return -1;
		}
		Log.i(TAG,Util.getMethodLine() + "len=" + len +", writeFile (/proc/redled) successful!");
		return 0;
		
	}
	
	/**
	 * 该方法为设置后置摄像头开启扫描模式或者拍照模式
	 * @param par: 扫描模式，能够让摄像头扫描出欧姆龙二维码；
				   拍照模式，能够让摄像头拍出高质量图。
	 * 			   此方法实际上是执行 setprop 修改相应摄像头参数。
	 * @return 0	成功
	 * */
	public static int setBackCameraScanPar(int par)
	{
	
		Log.i(TAG,Util.getMethodLine() + "par=" + par);
		CommandExecution.CommandResult cr;
		String cmdString;
		// Any value other than BACK_CAMERA_PAR_SCAN_MODE selects photo mode.
		if(par==BACK_CAMERA_PAR_SCAN_MODE)
			cmdString = "setprop persist.camera.scan.enable 1";
		else			
			cmdString = "setprop persist.camera.scan.enable 0";
		cr = CommandExecution.execCommand(cmdString, false);
		Log.i(TAG,Util.getMethodLine() + "CommandResult:result="+cr.result+",successMsg="+cr.successMsg+",errorMsg="+cr.errorMsg);		
		// Returns 0 whatever the command reports; the result is only logged.
		return 0;
	}	
	
}
