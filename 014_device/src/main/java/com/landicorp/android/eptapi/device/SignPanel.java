/*
 * Drives an electronic signature pad through MasterController requests, each picked by a numeric
 * command code and usually carrying the pad's name as GBK bytes in a Parcel. Instances are cached
 * per package and device name, so callers get one from getInstance, then call openDevice,
 * startSign, and once a result has arrived, endSign and closeDevice. startSign stores its
 * OnSignListener in ServiceVariable and installs it with the controller; the result comes back
 * later through onListened, which filters by device name, removes the stored listener and
 * dispatches to the abstract callbacks. The saved listener ID is the state that marks a signing
 * session as pending. Static helpers send image data for JBIG compression, decompression, printer
 * conversion and BMP resizing without naming any device.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/** 电子签名板 */
public class SignPanel {
	/**
	 * The ordinal is the wire code: BMP is 0 and PBM is 1, both when jbigDecompression writes the
	 * type and when jbigCompression reads it back.
	 */
	public static enum DataType
	{
		BMP,PBM
	}
	//返回值定义
	public static final int
	/** 操作成功*/
	EM_SUCCESS=0,
	/** 操作失败，未知原因*/
	EM_ERROR=1,
	/** 用户中止操作*/
	EM_ABOLISH=27,
	/** 通信错误*/
    EM_SIGN_COMMERR =51,
    /** 设备被占用*/
    EM_DEVICE_USED =137,
	/** 参数错误*/
	EM_ERRPARAM =139,
    /** 句柄错误*/
    EM_ERRHANDLE =140,
	/** 没有打开或者已经关闭*/
	EM_DEVICE_DISABLE =141,
	/** 内存分配错误*/
    EM_ALLOCERR =142;
	
    /**
     * setSignParam and getSignParam send ordinal + 1, so CHECKSIGNED goes out as 1 and SETPENTHICK
     * as 7, not the ordinals noted beside each constant.
     */
    public static enum SignCmd{
    	
    	CHECKSIGNED,// 0
    	LANGUAGE,// 1
    	DATAFORMAT,// 2
    	DEJBIGDATAFMT,// 3
    	CALLBRATE,// 4
    	STORAGE,// 5
    	SETPENTHICK// 6
    }
    public static enum ESP_RES_CMD
    {
    	/** 启动签名*/
    	START,
    	/** 握手信息*/
    	HANDSHAKE,
    	NUMS
    }
    /** 签名界面事件监听 */
	public static abstract class OnSignListener extends RemoteListener{
		/** 事件ID*/
		public static final int ID=2305;
		/**
		 * SUCCESS, CANCEL and TIMEOUT are matched against the state of a command-1 event, while
		 * DISCONNECT is matched against the top-level event code.
		 */
		static final int
		/** 重连*/
        RECONNECT=0XFDC1,
        /** 控件断开*/
        DISCONNECT=0XFDC2,
        /** 超时*/
        TIMEOUT=138,
        /** 成功*/
        SUCCESS=0,
        /** 被取消*/
        CANCEL=50;
		
    	/**
    	 * Set by startSign before the request is sent; onListened dereferences it to drop events
    	 * for other panels, so it must be set before any event arrives.
    	 */
    	private SignPanel device;
    	/**
    	 * Holds the event Parcel only while onListened is dispatching it, so a callback can read
    	 * further payload from it; it is null before and after dispatch.
    	 */
    	Parcel dataListened;
    	
    	public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}

		public boolean isStarted() {
			return isStarted;
		}

