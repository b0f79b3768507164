/*
 * Gives callers a contactless card reader, with one FelicaReader per application package and, if
 * asked, per device name. Each device operation is forwarded to MasterController as a numbered
 * request. Blocking calls go through CommandInvoker, which packs the device name and arguments
 * into a Parcel, sends it and reads back an int status followed by any output. Asynchronous calls
 * store a listener in ServiceVariable, install it on the controller and send the request. The
 * matching listener subclass later parses the event, releases itself through stopLocal and reports
 * onSuccess or onError. A reader keeps one listener ID per asynchronous operation kind, so a
 * second start of the same kind is ignored until the first is released.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Felica Reader 相关控制类。
 */
public class FelicaReader {
    /**
     * Shared by the reader and the static listener classes for error and debug output.
     */
    static final Logger logger = Logger.getLogger(FelicaReader.class);

    /**
     * <font color='green'><b>[常量域]</b></font>
     * 成功
     */
    public static final int ERROR_SUCCESS           = 0x00;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 失败
     */
    public static final int ERROR_FAIL              = 0x01;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 寻卡失败电波没有碰到感应卡
     */
    public static final int ERROR_NOTAGERR          = 0x02;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * CRC校验和错误
     */
    public static final int ERROR_CRCERR            = 0x03;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 认证错误
     */
    public static final int ERROR_AUTHERR           = 0x04;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * parity校验位错误
     */
    public static final int ERROR_PARITYERR         = 0x05;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 加密协处理错误
     */
    public static final int ERROR_CODEERR           = 0x06;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 防碰冲错误
     */
    public static final int ERROR_SERNRERR          = 0x07;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 操作确认标志错误
     */
    public static final int ERROR_NOTAUTHERR        = 0x08;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 接收到的ATS位计数错误
     */
    public static final int ERROR_BITCOUNTERR       = 0x09;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 接收到的ATS字节计数错误
     */
    public static final int ERROR_BYTECOUNTERR      = 0x0A;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 存储器空间不足
     */
    public static final int ERROR_OVFLERR           = 0x11;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 收到错误的帧
     */
    public static final int ERROR_FRAMINGERR        = 0x12;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 参数错误
     */
    public static final int ERROR_ERRPARAM          = 0x8B;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 设备正在被使用
     */
    public static final int ERROR_DEVICE_USED       = 0x89;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 设备没有开启
     */
    public static final int ERROR_DEVICE_DISABLE    = 0x8D;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 通信错误
     */
    public static final int ERROR_TRANSERR          = 0xA2;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 数据帧格式不正确
     */
    public static final int ERROR_PROTERR           = 0xA3;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 设备与感应卡之间存在多张卡
     */
    public static final int ERROR_MULTIERR          = 0xA4;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 非接触式卡不存在
     */
    public static final int ERROR_NOCARD            = 0xA5;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 非接触卡已存在
     */
    public static final int ERROR_CARDEXIST         = 0xA6;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 回复超时
     */
    public static final int ERROR_TIMEOUT           = 0xA7;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 卡片非激活状态
     */
    public static final int ERROR_CARDNOACT         = 0xB3;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 操作异常
     */
    public static final int ERROR_ABNORMAL          = 0xB4;

    /**
     * <font color='green'><b>[常量域]</b></font>
     * mifare type a
     */
    public static final int OM_MIFS_TYPEA           = 0x0;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * mifare type b
     */
    public static final int OM_MIFS_TYPEB           = 0x8;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * mifare type f
     */
    public static final int OM_MIFS_TYPEF           = 0x10;

    /**
     * <font color='green'><b>[常量域]</b></font>
     * 卡类型mifare s50
     */
    public static final int CARD_MIFS_S50           = 0x0;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 卡类型mifare s70
     */
    public static final int CARD_MIFS_S70           = 0x1;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 卡类型mifare pro
     */
    public static final int CARD_MIFS_PRO           = 0x2;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 卡类型mifare s50pro
     */
    public static final int CARD_MIFS_PROS50        = 0x3;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 卡类型mifare s70pro
     */
    public static final int CARD_MIFS_PROS70        = 0x4;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 卡类型 TYPEB
     */
    public static final int CARD_MIFS_TYPEB         = 0x5;

