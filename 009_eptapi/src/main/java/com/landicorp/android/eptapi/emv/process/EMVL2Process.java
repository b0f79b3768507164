/*
 * Drives an EMV level-2 kernel that runs in a separate service. Each public method packs its
 * arguments into a Parcel through an anonymous RequestExecutor, sends it under one REQ_* code and
 * returns the service's int result, copying any reply into buffers or lists the caller supplies.
 * Configuration calls for parameters, AIDs, CA keys, certificates, DOLs and TLVs stand on their
 * own. A transaction starts with start, which registers a ProcessListener with MasterController
 * and sends an activation signal. Kernel events then reach the listener, which decodes them for
 * the EMVL2ProcessHandler; the caller continues with next or nextWithTLV, and abort or an
 * end-process event unregisters the listener. The signinReq field records which start mode is
 * active and decides which next variant is allowed.
 */
package com.landicorp.android.eptapi.emv.process;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.emv.EmvRequestExecutor;
import com.landicorp.android.eptapi.emv.process.data.BaseParameter;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.DisplayMessage;
import com.landicorp.android.eptapi.emv.process.data.ECCLog;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.GroupParameter;
import com.landicorp.android.eptapi.emv.process.data.ICCLog;
import com.landicorp.android.eptapi.emv.process.data.PBOCParameter;
import com.landicorp.android.eptapi.emv.process.data.RecCert;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.SMCAPKey;
import com.landicorp.android.eptapi.emv.process.data.StartEmvParameter;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VISAParameter;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.eptapi.utils.TLV;
import com.landicorp.android.eptapi.utils.TLVList;

import java.util.List;

/**
 * Java传统EMV处理类，用于处理标准EMV流程
 */
public class EMVL2Process {
    /**
     * Answer codes written first in every sendSignal request. ACT activates the kernel and adds
     * the card type and device name, NEXT advances a waiting step, and STOP is sent by abort.
     */
    private static final int EMV_SIGNAL_ACT = 1;
    private static final int EMV_SIGNAL_NEXT = 2;
    private static final int EMV_SIGNAL_STOP = 240;

    /**
     * Kernel identifiers for callers. setTLV and setTLVList write whatever kernel id they receive
     * into the request unchanged, ahead of the tag or list.
     */
    public static final int EMV_KERNELID_EMV = 0;
    public static final int EMV_KERNELID_EMVCTLess = 1;
    public static final int EMV_KERNELID_MASTER = 2;
    public static final int EMV_KERNELID_VISA = 3;
    public static final int EMV_KERNELID_AMEX = 4;
    public static final int EMV_KERNELID_JCB = 5;
    public static final int EMV_KERNELID_PBOC = 7;


    public static final int EMV_FLOWTYPE_EMV = 0x01;
    public static final int EMV_FLOWTYPE_ECASH = 0x03;
    public static final int EMV_FLOWTYPE_QPBOC = 0x11;
    public static final int EMV_FLOWTYPE_PBOC_CTLESS = 0x12;
    public static final int EMV_FLOWTYPE_MSD = 0x13;
    public static final int EMV_FLOWTYPE_MSD_LEGACY = 0x14;
    public static final int EMV_FLOWTYPE_QVSDC = 0x21;
    public static final int EMV_FLOWTYPE_WAVE2 = 0x22;
    public static final int EMV_FLOWTYPE_M_CHIP = 0x31;
    public static final int EMV_FLOWTYPE_M_STRIPE = 0x32;

    public static final int EMV_SERVETYPE_GOOD = 0;						// 商品 POS 交易
    public static final int EMV_SERVETYPE_SERVICE = 1;				// 服务 POS 交易
    public static final int EMV_SERVETYPE_CASH = 2;						// 现金 POS 交易
    public static final int EMV_SERVETYPE_CASHBACK = 3;				// 改进型现金交易(Cashback)

    public static final int EMV_CVMFLAG_NOCVM = 0x00;				// 无CVM
    public static final int EMV_CVMFLAG_OFFLINEPIN = 0x01;			// 脱机PIN
    public static final int EMV_CVMFLAG_ONLINEPIN = 0x02;			// 联机PIN
    public static final int EMV_CVMFLAG_SIGNATURE = 0x03;			// 签名(纸张),下发到外围应用处理
    public static final int EMV_CVMFLAG_OLPIN_SIGN = 0x04;			// 联机PIN+签名
    public static final int EMV_CVMFLAG_CDV = 0x05;					// ExpressPay2.0的CDV
    public static final int EMV_CVMFLAG_CCV = 0x06;					// AE EP2.0的CCV
    public static final int	EMV_CVMFLAG_CERTIFICATE = 0x11;			// 证件号码

    public static final int EMV_ACTION_AAC = 0x00;					// 接受拒绝，指定脱机被拒绝
    public static final int EMV_ACTION_TC = 0x01;					// 接受批准，指定脱机被批准
    public static final int EMV_ACTION_ARQC = 0x02;					// 需要联机

    /**
     * Option codes that manageAID and manageRecCert write ahead of the data. clearAID pairs CLEAR
     * with a null AID array.
     */
    public static final int EMV_FLAG_ADD  = 0x01;
    public static final int EMV_FLAG_DELETE = 0x02;
    public static final int EMV_FLAG_CLEAR  = 0x03;

    public static final int EMV_LEN_MAX_AID = 16;