		/**
		 * Read and written under this listener's monitor, both here and in SignPanel.startSign; it
		 * stays true until a result event, a failed start request or onDetached clears it.
		 */
		private boolean isStarted;
		public OnSignListener() {}
		public OnSignListener(PausableHandler handler) {
			super(handler);
		}
		/** 
		 * 处理服务端回传的签名事件，只处理本设备的事件
		 * @see {@link RemoteListener#onListened(Parcel)}
		*/
	    @Override
	    final protected void onListened(Parcel data) {
	    	
	    	dataListened=data;
			// The event starts with a status code; if nothing follows it, the event carries no
			// device name and is ignored.
			int code=data.readInt();
			
			if(data.dataAvail()<=0){
				dataListened=null;
				return;
				}
			
			String deviceName=data.readString();
		
			// Each installed listener can receive events for every panel, so only events naming
			// this listener's own device go on.
			if(!device.deviceName.equals(deviceName)){
				dataListened=null;
				return;
			}
			// Any event for this device ends the session before the callbacks run, so a callback
			// can start a new signature without startSign reporting the panel as busy.
			stopSignLocal();
			
			if(code==SignPanel.EM_SUCCESS){
				int cmd =data.readInt();
				int state= data.readInt();
					
				// Command 1 carries the signature result; a state other than SUCCESS, CANCEL or
				// TIMEOUT produces no callback. Every other command number goes to onCmdResp with
				// its state.
				switch (cmd) {
				//签名数据回传
				case 1:
					if(state==SUCCESS){
						onSigned();
					}else if(state==CANCEL){
						onCancel();
					}else if(state==TIMEOUT){
						onTimeout();
					}
					break;
				default:
					onCmdResp(cmd, state);
					break;
				}
			}else{
				if(code==DISCONNECT){
					onDisconnected();
				}else{
					onFail(code);
				}
			}
			dataListened=null;
		}
	    private void stopSignLocal(){
	    	// Looks up the listener by the panel's current mOnSignListenerID rather than by this
	    	// object, then uninstalls whatever was stored under that ID from the panel's package.
	    	SignPanel device=this.device;
	    	synchronized (this) {
				setStarted(false);
			}
	    	RemoteListener l = ServiceVariable.removeListener(device.mOnSignListenerID);
			if(l==null){
				return;
			}
			MasterController.getInstance().uninstallListener(this.device.packageName, l);
	    }
	    /** 签名完成*/
		public abstract void onSigned();
		/** 失败*/
		public abstract void onFail(int errorCode);
		/** 外设断开连接*/
		public abstract void onDisconnected();
		/** 被取消*/
		public abstract void onCancel();
		/** 超时*/
		public abstract void onTimeout();
		public abstract void onCmdResp(int cmd,int error);
		
		final public int getEventId() {
			return ID;
		}
		public SignPanel getSignPanel() {
			return device;
		}
		