    /**
     * <font color='green'><b>[常量域]</b></font>
     * 设置CPU卡TYPEB指令参数
     */
    public static final int PARAM_MIFS_TYPEBCONFIG  = 0x0C;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 设置CPU卡操作类型（MIFARE/TYPEB/TYPEF）
     */
    public static final int PARAM_MIFS_SETCARDTYPE  = 0x0D;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * EMV配置
     */
    public static final int PARAM_MIFS_EMVCONFIG    = 0x0E;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 配置发送接受缓冲区长度
     */
    public static final int PARAM_MIFS_SETFSC       = 0x0F;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * TYPE A发送增益
     */
    public static final int PARAM_MIFS_GAINA        = 0x10;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * TYPE B发送增益
     */
    public static final int PARAM_MIFS_GAINB        = 0x11;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * CID配置
     */
    public static final int PARAM_MIFS_CIDSUPPORT   = 0x12;
    /**
     * <font color='green'><b>[常量域]</b></font>
     * 设置载波频率
     */
    public static final int PARAM_MIFS_CARRIER_SET  = 0x13;

    /**
     * Default-device readers keyed by package name; getInstance fills it and removeInstance drops
     * an entry.
     */
    private static Map<String,FelicaReader> sInstances;
    /**
     * Maps a package name to a map from device name to reader; getOtherInstance fills it and
     * removeInstance drops a whole package entry.
     */
    private static Map<String,Map<String,FelicaReader>> sOtherInstances;

    static{
        sInstances = new HashMap<String,FelicaReader>();
        sOtherInstances = new HashMap<String, Map<String, FelicaReader>>();
    }

    /**
     * Every request, listener install and uninstall goes through this controller, taken from
     * MasterController.getInstance when the reader is built.
     */
    private MasterController mMCtl;
    /**
     * Sent GBK-encoded as the first field of every request parcel; the listeners compare it with
     * any device name echoed at the end of an event.
     */
    private String deviceName = "USERCARD";
    /**
     * Not set by the constructors but by the factory methods right after construction; it is the
     * first argument of every controller call and is read by stopLocal to uninstall listeners.
     */
    private String packageName;

    /**
     * ID from ServiceVariable.saveListener for the current asynchronous poll, used by stopPoll and
     * OnPollCardListener to release it. The field is not reset on release; the start guard looks
     * the ID up in ServiceVariable instead.
     */
    private int mPollListenerID = 0;
    /**
     * Same role as mPollListenerID for asynchronous activation, read by deactivateCard and
     * OnActivateListener.
     */
    private int mActivateListenerID = 0;
    /**
     * Same role for asynchronous card commands, read by OnCommandListener.
     */
    private int mCommandListenerID = 0;

    /**
     * Binds the reader to the "USERCARD" device, the one used for readers made by getInstance.
     */
    private FelicaReader(){
        this("USERCARD");
    }