    public static final int EMV_MSGID_AMOUNT = 0x01;						// 请输入交易金额
    public static final int EMV_MSGID_BALANCE = 0x02;						// 请输入卡上余额
    public static final int EMV_MSGID_PROCESSING = 0x03;					// 联机处理中
    public static final int EMV_MSGID_PROCESS_ERROR = 0x04;					// 处理错误
    public static final int EMV_MSGID_INSERT_CARD = 0x05;					// 请插入IC卡
    public static final int EMV_MSGID_SHOW_CARD = 0x06;						// 请出示银联标志IC/闪付卡
    public static final int EMV_MSGID_APPSELECT = 0x07;						// 卡片有多个应用，请重新选择卡应用
    public static final int EMV_MSGID_APPSEL_AGAIN = 0x08;					// 请再次选择卡应用
    public static final int EMV_MSGID_READCARD_OK = 0x09;					// 正在读取卡片信息，请稍后
    public static final int EMV_MSGID_TRY_AGAIN = 0x0A;						// 请再次刷卡
    public static final int EMV_MSGID_APPROVED = 0x0B;						// 交易成功
    public static final int EMV_MSGID_APPROVED_SIGN = 0x0C;					// 交易成功 - 请签名
    public static final int EMV_MSGID_DECLINED = 0x0D;						// 交易失败
    public static final int EMV_MSGID_OTHER_CARD = 0x0E;					// 请出示非接交易卡
    public static final int EMV_MSGID_SEE_PHONE = 0x0F;						// 请查看手机确认
    public static final int EMV_MSGID_NOCARD = 0x10;						// 请换卡

    // EMV 结果代码定义
    public static final int EMV_RESULT_NORMAL = 0x0000;					// EMV 返回 CPU 流程正常



    /**
     * 内核忙
     */
    public static final int EMV_RESULT_BUSY			= 0xEE01;

    /**
     * App not supported by the terminal
     * 初始化设置接口所设置的 AID 与库中以前存在的 AID 都不匹配，从而导致候选列表为空。
     */
    public static final int EMV_RESULT_NOAPP		= 0xEE02;


    /**
     * 不能找到相应的 CA 公钥
     */
    public static final int EMV_RESULT_NOPUBKEY		= 0xEE03;

    /**
     * 卡数据已过期
     */
    public static final int EMV_RESULT_EXPIRY		= 0xEE04;

    /**
     * 闪卡错误
     */
    public static final int EMV_RESULT_FLASHCARD	= 0xEE06;

    /**
     * 终止 EMV流程，并 EMV关闭
     * 内核返回此错误，则不能再进行 EMV 交易，只能关闭 EMV。
     */
    public static final int EMV_RESULT_STOP			= 0xEE07;

    /**
     * IC读卡器错误
     */
    public static final int EMV_RESULT_REPOWERICC	= 0xEE08;


    //EMV to send APDU
    public static final int EMV_INS_SET_TORN	= 0xA1;// Set torn data
    public static final int EMV_INS_DISPLAY	= 0xA2;// display data
    public static final int EMV_INS_TLVDATA	= 0xA3;//sent TLV data
    public static final int EMV_INS_DBLOG		= 0xDB;//sent db log
    public static final int EMV_INS_GET_TORN	= 0xB1;//get torn data
    //EMV消息队列IND方式
    private static final int REQ_INITIAL = 1;
    private static final int REQ_SETPARAMBASE = 2;
    private static final int REQ_SETPARAMPBOC = 3;
    private static final int REQ_SETPARAMVISA = 4;
    private static final int REQ_MANAGEAID = 5;
    private static final int REQ_UPDATECAINDEXLIST = 6;
    private static final int REQ_SETCAPUBKEY = 7;
    private static final int REQ_SETCAPUBKEY_SM = 8;
    private static final int REQ_MANAGERECCERT = 9;
    private static final int REQ_MANAGEDOL = 10;
    /**
     * Request code shared by start(StartEmvParameter), the next(StepResult) and next(byte[])
     * overloads, and abort. REQ_SIGNALINTLV plays the same role after start(TLVList), and
     * signinReq holds whichever one is active.
     */
    private static final int REQ_SIGNALIN = 11;//NEXT AS BELOW SIGNALIN MODE
    private static final int REQ_GETTRANSDATA = 12;
    private static final int REQ_GETBALANCE = 13;
    private static final int REQ_GETDATAAPDU = 14;
    private static final int REQ_GETICCLOG = 15;
    private static final int REQ_GETECCLOG = 16;
    private static final int REQ_KERNELVERSION = 17;
    private static final int REQ_SETTLV = 18;
    private static final int REQ_SETTLVLIST = 19;
    private static final int REQ_GETTLV = 20;
    private static final int REQ_GETLOG = 21;
    private static final int REQ_SETCARDDRIVER = 22;
    private static final int REQ_SETVERIFYOFFLINEPINRESULT = 23;
    private static final int REQ_SIGNALINTLV = 24;//NEXT AS BELOW TLV MODE

    /**
     * Card type codes written by sendSignal on activation and by next(CpuCardDriver). sendSignal
     * writes -1 with an empty name when the driver is neither an InsertDriver nor an RFDriver.
     */
    private static final int CARD_TYPE_INSERT = 0;
    private static final int CARD_TYPE_RF =1;

    /**
     * @deprecated
     */
    @Deprecated
    public static final int LOG_LEVEL_NORMAL = 1;
    /**
     * Same value as the deprecated LOG_LEVEL_NORMAL, just as LOG_LEVEL_REALTIME matches
     * LOG_LEVEL_DETAIL, so the old and new names select the same level.
     */
    public static final int LOG_LEVEL_AFTERTRANS =1;
    /**
     * @deprecated
     */
    @Deprecated
    public static final int LOG_LEVEL_DETAIL = 2;
    public static final int LOG_LEVEL_REALTIME = 2;