		void setSignPanel(SignPanel device){
			this.device=device;
		}
		@Override
		public void onDetached() {
	    	synchronized (this) {
				setStarted(false);
			}
		}
	}
    /**
     * Maps package name to device name to panel; every read and write holds the monitor of this
     * map.
     */
    private static Map<String, Map<String,SignPanel>> sInstances;
    static {
    	sInstances=new HashMap<String, Map<String,SignPanel>>();
	}
    /** {@link #getInstance(String, String)} */
    public static SignPanel getInstance(String deviceName){
    	return getInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }
    /**
     * 获得签名板实例
     * 
     * @param packageName 目标包名
     * @param deviceName 设备名
     * @return 签名板实例
     * @see {@link MasterController}
     */
    public static SignPanel getInstance(String packageName,String deviceName){
    	synchronized (sInstances) {
    		// A package seen before reuses its device map, adding a panel the first time a device
    		// name is asked for, so the same package and device pair returns the same object on
    		// later calls.
    		if(sInstances.containsKey(packageName)){
    			Map<String,SignPanel> instances=sInstances.get(packageName);
    			if(instances==null){
    				instances=new HashMap<String, SignPanel>();
    	        	SignPanel instance=new SignPanel(deviceName);
    	        	instance.packageName=packageName;
    	        	instances.put(deviceName, instance);
    	        	return instance;
    			}
    			SignPanel instance=instances.get(deviceName);
    			if(instance==null){
    				instance=new SignPanel(deviceName);
    	        	instance.packageName=packageName;
    	        	instances.put(deviceName, instance);
    	        	return instance;
    			}
    			return instances.get(deviceName);
    		}
    		// First request for this package: both the device map and the panel are created and
    		// registered.
    		Map<String,SignPanel> instances=new HashMap<String, SignPanel>();
        	SignPanel instance=new SignPanel(deviceName);
        	instance.packageName=packageName;
        	instances.put(deviceName, instance);
        	sInstances.put(packageName,instances);
        	return instance;
		}
    }
    /** 目标包名*/
    private String packageName;
    /** 设备名*/
	private String deviceName;
	/** 服务端控制器*/
	private MasterController mMCtl;
	private SignPanel(String deviceName){
		mMCtl=MasterController.getInstance();
		this.deviceName=deviceName;
	}
	/** 已保存的签名监听器ID*/
	private int mOnSignListenerID=0;
    /** 打开数据签名板设备*/
    public boolean openDevice(){
    	Parcel data=Parcel.obtain(), reply=Parcel.obtain();
    	try{
    		data.writeByteArray(StringUtil.getGBK(deviceName));
    		mMCtl.request(packageName, 4097, data, reply);
    		// Succeeds only when the reply holds data and its first int is EM_SUCCESS; an empty
    		// reply or a RequestException gives false.
    		return reply.dataAvail()>0&&reply.readInt()==EM_SUCCESS;
    	}catch(RequestException e){
    		e.printStackTrace();
    		return false;
    	}finally{
    		data.recycle();
    		reply.recycle();
    	}
    }
    /** 关闭数据签名板设备*/
    public void closeDevice(){
    	Parcel data=Parcel.obtain(), reply=Parcel.obtain();
    	try{
    		data.writeByteArray(StringUtil.getGBK(deviceName));
    		mMCtl.request(packageName, 4098, data, reply);
    		// Closing also drops any pending sign listener, so a later startSign is not refused as
    		// busy. A failed request only prints the trace and skips this cleanup.
    		RemoteListener l = ServiceVariable.removeListener(mOnSignListenerID);
    		if(l!=null){
    			mMCtl.uninstallListener(packageName, l);
    		}
    	}catch(RequestException e){
    		e.printStackTrace();
    	}finally{
    		data.recycle();
    		reply.recycle();
    	}
    }
    /** 启动数据签名*/
    public void startSign(String pecialCode,int timeout,OnSignListener listener)throws RequestException{
    	if(listener==null){
    		throw new IllegalArgumentException("sign listener should't be null");
    	}
    	// A saved listener means a signature is still pending on this panel. It is cleared only by
    	// a result event, by closeDevice or by a failed start request.
    	if(ServiceVariable.getListener(mOnSignListenerID)!=null){
    		throw new RequestException("sign panel is busy");
    	}
    	synchronized (listener) {
    		// A started listener stays bound to its panel until a result event, a failed start
    		// request or detach clears the flag.
    		if(listener.isStarted&&listener.getSignPanel()!=this){
    			throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
    		}
    		// Binds the listener to this panel and package before it is saved and installed,
    		// because onListened and stopSignLocal read both.
    		listener.setSignPanel(this);
    		listener.setStarted(true);
    		listener.setPackageName(packageName);
		}
    	mOnSignListenerID= ServiceVariable.saveListener(listener);
    	Parcel data=Parcel.obtain();
    	data.writeByteArray(StringUtil.getGBK(deviceName));
    	data.writeByteArray(StringUtil.getGBK(pecialCode));
    	// Negative timeouts are sent as 0; for example -5 becomes 0, while 30 is sent unchanged.
    	data.writeInt((long)timeout<0?0:timeout);
    	try{mMCtl.installListener(packageName, listener);
    		// The listener takes the place of a reply Parcel; the outcome arrives through its
    		// onListened, not as a return value here.
    		mMCtl.request(packageName, 4099, data, listener);
    	}catch(RequestException e){
    		// Undoes the save, install and started flag so the panel and listener can be used
    		// again, then passes the exception on.
    		RemoteListener l = ServiceVariable.removeListener(mOnSignListenerID);
    		if(l!=null){
    			mMCtl.uninstallListener(packageName, l);
    		}
    		synchronized (listener) {
    			listener.setStarted(false);
    		}
    		throw e;
    	}finally{
    		data.recycle();
    	}
    }
    /** 结束数据签名*/
    public void endSign()throws IllegalStateException{
    	// Refuses to end while a signature is still pending; the stored listener is removed only
    	// by a result event, closeDevice or a failed startSign.
    	RemoteListener l = ServiceVariable.getListener(mOnSignListenerID);
		if(l!=null){
			throw new IllegalStateException("sign panel should be confirmed or canelled before end sign");
		}
    	Parcel data=Parcel.obtain();
    	data.writeByteArray(StringUtil.getGBK(deviceName));
    	try{
    		mMCtl.request(packageName, 4100, data);
    	}catch(RequestException e){
    		// A failed end request is only printed; callers cannot tell it apart from success.
    		e.printStackTrace();
    	}finally{
    		data.recycle();
    	}
    }
    /** 设置数据签名板参数*/
    public boolean setSignParam(SignCmd sign_cmd,int param){
    	
	    	// Values outside 0 to 10 return false without any request; 0 and 10 themselves are
	    	// allowed.
	    	if((param<0)||(param>10)){
	    		return false;
	    	}
    	Parcel data=Parcel.obtain(), reply=Parcel.obtain();
    	data.writeByteArray(StringUtil.getGBK(deviceName));
    	data.writeInt(sign_cmd.ordinal() + 1);
    	data.writeInt(param);
    	try{
    		mMCtl.request(packageName, 4101, data, reply);
    		// Only the reply's first int is checked against EM_SUCCESS; a RequestException falls
    		// through to the final return false.
    		return reply.readInt()==EM_SUCCESS;
    	}catch(RequestException e){
    		e.printStackTrace();
    	}finally{
    		data.recycle();
    		reply.recycle();
    	}
    	return false;
    }
    /** 获得数据签名板的参数设置*/
    public boolean getSignParam(SignCmd sign_cmd ,IntegerBuffer param)//param[out]：表示获取的对应参数的值
    {
    	if(param==null){
    		throw new IllegalArgumentException("param should't be null");
    	}
    	Parcel data=Parcel.obtain(), reply=Parcel.obtain();
    	try{
    	    		data.writeByteArray(StringUtil.getGBK(deviceName));
    		  	data.writeInt(sign_cmd.ordinal() + 1);
	    		mMCtl.request(packageName, 4102, data, reply);
	    		int ret=reply.readInt();
	    		if(ret==EM_SUCCESS){
	    			// param is written only on success, so on failure it keeps whatever value the
	    			// caller put in it.
	    			param.setData(reply.readInt());
	    		}
	    		return ret==EM_SUCCESS;
    	}catch(RequestException e){
    		e.printStackTrace();
    	}finally{
    		data.recycle();
    		reply.recycle();
    	}
    	return false;
    }
    public boolean getSignData(BytesBuffer signData,IntegerBuffer seqNum)
    {
    	if(signData==null){
    		throw new IllegalArgumentException("signData should't be null");
    	}
    	Parcel data=Parcel.obtain(), reply=Parcel.obtain();
    	try{
    		data.writeByteArray(StringUtil.getGBK(deviceName));
    		mMCtl.request(packageName, 4103, data, reply);
    		int ret=reply.readInt();
    		if(ret==EM_SUCCESS){
    			// A successful reply gives a sequence number first and then, if any data remains,
    			// the signature bytes; seqNum may be null, but the sequence int is still read so
    			// the bytes are read from the right place.
    			int seq=reply.readInt();
    			if(seqNum!=null){
    				seqNum.setData(seq);
    			}
    			if(reply.dataAvail()>0){
    				signData.setData(reply.createByteArray());
    			}
    		}
    		return ret==EM_SUCCESS;
    	}catch(RequestException e){
    		e.printStackTrace();
    	}finally{
    		data.recycle();
    		reply.recycle();
    	}
    	return false;
    }
    /** 压缩数据*/
    public final static boolean jbigCompression(byte [] data,BytesBuffer comData,DataType inputDataType){
    	
    	if(data==null){
    		throw new IllegalArgumentException("data should't be null");
    	}
    	
    	if(comData==null){
    		throw new IllegalArgumentException("compData should't be null");
    	}
    	
    	Parcel reply=Parcel.obtain();
		Parcel request=Parcel.obtain();
		try {
			request.writeByteArray(data);
			// This static helper uses the request overload without a package name and sends no
			// device name, only the raw image bytes.
			MasterController.getInstance().request(4104, request, reply);
			int ret= reply.readInt();
			if(ret==EM_SUCCESS){
				// The reply puts a type code (0 for BMP, 1 for PBM) ahead of the compressed bytes;
				// it has to be read first so createByteArray starts at the byte array.
				int data_type= reply.readInt();
				switch (data_type) {
				case 0:
					inputDataType=DataType.BMP;
					break;
					case 1:
					inputDataType=DataType.PBM;
					break;
				default:
					break;
				}
				if(reply.dataAvail()>0){
				comData.setData( reply.createByteArray());
				}
			}
			return ret==EM_SUCCESS;
		} catch (RequestException e) {
			e.printStackTrace();
		}
		finally{
			request.recycle();
			reply.recycle();
		}
		return false;
	}
    /** 解压数据*/
    public final static boolean jbigDecompression(byte [] comData,DataType dataType,BytesBuffer data){
    	
    	if(comData==null){
    		throw new IllegalArgumentException("data should't be null");
    	}
    	// The check rejects null, since DataType has only BMP and PBM; the ordinal written below
    	// tells the service which output format to rebuild.
    	if(dataType != DataType.BMP && dataType != DataType.PBM){
    		throw new IllegalArgumentException("dataType illegal");
    	}
    	if(data==null){
    		throw new IllegalArgumentException("decompData should't be null");
    	}
    	Parcel reply=Parcel.obtain();
		Parcel request=Parcel.obtain();
		try {
			request.writeByteArray(comData);
			request.writeInt(dataType.ordinal()  );
			MasterController.getInstance().request(4105, request, reply);
			int ret= reply.readInt();
			if(ret==EM_SUCCESS){
				if(reply.dataAvail()>0){
				data.setData( reply.createByteArray());
				}
			}
			return ret==EM_SUCCESS;
		} catch (RequestException e) {
			e.printStackTrace();
		}
		finally{
			request.recycle();
			reply.recycle();
		}
		return false;
	}
    public static boolean transBitmapToPrinter(byte [] srcJbg,BytesBuffer dstSize)
    {
    	if(srcJbg==null){
    		throw new IllegalArgumentException("data should't be null");
    	}
    	
    	if(dstSize==null){
    		throw new IllegalArgumentException("printData should't be null");
    	}
    	Parcel reply=Parcel.obtain();
		Parcel request=Parcel.obtain();
		try {
			request.writeByteArray(srcJbg);
			// Sends the JBIG bytes and, on success, puts the converted printer data into dstSize
			// when the reply holds any.
			MasterController.getInstance().request(4106, request, reply);
			int ret= reply.readInt();
			if(ret==EM_SUCCESS){
				if(reply.dataAvail()>0){
				dstSize.setData( reply.createByteArray());
				}
			}
			return ret==EM_SUCCESS;
		} catch (RequestException e) {
			e.printStackTrace();
		}
		finally{
			request.recycle();
			reply.recycle();
		}
		return false;
	}

    /** * 调整BMP数据的数据域，用于兼容针打机
	  *
	  * @param srcBmp [IN] 位图数据(含文件头和信息头)
	  * @param outBmp [OUT] BMP数据(新的数据域)
	  * @param outW [OUT]:新的数据域的长度
	  * @param outH [OUT]:新的数据域的宽度
	  * @param outSize [OUT]:新的数据域的大小
	  * @return true 成功 false 失败
	  */
    public static boolean bmpResizeForStylusPrinter(byte[] srcBmp,
														BytesBuffer outBmp,
														IntegerBuffer outW
														, IntegerBuffer outH,
														IntegerBuffer outSize){
    	if(srcBmp==null){
    		throw new IllegalArgumentException("srcBmp should't be null");
    	}
    	
    	if(outBmp==null){
    		throw new IllegalArgumentException("outBmp should't be null");
    	}
    	Parcel reply=Parcel.obtain();
		Parcel request=Parcel.obtain();
		try {
			request.writeByteArray(srcBmp);
			MasterController.getInstance().request(4107, request, reply);
			int ret= reply.readInt();
			if(ret==EM_SUCCESS){
				// A successful reply gives width, height and size, in that order, before the BMP
				// bytes; all three are always read, even when their output buffers are null, so
				// the byte array is read from the right place.
				int w= reply.readInt();
				int h= reply.readInt();
				int size= reply.readInt();
				if(outW!=null){
					outW.setData(w);;
				}
				if(outH!=null){
					outH.setData(h);;
				}
				if(outSize!=null){
					outSize.setData(size);;
				}
				if(reply.dataAvail()>0){
				outBmp.setData( reply.createByteArray());
				}
			}
			return ret==EM_SUCCESS;
		} catch (RequestException e) {
			e.printStackTrace();
		}
		finally{
			request.recycle();
			reply.recycle();
		}
		return false;
	}
    
    /**
     * Drops every cached panel of the package, so the next getInstance for it creates new panels;
     * any panel the caller still holds is not touched here.
     */
    public static void removeInstance(String packageName){
    	synchronized (sInstances) {
    		if(sInstances.containsKey(packageName)){
    			sInstances.remove(packageName);
    		}
		}
    }
}