    private FelicaReader(String deviceName) {
        this.mMCtl = MasterController.getInstance();
        this.deviceName = deviceName;
    }
    public static FelicaReader getInstance() {
        // Uses the controller's default app name as the key, so repeated calls return the same
        // reader while that name does not change.
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * 
获取此类的实例

 <!– –><br> _@param_ **packageName** 应用包名

 <!– –><br> _@return_ 此类的实例{@link FelicaReader}

     */
    public static FelicaReader getInstance(String packageName)
    {
        // Holding the map's lock over lookup and insert means concurrent first calls for one
        // package create only one reader.
        synchronized (sInstances)
        {
            if(sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            }

            FelicaReader reader = new FelicaReader();
            // packageName is filled in before the reader goes into the map, inside the lock, so no
            // caller can get a reader from the map without it.
            reader.packageName = packageName;

            sInstances.put(packageName, reader);
            return reader;
        }
    }


    /**
     * Static synchronized, so it takes the class lock; the two-argument overload it calls takes
     * the same lock again and then also locks sOtherInstances.
     */
    public static synchronized FelicaReader getOtherInstance(String deviceName)
    {
        return getOtherInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /*   创建对应设备的实例   **/
    public static synchronized FelicaReader getOtherInstance(String packageName, String deviceName) {
        synchronized (sOtherInstances) {
            Map<String,FelicaReader> otherInstancesByApp;
            // When the package has a map, an existing reader for deviceName is returned or a new
            // one is added to that map; when it has none, a new map with one reader is created and
            // stored.
            if(sOtherInstances.containsKey(packageName))
            {
                otherInstancesByApp = sOtherInstances.get(packageName);
                if(otherInstancesByApp == null) {
                    otherInstancesByApp = new HashMap<String, FelicaReader>();
                    FelicaReader otherInstance =  new FelicaReader(deviceName);
                    otherInstance.packageName = packageName;
                    otherInstancesByApp.put(deviceName, otherInstance);
                    return otherInstance;
                }
                else{
                    FelicaReader otherInstance = otherInstancesByApp.get(deviceName);
                    if(otherInstance == null)
                    {
                        otherInstance = new FelicaReader(deviceName);
                        otherInstance.packageName = packageName;
                        otherInstancesByApp.put(deviceName, otherInstance);
                    }
                    // Returns what the inner map now holds for deviceName, which is the existing
                    // reader or the one just added.
                    return otherInstancesByApp.get(deviceName);
                }
            }
            else
            {
                otherInstancesByApp = new HashMap<String, FelicaReader>();
                FelicaReader otherInstance = new FelicaReader(deviceName);
                otherInstance.packageName = packageName;
                otherInstancesByApp.put(deviceName, otherInstance);

                // Storing the new inner map lets later calls for this package and device return
                // the same reader.
                sOtherInstances.put(packageName, otherInstancesByApp);
                return otherInstance;
            }
        }
    }

    /*   移除实例   **/
    public static void removeInstance(String packageName) {
        // The two registries are locked one after the other, not together. Readers already handed
        // out stay with their holders, and the next factory call for this package builds new ones.
        synchronized (sInstances) {
            if(sInstances.containsKey(packageName)) {
                sInstances.remove(packageName);
            }
        }
        synchronized (sOtherInstances) {
            if(sOtherInstances.containsKey(packageName)) {
                sOtherInstances.remove(packageName);
            }
        }
    }

    /**
     * 
打开射频设备

 <!– –><br> _@param_ **mode**  开启射频操作模式

<ul>

<li>OM_MIFS_TYPEA/OM_MIFS_TYPEB/OM_MIFS_TYPEF</li>

</ul>
<!– –><br> _@return_  0表示成功

     */
    public int openDevice(final int mode)
    {
        // Sends mode, one of the OM_MIFS_* values, after the device name and returns the reply
        // status, or 0x01 if the request throws or the reply is empty.
        return new CommandInvoker() {

            @Override
            protected void onRequest(Parcel outReq)
            {
                outReq.writeInt(mode);
            }

        }.execute(4353);
    }

    /**
     * 
关闭射频设备

<!– –><br> _@return_  0表示成功

     */
    public int closeDevice()
    {
        // Sends only the device name that CommandInvoker always writes, and returns the reply
        // status.
        return simpleRequest(4354);
    }


    /**
     * 
开始寻卡

 <!– –><br> _@param_ **antiFlag**  是否防冲等处理，详见卡片规范

 <!– –><br> _@param_ **mifCardType**  返回卡片类型

<ul>

<li>CARD_MIFS_S50/CARD_MIFS_S70/CARD_MIFS_PRO</li>

<li>CARD_MIFS_PROS50/CARD_MIFS_PROS70</li>

<li>CARD_MIFS_TYPEB</li>

</ul>
<!– –><br> _@return_  0表示成功

     */
    public int pollCard(final int antiFlag, final IntegerBuffer mifCardType)
    {
        // Blocking poll: antiFlag follows the device name, and the card type comes back after the
        // status int.
        return new CommandInvoker() {

            @Override
            protected void onRequest(Parcel outReq)
            {
                outReq.writeInt(antiFlag);
            }

            @Override
            protected void onResponse(Parcel inReply)
            {
                // Runs whenever the reply is non-empty, whatever the status, and reads the int
                // right after it.
                mifCardType.setData(inReply.readInt());
            }

        }.execute(4355);
    }


    /**
     * <font color='red'><b>异步寻卡</b></font>

 <!– –><br> _@param_ **antiFlag**  是否防冲等处理，详见卡片规范

 <!– –><br> _@param_ **listener**  寻卡结果通知接口

     */
    public synchronized void pollCard(final int antiFlag, OnPollCardListener listener) throws RequestException {
        // While a poll listener is still stored under this ID, the call only logs and returns.
        // Nothing is sent and nothing is thrown, even when a different listener was passed.
        if (ServiceVariable.getListener(mPollListenerID) != null) {
            logger.error("pollCard | listener has been started!");
            return;
        }
        // The started check and the binding happen under the listener's lock, which stopLocal and
        // onDetached also take. A listener started on another reader is rejected, while one
        // started on this reader is simply bound again.
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setDeviceName(deviceName);
            listener.setPackageName(packageName);
        }

        // Must be set before the request goes out, because OnPollCardListener reads
        // reader.mPollListenerID to release itself when the event arrives.
        mPollListenerID = ServiceVariable.saveListener(listener);

        Parcel data = Parcel.obtain();

        // Field order is the GBK device name bytes, then antiFlag, with the same leading field
        // that CommandInvoker writes.
        data.writeByteArray(StringUtil.getGBK(deviceName));
        data.writeInt(antiFlag);

        try {
            mMCtl.installListener(packageName, listener);
            mMCtl.setTaskID(packageName, -1);
            // The outcome does not come back here in a reply parcel; it arrives later through the
            // listener's onListened.
            mMCtl.request(packageName, 4356, data, listener);
        }catch (RequestException e) {
            // On failure the listener is marked stopped, removed from ServiceVariable and
            // uninstalled before the exception is rethrown, so a later pollCard call passes the
            // guard.
            listener.stopLocal(mPollListenerID);
            throw e;
        }finally {
            // Runs on every path, including the rethrow, so the obtained Parcel is always returned
            // to the pool.
            data.recycle();
        }
    }

    /**
     * 
停止寻卡

 <!– –><br> _@return_  0表示成功

     */
    public synchronized int stopPoll() {
        // The pending poll listener is removed and uninstalled first, so no late result reaches
        // it, and then the stop request is sent. With no pending poll only the request goes out.
        // This path does not clear the listener's started flag.
        RemoteListener listenerId = ServiceVariable.removeListener(mPollListenerID);
        if (listenerId != null) {
            mMCtl.uninstallListener(packageName, listenerId);
        }

        return simpleRequest(4362);
    }
    /**
     * 
激活指定卡

 <!– –><br> _@param_ **mifType**  mifare卡类型<br />

{@link #CARD_MIFS_S50}

{@link #CARD_MIFS_S70}

{@link #CARD_MIFS_PRO}

{@link #CARD_MIFS_PROS50}

{@link #CARD_MIFS_PROS70}

{@link #CARD_MIFS_TYPEB}

 <!– –><br> _@param_ **out**  激活返回数据

 <!– –><br> _@return_  0表示成功

     */
    public int activateCard(final int mifType, final BytesBuffer out)
    {
        // Blocking activation: mifType, one of the CARD_MIFS_* values, follows the device name,
        // and the activation bytes after the status are put into out.
        return new CommandInvoker() {

            @Override
            protected void onRequest(Parcel outReq)
            {
                outReq.writeInt(mifType);
            }

            @Override
            protected void onResponse(Parcel inReply)
            {
                // Reads the byte array that follows the status int; it runs only when the reply is
                // non-empty and the request did not throw.
                out.setData(inReply.createByteArray());
            }

        }.execute(4357);
    }

    /**
     * <font color='red'><b>异步激活指定卡</b></font>

 <!– –><br> _@param_ **mifType**  卡类型，详见mifare规范

 <!– –><br> _@param_ **listener**  激活卡结果通知接口

     */
    public synchronized void activateCard(final int mifType, OnActivateListener listener) throws RequestException {
        // Same single-start guard as the asynchronous poll, keyed on mActivateListenerID.
        if (ServiceVariable.getListener(mActivateListenerID) != null) {
            logger.error("activateCard | listener has been started!");
            return;
        }
        // Same binding rule as in pollCard: a listener already started on another reader makes
        // this throw IllegalArgumentException.
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setDeviceName(deviceName);
            listener.setPackageName(packageName);
        }

        // Read back by OnActivateListener through reader.mActivateListenerID, so it has to be set
        // before the request is sent.
        mActivateListenerID = ServiceVariable.saveListener(listener);

        Parcel data = Parcel.obtain();

        data.writeByteArray(StringUtil.getGBK(deviceName));
        data.writeInt(mifType);

        try {
            mMCtl.installListener(packageName, listener);
            mMCtl.setTaskID(packageName, -1);
            mMCtl.request(packageName, 4358, data, listener);
        }catch (RequestException e) {
            // Releases the listener as in pollCard before rethrowing, so activation can be tried
            // again.
            listener.stopLocal(mActivateListenerID);
            throw e;
        }finally {
            data.recycle();
        }
    }