    public static final int LOG_LEVEL_CLOSE = 3;
    /**
     * Level used until setLogLevel is called; it equals LOG_LEVEL_AFTERTRANS.
     */
    private static final int LOG_LEVEL_DEFAULT =1;
    /**
     * Holds -1 until a start call, then REQ_SIGNALIN or REQ_SIGNALINTLV. This value fixes the
     * request code for later signals and which next method is accepted. Neither abort nor an
     * end-process event resets it.
     */
    private int signinReq =-1;
    /**
     * Card driver reported to the kernel on activation. next(CpuCardDriver) replaces it, so later
     * activation signals report the new device.
     */
    private CpuCardDriver<?> driver;
    private Context context;
    private ProcessListener listener;
    /**
     * Receives the kernel events that ProcessListener decodes.
     */
    private EMVL2ProcessHandler handler;
    //日志开关
    private static int logLevel =LOG_LEVEL_DEFAULT;

    /**
     * Stores the collaborators, then sends REQ_INITIAL with the current static log level, so
     * setLogLevel affects only instances built after it. The listener built here calls
     * setRunOnIPCThread rather than taking a dispatch handler, and the result code of initial() is
     * discarded.
     */
    public EMVL2Process(Context context,CpuCardDriver<?> driver, EMVL2ProcessHandler handler) {
        this.driver = driver;
        this.context = context;
        this.handler = handler;
        this.listener = new ProcessListener();

        initial();
    }

    /**
     * Same as the other constructor, except that the ProcessListener passes the PausableHandler to
     * its RemoteListener superclass instead of calling setRunOnIPCThread.
     */
    public EMVL2Process(Context context,CpuCardDriver<?> driver, EMVL2ProcessHandler handler, PausableHandler dispatchHandler) {
        this.driver = driver;
        this.context = context;
        this.handler = handler;
        this.listener = new ProcessListener(dispatchHandler);

        initial();

    }



