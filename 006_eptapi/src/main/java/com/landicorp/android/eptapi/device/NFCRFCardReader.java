/*
 * Drives a contactless card reader through MasterController request codes. Every request starts
 * with the reader's device name as GBK bytes. Readers are cached per package and device name in
 * sInstances, so repeated getInstance calls share one object and its pending poll. Calls go
 * openDevice, then setLed, transparent, getCardUid or a card poll, then closeDevice. A poll stores
 * an OnPollCardListener in ServiceVariable under mOnSearchListenerID and installs it with
 * MasterController; a matching event, stopPollCard or removeInstance removes it again, and a
 * reader accepts only one pending poll at a time.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class NFCRFCardReader
{
    /**
     * Named values to compare with the nonzero codes returned by transparent and getCardUid or
     * passed to onFail; in those places 0 means success.
     */
    public static final int ERROR           = 0x01; // 错误
    public static final int ERROR_NOTAGERR = 0x02; // 无卡错误状态;
    public static final int ERROR_COLLERR = 0x14; // 防冲突错误状态;
    public static final int ERROR_ABOLISH = 0x18; // 缺少ATS
    public static final int ERROR_ERRTYPE = 0x19; // select过程中ERROR_SAK_CID4卡冲突
    public static final int ERROR_PARAM = 0x8B; // 参数错误
    public static final int ERROR_DEVICE_DISABLE = 0x8D; // 设备已分配给指定句柄
    public static final int ERROR_TRANSERR = 0xa2; // 发送数据错误
    public static final int ERROR_MULTIERR = 0xa4; // 多卡冲突
    public static final int ERROR_NOCARD = 0xA5; // 寻不到卡
    public static final int ERROR_CARDEXIST = 0xA6; // 存在多个卡
    public static final int ERROR_CARD_TIMEOUT = 0xA7; // 已经发生了超时
    public static final int ERROR_CARDNOACT = 0xB3; // 卡复位失败

    /**
     * setLed sends the ordinal, so YELLOW=0, BLUE=1, GREEN=2, RED=3; reordering these constants
     * changes which LED a call drives.
     */
    public enum LEDID
    {
        YELLOW, BLUE, GREEN, RED
    }
    
    /**
     * Set only by getInstance and passed as the first argument of every MasterController call this
     * reader makes.
     */
    private String packageName;
    /**
     * Every constructor path overwrites this default. The value is sent first in each request and
     * compared with the device ID in poll events.
     */
    private String deviceName = "USERCARD";
    
	private MasterController mMCtl;
	private static String TAG = "EPT-NFC";
	
    /**
     * Both constructors are private, so readers exist only through getInstance.
     */
    private NFCRFCardReader()
    {
        this("USERCARD");
    }

    private NFCRFCardReader(String devName)
    {
    	mMCtl = MasterController.getInstance();
        deviceName = devName;
    }

	/**
	 * Two-level cache from package name to device name to reader. Every lookup and insert happens
	 * while holding this map as the lock.
	 */
	private static Map<String, Map<String, NFCRFCardReader>> sInstances = new HashMap<String, Map<String, NFCRFCardReader>>();
    /**
     * Uses MasterController's default app name as the package key.
     */
    public static NFCRFCardReader getInstance(String devName) {
		return getInstance(MasterController.getInstance().getDefaultAppName(), devName);
	}

    /**
     * Returns the cached reader for the pair and creates and records one on first use. For
     * example, getInstance("a", "USERCARD") twice yields the same object, while another device
     * name under "a" gets its own reader.
     */
    public  static NFCRFCardReader getInstance(String packageName, String devName)
    {
		synchronized (sInstances) {
			if (sInstances.containsKey(packageName)) {
				Map<String, NFCRFCardReader> reader = sInstances.get(packageName);
				if(reader == null) {
					reader = new HashMap<String, NFCRFCardReader>();
					NFCRFCardReader nfcInstance = new NFCRFCardReader(devName);
					nfcInstance.packageName = packageName;
					reader.put(devName, nfcInstance);
					return nfcInstance;
				} else {
					// The package already has a device map, so this reuses the reader for this
					// device name or adds a new one to that map.
					NFCRFCardReader nfcInstance = reader.get(devName);
					if(nfcInstance == null) {
						nfcInstance = new NFCRFCardReader(devName);
						nfcInstance.packageName = packageName;
						reader.put(devName, nfcInstance);
						return nfcInstance;
					} else {
						return reader.get(devName);
					}
				}
			} else {
				// First reader for this package: the new map is stored so that later calls find
				// it.
				Map<String, NFCRFCardReader> reader = new HashMap<String, NFCRFCardReader>();
				NFCRFCardReader nfcInstance = new NFCRFCardReader(devName);
				nfcInstance.packageName = packageName;
				reader.put(devName, nfcInstance);
				sInstances.put(packageName, reader);
				return nfcInstance;
			}
		}
    }

    /**
     * Mode value written after the device name in the open request.
     */
    private static final int OPEN_MODE = 0x08;
    /**
     * 开启NFC设备
     * 在其他API调用之前调用
     * @return
     */
    public boolean openDevice()
    {
        Parcel parcelIn = Parcel.obtain();
        Parcel parcelOut = Parcel.obtain();
        try
        {
            parcelIn.writeByteArray(StringUtil.getGBK(deviceName));
            parcelIn.writeInt(OPEN_MODE);
            // Request 3841 opens the device. A reply with no data counts as failure; otherwise its
            // first int must be 0.
            mMCtl.request(packageName, 3841, parcelIn, parcelOut);
            if (parcelOut.dataAvail()>0){
            	return parcelOut.readInt() == 0;
            }else{
            	return false;
            }
        }catch (RequestException e){
            e.printStackTrace();
            return false;
        } finally
        {
            // Both parcels come from Parcel.obtain() and go back here on every path, including a
            // RequestException.
            parcelIn.recycle();
            parcelOut.recycle();
        }
    }

    /**
     * 关闭NFC设备
     * 在整个openDevice和closeDevice之间的调用都会因为设备没有开启，而返回失败
     */
    public void closeDevice()
    {
        Parcel parcelIn = Parcel.obtain();
        Parcel parcelOut = Parcel.obtain();
        try{
            parcelIn.writeByteArray(StringUtil.getGBK(deviceName));
            // Request 3842. The reply is not read and a RequestException is only printed, so
            // closeDevice reports nothing back.
            mMCtl.request(packageName, 3842, parcelIn, parcelOut);
        }catch (RequestException e){
            e.printStackTrace();
        }finally
        {
            parcelIn.recycle();
            parcelOut.recycle();
        }
    }



    /**
     * 打开各个LED灯
     * 必须在openDevice和closeDevice之间运行
     *
     * @param id      哪个LED灯
     * @param bOpen true:打开，false：关闭
     * @return true 成功，false 失败
     */
    public boolean setLed(LEDID id, boolean bOpen){
        // A null id returns false before any parcel is obtained, so nothing needs recycling.
        if (id == null){
            return false;
        }
        Parcel parcelIn = Parcel.obtain();
        Parcel parcelOut = Parcel.obtain();
        parcelIn.writeByteArray(StringUtil.getGBK(deviceName));
        // Request 3848 carries the enum ordinal and then 1 for on or 0 for off; success is a first
        // reply int of 0.
        parcelIn.writeInt(id.ordinal());
        parcelIn.writeInt(bOpen ? 1 : 0);
        try {
            mMCtl.request(packageName, 3848, parcelIn, parcelOut);
            return parcelOut.readInt() == 0;
        } catch (RequestException e){
            e.printStackTrace();
            return false;
        } finally {
            parcelIn.recycle();
            parcelOut.recycle();
        }
    }

    /**
     * ServiceVariable key of the pending poll listener, 0 until the first startPollCard.
     * stopPollCard, stopSearchLocal and removeInstance all remove by this key, which frees the
     * reader for another poll.
     */
    private int mOnSearchListenerID = 0;

    
    /**
     * 启动non-blocking 侦听NFC卡
     * <br/>必须在openDevice和closeDevice之间运行
     * @param listener 回调
     * @throw RequestException
     */
    public void startPollCard(final OnPollCardListener listener) throws RequestException {
        if (listener == null){
            throw new IllegalArgumentException("poll card listener should't be null");
        }

        // A listener still stored under the last key means a poll is pending, so a second start is
        // refused with RequestException.
        RemoteListener id = ServiceVariable.getListener(mOnSearchListenerID);
        if (null != id){
            throw new RequestException("nfc reader is busy");
        }

        // Locks on the listener so the started flag and owning reader change together. An already
        // started listener may only be restarted on the reader it is bound to.
        synchronized (listener)
        {
            if (listener.isStarted() && listener.getReader() != this){
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        
        // The listener is saved and installed before request 3844, which takes the listener itself
        // as its output target.
        mOnSearchListenerID = ServiceVariable.saveListener(listener);
        Parcel parcel_input = Parcel.obtain();
        parcel_input.writeByteArray(StringUtil.getGBK(deviceName));
        boolean requested = false;
        try{
        	mMCtl.installListener(packageName, listener);
            mMCtl.request(packageName, 3844, parcel_input, listener);
            requested = true;
        }finally{
            // If installListener or the request throws, stopSearchLocal undoes the registration
            // before the exception reaches the caller.
            if (!requested){
                listener.stopSearchLocal();
            }
            parcel_input.recycle();
        }
    }

    /**
     * 停止侦听NFC卡
     * 必须在openDevice和closeDevice之间运行
     */
    public void stopPollCard(){
        // Removing by key first means a repeated stop, or a stop after the card event already
        // ended the poll, returns without sending request 3845.
        RemoteListener id = ServiceVariable.removeListener(mOnSearchListenerID);
        if (null == id){
            return;
        }
        mMCtl.uninstallListener(packageName, id);

        Parcel parcel_input = Parcel.obtain();
        parcel_input.writeByteArray(StringUtil.getGBK(deviceName));
        try{
            mMCtl.request(packageName, 3845, parcel_input);
        }catch (RequestException e){
            e.printStackTrace();
        }finally
        {
            parcel_input.recycle();
        }
    }

    /**
     * Non-blocking 回调接口
     */
    public static abstract class OnPollCardListener extends RemoteListener
    {
        /**
         * Reader this listener is bound to. startPollCard sets it, and it is used to match the
         * device name and to find the key to unregister.
         */
        private NFCRFCardReader reader;

        public boolean isStarted()
        {
            return isStarted;
        }

        public void setStarted(boolean started)
        {
            isStarted = started;
        }

        /**
         * True from startPollCard until the poll ends through stopSearchLocal or onDetached;
         * changed while synchronized on the listener.
         */
        private boolean isStarted;

        public OnPollCardListener()
        {
            super();
        }

        /**
         * @param handler Callback中Handler实例
         */
        public OnPollCardListener(final PausableHandler handler)
        {
            super(handler);
        }

        /**
         * Holds the incoming parcel while onCardPass or onFail runs, and is cleared after they
         * return.
         */
        Parcel dataListened;
        /**
         * The first int is the result code. On 0 an optional device ID string follows, and an
         * event naming another device is ignored with the poll left registered. A matching success
         * or any nonzero code ends the poll before the callback, so the next card needs a new
         * startPollCard.
         */
        @Override
        protected final void onListened(final Parcel data)
        {
            dataListened = data;
            int errorCode = data.readInt();
            if (errorCode == 0)
            {
                String deviceID = null;
                if (data.dataAvail()>0){
                    deviceID=data.readString();
                    if (!deviceID.equals(reader.deviceName)){
                        return;
                    }
                }
                stopSearchLocal();
                onCardPass();
            } else
            {
                stopSearchLocal();
                onFail(errorCode);
            }
            dataListened = null;
        }

        /**
         * Non-Blocking
         * 停止侦测RF卡
         */
        private void stopSearchLocal(){
            // Clears the started flag under the listener's lock, then removes and uninstalls the
            // listener only if it is still stored under the reader's key.
            NFCRFCardReader reader = this.reader;
            synchronized (this)
            {
                setStarted(false);
            }
            RemoteListener id = ServiceVariable.removeListener(reader.mOnSearchListenerID);
            if (null == id){
                return;
            }
            MasterController.getInstance().uninstallListener(reader.packageName, id);
        }

        /**
         * NFC卡通过
         */
        public abstract void onCardPass();

        /**
         * 失败
         */
        public abstract void onFail(int errCode);

        /**
         * Fixed event ID; final so subclasses can't change it.
         */
        @Override
        public final int getEventId()
        {
            return ID;
        }

        public static final int ID = 0x801;

        public NFCRFCardReader getReader()
        {
            return reader;
        }

        /**
         * Package-private, so only code in this package binds a listener to a reader.
         */
        void setReader(final NFCRFCardReader reader)
        {
            this.reader = reader;
        }

        /**
         * Only clears the started flag; the ServiceVariable entry stays until stopPollCard or
         * removeInstance removes it.
         */
        @Override
        public void onDetached()
        {
            synchronized (this)
            {
                setStarted(false);
            }
        }
    }

    /**
     * 发送数据命令给卡片
     * 必须在openDevice和closeDevice之间运行
     * @param inputData  给指定序列号的卡发送的内容
     * @param btOutputData  返回的内容
     * @return
     */
    public int transparent(byte[] inputData, BytesBuffer btOutputData) throws RequestException
    {
        if (inputData == null || btOutputData== null)
            throw new IllegalArgumentException("cmd and response should't be null");
        Parcel parcel_input = Parcel.obtain();
        Parcel parcel_output = Parcel.obtain();
        try
        {
            parcel_input.writeByteArray(StringUtil.getGBK(deviceName));
            parcel_input.writeByteArray(inputData);
            // Request 3846 carries the device name and then the command bytes. The reply code is
            // returned as is, and the response buffer is filled only when the code is 0 and data
            // follows, so on failure it keeps its earlier contents.
            mMCtl.request(packageName, 3846, parcel_input, parcel_output);
            int error = parcel_output.readInt();
            if (error == 0)
            {
                if (parcel_output.dataAvail()>0){
                    btOutputData.setData(parcel_output.createByteArray());
                }
            }else{
            	Log.d(TAG, "transparent cmd fail, error:" + error);
            }
            return error;
        } finally
        {
            parcel_input.recycle();
            parcel_output.recycle();
        }
    }

    /**
     * 获得Card UID号
     * 必须在openDevice和closeDevice之间运行
     * @param uid  记录UID的缓冲区
     * @return int 错误码，0表示成功
     */
    public int getCardUid(BytesBuffer uid) throws RequestException
    {   if (uid==null)
            throw  new IllegalArgumentException("response should't be null");
        Parcel mMessageBuffer = Parcel.obtain();
        Parcel parcel_input = Parcel.obtain();
        try
        {
            parcel_input.writeByteArray(StringUtil.getGBK(deviceName));
            // Request 3847 follows the same pattern as transparent: code first, UID bytes only on
            // code 0 with data left, and the code returned unchanged.
            mMCtl.request(packageName, 3847, parcel_input, mMessageBuffer);
            int rc = mMessageBuffer.readInt();
            if (rc == 0 && mMessageBuffer.dataAvail() > 0)
            {
                uid.setData(mMessageBuffer.createByteArray());
            }
            return rc;
        } finally
        {
            parcel_input.recycle();
            mMessageBuffer.recycle();
        }
    }

    /**
     * Drops every reader cached for the package and unregisters any poll still pending on them,
     * without sending a stop request to the device.
     */
    public static void removeInstance(String packageName)
    {
        synchronized (sInstances)
        {
            if (sInstances.containsKey(packageName))
            {
                Map<String, NFCRFCardReader> readers = sInstances.remove(packageName);
                for (NFCRFCardReader reader : readers.values())
                {
                    if (reader != null)
                    {
                        RemoteListener id = ServiceVariable.removeListener(reader.mOnSearchListenerID);
                        if (null == id){
                            continue;
                        }
                        MasterController.getInstance().uninstallListener(reader.packageName, id);
                    }
                }
            }
        }
    }
}