    /**
     * 
停止激活卡

 <!– –><br> _@return_  0表示成功

     */
    public synchronized int deactivateCard() {
        // Releases the pending activation listener, if any, before sending the stop request; as
        // with stopPoll the started flag is left as it is.
        RemoteListener listenerId = ServiceVariable.removeListener(mActivateListenerID);
        if (listenerId != null) {
            mMCtl.uninstallListener(packageName, listenerId);
        }

        return simpleRequest(4363);
    }

    /**
     * 
与激活卡通讯

 <!– –><br> _@param_ **waitTime**  传输数据的等待时间

 <!– –><br> _@param_ **sendData**  发送字节数组

 <!– –><br> _@param_ **respData**  返回字节数组

 <!– –><br> _@return_  0表示成功

     */
    public int felicaCommand(final int waitTime, final byte[] sendData, final BytesBuffer respData)
    {
        // Blocking exchange: waitTime and then the raw sendData bytes follow the device name, and
        // the card's response bytes after the status go into respData.
        return new CommandInvoker() {

            @Override
            protected void onRequest(Parcel outReq)
            {
                outReq.writeInt(waitTime);
                // A null sendData is written as a null array marker by Parcel.writeByteArray
                // rather than throwing.
                outReq.writeByteArray(sendData);
            }

            @Override
            protected void onResponse(Parcel inReply)
            {
                respData.setData(inReply.createByteArray());
            }

        }.execute(4359);
    }