    /**
     * 发送信号
     * @param actOrReq
     * @param answerCode
     * @param param 此参数可以为null
     * @return
     */
    private int sendSignal(final int actOrReq,final int answerCode,final byte[] param){
        // The request layout is the answer code, then the card type and GBK-encoded device name
        // for ACT only, then param when it is not null. A NEXT or STOP with a null param therefore
        // carries just the answer code.
        return new RequestExecutor(){


            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(answerCode);
                if(answerCode == EMV_SIGNAL_ACT){//kernel active
                    int cardType = -1;
                    String deviceName = "";
                    // Reads the driver field at send time, so after next(CpuCardDriver) the newer
                    // driver is the one reported.
                    if(driver instanceof InsertDriver){
                        cardType = CARD_TYPE_INSERT;
                        deviceName = ((InsertDriver)driver).getDeviceName();
                    }
                    else if(driver instanceof RFDriver){
                        cardType = CARD_TYPE_RF;
                        deviceName = ((RFDriver)driver).getDeviceName();
                    }
                    data.writeInt(cardType);
                    data.writeByteArray(StringUtil.getGBK(deviceName));
                }
                if(param!=null){
                    data.writeByteArray(param);
                }

            }


            // No reply data is read; the signal's only outcome is the int that execute returns.
            @Override
            public void handleResponseData(Parcel resp) {

            }

        }.execute(actOrReq);
    }



    /**
     * 设置log日志级别,需要在构造之前调用
     * @param logLevel
     */
    public static void setLogLevel(int logLevel) {
        // The field is static and shared by every instance. Only initial() reads it, during
        // construction.
        EMVL2Process.logLevel = logLevel;
    }

    /**
     * Sends the log level as the only payload of REQ_INITIAL; both constructors call this once, as
     * their last step.
     */
    private int initial(){
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(logLevel);

            }


            @Override
            public void handleResponseData(Parcel resp) {

            }

        }.execute(REQ_INITIAL);
    }

    /**
     * 设置内核基本参数
     * @param parameter
     * @return
     */
    public int setBaseParameter(final BaseParameter parameter){
        // Sends the parameter's toBinary bytes as one byte array. No reply data is read, so the
        // returned code is the only result.
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(parameter.toBinary());

            }


            @Override
            public void handleResponseData(Parcel resp) {

            }

        }.execute(REQ_SETPARAMBASE);
    }

    /**
     * 设置PBOC参数
     * @param parameter
     * @return
     */
    public int setPBOCParameter(final PBOCParameter parameter){
        // Same pattern as setBaseParameter, under REQ_SETPARAMPBOC.
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(parameter.toBinary());
            }


            @Override
            public void handleResponseData(Parcel resp) {

            }

        }.execute(REQ_SETPARAMPBOC);
    }


    /**
     * 设置VISA参数
     */
    public int setVISAParameter(final VISAParameter parameter){
        // Same pattern as setBaseParameter, under REQ_SETPARAMVISA.
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(parameter.toBinary());
            }


            @Override
            public void handleResponseData(Parcel resp) {

            }

        }.execute(REQ_SETPARAMVISA);
    }

    /**
     * Writes the option, the AID bytes and the partial flag, in that order. Each of addAID,
     * removeAID and clearAID fixes the option it passes.
     */
    private int manageAID(final int option,final byte data[],final int isPartial){
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel chunk) {
                chunk.writeInt(option);
                chunk.writeByteArray(data);
                chunk.writeInt(isPartial);
            }


            @Override
            public void handleResponseData(Parcel resp) {

            }

        }.execute(REQ_MANAGEAID);
    }

    /**
     * 增加AID
     * @param data
     * @param isPartial
     * @return
     */
    public int addAID(byte[] data,boolean isPartial){
        // true becomes 0x01 and false becomes 0x00. For example, addAID(aid, true) writes
        // EMV_FLAG_ADD (0x01), the aid bytes, then 0x01.
        return manageAID(EMV_FLAG_ADD, data,isPartial 
                ? 0x01 : 0x00);
    }

    /**
     * 移除AID
     * @param data
     * @return
     */
    public int removeAID(byte[] data){
        // Sends the DELETE option with partial flag 0.
        return manageAID(EMV_FLAG_DELETE,data,0);
    }

    /**
     * 清除AID
     * @return
     */
    public int clearAID(){
        // Sends CLEAR with a null array, which Parcel.writeByteArray encodes as a length of -1
        // with no bytes.
        return manageAID(EMV_FLAG_CLEAR,null,0);
    }

    /**
     * 更新索引列表
     * @param rid 非空
     * @param indexs
     * @return
     */
    public int updateCAIndexList(final byte[] rid, final int[] indexs){
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                // rid is written as given; each index is then narrowed to a single byte.
                data.writeByteArray(rid);
                byte[] b_indexs = new byte[indexs.length];

                // Only the low eight bits of each int survive the cast. Index 0x92 is sent as byte
                // 0x92 (read as -110 in Java), and 0x1F2 would also arrive as 0xF2.
                for (int i = 0; i < b_indexs.length; i++) {
                    b_indexs[i] = (byte)indexs[i];
                }

                data.writeByteArray(b_indexs);

            }


            @Override
            public void handleResponseData(Parcel respResult) {

            }

        }.execute(REQ_UPDATECAINDEXLIST);
    }

    /**
     * 设置CA公钥
     * @param key
     * @return
     */
    public int setCAPubKey(final CAPKey key){
        // Sends the key's toBinary bytes under REQ_SETCAPUBKEY; no reply data is read.
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(key.toBinary());
            }


            @Override
            public void handleResponseData(Parcel respResult) {

            }

        }.execute(REQ_SETCAPUBKEY);
    }

    /**
     * 设置SM公钥
     * @param key
     * @param group
     * @return
     */
    public int setSMCAPubKey(final SMCAPKey key,final GroupParameter group){
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                // The key bytes come first and GroupParameter.writeToParcel appends the group
                // fields after them, so the service has to read them in that order.
                data.writeByteArray(key.toBinary());
                group.writeToParcel(data);
            }


            @Override
            public void handleResponseData(Parcel respResult) {

            }

        }.execute(REQ_SETCAPUBKEY_SM);
    }


    /**
     * Writes the option and, only when data is not null, the certificate bytes. With null data the
     * request ends after the option.
     */
    private int manageRecCert(final int option,final RecCert data){
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel chunk) {
                chunk.writeInt(option);
                if(data!=null)
                    chunk.writeByteArray(data.toBinary());
            }


            @Override
            public void handleResponseData(Parcel resp) {

            }

        }.execute(REQ_MANAGERECCERT);
    }

    /**
     * 添加证书
     * @param data
     * @return
     */
    public int addRecCert(RecCert data){
        return manageRecCert(EMV_FLAG_ADD,data);
    }

    /**
     * 移除证书
     * @param data
     * @return
     */
    public int removeRecCert(RecCert data){
        return manageRecCert(EMV_FLAG_DELETE,data);
    }

    /**
     * 清除证书->data = null
     * @return
     */
    public int clearRecCert(){
        return manageRecCert(EMV_FLAG_DELETE,null);
    }

    /**
     * type selects the list (0x01 for DDOL, 0x02 for TDOL, going by the callers) and option
     * selects the direction (0x01 set, 0x02 get). The buffer's bytes are sent whenever the buffer
     * is non-null, even on a get, and any reply bytes replace its contents.
     */
    private int manageDOL(final int type,final int option,final BytesBuffer data){
        return  new RequestExecutor(){


            @Override
            public void makeRequestData(Parcel chunk) {
                chunk.writeInt(type);
                chunk.writeInt(option);
                if(data!=null)
                    chunk.writeByteArray(data.getData());
            }


            @Override
            public void handleResponseData(Parcel respResult) {
                // Replaces the buffer only when the reply still has unread bytes; otherwise the
                // caller's buffer keeps what it held.
                if(respResult.dataAvail() > 0){
                    data.setData(respResult.createByteArray());
                }
            }

        }.execute(REQ_MANAGEDOL);
    }

    /**
     * 获取TDOL
     * @param data
     * @return
     */
    public int getTDOL(BytesBuffer data){
        // A get (option 0x02) of type 0x02; the reply lands in data.
        return manageDOL(0x02,0x02,data);
    }

    /**
     * 设置TDOL
     * @param tdol
     * @return
     */
    public int setTDOL(byte[] tdol){
        // Wraps the array so that manageDOL can send it as a set (option 0x01) of type 0x02.
        BytesBuffer data = new BytesBuffer();
        data.setData(tdol);
        return manageDOL(0x02,0x01,data);
    }

    /**
     * 获取DDOL
     * @param data
     * @return
     */
    public int getDDOL(BytesBuffer data){
        // A get (option 0x02) of type 0x01; the reply lands in data.
        return manageDOL(0x01,0x02,data);
    }

    /**
     * 设置DDOL
     * @param ddol
     * @return
     */
    public int setDDOL(byte[] ddol){
        // Wraps the array so that manageDOL can send it as a set (option 0x01) of type 0x01.
        BytesBuffer data = new BytesBuffer();
        data.setData(ddol);
        return manageDOL(0x01,0x01,data);
    }


    /**
     * 获取卡上余额,此方法必必须在内核SELECT FINAL完成后调用，方可获取小于输入金额的卡真实余额
     * 也用于获取电子现金密文
     * @param balance
     * @return
     */
    public int getBalance(final BytesBuffer balance){
        // The buffer is checked before anything is sent. The request has no payload, and the
        // single reply array replaces the buffer's contents.
        if(balance == null)
            throw new IllegalArgumentException("balance buffer cannot be null!");
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {

            }


            @Override
            public void handleResponseData(Parcel resp) {
                balance.setData(resp.createByteArray());
            }

        }.execute(REQ_GETBALANCE);
    }

    /**
     * 专用接口，用于透传APDU给IC卡，并返回卡片的响应
     * @param apduInst
     * @param apduSlot
     * @param data
     * @return
     */
    public int getDataAPDU(final int apduInst,final int apduSlot,final BytesBuffer data){
        // The buffer is both the outgoing APDU data and the place where the card's response is
        // stored. It must therefore hold data before the call, and the reply overwrites it.
        if(data==null || data.getData()==null)
            throw new IllegalArgumentException("data buffer cannot be null!");
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(apduInst);
                request.writeInt(apduSlot);
                request.writeByteArray(data.getData());

            }


            @Override
            public void handleResponseData(Parcel resp) {
                data.setData(resp.createByteArray());
            }

        }.execute(REQ_GETDATAAPDU);
    }

    /**
     * 获取IC卡日志信息
     * @param aid 不能为null
     * @param list 不能为null
     * @return
     */
    public int getICCLog(final byte[] aid,final List<ICCLog> list){
        // Both arguments are checked before sending; only the aid bytes go out.
        if(aid==null || list==null)
            throw new IllegalArgumentException("aid or log list cannot be null!");
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(aid);
            }


            @Override
            public void handleResponseData(Parcel resp) {
                // getList, inherited from EmvRequestExecutor, decodes the reply into the caller's
                // list.
                getList(resp, ICCLog.class, list);
            }

        }.execute(REQ_GETICCLOG);
    }

    /**
     * 获取电子现金卡日志信息
     * @param aid 不能为null
     * @param list 不能为null
     * @return
     */
    public int getECCLog(final byte[] aid,final List<ECCLog> list){
        // Same checks and flow as getICCLog, decoding ECCLog entries under REQ_GETECCLOG.
        if(aid==null || list==null)
            throw new IllegalArgumentException("aid or log list cannot be null!");
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel request) {
                request.writeByteArray(aid);
            }


            @Override
            public void handleResponseData(Parcel resp) {
                getList(resp, ECCLog.class, list);
            }

        }.execute(REQ_GETECCLOG);
    }

    /**
     * 获取内核版本号
     * @param version
     * @return
     */
    public int getKernelVersion(final StringBuilder version){
        if(version == null)
            throw new IllegalArgumentException("version buffer cannot be null!");

        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel request) {
            }


            @Override
            public void handleResponseData(Parcel resp) {
                byte[] data = resp.createByteArray();
                // Clearing first means a reused StringBuilder holds only this version and does not
                // append to earlier text.
                version.setLength(0);
                version.append(StringUtil.fromGBK(data));
            }

        }.execute(REQ_KERNELVERSION);
    }



    /**
     * 获取内核log
     * @return
     */
    public String getKernelLog(){
        // The request's result code is not returned; the method yields only the text appended from
        // the reply.
        final StringBuilder log = new StringBuilder();
        new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
            }


            @Override
            public void handleResponseData(Parcel resp) {
                log.append(resp.readString());
            }

        }.execute(REQ_GETLOG);
        return log.toString();

    }

    /**
     * 获取交易相关数据
     * @param data
     * @return
     */
    public int getTransactionData(final TransactionData data){
        if(data==null)
            throw new IllegalArgumentException("data cannot be null!");
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel request) {
            }


            @Override
            public void handleResponseData(Parcel resp) {
                // The reply bytes are decoded into the caller's object in place.
                data.fromBinary(resp.createByteArray());
            }

        }.execute(REQ_GETTRANSDATA);
    }

    /**
     * Each setTLV variant turns its tag and value into byte arrays and passes them to setTLVInner.
     * This one takes both from the TLV object.
     */
    public int setTLV(int emvKernlId,final TLV tlv){
        return setTLVInner(emvKernlId,BytesUtil.hexString2Bytes(tlv.getTag()),tlv.getBytesValue());
    }

    public int setTLV(int emvKernlId,final String tag,final byte[] data){
        return setTLVInner(emvKernlId,BytesUtil.hexString2Bytes(tag),data);
    }

    /**
     * The value is encoded as GBK text bytes instead of being converted from hex.
     */
    public int setTLVWithGBKValue(int emvKernlId,final String tag,final String value){
        return setTLVInner(emvKernlId,BytesUtil.hexString2Bytes(tag),StringUtil.getGBK(value));
    }

    /**
     * Here the value string goes through hexString2Bytes just as the tag does, unlike in
     * setTLVWithGBKValue.
     */
    public int setTLV(int emvKernlId,final String tag,final String value){
        return setTLVInner(emvKernlId,BytesUtil.hexString2Bytes(tag),BytesUtil.hexString2Bytes(value));
    }



    /**
     * Both arrays are checked for null after conversion. The request is the kernel id, the tag
     * bytes and the value bytes, in that order.
     */
    private int setTLVInner(final int emvKernlId,final byte tag[],final byte[] value){
        if(tag==null || value==null)
            throw new IllegalArgumentException("parameters cannot be null!");
        return new RequestExecutor(){
            @Override
            public void makeRequestData(Parcel request) {
                request.writeInt(emvKernlId);
                request.writeByteArray(tag);
                request.writeByteArray(value);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                //do nothing here
            }

        }.execute(REQ_SETTLV);
    }

    /**
     * 获取TLV数据
     * @param tag
     * @param value
     * @return
     */
    public int getTLV(final String tag,final BytesBuffer value){
        // Only tag is checked; the reply bytes replace the contents of value.
        if(tag==null)
            throw new IllegalArgumentException("parameters cannot be null!");
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(BytesUtil.hexString2Bytes(tag));

            }

            @Override
            public void handleResponseData(Parcel resp) {
                value.setData(resp.createByteArray());

            }

        }.execute(REQ_GETTLV);
    }

    /**
     * 设置TLV列表
     * @param emvKernlId
     * @param tlvList
     * @return
     */
    public int setTLVList(int emvKernlId,final TLVList tlvList){
        // Both overloads reduce the list to bytes and delegate to setTLVList(int, byte[]).
        return setTLVList(emvKernlId,tlvList.toBinary());
    }

    /**
     * 设置TLV数据列表
     * @param emvKernlId
     * @param tlvList
     * @return
     */
    public int setTLVList(int emvKernlId,final String tlvList){
        return setTLVList(emvKernlId,BytesUtil.hexString2Bytes(tlvList));
    }



    /**
     * Sends the kernel id followed by the encoded list under REQ_SETTLVLIST; no reply data is
     * read.
     */
    public int setTLVList(final int emvKernlId,final byte[] tlvList){
        if(tlvList==null)
            throw new IllegalArgumentException("parameters cannot be null!");
        return new RequestExecutor(){
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(emvKernlId);
                data.writeByteArray(tlvList);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                //do nothing

            }

        }.execute(REQ_SETTLVLIST);
    }

    /**
     * 启动EMV流程,这里忽略选择卡驱动，默认为此handler构造时driver
     * @param param
     * @return
     */
    public int start(StartEmvParameter param){
        // The listener is registered before the activation signal goes out, so it is already in
        // place when the kernel begins raising events. signinReq then routes this run through the
        // classic next methods.
        MasterController.getInstance().installListener(listener);
        signinReq = REQ_SIGNALIN;
        // ACT adds the current driver's card type and device name ahead of the parameter bytes.
        return sendSignal(signinReq,EMV_SIGNAL_ACT,param.toBinary());
    }

    /**
     * 启动EMV流程,这里忽略选择卡驱动，默认为此handler构造时driver,FOR TLV MODE
     * @param parameter
     * @return
     */
    public int start(TLVList parameter) {
        // Same as the classic start, except that signinReq becomes REQ_SIGNALINTLV, so only
        // nextWithTLV may continue this run.
        MasterController.getInstance().installListener(listener);
        signinReq = REQ_SIGNALINTLV;
        return sendSignal(signinReq,EMV_SIGNAL_ACT,parameter.toBinary());
    }

    /**
     * 终止EMV内核流程
     * @return
     */
    public int abort(){
        // Unregisters first, so no further events reach the handler through this listener. It then
        // sends STOP on the active request code, falling back to REQ_SIGNALIN when no start has
        // happened.
        MasterController.getInstance().uninstallListener(listener);
        return sendSignal(signinReq==-1?REQ_SIGNALIN:signinReq, EMV_SIGNAL_STOP,null);
    }



    /**
     * 过渡带NEXT信号
     * @param driver
     * @return 0--->成功，非0失败
     */
    public int next(final CpuCardDriver<?> driver){
        // Stores the new driver so that later activation signals report it as well.
        this.driver = driver;
        return new RequestExecutor(){

            @Override
            public void makeRequestData(Parcel data) {
                String deviceName=null;
                int cardType = -1;
                if(driver instanceof InsertDriver){
                    cardType = CARD_TYPE_INSERT;
                    deviceName = ((InsertDriver)driver).getDeviceName();
                }
                else if(driver instanceof RFDriver){
                    cardType = CARD_TYPE_RF;
                    deviceName = ((RFDriver)driver).getDeviceName();
                }
                else{
                    // This throw happens inside makeRequestData, so it surfaces while execute
                    // builds the request, after the field has already been replaced.
                    throw new IllegalArgumentException("driver cannot regcognized!");
                }
                data.writeInt(cardType);
                data.writeByteArray(StringUtil.getGBK(deviceName));
                // Trailing flag: 1 in TLV mode and also before any start (signinReq is -1), 0 only
                // after start(StartEmvParameter).
                if(signinReq!=REQ_SIGNALIN){
                    data.writeInt(1);
                }
                else{
                    data.writeInt(0);
                }

            }

            @Override
            public void handleResponseData(Parcel respResult) {
                // do nothing here!

            }

        }.execute(REQ_SETCARDDRIVER);
    }

    /**
     * 通知进入内核流程下一步
     * @param stepResult
     * @return 0--->成功，非0失败
     */
    public int next(final StepResult stepResult){
        // After start(TLVList), or before any start, this throws IllegalAccessError instead of
        // sending.
        if(signinReq!=REQ_SIGNALIN)
            throw new IllegalAccessError("doesn't match the start mode!");
        // Both branches end up using REQ_SIGNALIN, because the guard makes signinReq equal to it.
        // A null step result sends NEXT with no payload.
        return stepResult == null ? sendSignal(signinReq,EMV_SIGNAL_NEXT,null) : sendSignal(REQ_SIGNALIN,EMV_SIGNAL_NEXT, stepResult.toBinary());
    }


    /**
     * 通知进入内核流程下一步
     * @param data
     * @return 0--->成功，非0失败
     */
    public int next(final byte[] data){
        if(signinReq!=REQ_SIGNALIN)
            throw new IllegalAccessError("doesn't match the start mode!");
        // A null array sends NEXT alone; otherwise the bytes follow the answer code.
        return data == null ? sendSignal(signinReq,EMV_SIGNAL_NEXT,null) : sendSignal(REQ_SIGNALIN,EMV_SIGNAL_NEXT,data);
    }


    /**
     * FOR TLV MODE CONTINUE TO  SEND NEXT SIGNAL
     * @param stepResult
     * @return
     */
    public int nextWithTLV(final TLVList stepResult){
        // A null list is passed on as a null array, which gives a bare NEXT.
        return nextWithTLV(stepResult == null ? null : stepResult.toBinary());
    }


    /**
     * NEXT FOR TLV MODE
     * @param data
     * @return
     */
    public int nextWithTLV(final byte[] data){
        // Accepted only after start(TLVList); in any other state, including before any start, this
        // throws IllegalAccessError.
        if(signinReq!=REQ_SIGNALINTLV)
            throw new IllegalAccessError("doesn't match the start mode!");
        return data == null ? sendSignal(signinReq,EMV_SIGNAL_NEXT,null) : sendSignal(REQ_SIGNALINTLV,EMV_SIGNAL_NEXT,data);
    }


    /**
     * 设置离线密码校验结果
     * @param result
     */
    void setVerifyOfflinePinResult(final VerifyOfflinePinResult result){
        // Sends the handler-filled result back under REQ_SETVERIFYOFFLINEPINRESULT. The listener
        // calls this straight after the handler's onVerifyOfflinePin returns, and the result code
        // is dropped.
        new RequestExecutor(){
            @Override
            public void makeRequestData(Parcel data) {
                result.writeToParcel(data);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                //do nothing here
            }

        }.execute(REQ_SETVERIFYOFFLINEPINRESULT);
    }

    /**
     * Supplies the bytes carried as the payload of a classic-mode NEXT signal.
     */
    public interface StepResult{
        byte[] toBinary();
    }


    /**
     * While installed, it reads each event code first, then decodes the rest of the Parcel in the
     * order the service wrote it, before calling the matching handler method.
     */
    private class ProcessListener extends RemoteListener{
        private static final int EV_WAITCARD = 0x01;					// 等待卡片的到来消息，其中参数 1 指示现在是否可以显示数据动画(快速释放事件)
        private static final int EV_APP_SELECTION = 0x02;			// 候选应用列表选择事件(会多次触发)
        private static final int EV_FINAL_SLT = 0x03;				// 应用最终选择 指示现在是否可以显示数据动画(快速释放事件)
        private static final int EV_READ_RECORD = 0x04;				// 记录读取事件(会多次触发)
        private static final int EV_CARD_HOLDER_VERIFY = 0x05;		// 持卡人验证结果判断(会多次触发)
        private static final int EV_ONLINE_PROCESS = 0x06;			// 联机处理事件
        private static final int EV_END_PROCESS = 0x08;				   // 结束处理事件
        /**
         * Both events carry a type int followed by a byte array, which are passed to onSendOut and
         * onObtain unchanged.
         */
        private static final int EV_SEND_OUT = 0x09;
        private static final int EV_OBTAIN = 0x0A;

        /**
         * Answered synchronously: the handler fills a VerifyOfflinePinResult, which is then sent
         * back to the kernel.
         */
        private static final int EV_VERIFY_OFFLINE_PIN =0x0B;

        public ProcessListener(){
            super();
            this.setRunOnIPCThread();
        }

        public ProcessListener(PausableHandler dispatchHandler) {
            super(dispatchHandler);
        }


        @Override
        public int getEventId() {
            return 1538;
        }

        @Override
        protected void onListened(Parcel data) {
            // The first int selects the event. A code with no matching case is logged and
            // otherwise ignored.
            int ev = data.readInt();
            Log.d("EPT","-------------------emv proc listen ---------------"+ev);
            switch(ev){
                case EV_ONLINE_PROCESS:
                    onOnlineProcess(data);
                    break;
                case EV_END_PROCESS:
                    onEndProcess(data);
                    break;
                case EV_APP_SELECTION:
                    onAppSelection(data);
                    break;
                case EV_FINAL_SLT:
                    onFinalSelect(data);
                    break;
                case EV_READ_RECORD:
                    onReadRecord(data);
                    break;
                case EV_WAITCARD:
                    onWaitCard(data);
                    break;

                case EV_CARD_HOLDER_VERIFY:
                    onCardHolderVerify(data);
                    break;
                case EV_SEND_OUT:
                    onSendOut(data);
                    break;
                case EV_OBTAIN:
                    onObtain(data);
                    break;

                case EV_VERIFY_OFFLINE_PIN:
                    Log.d("EPT","-------------------EV_VERIFY_OFFLINE_PIN ---------------"+ev);
                    onVerifyOfflinePin(data);
                    break;


            }

        }

        private void onEndProcess(Parcel data){
            // Unregisters before calling the handler, so a start issued from inside onEndProcess
            // installs the listener again and keeps it. The return code is read before the
            // transaction data, matching the Parcel order.
            MasterController.getInstance().uninstallListener(this);
            handler.onEndProcess(data.readInt(), load(data, new TransactionData()));
        }

        private void onOnlineProcess(Parcel data){
            // load returns null when the service sends an empty array, so this and the other
            // load-based callbacks can hand the handler null data.
            handler.onOnlineProcess(load(data,new TransactionData()));
        }
        private void onCardHolderVerify(Parcel data){
            handler.onCardHolderVerify(load(data,new CVMData()));
        }
        private void onReadRecord(Parcel data){
            handler.onReadRecord(load(data,new RecordData()));
        }

        private void onFinalSelect(Parcel data){
            handler.onFinalSelect(load(data,new FinalSelectData()));
        }

        private void onAppSelection(Parcel data){
            // Reads, in order, a flag (non-zero means true), the candidate list through getList,
            // and the raw AID bytes. Java evaluates the arguments left to right, which keeps these
            // reads in the Parcel's order.
            handler.onAppSelection(data.readInt()!=0, RequestExecutor.getList(data, CandidateAIDInfo.class), data.createByteArray());

        }
        private void onWaitCard(Parcel data){
            // The single int is passed through as the slot index.
            handler.onWaitCard(data.readInt());
        }
        private void onSendOut(Parcel data) {
            handler.onSendOut(data.readInt(), data.createByteArray());
        }

        private void onObtain(Parcel data) {
            handler.onObtain(data.readInt(), data.createByteArray());
        }


        private void onVerifyOfflinePin(Parcel data){
            Log.d("EPT","-------------------onVerifyOfflinePin startx ---------------"+handler);
            VerifyOfflinePinResult result = new VerifyOfflinePinResult();
            // Reads the PIN flag, the remainCount bytes and the CA key in that order.
            int pinFlag = data.readInt();
            byte[] remainCount = data.createByteArray();
            CAPKey capkey = load(data,new CAPKey());
            Log.d("EPT","-------------------onVerifyOfflinePin end1 ---------------"+handler);

            // An empty remainCount array becomes null, and an empty key block becomes null through
            // load. The handler has to fill result before returning, because it is sent to the
            // kernel right afterwards.
            handler.onVerifyOfflinePin(pinFlag, remainCount.length == 0 ? null : remainCount, capkey, result);

            Log.d("EPT","-------------------onVerifyOfflinePin endx ---------------"+handler);

            setVerifyOfflinePinResult(result);

            Log.d("EPT","-------------------onVerifyOfflinePin end2 ---------------");

        }



        @Override
        public void onCrash() {
            // Forwards a service crash to the overridable onServiceCrash hook.
            onServiceCrash();
        }

        /**
         * Reads one byte array. An empty array yields null; otherwise the given object is filled
         * in place and returned.
         */
        private <T extends BinaryData> T load(Parcel data,T binaryData){
            byte[] dt = data.createByteArray();
            if(dt.length == 0){
                return null;
            }
            binaryData.fromBinary(dt);
            return binaryData;
        }

    }

    /**
     * 内核服务进程崩溃
     */
    protected void onServiceCrash(){ }





    /**
     * Base for every request in this class, each passing the same constant 0xFF0003 to
     * EmvRequestExecutor. Because it is an inner class, the anonymous subclasses can read driver
     * and signinReq.
     */
    abstract class RequestExecutor extends EmvRequestExecutor{
    	public RequestExecutor() {
            super(0xFF0003);
        }
    }


    /**
     * Callbacks that ProcessListener makes as it decodes kernel events. Data arguments built with
     * load can be null when the kernel sent an empty block.
     */
    public interface EMVL2ProcessHandler{
        /**
         * 等待卡的到来
         * @param slotIndex
         */
        void onWaitCard(int slotIndex);

        /**
         * 可选应用回调
         * @param isEmvOnly
         * @param canAIDList
         * @param aidList
         */
        void onAppSelection(boolean isEmvOnly, List<CandidateAIDInfo> canAIDList, byte[] aidList);

        /**
         * 最终选择回调(一般无需TO DO)
         * @param finalSelectData
         */
        void onFinalSelect(FinalSelectData finalSelectData);


        /**
         * 读记录回调
         * @param data
         */
        void onReadRecord(RecordData data);

        /**
         * 持卡人验证回调
         * @param data
         */
        void onCardHolderVerify(CVMData data);

        /**
         * 联机流程回调
         * @param data
         */
        void onOnlineProcess(TransactionData data);


        /**
         * 显示消息回调
         * @param message
         */
        void onDisplayMessage(DisplayMessage message);


        /**
         * 终止流程回调
         * @param retCode
         * @param data
         */
        void onEndProcess(int retCode, TransactionData data);

        /**
         * 此接口将交易信息发送给卡片
         * @param type
         * @param buffer
         */
        void onSendOut(int type, byte[] buffer);

        /**
         * 此接口请求获取上轮交易的部分 TLV 数据
         * @param type
         * @param buffer
         */
        void onObtain(int type, byte[] buffer);


        /**
         * result must be filled before this method returns, because the listener sends it to the
         * kernel immediately; remainCount and capkey may be null.
         */
        void onVerifyOfflinePin(int pinFlag, byte[] remainCount, CAPKey capkey, VerifyOfflinePinResult result);
    }
}
