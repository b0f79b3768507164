/*
 * Manages one scanner session: opening the camera, configuring and initializing the native
 * decoder, launching CaptureActivity to scan, and tearing everything down. A Create overload first
 * stores a symbology mask in ScanDecoderParameter. Create_internal then opens the camera, reads
 * the library id and version from nativeMethod, pushes the mask, initializes the decoder and sets
 * createSuccess. startScanDecode requires createSuccess and starts CaptureActivity with options in
 * its intent. Destroy closes the camera, exits the decoder and clears the flag so Create can run
 * again.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.landicorp.android.scan.decode.nativeMethod;
import com.landicorp.android.scan.util.Util;
import com.landicorp.android.scanview.ScanLayout;

import java.util.ArrayList;
import java.util.Map;

public class ScanDecoder_internal 
{
	private static final String TAG = "ScanDecoder_internal";
	private nativeMethod mNativeMethod = null;
	/**
	 * True only between a successful Create_internal and Destroy. It gates startScanDecode and the
	 * release in Destroy, and makes a repeated create return 2.
	 */
	private boolean createSuccess = false;
	/**
	 * Flash setting forwarded as PAR_FLASH_LIGHT. Only the flashLight overload sets it, and it
	 * returns to 0 after a nonzero create result and on Destroy.
	 */
	private int mFlashLight = 0;
	private static ScanDecoder_internal instance = null;
	
	//不允许通过构造函数实例化
	protected ScanDecoder_internal()
	{
		createSuccess = false; 
	}
	
	//-------------------------接口/方法---------------------------------
	protected static ScanDecoder_internal getInstance()
    {
    	// Creates the shared instance on first use; later calls return the same object and its
    	// session state.
    	if(instance == null)
    	{
    		Log.i(TAG,Util.getMethodLine()+ "ScanDecoder_internal=null, create it"); 
    		instance = new ScanDecoder_internal();
    	}
    	else
    	{
    		Log.i(TAG,Util.getMethodLine()+ "ScanDecoder_internal exist, use it"); 
    	}
    	
    	return instance;
    }
	
    /**
     * Results: 0 success, 2 already created, 3 camera open failed, 4 when native init returns 4, 5
     * when it returns 20, and 1 for any other init failure.
     */
    private int Create_internal(int cameraID, ScanDecoder.ResultCallback cb)
    {
    	int ret = 0;
    	int jniLibVer = 0;
    	int decodeLibID = ScanDecoderParameter.LIB_ID_HONEYWELL;
		Log.i(TAG,Util.getMethodLine() + "ScanDecoder Version=" + ScanDecoder.version); 
    	Log.i(TAG,Util.getMethodLine() + "Create ScanDecoder");
    	if(createSuccess)//重复申请ScanDecoder，不会重新执行Create步骤，而是返回错误码
		{
    		Log.i(TAG,Util.getMethodLine() + "you has Created once");
			return 2;
		}
 	    
    	CaptureActivity.setResultCallback(cb);
    	
    	// cameraID 0 opens the back camera with a limit of 100, and any other value opens the
    	// front camera with 55. The limit must be set before InitDecoder reads it.
    	if(cameraID == 0) 
    	{
    		Log.i(TAG,Util.getMethodLine()+ "open back camera"); 
    		ret = CaptureActivity.openCamera(false);
    		ScanDecoderParameter.setMaxDecodeCounts(100);
    	}
    	else
    	{
    		Log.i(TAG,Util.getMethodLine()+ "open front camera"); 
    		ret  = CaptureActivity.openCamera(true);
    		ScanDecoderParameter.setMaxDecodeCounts(55);
    	}
    	
    	if(ret != 0)
    	{
    		Log.i(TAG,Util.getMethodLine() + "open camera failed"); 
    		return 3;
    	}
 
    	//注册个本地方法类对象
    	mNativeMethod = nativeMethod.getInstance();
    	
    	//第一部分，初始化类对象值和参数
    	//获取解码库ID
    	try //libjni_decode.so没有该实现时，直接按默认ID处理
    	{
        	// The native library may lack this function. The resulting UnsatisfiedLinkError is
        	// caught and the default library id is used.
        	decodeLibID = mNativeMethod.GetDecodeLibID(0);
    	}
    	catch (UnsatisfiedLinkError e)
    	{
    	// 打印异常堆栈信息
    	    e.printStackTrace();
    		Log.i(TAG,Util.getMethodLine() + "No implementation in libjni_decode.so for GetDecodeLibID"); 
    		decodeLibID = ScanDecoderParameter.LIB_ID_HONEYWELL;//按默认库ID处理
    	}
    	
    	// Stored before InitDecoder and ExitDecoder read it back. The mask stored by the calling
    	// Create overload is then sent to native.
    	ScanDecoderParameter.setLibID(decodeLibID);
    	
    	//设置解码code order
    	EnableCodeOrder();
    	
    	//获取jni 库version
    	try//libjni_decode.so没有该实现时，直接按默认处理
    	{
    		jniLibVer = mNativeMethod.GetJniLibVersion(0);
    	}
    	catch (UnsatisfiedLinkError e)
    	{
    	// 打印异常堆栈信息
    	    e.printStackTrace();
    		Log.i(TAG,Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion"); 
    		jniLibVer = 0;
    	}
    	
    	Log.i(TAG,Util.getMethodLine()+ "jniLibVer=" + jniLibVer); 
    	ScanDecoderParameter.setJniLibVersion(jniLibVer);
    	
    	//获取beep方式
    	if(jniLibVer < 1130225)//兼容早期解码库
    	{
    		// A version below 1130225 uses argument 1, otherwise 0. For example, a missing version
    		// call gives jniLibVer 0, so argument 1 is used.
    		ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(1));
    	}
    	else
    	{
    		ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(0));
    	}
    	
    	 
    	//初始化Decode
    	ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(),ScanDecoderParameter.getMaxDecodeCounts(),null);
    	Log.i(TAG,Util.getMethodLine() + "NativeInitDecoder ret=" + ret); 
    	// The camera is closed before the code is mapped, so a failed init leaves no camera open.
    	// For example, native 20 becomes 5 and native 7 becomes 1.
    	if(ret != 0 )
    	{
    		CaptureActivity.closeCamera();
    		if (ret == 4)//根据厂商SDK错误码取值
    		{
    			Log.i(TAG,Util.getMethodLine() + "activate license failed"); 
        		return 4;
    		}
    		else if(ret == 20)
    		{
    			Log.i(TAG,Util.getMethodLine() + "can not find correct decode lib"); 
        		return 5;
    		}
    		else
    		{
    			Log.i(TAG,Util.getMethodLine() + "mNativeMethod.InitDecoder failed"); 
        		return 1;
    		}
    	}
    	createSuccess = true;
    	
		return 0;
    	
    }
    
	
    //初始化类对象，包括打开摄像头，获取解码库信息等
    //cameraID 0->后置摄像头，其他->前置摄像头
    protected synchronized int Create(int cameraID, ScanDecoder.ResultCallback cb)
    {	
    	// The mask is stored before Create_internal because it sends getCodeOrder() to native. If
    	// the result is 2, the stored value still changes but is not sent.
    	ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
    	return Create_internal(cameraID,cb);
    }


    protected synchronized int Create(int cameraID, ScanDecoder.ResultCallback cb,Boolean enable_1d, Boolean enable_2d)
    {	
    	Log.i(TAG,Util.getMethodLine() + "Create(int cameraID, ResultCallback cb, char enable_1d, char enable_2d) begin");
		Log.i(TAG,Util.getMethodLine() + "enable_1d=" + enable_1d + ",enable_2d=" + enable_2d);  
	    //根据参数设置缺省code order

		if(enable_1d && !enable_2d)
		{ 
			// Only exactly one true flag narrows the mask: (true,false) gives 0x200021C4 and
			// (false,true) gives 0x00900400. (true,true) and (false,false) both fall to the
			// default.
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_1D);
		}
		else if(!enable_1d && enable_2d)
		{ 
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_2D);
		}
		else//其他情况
		{ 
			ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);
		}	

		return Create_internal(cameraID,cb);
    }
    
    protected synchronized int Create(int cameraID, ScanDecoder.ResultCallback cb, int flashLight) 
    {	
    	int ret = 0;
    	Log.i(TAG,Util.getMethodLine() + "Create(int cameraID, ResultCallback cb, int flashLight) begin");
    		
		mFlashLight = flashLight;

		ScanDecoderParameter.setCodeOrder(ScanDecoderParameter.ENABLE_CODE_DEFAULT);

		ret = Create_internal(cameraID,cb);
		
		if(ret != 0)
		{
			// Any nonzero result resets the flash, including 2, which also clears it for an
			// already-created session.
			mFlashLight = 0;//初始化flashlight状态
		}
		
		return ret;
    }
    
    //开启解码，在Create后调用
    protected synchronized int startScanDecode(Activity activity,Map<String, String> par,ArrayList<View> viewList)
    {
    	Log.i(TAG,Util.getMethodLine()+ "ScanDecoder Version=" + ScanDecoder.version); 
    	Log.i(TAG,Util.getMethodLine() + "startScanDecode(activity, par, viewList)");
    	
    	// The view list is stored in ScanLayout before the two-argument overload checks creation
    	// and launches the activity.
    	ScanLayout.setViewList(viewList);
    	
    	return startScanDecode(activity,par);
    }
    
    protected synchronized int startScanDecode(Activity activity,Map<String, String> par)
    {	   	
    	Log.i(TAG,Util.getMethodLine()+ "ScanDecoder Version=" + ScanDecoder.version); 
    	Log.i(TAG,Util.getMethodLine() + "startScanDecode(activity, par)");
    	
    	// Without a successful Create, nothing is launched and 1 is returned.
    	if(!createSuccess)//没有申请ScanDecoder，直接返回
		{
    		Log.i(TAG,Util.getMethodLine() + "ScanDecoder no create");
    		return 1;
		}
    	
      	Intent intent = new Intent(activity,CaptureActivity.class);
		
		//参数处理
		if(par != null)
		{
			String strParDevelopTest_value = par.get("PAR_DEVELOP_TEST");
			if(strParDevelopTest_value != null)
			{
				// A missing key is simply not added. A non-numeric value makes Integer.parseInt
				// throw NumberFormatException out of this method before anything is launched.
				int iParDevelopTest_value = Integer.parseInt(strParDevelopTest_value);
    			intent.putExtra("PAR_DEVELOP_TEST", iParDevelopTest_value);
    			Log.i(TAG,Util.getMethodLine()+ "open develop test mode"); 
			}
			
			//扫描超时参数
			String strParTimeout_value = par.get("PAR_SCAN_TIMEOUT");
			if(strParTimeout_value != null)
			{
				int iParTimeout_value = Integer.parseInt(strParTimeout_value);
    			intent.putExtra("PAR_SCAN_TIMEOUT", iParTimeout_value);
    			Log.i(TAG,Util.getMethodLine()+ "scanTimeout=" + iParTimeout_value); 
			}
			
		}

		// Always added, and 0 unless the flashLight overload created the session.
		intent.putExtra("PAR_FLASH_LIGHT", mFlashLight);//flashlight参数
    	Log.i(TAG,Util.getMethodLine()+ "mFlashLight=" + mFlashLight); 
    	  
		// The scan result comes back to the calling activity's onActivityResult with request code
		// 1001. Returning 0 means only that the launch was requested.
		activity.startActivityForResult(intent, 1001); 

		return 0;
    }
    
    //关闭摄像头并释放解码器
    protected synchronized void Destroy()
    {
    	Log.i(TAG,Util.getMethodLine()+ "ScanDecoder Version=" + ScanDecoder.version); 
    	Log.i(TAG,Util.getMethodLine() + "Destroy ScanDecoder");
    	if(createSuccess)
		{
    		try 
    		{
				// Waits 50 ms before closing. An interruption is printed and the teardown
				// continues.
				Thread.sleep(50);
			} 
    		catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
    		// The camera is closed first, then the decoder is exited using the library id stored
    		// at creation.
    		CaptureActivity.closeCamera();
    		
    		mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());
		}
    	else
    	{
    		Log.i(TAG,Util.getMethodLine() + "ScanDecoder no create");
    	}
    	
    	// Cleared even when nothing was created, so repeated Destroy calls are harmless and Create
    	// can run again.
    	createSuccess = false;
    	mFlashLight = 0;//初始化flashlight状态
    }
    
    private void EnableCodeOrder()
    {
    	// Refreshes the nativeMethod reference, then sends the mask currently held in
    	// ScanDecoderParameter.
    	mNativeMethod = nativeMethod.getInstance();
    	mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
    }
    
    
    
}