    /**
     * <font color='red'><b>与激活卡通讯，异步</b></font>

 <!– –><br> _@param_ **waitTime**  传输数据的等待时间

 <!– –><br> _@param_ **sendData**  发送字节数组

 <!– –><br> _@param_ **listener**  交互结果通知接口

     */
    public synchronized void felicaCommand(final int waitTime, final byte[] sendData, OnCommandListener listener) throws RequestException {
        // Same single-start guard, keyed on mCommandListenerID.
        if (ServiceVariable.getListener(mCommandListenerID) != null) {
            logger.error("felicaCommand | listener has been started!");
            return;
        }
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setDeviceName(deviceName);
            listener.setPackageName(packageName);
        }

        // Read back by OnCommandListener through reader.mCommandListenerID when the response event
        // arrives.
        mCommandListenerID = ServiceVariable.saveListener(listener);

        Parcel data = Parcel.obtain();

        // Same layout as the blocking felicaCommand request: device name, then waitTime, then
        // sendData.
        data.writeByteArray(StringUtil.getGBK(deviceName));
        data.writeInt(waitTime);
        data.writeByteArray(sendData);

        try {
            mMCtl.installListener(packageName, listener);
            mMCtl.setTaskID(packageName, -1);
            mMCtl.request(packageName, 4360, data, listener);
        }catch (RequestException e) {
            // Releases the listener before rethrowing, so another asynchronous command can be
            // started.
            listener.stopLocal(mCommandListenerID);
            throw e;
        }finally {
            data.recycle();
        }
    }

    /**
     * 
设置射频硬件参数

 <!– –><br> _@param_ **name**  设置项，见 PARAM_MIFS_* 常量

 <!– –><br> _@param_ **value**  设置值

 <!– –><br> _@return_  0表示成功

     */
    public int setParamConfig(final int name, final int value)
    {
        // name is one of the PARAM_MIFS_* items and is written before value; only the status is
        // returned.
        return new CommandInvoker() {

            @Override
            protected void onRequest(Parcel outReq)
            {
                outReq.writeInt(name);
                outReq.writeInt(value);
            }

        }.execute(4361);
    }

    /**
     * An anonymous subclass that overrides nothing, so only the device name is sent and only the
     * status is read; closeDevice, stopPoll and deactivateCard use it.
     */
    private int simpleRequest(int requestId)
    {
        return new CommandInvoker() {

        }.execute(requestId);
    }

    /**
     * Fixes the request framing and status handling, leaving subclasses to add fields in onRequest
     * and read output in onResponse. As an inner class it reads deviceName, packageName and mMCtl
     * of the enclosing reader.
     */
    private abstract class CommandInvoker
    {
        public final int execute(int requestId)
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try
            {
                // The device name has to lead the parcel, before onRequest appends the operation's
                // own fields.
                data.writeByteArray(StringUtil.getGBK(deviceName));
                onRequest(data);

                mMCtl.request(packageName, requestId, data, reply);

                // An empty reply gives 0x01, equal to ERROR_FAIL, and skips onResponse, so the
                // caller's output buffer is not written.
                if (reply.dataAvail() == 0)
                {
                    logger.error("CommandInvoker | reply data error!");
                    return 0x01;
                }

                // The status is read before onResponse so the subclass starts at the output
                // fields. For example, a reply of int 0 followed by a byte array makes
                // activateCard return 0 and fill out.
                int result = reply.readInt();
                onResponse(reply);
                return result;
            }
            catch (RequestException e)
            {
                // The exception is printed and turned into 0x01, so blocking callers always get a
                // status code, whereas the asynchronous methods rethrow.
                e.printStackTrace();
                return 0x01;
            }
            finally
            {
                // Both parcels are recycled on every exit, including the early return for an empty
                // reply.
                data.recycle();
                reply.recycle();
            }
        }

        protected void onRequest(Parcel data)
        {

        }

        protected void onResponse(Parcel replay)
        {

        }
    }

    /**
     * Holds what the three listener kinds share: the started flag, the bound reader and the
     * expected device name. Being static, it gets its reader only through setReader in the start
     * methods.
     */
    private abstract static class BaseRemoteListener extends RemoteListener
    {
        /**
         * Set to true by the start methods and to false by stopLocal and onDetached, and guarded
         * by this listener's lock.
         */
        protected boolean isStarted;
        /**
         * Copied from the reader at start and compared with a device name that may trail the event
         * data.
         */
        protected String deviceName;
        /**
         * Bound by the start methods before the request is sent; onListened reaches the reader's
         * listener ID fields through it, and stopLocal reads its packageName.
         */
        protected FelicaReader reader;

        public BaseRemoteListener()
        {
            super();
        }

        public BaseRemoteListener(PausableHandler handler)
        {
            super(handler);
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public FelicaReader getReader()
        {
            return reader;
        }

        void setReader(FelicaReader reader)
        {
            this.reader = reader;
        }

        public void setStarted(boolean started)
        {
            isStarted = started;
        }

        public boolean isStarted()
        {
            return isStarted;
        }

        /**
         * Clears the started flag and removes the ID from ServiceVariable. If the ID is already
         * gone, for example after stopPoll, it returns without uninstalling, so each registration
         * is uninstalled only once.
         */
        protected void stopLocal(int listenerId)
        {
            FelicaReader r = this.reader;
            synchronized (this) {
                setStarted(false);
            }
            RemoteListener lId = ServiceVariable.removeListener(listenerId);
            if (lId == null) {
                return;
            }
            // Uses the bound reader's package name, the same name the listener was installed
            // under.
            MasterController.getInstance().uninstallListener(r.packageName, lId);
        }

        @Override
        public void onDetached()
        {
            synchronized (this) {
                setStarted(false);
            }
        }
    }

    /**
     * <font color='red'><b>※FelicaReader.OnPollCardListener※</b></font>
     * 
寻卡结果通知接口

     */
    public static abstract class OnPollCardListener extends BaseRemoteListener
    {
        /**
         * Value returned by getEventId for poll events; the activate and command listeners use
         * 2562 and 2563.
         */
        public static final int ID = 2561;

        public OnPollCardListener()
        {
            super();
        }

        public OnPollCardListener(PausableHandler handler)
        {
            super(handler);
        }

        @Override
        public final int getEventId()
        {
            return ID;
        }

        @Override
        protected final void onListened(Parcel data)
        {
            // Event layout is an int error, then on success the card type, then an optional device
            // name string.
            int error = data.readInt();

            // A non-zero error releases the listener and passes the raw code on, for example 0xA7,
            // ERROR_TIMEOUT.
            if (error != 0) {
                stopLocal(reader.mPollListenerID);
                onError(error);
                return;
            }

            int mifCardType = data.readInt();
            // The device check runs only if bytes remain after the card type; a missing or empty
            // name is accepted.
            if (data.dataAvail() > 0) {
                String deviceName = data.readString();
                if (!TextUtils.isEmpty(deviceName)
                        && !deviceName.equals(this.deviceName)) {
                    // A name that differs reports 1 without calling stopLocal, so the listener
                    // stays stored and started.
                    onError(1);
                    return;
                }
            }

            // Released before onSuccess so that a pollCard call made inside onSuccess passes the
            // single-start guard.
            stopLocal(reader.mPollListenerID);
            onSuccess(mifCardType);
        }

        public abstract void onSuccess(int mifCardType);

        public abstract void onError(int reason);
    }

    /**
     * <font color='red'><b>※FelicaReader.OnActivateListener※</b></font>
     * 
激活卡结果通知接口

     */
    public static abstract class OnActivateListener extends BaseRemoteListener
    {
        public static final int ID = 2562;

        public OnActivateListener()
        {
            super();
        }

        public OnActivateListener(PausableHandler handler)
        {
            super(handler);
        }

        @Override
        public final int getEventId()
        {
            return ID;
        }

        @Override
        protected final void onListened(Parcel data)
        {
            // Same error path as the poll listener, keyed on the reader's activation ID.
            int error = data.readInt();
            if (error != 0) {
                stopLocal(reader.mActivateListenerID);
                onError(error);
                return;
            }

            byte[] uid = data.createByteArray();
            // A null or empty UID counts as failure: the listener is released and onError gets 1.
            if (uid == null || uid.length == 0) {
                stopLocal(reader.mActivateListenerID);
                onError(1);
                return;
            }

            // Same optional trailing device name check as the poll listener; on a mismatch the
            // listener is not released.
            if (data.dataAvail() > 0) {
                String deviceName = data.readString();
                if (!TextUtils.isEmpty(deviceName)
                        && !deviceName.equals(this.deviceName)) {
                    onError(1);
                    return;
                }
            }

            // Released before onSuccess, so a new activation can be started from the callback.
            stopLocal(reader.mActivateListenerID);
            onSuccess(uid);
        }

        public abstract void onSuccess(byte[] uid);

        public abstract void onError(int reason);
    }

    /**
     * <font color='red'><b>※FelicaReader.OnCommandListener※</b></font>
     * 
交互结果通知接口

     */
    public static abstract class OnCommandListener extends BaseRemoteListener
    {
        public static final int ID = 2563;

        public OnCommandListener()
        {
            super();
        }

        public OnCommandListener(PausableHandler handler)
        {
            super(handler);
        }

        @Override
        public final int getEventId()
        {
            return ID;
        }

        @Override
        protected final void onListened(Parcel data)
        {
            // Event layout is an int error, then the response bytes, then an optional device name
            // string.
            int error = data.readInt();
            logger.debug("# onListened | dataSize: " + data.dataSize() + ", error: " + error);
            if (error != 0) {
                stopLocal(reader.mCommandListenerID);
                onError(error);
                return;
            }

            byte[] responseData = data.createByteArray();
            // A null or empty response releases the listener and reports 1, the same value as
            // ERROR_FAIL.
            if (responseData == null || responseData.length == 0) {
                stopLocal(reader.mCommandListenerID);
                onError(1);
                return;
            }
            logger.debug("# onListened | responseSize: " + responseData.length);

            // Only bytes left after the response array are read as a device name; a mismatch
            // reports 1 and keeps the listener stored.
            if (data.dataAvail() > 0) {
                String deviceName = data.readString();
                logger.debug("# onListened | this.deviceName: " + this.deviceName + ", deviceName: " + deviceName);
                if (!TextUtils.isEmpty(deviceName)
                        && !deviceName.equals(this.deviceName)) {
                    onError(1);
                    return;
                }
            }

            // Released before onSuccess, so a follow-up felicaCommand can be issued from the
            // callback.
            stopLocal(reader.mCommandListenerID);
            onSuccess(responseData);
        }

        public abstract void onSuccess(byte[] responseData);

        public abstract void onError(int reason);
    }
}
