/*
 * Client-side wrapper for an EMV level-2 kernel that sits behind MasterController. Each public
 * method packs its arguments into an Android Parcel, sends one request, and reads the reply into
 * holder objects the caller passes in. Every call goes through the inner EmvRequestExecuter:
 * execute writes a sub-command code, lets an anonymous subclass add the arguments, sends the
 * request under one shared request code, reads a leading status int, and then lets the subclass
 * read the rest. The contactless QPBOC flow works differently: startQPBOC installs a
 * QPBOCProcessListener before it sends a QPBOCData, and outcomes arrive later as listener events
 * that remove the listener and call abstract callbacks. ByteSymbol and its two subclasses decode
 * the single flag byte returned by terminal risk management and processing restrictions.
 */
package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.emv.data.AIDInfo;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.CertificateInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * EMVL2类;
 * 
 * @ 文件名称:EMVL2.java
 */
public class EMVL2 {

    //-----------------------------------------------------------------------
    // GERNERIC ERROR CODE
    /** 成功. */
    public static final int ERROR_NONE = 0x0;
    /** 失败，不能执行. */
    public static final int ERROR_FAILED = 0x8f;
    /** 不支持或禁止. */
    public static final int ERROR_PARAM = 0x8b;

    //-----------------------------------------------------------------------
    // PRE-CARDHOLDER VALIDATION
    /**持卡人验证方法：联机密码。*/
    public static final int CVM_ONLINE_PIN = 1;
    /**持卡人验证方法：脱机密码。*/
    public static final int CVM_OFFLINE_PIN = 2;
    /** 持卡人验证方法：持卡人证书验证。*/
    public static final int CVM_PBOC_CERT = 5;

    //-----------------------------------------------------------------------
    // ACTION ANALYSIS
    /** 脱机接受。 */
    public static final int AARESULT_TC = 0x00;
    /** 应用拒绝*/
    public static final int AARESULT_AAC = 0x01;
    /** 联机请求。*/
    public static final int AARESULT_ARQC = 0x02;
    /** 发卡行认证。*/
    public static final int AARESULT_AAR = 0x03;
    /** 强制拒绝。*/
    public static final int AARESULT_ARQC_TO_AAC = 0x04;

    //---------------------------------------------------------------------------
    // TRANSACTION SUBSTATE
    /** 应用选择 FCI 格式错误.*/
    public static final int ERROR_FCI_FMT = 0x30;
    /** IC卡读TAG错误。 */
    public static final int ERROR_TAG = 0x32;
    /** 读卡中返回的外部认证数据过多。*/
    public static final int ERROR_NUM_EXCEED = 0x33;
    /** 数据为空。*/
    public static final int ERROR_NOVALUE = 0x34;
    /** 数据不存在。*/
    public static final int ERROR_NOSUCHDATA = 0x35;
    /** 数据长度超限。*/
    public static final int ERROR_TAGLEN = 0x36;
    /** 终端应用和 IC 卡应用不匹配。*/
    public static final int ERROR_NOLIST = 0x40;
    /** 不允许部分选择或部分选择没有回送 0x90 或者 0x61 错误。*/
    public static final int ERROR_PART_SLT_FLG = 0x42;
    /** 卡片锁定。*/
    public static final int ERROR_CARD_BLOCKED = 0x43;
    /** 应用锁定。*/
    public static final int ERROR_APP_BLOCKED = 0x44;
    /** 银行卡应用数据读取失败。*/
    public static final int ERROR_READ_AD = 0x45;
    /** 字数不同。*/
    public static final int ERROR_SWDIFF = 0xe7;
    /** 不应执行GET CHALLENGE。*/
    public static final int ERROR_SW6985 = 0x46;
    /** 数据填充错误。 */
    public static final int ERROR_PADDING = 0x47;
    /** BER-TLV 格式不正确。 */
    public static final int ERROR_TLV_FMT = 0x48;
    /** GPO失败。 */
    public static final int ERROR_GPO_SW = 0x49;
    /** 扫描结束时，最后的缓冲数据未读取。 */
    public static final int ERROR_READ_LAST = 0x71;
    /** 获取数据时出错。 */
    public static final int ERROR_DATA_MISSING = 0x4a;
    /** 无法获取公钥。 */
    public static final int ERROR_GET_CAPK = 0x4b;
    /** 发卡行公钥验证失败。 */
    public static final int ERROR_ISSPK_REC = 0x4c;
    /** IC卡公钥验证失败 。 */
    public static final int ERROR_ICCPK_SSD_REC = 0x4d;
    /** DDA验证失败。 */
    public static final int ERROR_INTERAUTH = 0x4e;
    /**失败的数据类型 。*/
    public static final int ERROR_GET_SDD = 0x4f;
    /** 静态数据恢复失败。*/
    public static final int ERROR_SDD_REC = 0x50;
    /** 数据不一致。*/
    public static final int ERROR_CID_INCONSISTENT = 0x51;
    /** 特殊处理。 */
    public static final int ERROR_SPECIAL_PROC = 0x52;

    /**
     * These three codes carry on the same numbering as the substate codes above, directly after
     * ERROR_SPECIAL_PROC (0x52), so a kernel return of 0x53 to 0x55 matches one of them.
     */
    public static final int AARESULT_PIN_TRYAGAIN = 0x53;
    public static final int AARESULT_PIN_CHALLENGEERR = 0x54;
    public static final int AARESULT_PIN_VERIFYERR = 0x55;
    /** 检查应用选择时是否可以执行 EC 请求。*/
    public static final int ERROR_MUST_USE_AIDLST = 0x74;
    /** 国际卡判定成功。***/
    public static final int ERROR_INTERNATION_CARD = 0xd1;
    /** 国际卡判定DDA失败。 （读轨二后的停留报错）*/
    public static final int ERROR_DDAVER = 0xd2;
    /**等待延迟。*/
    public static final int ERROR_DELAY = 0xd3;
    /** 接触式交易超时。 */
    public static final int ERROR_CARDTIMEOUT = 0xd4;
    /** 国际卡不支持降级。*/
    public static final int ERROR_USCARD = 0xd5;
    /** 数据已存在。*/
    public static final int ERROR_DATA_DUP = 0xe7;


    //---------------------------------------------------------------------------
    //MAXIMUMS
    /** 公钥最大长度 */
    public static final int MAX_MODULUS_LEN = 248;
    /** 发卡方脚本结果数据最大值。*/
    public static final int ISS_SCRPT_RSLT_MAX = 60;
    /** CA公钥最大个数。 */
    public static final int MAX_PKFILE_NUM = 18;
    /** 证书撤销列表最大个数。 */
    public static final int MAX_CERT_FILE = 100;
    /** 支持的最大AID表个数。*/
    public static final int AID_LIST_MAX_NUM = 128;
    /** 最大候选个数 。*/
    public static final int CAND_LIST_MAX_NUM = 16;
    //---------------------------------------------------------------------------
    //QPBOC
    /** 联机批准。*/
    public static final int QPBOC_TC = 97;
    /** 拒绝。 */
    public static final int QPBOC_AAC = 96;
    /** 联机请求。 */
    public static final int QPBOC_ARQC = 98;
    /** QPBOC联机接触降级 。*/
    public static final int QPBOC_CONT = 99;
    /** Mag Mode。 ***/
    public static final int MSD_READ = 101;
    /** Mag Mode （未读到卡）。 */
    public static final int MSD_NOREAD = 102;
    /** qPBOC 离线。 */
    public static final int WAVE2_OFFLINE = 103;
    /**qPBOC 在线 。*/
    public static final int WAVE2_ONLINE = 104;
    /**需要进行重新选择。*/
    public static final int ERROR_DATE_OUT = 0xee;

    // qPBOC  AARESULT_AAC，AARESULT_ARQC被修改为如下
    /**qPBOCAAC 。 */
    public static final int AARESULT_AAC_FILL = 0x21;
    /**qPBOCARQC 。*/
    public static final int AARESULT_ARQC_FILL = 0x22;

    /**交易取消。*/
    public static final int KERNOPT_TRAN_RESTORE  = 0x01;
    /** PINBypass控制。 */
    public static final int KERNOPT_PIN_BYPASS    = 0x02;
    /** 自动小额交易 。*/
    public static final int KERNOPT_AUTO_QPASS    = 0x07;
    /**检查公钥KeyIndex */
    public static final int KERNOPT_CHK_KEYIDX    = 0x04;


    /**
     * Every request this class sends to MasterController uses this one code. The operation to run
     * is told apart by the EMVL2_* sub-command that execute writes as the first int of the request
     * parcel.
     */
    private static final int REQUEST_CODE = 0x00FF0002;


    /**
     * Sub-command codes. EmvRequestExecuter.execute writes the chosen code as the first int of the
     * request parcel, ahead of the arguments that makeRequestData adds. Each public method below
     * passes exactly one of these codes.
     */
    private static final int EMVL2_INIT_TERM_FIX_DATA = 0x00000001;
    private static final int EMVL2_INIT_CARD_APP_INFO = 0x00000002;
    private static final int EMVL2_START_APP_SELECTION = 0x00000003;
    private static final int EMVL2_SET_ACCOUNT_TYPE = 0x00000004;
    private static final int EMVL2_START_APPLICATION = 0x00000005;
    private static final int EMVL2_READ_APP_DATA = 0x00000006;
    private static final int EMVL2_transaction_data_AUTH = 0x00000007;
    private static final int EMVL2_TERMINAL_RISK_MANAGE = 0x00000008;
    private static final int EMVL2_PROCESS_RESTRICT = 0x00000009;
    private static final int EMVL2_ACTION_ANALYSIS = 0x0000000a;
    private static final int EMVL2_ONLINE_DATA_PROCESS = 0x0000000b;
    private static final int EMVL2_SET_MCK_CONFIG = 0x0000000c;
    private static final int EMVL2_SET_DATA = 0x0000000d;
    private static final int EMVL2_GET_DATA = 0x0000000e;
    private static final int EMVL2_APP_DATA = 0x0000000f;
    private static final int EMVL2_SET_RAND_SELECTION_DATA = 0x00000011;
    private static final int EMVL2_SET_CERT_SN = 0x00000012;
    private static final int EMVL2_DEL_ALL_CA_PKEY_CERT_SN = 0x00000013;
    private static final int EMVL2_DEL_CA_PKEY = 0x00000014;
    private static final int EMVL2_DEL_ALL_TERMINAL_AID_LIST = 0x00000015;

    private static final int EMVL2_DEL_AID = 0x00000016;
    private static final int EMVL2_SET_TERM_AID_LIST = 0x00000017;
    private static final int EMVL2_SET_AID_LIST_ITEM = 0x00000018;
    private static final int EMVL2_GET_AID_LIST_AID_NUM = 0x00000019;
    private static final int EMVL2_GET_ALL_AID_INFO = 0x0000001a;
    private static final int EMVL2_DEL_ALL_CA_PKEY = 0x0000001b;
    private static final int EMVL2_GET_AID_BY_NO = 0x0000001c;

    private static final int EMVL2_DEL_CA_PKEY_BY_RID_INDEX = 0x0000001d;
    private static final int EMVL2_SET_CA_PKEY = 0x0000001e;
    private static final int EMVL2_CHANGE_CA_PKEY_EXPDATE = 0x0000001f;
    private static final int EMVL2_GET_CA_PKEY_NUM = 0x00000020;
    private static final int EMVL2_GET_CA_PKEY_BY_RID_INDEX = 0x00000021;
    private static final int EMVL2_GET_CA_PKEY_INFO = 0x00000022;
    private static final int EMVL2_GET_CA_PKEY_INFO_BY_NO = 0x00000023;
    private static final int EMVL2_GET_EMV_DEVICE_SN = 0x00000024;
    private static final int EMVL2_SET_DEBUG_SHOW = 0x00000025;
    private static final int EMVL2_SET_KERN_KIND = 0x00000026;
    private static final int EMVL2_GET_RAND_NUM = 0x00000027;

    // EMV扩展接口
    private static final int EMVL2_GET_TRANS_DATA = 0x00000028;
    /**
     * EMV extension operations take the next free values after EMVL2_GET_TRANS_DATA (0x28),
     * running from 0x29 up to 0x39 further down.
     */
    private static final int EMVL2_GET_EC_BALANCE = 0x00000029;
    private static final int EMVL2_CARD_HOLDER_VALIDATE = 0x0000002a;
    private static final int EMVL2_FINAL_SELECT = 0x0000002b;
    private static final int EMVL2_GET_PROC_OPTION = 0x0000002c;
    private static final int EMVL2_GET_DATA_FROM_CARD = 0x0000002d;
    private static final int EMVL2_GET_VISA_EMV_TAG = 0x0000002e;
    private static final int EMVL2_GET_CVR = 0x0000002f;
    private static final int EMVL2_GET_VALUE_FROM_TLV = 0x00000030;
    private static final int EMVL2_SET_KERNEL_OPTION = 0x00000031;
    private static final int EMVL2_GET_KERNEL_VERSION = 0x00000032;
    private static final int EMVL2_GET_KERNEL_LOG = 0x00000033;

    private static final int EMVL2_CARD_LOG_APP_SELECT = 0x00000034;
    private static final int EMVL2_GET_CARD_LOG_FORMAT = 0x00000035;
    private static final int EMVL2_GET_CARD_RECORD = 0x00000036;
    private static final int EMVL2_SET_QPASS_SAVE_NUM = 0x00000037;
    private static final int EMVL2_SET_QPASS_SAVE_TIME = 0x00000038;
    private static final int EMVL2_GET_QPASS_FILE_REC = 0x00000039;


    /**
     * The QPBOC transaction commands sit above this offset, so EMVL2_TXN_QPBOC is 0xff01 and
     * EMVL2_TXN_QPBOC_ABORT is 0xff02. This keeps them apart from the low sub-command range used
     * by the synchronous calls.
     */
    private static final int EMVL2_TXN_OFFSET = 0x0000ff00;
    private static final int EMVL2_TXN_QPBOC = EMVL2_TXN_OFFSET + 1;

    private static final int EMVL2_TXN_QPBOC_ABORT = EMVL2_TXN_OFFSET + 2;


    /**
     * Eager singleton, created when the class loads. The class keeps no per-call instance state:
     * every method builds a new executer, so calls do not leave data behind for later calls.
     */
    private static EMVL2 instance = new EMVL2();

    /** QPBOC交易类型：消费。 */
    public static final int QPBOC_TXN_SALE = 1;
    /** QPBOC交易类型：查询。 */
    public static final int QPBOC_TXN_QUERY = 2;

    /**
     * @return 实例对象.
     */
    public static EMVL2 getInstance() {
        // Always returns the same object built at class load; no lazy creation, so no locking is
        // needed here.
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private EMVL2() {
        super();
    }


    /**
     * 初始化终端参数。
     * @param data 相关数据
     * @return see ERROR_XX
     */
    public int initTerminalFixData(final TerminalFixData data) {
        // Sends the whole TerminalFixData as one byte array produced by its toBinary. The reply
        // carries only the status, so the response handler reads nothing. The result is the kernel
        // status: 0 when the reply is empty, -1 when the request throws.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
                parcelBinaryData(data1, data);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_INIT_TERM_FIX_DATA);
    }


    /**
     * 初始化应用参数。
     * @param data 相关数据
     * @return see ERROR_XX
     */
    public int initApplicationInfo(final AppInitData data) {
        // Same pattern as initTerminalFixData: AppInitData goes out as one serialized byte array,
        // and only the status comes back.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
                parcelBinaryData(data1, data);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_INIT_CARD_APP_INFO);
    }
    /**
     * 启动应用选择。
     * @param info 卡类型
     * @param selectionType 应用选择方式
     * @param infoList 应用信息
     * @return see ERROR_XX
     */
    public int startAppSelection(
            final CardTypeInfo info,
            final int selectionType,
            final List<CandidateAppInfo> infoList) {
        // Request layout is protocol, card type and selection type as ints, then the device name
        // as GBK bytes only when it is non-null. A request without a device name therefore ends
        // right after the three ints.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(info.getProtocol());
                data.writeInt(info.getCardType());
                data.writeInt(selectionType);
                if(info.getDeviceName()!=null){
                    data.writeByteArray(StringUtil.getGBK(info.getDeviceName()));
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // After the status int, the reply holds a count followed by that many serialized
                // CandidateAppInfo entries. getList only appends, so entries already in infoList
                // stay in front of the new ones.
                getList(resp, CandidateAppInfo.class, infoList);
            }
        };
        return executer.execute(EMVL2_START_APP_SELECTION);
    }

    /**
     * 设置账号类型。
     * @param accountType 置账号类型
     * @return see ERROR_XX
     */
    public int setAccountType(final int accountType) {
        // A single int argument; the reply carries only the status.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(accountType);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_ACCOUNT_TYPE);
    }

    /**
     * 启动应用。
     * @param aidNo AID 索引号
     * @param appData 应用信息
     * @param infoList 候选应用信息
     * @return see ERROR_XX
     *
     */
    public int startApplication(
            final int aidNo,
            final StartAppData appData,
            final List<CandidateAppInfo> infoList) {
        // The AID index goes first and the serialized StartAppData second. The order is fixed
        // because the receiver reads the parcel in sequence.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(aidNo);
                parcelBinaryData(data, appData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // Candidate applications returned by the kernel are appended to infoList in the
                // same count-then-items form that getList expects.
                getList(resp, CandidateAppInfo.class, infoList);
            }
        };
        return executer.execute(EMVL2_START_APPLICATION);
    }

    /**
     * 读卡应用数据 。
     *
     * @param data 数据内容(8F,AIP）， (57)
     * @return see ERROR_XX
     */
    public int readAppData(final BytesBuffer data) {
        // No arguments are sent. Inside handleResponseData, data refers to the BytesBuffer
        // parameter, because the Parcel named data in makeRequestData only hides it within that
        // method.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The byte array that follows the status replaces whatever the buffer held before.
                data.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_READ_APP_DATA);
    }

    /**
     * 脱机交易数据认证。
     * @return see ERROR_XX
     */
    public int offlineDataAuth() {
        // Neither the request nor the reply carries anything besides the sub-command and the
        // status code.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_transaction_data_AUTH);
    }

    /**
     * 终端风险管理。
     * @param isBlackCard 黑名单
     * @param lastPanAmount 最后一次脱机记录的金额(0 -）不进行脱机限额判断
     * @param result 结果数据
     * @return see ERROR_XX
     */
    public int terminalRiskManage(
            final boolean isBlackCard,
            final int lastPanAmount,
            final RiskResult result) {
        // The boolean is sent as an int (1 or 0) and the amount as-is, in that order. The reply's
        // flag int is handed to the RiskResult.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(isBlackCard?1:0);
                data.writeInt(lastPanAmount);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The cast keeps only the low 8 bits of the reply int; for example 0x105 becomes
                // 0x05. With 0x05, bits 0 and 2 are set, so isExceedAmountLimit and
                // isFrequentnessCheckFail both return true.
                result.setData((byte) resp.readInt());
            }
        };
        return executer.execute(EMVL2_TERMINAL_RISK_MANAGE);
    }
    /**
     * 处理限制。
     * @param result 结果数据
     * @return see ERROR_XX
     */
    public int processRestrict(final ProcessRestrict result) {
        // No arguments are sent. The flag byte that comes back is decoded by ProcessRestrict's bit
        // accessors.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The int is cut to its low byte just as in terminalRiskManage. For example 0x04
                // sets only bit 2, so isDateCheckFail is true and the other two checks report
                // false.
                result.setData((byte) resp.readInt());
            }
        };
        return executer.execute(EMVL2_PROCESS_RESTRICT);
    }
    /**
     * 执行行为分析 。
     * @param command 请求代码
     * AARESULT_TC
     * AARESULT_ARQC
     * @param data 选项结果
     * @return see ERROR_XX
     */
    public int actionAnalysis(final int command, final TransData data) {
        // Only the command int is sent. The reply payload is a single byte array that fills the
        // TransData through fromBinary.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
                data1.writeInt(command);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // readBinaryDataFromParcel reads one length-prefixed byte array and hands it to
                // the object's fromBinary.
                readBinaryDataFromParcel(resp, data);
            }
        };
        return executer.execute(EMVL2_ACTION_ANALYSIS);
    }

    /**
     * 联机金融数据处理。
     * @param issData 从发卡行收到的数据
     * @param data 交易数据
     * @return see ERROR_XX
     */
    public int onlineDataProcess(final byte[] issData, final TransData data) {
        // The issuer response bytes go out unchanged as one length-prefixed array. The updated
        // transaction data comes back the same way as in actionAnalysis.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
                data1.writeByteArray(issData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                readBinaryDataFromParcel(resp, data);
            }
        };
        return executer.execute(EMVL2_ONLINE_DATA_PROCESS);
    }

    /**
     * 设置配置。
     * @param config 配置
     * @return see ERROR_XX
     */
    public int setMCKConfig(final TerminalConfiguration config) {
        // The configuration object is serialized with toBinary and sent as one array; only the
        // status is returned.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                parcelBinaryData(data, config);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_MCK_CONFIG);
    }

    /**
     * 设置EMV 的 data 信息。
     * @param tlvData TLV格式数据
     * @return see ERROR_XX
     */
    public int setData(final byte[] tlvData) {
        // The TLV bytes are passed through without parsing or checking on this side.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(tlvData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_DATA);
    }

    /**
     * 获取EMVdata信息。
     * @param tagName tag名称
     * @param data 数据内容
     * @return see ERROR_XX
     */
    public int getData(final String tagName, final BytesBuffer data) {
        // The tag name is converted by BytesUtil.hexString2Bytes and sent as a byte array. The
        // tag's value comes back as the payload byte array and overwrites the buffer.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
                data1.writeByteArray(BytesUtil.hexString2Bytes(tagName));
            }

            @Override
            public void handleResponseData(Parcel resp) {
                data.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_DATA);
    }

    /**
     * 获取EMV APP data 信息。
     * @param tagName tag 名称.
     * @param data data 内容.
     * @return see ERROR_XX
     */
    public int getAppData(final String tagName, final BytesBuffer data) {
        // The same request and reply layout as getData, but sent with EMVL2_APP_DATA, so the
        // kernel answers a different operation.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
                data1.writeByteArray(BytesUtil.hexString2Bytes(tagName));
            }

            @Override
            public void handleResponseData(Parcel resp) {
                data.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_APP_DATA);
    }

    /**
     * 设置随机数据选择项。
     * @param lmt 上限
     * @param percent 百分比数
     * @param maxPercent 百分比的值
     * @return see ERROR_XX
     */
    public int setRandSelectionData(int lmt, int percent, int maxPercent) {
        // The parameters are copied into final locals because the anonymous executer can only
        // capture final or effectively final variables. The other methods declare their parameters
        // final instead.
        final int lmt1 = lmt, percent1 = percent, maxPercent1 = maxPercent;
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(lmt1);
                data.writeInt(percent1);
                data.writeInt(maxPercent1);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_RAND_SELECTION_DATA);
    }

    /**
     * 设置证书序列号。
     * @param info 信息
     * @return see ERROR_XX
     */
    public int setCertSn(final List<CertificateInfo> info) {
        // parcelList writes the list size and then one serialized array for each CertificateInfo,
        // keeping list order.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                parcelList(data, info);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_CERT_SN);
    }

    /**
     * 删除所有的 CA 公钥证书撤销列表。
     */
    public void delAllCAPKeyCertSn() {
        // The status returned by simpleRequest is discarded, so the caller cannot find out whether
        // the deletion succeeded.
        simpleRequest(EMVL2_DEL_ALL_CA_PKEY_CERT_SN);
    }

    /**
     * 删除CA公钥证书撤销列表。
     * @param certSn 证书序列号
     * @param rid RID
     * @param index CA 公钥证书撤销列表 index
     * @return see ERROR_XX
     */
    public int delCAPKeyCertSn(
            final byte[] certSn,
            final byte[] rid,
            final int index) {
        // The certificate serial bytes, RID bytes and index int are written in this fixed order
        // under EMVL2_DEL_CA_PKEY.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(certSn);
                data.writeByteArray(rid);
                data.writeInt(index);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_DEL_CA_PKEY);
    }

    /**
     * 删除所有终端支持的应用列表项。
     */
    public void delAllTerminalAIDList() {
        // Like delAllCAPKeyCertSn, this drops the status, so a failed request is invisible to the
        // caller.
        simpleRequest(EMVL2_DEL_ALL_TERMINAL_AID_LIST);
    }

    /**
     * 删除终端应用列表项。
     * @param aid 支持的应用
     * @return see ERROR_XX
     */
    public int delAID(final byte[] aid) {
        // The AID bytes are the only argument; the reply holds just the status.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(aid);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_DEL_AID);
    }

    /**
     * 设置终端应用列表项。
     * @param aidList 需要设置的应用列表
     * @return see ERROR_XX
     */
    public int setTermAIDList(final List<AIDInfo> aidList) {
        // The AID list is sent as a count followed by each AIDInfo's toBinary bytes, in list
        // order.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                parcelList(data, aidList);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_TERM_AID_LIST);
    }


    /**
     * 设置AID列表项。
     * @param aid 指定参数AID
     * @param flag 0”：隐藏，不显示 “1”：显示
     * @return see ERROR_XX
     */
    public int setAidListItem(
            final byte[] aid,
            final int flag) {
        // The AID bytes come first and the display flag int second.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(aid);
                data.writeInt(flag);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_AID_LIST_ITEM);
    }

    /**
     * 获得AID列表项数量。
     * @return int 所有AID的总数，小于0 发生错误。
     */
    public int getAidNum() {
        // The AID count travels in the slot that execute treats as the status. A reply with no
        // data yields 0, which looks the same as an empty list, and a RequestException yields -1.
        return simpleRequest(EMVL2_GET_AID_LIST_AID_NUM);
    }

    /**
     * 获得所有的AID项。
     *
     * @param aidList 所有的AID列表项
     * @return int 如果大于或等于0表示所获取的AID项数量，否则表示失败
     */
    public int getAllAidInfo(final List<AIDInfo> aidList) {
        // The leading int returned here is the AID count. Matching entries are appended to
        // aidList.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The list is read only when bytes remain after the status. A reply made of the
                // status alone leaves aidList unchanged instead of reading a count from an empty
                // parcel.
                if(resp.dataAvail()>0){
                    getList(resp, AIDInfo.class, aidList);
                }
            }
        };
        return executer.execute(EMVL2_GET_ALL_AID_INFO);

    }

    /**
     * 根据AID列表序号取得AID项详细内容。
     * @param no 需要获得AID项内容的序号
     * @param aidInfo AID项内容的结构体
     * @return int see ERROR_XX
     */
    public int getAidByNo(final int no, final AIDInfo aidInfo) {
        // The position number is sent as an int. The AIDInfo is filled only when the reply carries
        // a payload after the status.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(no);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if(resp.dataAvail()>0){
                    readBinaryDataFromParcel(resp, aidInfo);
                }
            }
        };
        return executer.execute(EMVL2_GET_AID_BY_NO);
    }


    /**
     * 删除所有的 CA 公钥证书。
     */
    public void delAllCAPKey() {
        // Uses simpleRequest and drops its status, like the other delete-all calls.
        simpleRequest(EMVL2_DEL_ALL_CA_PKEY);
    }

    /**
     * 删除CA公钥证书。
     * @param rid RID 号
     * @param index CA 公钥证书 index
     * @return see ERROR_XX
     */
    public int delCAPKeyByRidIndex(
            final byte[] rid,
            final int index) {
        // The RID bytes are sent before the index int.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(rid);
                data.writeInt(index);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_DEL_CA_PKEY_BY_RID_INDEX);
    }

    /**
     * 设置CA公钥证书 。
     * @param info CA公钥信息的结构体
     * @return see ERROR_XX
     */
    public int setCAPKey(final PublicKeyInfo info) {
        // The public key structure is serialized with toBinary and sent as one byte array.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                parcelBinaryData(data, info);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_CA_PKEY);
    }

    /**
     * 修改CA公钥证书的有效期。
     * @param rid RID 号
     * @param index CA 公钥证书 index
     * @param expDate 修改后的 CA 公钥证书有效期
     * @return see ERROR_XX
     */
    public int changeCAPKeyExpDate(
            final byte[] rid,
            final int index,
            final byte[] expDate) {
        // The argument order is RID bytes, index int, then the new expiry date bytes.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(rid);
                data.writeInt(index);
                data.writeByteArray(expDate);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_CHANGE_CA_PKEY_EXPDATE);
    }

    /**
     * 获得CA公钥证书数量。
     * @return int 公钥数量
     */
    public int getCAPKeyNum() {
        // As in getAidNum, the key count is the leading reply int. An empty reply gives 0 and a
        // failed request gives -1.
        return simpleRequest(EMVL2_GET_CA_PKEY_NUM);
    }

    /**
     * 根据RID和INDEX取得CA公钥证书内容。
     * @param rid 需要获得CA公钥证书内容的RID
     * @param index 需要获得CA公钥证书内容的INDEX
     * @param publicKeyInfo CA公钥证书内容的结构体
     * @return int see ERROR_XX
     */
    public int getCAPKeyByRidIndex(
            final byte[] rid,
            final int index,
            final PublicKeyInfo publicKeyInfo) {
        // The key is looked up by RID and index, sent in that order. publicKeyInfo is overwritten
        // only when a payload follows the status.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(rid);
                data.writeInt(index);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if(resp.dataAvail()>0){
                    readBinaryDataFromParcel(resp, publicKeyInfo);
                }

            }
        };
        return executer.execute(EMVL2_GET_CA_PKEY_BY_RID_INDEX);
    }

    /**
     * 获取CA公钥证书信息列表。
     * @param num 指定数量
     * @param publicKeyInfo CA公钥信息列表；不能为null
     * @return int see ERROR_XX
     */
    public int getCAPKeyInfo(final int num, final List<PublicKeyInfo>publicKeyInfo) {
        // The requested number is sent as an int. Entries are appended to the list the caller
        // passes in, so it must not be null. Unlike getAllAidInfo, the count is read without first
        // checking for remaining data.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(num);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                getList(resp, PublicKeyInfo.class, publicKeyInfo);
            }
        };
        return executer.execute(EMVL2_GET_CA_PKEY_INFO);

    }

    /**
     * 根据序号取得CA公钥证书信息。
     * @param no 序号
     * @param publicKeyInfo CA公钥信息的结构体
     * @return int see ERROR_XX
     */
    public int getCAPKeyInfoByNo(
            final int no,
            final PublicKeyInfo publicKeyInfo) {
        // Reads one PublicKeyInfo by position number, and only if a payload follows the status.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(no);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if(resp.dataAvail()>0){
                    readBinaryDataFromParcel(resp, publicKeyInfo);
                }
            }
        };
        return executer.execute(EMVL2_GET_CA_PKEY_INFO_BY_NO);
    }

    /**
     * 获取终端EMV序列号。
     *@param sn  用于保存序列号的buffer
     * @return int 终端EMV序列号的长度。 异常resp是一个负数。
     */
    public int getEMVDeviceSn(final StringBuffer sn) {
        // The buffer is cleared before the GBK-decoded text is appended, so repeated calls do not
        // join serial numbers together. The returned value is whatever the leading reply int
        // holds.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                sn.setLength(0);
                sn.append(StringUtil.fromGBK(resp.createByteArray()));
            }
        };
        return executer.execute(EMVL2_GET_EMV_DEVICE_SN);
    }

    /**
     * 显示设置
     * @param flag 0：显示，1：不显示
     * @return see ERROR_XX
     */
    public int setDebugShow(final int flag) {
        // The flag int is the only argument; only the status comes back.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(flag);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_DEBUG_SHOW);
    }

    /**
     * 内核种类选择。
     * @param kind 0：V2.4注册
     * 1：V2.4非注册
     * 2：分开注册*/
    public void setKernKind(final int kind) {
        // The status from execute is ignored, and the method is void, so a failed kind switch goes
        // unnoticed.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(kind);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        executer.execute(EMVL2_SET_KERN_KIND);
    }

    /**
     * 获得随机数。
     * @param buffer 用于保存随机数
     * @return see ERROR_XX
     */
    public int getRandNum(final IntegerBuffer buffer) {
        // The random value is the int that follows the status in the reply. It is written into the
        // IntegerBuffer.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                buffer.setData(resp.readInt());
            }
        };
        return executer.execute(EMVL2_GET_RAND_NUM);
    }

    /**
     * 取得交易的内部数据。
     *@param data 用于存储交易的内部数据
     * @return see ERROR_XX
     */

    public int getTransactionData(final TransData data) {
        // No arguments are sent. The kernel's current transaction data arrives as one byte array
        // and is decoded into the TransData.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                readBinaryDataFromParcel(resp, data);
            }
        };
        return executer.execute(EMVL2_GET_TRANS_DATA);
    }

    /**
     * 读取电子现金余额。
     * @param balance 长度为6，格式：'N12'
     * @return see ERROR_XX
     */
    public int getECBalance(final BytesBuffer balance) {
        // The balance bytes arrive as the payload array and replace the buffer contents.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                balance.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_EC_BALANCE);
    }

    /**
     * 持卡人认证
     * @param flag 标识，用于指定对接收到的数据的处理
     * @param command 请求代码
     * @param data 输入/输出数据
     * @return see ERROR_XX
     */

    public int cardHolderValidate(
            final int flag,
            final int command,
            final BytesBuffer data) {
        // data works as both input and output. Its bytes are sent after the flag and command only
        // when the buffer and its contents are non-null. When data is null, nothing extra is sent
        // and the reply payload is not read.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data1) {
                data1.writeInt(flag);
                data1.writeInt(command);
                if(data!=null&&data.getData()!=null){
                    data1.writeByteArray(data.getData());
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
                if(data!=null){
                    // The reply payload overwrites the input bytes that were sent, so the caller
                    // sees only the output after the call.
                    data.setData(resp.createByteArray());
                }
            }
        };
        return executer.execute(EMVL2_CARD_HOLDER_VALIDATE);
    }

    /**
     * 对选中的AID作最后选择。
     * @param aidNo AID 索引号
     * @param dol PDOL （如果为空，则产生 PDOL 不存在错误）
     * @param infoList 候选应用信息
     * @return see ERROR_XX
     */
    public int finalSelect(
            final int aidNo,
            final List<CandidateAppInfo> infoList,
            final BytesBuffer dol) {
        // Only the AID index is sent. The reply holds the candidate list first and then the DOL
        // bytes. Because a Parcel is read in sequence, getList must run before the DOL array is
        // read.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(aidNo);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                getList(resp, CandidateAppInfo.class, infoList);
                if(dol!=null){
                    // When dol is null the trailing DOL array is simply left unread; nothing else
                    // in the reply depends on it.
                    dol.setData(resp.createByteArray());
                }
            }
        };
        return executer.execute(EMVL2_FINAL_SELECT);
    }

    /**
     * 该函数实现对选中的AID初始化应用，读取应用数据和脱机数据认力含处理限制、持卡人认证、终端风险管理选步骤，最终返回应用信息。
     *
     */
    public int getProcOption(
            final int aidNo,
            final StartAppData appData,
            final List<CandidateAppInfo> infoList) {
        // Same request and reply layout as startApplication (index, StartAppData, candidate list),
        // sent under EMVL2_GET_PROC_OPTION.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(aidNo);
                parcelBinaryData(data, appData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                getList(resp, CandidateAppInfo.class, infoList);
            }
        };
        return executer.execute(EMVL2_GET_PROC_OPTION);
    }

    /**
     *取得指定 TAG 的数据(ASCII), 该命令从 IC 卡获得数据时调用，适用于
     * QPBOC 规定之特定的 TAG。
     * @param tagName tag名称
     * @param data 特定Tag的内容。
     * @return see ERROR_XX
     */
    public int getDataFromCard(final String tagName, final BytesBuffer data) {
        // Mirrors getData, but uses EMVL2_GET_DATA_FROM_CARD, so the value comes from the card
        // instead of the kernel's stored data.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data1) {
                data1.writeByteArray(BytesUtil.hexString2Bytes(tagName));
            }

            @Override
            public void handleResponseData(Parcel resp) {
                data.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_DATA_FROM_CARD);
    }

    /**
     * 该函数实现获得IC卡中VISAEMV数据的信息。
     *
     */
    public int getVISAEMVTag(
            final List<String> tagList,
            final int format,
            final BytesBuffer data) {
        // In makeRequestData the name data is the Parcel. In handleResponseData it is the
        // BytesBuffer argument, which receives the result.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                // The tags are sent as a count and then each tag converted with hexString2Bytes,
                // followed by the format int.
                parcelStringList(data, tagList);
                data.writeInt(format);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                data.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_VISA_EMV_TAG);
    }

    /**
     *该函数实现取得卡认证结果。
     * @param data 用于获取 CVR
     * @return see ERROR_XX
     */
    public int getCVR(final BytesBuffer data) {
        // No arguments are sent. The CVR bytes following the status replace the BytesBuffer
        // contents; that is the outer data, not the unused Parcel parameter.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {

            }

            @Override
            public void handleResponseData(Parcel resp) {
                data.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_CVR);
    }

    /**
     * 取得TLV数据缓冲中指定TAG的值。
     * @param tlvData TLV数据
     * @param tagName 不包含DF8116的tag值
     * @param value 用于存储指定 Tag 的值
     * @return see ERROR_XX
     */
    public int getValueFromTLV(
            final byte[] tlvData,
            final String tagName,
            final BytesBuffer value) {
        // The TLV buffer is sent first and the tag bytes second. The matching value comes back as
        // the payload array.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeByteArray(tlvData);
                data.writeByteArray(BytesUtil.hexString2Bytes(tagName));
            }

            @Override
            public void handleResponseData(Parcel resp) {
                value.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_VALUE_FROM_TLV);
    }

    /**
     * 设置内核选项。
     * @param option 参数的组合
     * - KERNOPT_TRAN_RESTORE：交易取消。
     * - KERNOPT_PIN_BYPASS：控制PIN Bypass。
     * - KERNOPT_AUTO_QPASS：自动小额交易 （QM 模式） 。
     * - KERNOPT_CHK_KEYIDX：检查公钥KeyIndex。
     * @param value 参数值,0：OFF,1：ON
     */
    public int setKernelOption(final int option, final int value) {
        // Option and value are sent as two ints, in that order; only the status is returned.
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(option);
                data.writeInt(value);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_KERNEL_OPTION );
    }
    /**
     *
     * @param type
     * 0: the year,month and number of the version
     * 1: the whole version name
     * @return 版本信息，无数据时为null
     */
    public String getKernelVersion(final int type) {
        // The decoded text collects in this local buffer. The status from execute is ignored, and
        // null is returned when nothing was appended, for example after a RequestException, since
        // the handler never runs then.
        final StringBuffer version = new StringBuffer();
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(type);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                version.append(StringUtil.fromGBK(resp.createByteArray()));
            }
        };
        executer.execute(EMVL2_GET_KERNEL_VERSION);
        return version.length()==0?null:version.toString();
    }
    /**
     * 获取内核日志信息
     * @return 日志信息，无数据时为null
     */
    public String getKernelLog() {
        // A single 0 int is sent as the argument. As with getKernelVersion, an empty result or a
        // failed request gives null.
        final StringBuffer log = new StringBuffer();
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
                data.writeInt(0);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                log.append(StringUtil.fromGBK(resp.createByteArray()));
            }
        };
        executer.execute(EMVL2_GET_KERNEL_LOG);
        return log.length()==0?null:log.toString();
    }
    /***
     * 开始日志应用选择
     * @param cardTypeInfo 卡类型
     * @param selectionType 应用选择方式
     * @param infoList 应用信息
     * @return see ERROR*
     * return :有效错误码，0表示成功。
     */
    public int startCardLogAppSelection(final CardTypeInfo cardTypeInfo,
                                        final int selectionType, final List<CardLogInfo> infoList) {
        // The request layout is identical to startAppSelection, but the reply entries are
        // CardLogInfo. They are read only when data remains after the status.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            public void makeRequestData(Parcel data) {
                data.writeInt(cardTypeInfo.getProtocol());
                data.writeInt(cardTypeInfo.getCardType());
                data.writeInt(selectionType);
                if(cardTypeInfo.getDeviceName()!=null){
                    data.writeByteArray(StringUtil.getGBK(cardTypeInfo.getDeviceName()));
                }
            }

            public void handleResponseData(Parcel resp) {
                if(resp.dataAvail() > 0){
                    getList(resp, CardLogInfo.class, infoList);
                }
            }
        };
        return executer.execute(EMVL2_CARD_LOG_APP_SELECT);
    }

    /**
     * 获得日志格式。
     * @param formatData 格式信息
     * @return 详见ERROR_*
     * return 有效错误码，0表示成功。
     */
    public int getCardLogFormat(final BytesBuffer formatData) {
        // No arguments are sent. The log format bytes replace the buffer contents.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            public void makeRequestData(Parcel data) {
            }

            public void handleResponseData(Parcel resp) {
                formatData.setData(resp.createByteArray());
            }

        };
        return executer.execute(EMVL2_GET_CARD_LOG_FORMAT);
    }

    /**
     *获得日志记录
     * @param recordNo 记录号
     * @param sfi 记录文件号
     * @param record 记录
     * @return 详见ERROR_*
     * return 有效错误码，0表示成功。
     */
    public int getRecordData(final int recordNo, final int sfi, final BytesBuffer record) {
        // The record number is sent before the SFI. The record's bytes come back as the payload
        // array.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            public void makeRequestData(Parcel data) {
                data.writeInt(recordNo);
                data.writeInt(sfi);
            }

            public void handleResponseData(Parcel resp) {
                record.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_CARD_RECORD);
    }

    /**
     * 设置Quickpass文件中最大保存条数。
     *
     * @param num 设置文件中最大保存条数
     * @return 详见ERROR_*
     * return 有效错误码，0表示成功
     */
    public int setQuickPassSaveNum(final int num) {
        // The limit is the only argument; the reply holds just the status.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            public void makeRequestData(Parcel data) {
                data.writeInt(num);
            }

            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_QPASS_SAVE_NUM);
    }

    /**
     * 设置等待添加记录的时间。
     * @param waitSec 等待添加记录的时间 秒
     * returns 详见ERROR*
     * return 有效错误码，0表示成功。
     */
    public int setQuickPassSaveTime(final int waitSec) {
        // The waiting time in seconds is sent as one int.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            public void makeRequestData(Parcel data) {
                data.writeInt(waitSec);
            }

            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_QPASS_SAVE_TIME);
    }

    /**
     * 读取Quickpass文件记录,文件格式为xml。
     * @param flag 读卡类型（0:电子现金余额读取，1:脱机金融交易记录读取）
     * @param record 保存内容以xml格式返回
     * returns 详见ERROR*
     * return 有效错误码，0表示成功。
     */
    public int getQuickPassFileRec(final int flag, final BytesBuffer record) {
        // The flag int selects which file records to read. The returned bytes overwrite record.
        EmvRequestExecuter executer = new EmvRequestExecuter() {
            public void makeRequestData(Parcel data) {
                data.writeInt(flag);
            }

            public void handleResponseData(Parcel resp) {
                record.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_QPASS_FILE_REC);
    }


    /**
     * Shared helper for operations that take no arguments and return only the status: the
     * delete-all calls, the two count queries, and abortQPBOC.
     */
    private int simpleRequest(final int code) {
        EmvRequestExecuter executer = new EmvRequestExecuter() {

            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(code);
    }


    /**
     * A template for one request-reply exchange. Subclasses supply only how arguments are written
     * and how the payload is read, while execute owns the parcels, the status handling and
     * failures. Because this is an inner class, each instance belongs to the enclosing EMVL2.
     */
    private abstract class EmvRequestExecuter {
        public abstract void makeRequestData(Parcel data);
        public abstract void handleResponseData(Parcel resp);

        public int execute(int code) {
            // Both parcels come from Android's pool and go back in the finally block on success
            // and on failure. Nothing may keep a reference to them after execute returns.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int ret = 0;
            try {
                // The sub-command code must be the first int, because makeRequestData only appends
                // the arguments after it.
                data.writeInt(code);
                makeRequestData(data);
                MasterController.getInstance().request(REQUEST_CODE,
                        data, reply);
                // An empty reply counts as status 0 (ERROR_NONE). Otherwise the first int is taken
                // as the status and the parcel's read position moves past it.
                if(reply.dataAvail()==0){
                    ret = 0;
                }else{
                    ret = reply.readInt();
                }
                // The handler runs even when the status is non-zero. It starts reading just after
                // the status int, so handlers see only the payload.
                handleResponseData(reply);
                return ret;
            } catch (RequestException e1) {
                e1.printStackTrace();
                onException(e1);
                return -1;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        // default do-nothing
        public void onException(RequestException e) {
        }

        /**
         * Reads a count and then that many byte arrays, each turned into a new instance of clazz
         * through reflection. That needs an accessible no-argument constructor. With a count of 2,
         * two arrays are read and two objects are added. A count of 0 or less adds nothing.
         */
        public void getList(Parcel resp, Class<? extends BinaryData> clazz, List list) {
            int num = resp.readInt();
            while (num-- > 0) {
                BinaryData info = null;
                try {
                    info = (BinaryData) clazz.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                readBinaryDataFromParcel(resp, info);
                list.add(info);
            }
        }

        /**
         * Writes the size and then each element's toBinary array, in list order. Any element that
         * is not a BinaryData makes the cast throw ClassCastException.
         */
        public void parcelList(Parcel data, List list) {
            data.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                parcelBinaryData(data, (BinaryData) list.get(i));
            }
        }

        /**
         * Writes the size and then each string converted with hexString2Bytes, one length-prefixed
         * array per entry.
         */
        public void parcelStringList(Parcel data, List<String> list) {
            data.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                data.writeByteArray(BytesUtil.hexString2Bytes(list.get(i)));
            }
        }

        /**
         * Each object becomes exactly one length-prefixed array, which matches what
         * readBinaryDataFromParcel reads on the other side.
         */
        public void parcelBinaryData(Parcel data, BinaryData binaryData) {
            data.writeByteArray(binaryData.toBinary());
        }

        /**
         * Reads the next byte array in the reply and lets the target object decode itself with
         * fromBinary.
         */
        public void readBinaryDataFromParcel(Parcel resp, BinaryData data) {
            data.fromBinary(resp.createByteArray());
        }
    }

    /** Byte 类型信息.*/
    public static class ByteSymbol {
        /**
         * Holds the raw flag byte. It starts at 0, so every flag reads as clear until setData is
         * called.
         */
        private byte data;
        /**
         * 置属性.
         * @param data1 属性
         */
        public void setData(byte data1) {
            this.data = data1;
        }

        /**
         * 判断是否有标志.
         * @param mask 标记
         * @return 是否包括(true:包括,false:不包括)
         */
        public boolean hasMask(byte mask) {
            // True only when every bit of mask is set in data. For example, mask 0x06 with data
            // 0x04 gives 0x04, which is not 0x06, so the result is false.
            if ((mask & data) == mask) {
                return true;
            }
            return false;
        }

        /**
         * @param index 序号
         * @return 判断是否有标志
         */
        public boolean hasBit(int index) {
            // Index 0 is the lowest bit. With data 0x05 and index 2, 0x04 & 0x05 is non-zero, so
            // the result is true. Only indexes 0 to 7 map to bits of the stored byte.
            if (((1 << index) & data) != 0) {
                return true;
            }
            return false;
        }
    }

    /** 风险信息. */
    public static class RiskResult extends ByteSymbol {
        /**
         * @return 是否超出最大值
         */
        public boolean isExceedAmountLimit() {
            // Bit 0 of the risk management flag byte.
            return hasBit(0);
        }
        /**
         * @return 是否失败
         */
        public boolean isRandomFail() {
            // Bit 1 of the risk management flag byte.
            return hasBit(1);
        }

        /**
         * @return 是否频繁的
         */
        public boolean isFrequentnessCheckFail() {
            // Bit 2 of the risk management flag byte.
            return hasBit(2);
        }

        /**
         * @return boolean 是否成功
         */
        public boolean isSuccess() {
            return !hasMask((byte)0xe0);
        }
    }

    /**
     * ProcessRestrict.
     */
    public static class ProcessRestrict extends ByteSymbol {
        /**
         * @return 是否版本校验失败
         */
        public boolean isVersionCheckFail() {
            // Bit 0 of the processing-restrictions flag byte.
            return hasBit(0);
        }

        /**
         * @return 是否程序检查使用失败
         */
        public boolean isAppUsageCheckFail() {
            // Bit 1 of the processing-restrictions flag byte.
            return hasBit(1);
        }

        /**
         * @return 是否日期检查失败
         */
        public boolean isDateCheckFail() {
            // Bit 2 of the processing-restrictions flag byte.
            return hasBit(2);
        }

        /**
         * @return 是否成功
         */
        public boolean isSuccess() {
            return !hasMask((byte)0xe0);
        }
    }

    /**
     * 启动QPBOC交易处理。
     * @param qPBOCdata 交易数据
     * @param listener 处理数据监听者
     */
    public void startQPBOC(final QPBOCData qPBOCdata, QPBOCProcessListener listener) {
        // The listener is installed before the request goes out, so events raised while the kernel
        // handles the request already have a receiver. Results come back through the listener
        // rather than as a return value.
        listener.prepare();
        MasterController.getInstance().installListener(listener);

        int ret = new EmvRequestExecuter() {
            @Override
            public void makeRequestData(Parcel data) {
                // The service name goes first as raw bytes from String.getBytes, followed by the
                // fields written by QPBOCData.writeToParcel.
                data.writeByteArray(QPBOCProcessListener.SERVER_NAME.getBytes());
                qPBOCdata.writeToParcel(data);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        }.execute(EMVL2_TXN_QPBOC);
        // On any non-zero status, including -1 from a RequestException, the listener is removed
        // and onTransactionInitFail is called with a null driver. When the status is 0, including
        // an empty reply, the listener stays installed and waits for events.
        if (ret != ERROR_NONE) {
            MasterController.getInstance().uninstallListener(listener);
            listener.onTransactionInitFail(ret, null);
        }
    }

    /**
     * 退出quickpass处理，并推出对应的 cpu 卡驱动。
     * @return true成功。false : 失败。
     */
    public boolean abortQPBOC() {
        // Success here means the reply int is exactly 1, not ERROR_NONE. Only then are all
        // listeners for event 1537, the id QPBOCProcessListener reports, removed. Any other value,
        // including 0 and -1, leaves them installed and returns false.
        int ret = simpleRequest(EMVL2_TXN_QPBOC_ABORT);
        if(ret==1){
            MasterController.getInstance().uninstallListeners(1537);
            return true;
        }else{
            return false;
        }
    }

    /**
     *QPBOC交易事务处理监听者封装
     */
    public static abstract class QPBOCProcessListener extends RemoteListener {
        /**
         * The first int of every event parcel. It tells onListened whether the event is a stage
         * failure or a final result.
         */
        private static final int RESP_ERROR = 1;
        private static final int RESP_RESULT = 2;

        /**
         * Stage codes read first in an error event. Both start-application stages, 5 and 6, go to
         * the same onAppStartFail callback.
         */
        private static final int PROCESS_SEARCH_CARD = 1;
        private static final int PROCESS_ACTIVITE_CARD = 2;
        private static final int PROCESS_INIT_TXN = 3;
        private static final int PROCESS_SELECT_APP = 4;
        private static final int PROCESS_START_APP = 5;
        private static final int PROCESS_START_APP_PART2 = 6;
        private static final int PROCESS_READ_APP_DATA = 7;
        private static final int PROCESS_OFFLINE_AUTH = 8;

        /**
         * The extended codes below are this offset plus 1 to 0x0b, that is 0xff01 to 0xff0b, which
         * keeps them above the one-byte kernel error codes.
         */
        private static final int EXTEND_ERR_OFFSET = 0xff00;
        /** 扩展错误代码：寻卡失败
         */
        public static final int EXTEND_ERR_NOT_CPU_CARD = 0xff01;
        /**
         * 扩展错误代码：电子现金异常: 不应有金额数据<br>
         * GET PROCESSING OPTIONS 或 READ RECORD 返回电子现金错误
         */
        public static final int EXTEND_ERR_NO_AMOUNT = 0xff02;
        /**
         * 扩展错误代码：
         * 应用过程错误<br>
         * - PBOC中返回之外的错误。<br>
         * - GPO数据取得错误。<br>
         * - 读记录时数据不存在。
         */
        public static final int EXTEND_ERR_NO_APP = 0xff03;
        /**
         * 扩展错误代码：EC限制检查时POS端保持的交易金额超过EC的上限。
         */
        public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = 0xff04;
        /** 扩展错误代码：EC交易时判定为尊享交易以外的FQPBOC的EC交易。
         */
        public static final int EXTEND_ERR_NOT_ECCARD = 0xff05;
        /**
         * 扩展错误代码：未支持的EC卡
         * 尊享交易优先选择时，发卡行追加电子现金且终端不支援给时
         */
        public static final int EXTEND_ERR_UNSUPPORT_ECCARD = 0xff06;
        /**
         * 扩展错误代码：尊享交易时从终端输入的金额不能超过EC的上限值
         */
        public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_PURELYEC = 0xff07;
        /**
         * 扩展错误代码：set参数错误
         */
        public static final int EXTEND_ERR_SET_PARAM_ERROR = 0xff08;
        /**
         * 扩展错误代码：余额不足
         */
        public static final int EXTEND_ERR_BALANCE_INSUFFICIENT = 0xff09;
        /**
         * 扩展错误代码：脱机数据认证失败
         */
        public static final int EXTEND_ERR_DATA_AUTH_FAIL = 0xff0a;
        /**
         * 扩展错误代码：QPBOC发生错误，并将以错误代码Transerror返回
         */
        public static final int EXTEND_ERR_QPBOC_ERROR = 0xff0b;

        /**
         * Sent as raw bytes at the head of every startQPBOC request, before the transaction data.
         */
        private static final String SERVER_NAME = "QPBOC_SERV_CLIENT";


        /**
         *构造方法
         */
        public QPBOCProcessListener() {
            // Uses the RemoteListener default constructor, so the callbacks run wherever the
            // superclass delivers them.
            super();
        }

        /**
         * 构造方法并传代理方法
         * @param handler PausableHandler
         */
        public QPBOCProcessListener(PausableHandler handler) {
            // Passes the handler to RemoteListener, which then handles how events are delivered to
            // this listener.
            super(handler);

        }

        /**
         * 准备函数
         */
        private void prepare() {
        }

        @Override
        public int getEventId() {
            // The event id under which MasterController routes QPBOC events. abortQPBOC removes
            // listeners by this same number.
            return 1537;
        }

        @Override
        protected void onListened(Parcel data) {
            // For an error or a result, the listener removes itself before the callback runs, so
            // no later event reaches it. Any other leading value is ignored, and the listener
            // stays installed.
            int canextendsResp = data.readInt();
            switch (canextendsResp) {
                case RESP_ERROR:
                    MasterController.getInstance().uninstallListener(this);
                    onError(data);
                    break;
                case RESP_RESULT:
                    MasterController.getInstance().uninstallListener(this);
                    onResult(data);
                    break;
                default:
                    break;
            }
        }

        private void onError(Parcel data) {
            int process = data.readInt();
            int error = data.readInt();
            int cardDriverType = data.readInt();
            // The driver stays null unless the event names type 2 or 3. Callbacks must therefore
            // accept a null cardDriver.
            RFCpuCardDriver driver = null;
            // 2：非接CPU卡驱动，3：非接PRO卡驱动
            if (cardDriverType == 2) {
                driver = (RFCpuCardDriver) CardDriverFactory.getInstance()
                        .createRFCardDriver("CPU");
            } else if (cardDriverType == 3) {
                driver = (RFCpuCardDriver) CardDriverFactory.getInstance()
                        .createRFCardDriver("PRO");
            }
            // An unknown stage code leads to no callback, even though onListened has already
            // removed this listener.
            switch (process) {
                case PROCESS_SEARCH_CARD:
                    onCardPassFail(error, driver);
                    break;
                case PROCESS_ACTIVITE_CARD:
                    onActivateFail(error, driver);
                    break;
                case PROCESS_INIT_TXN:
                    onTransactionInitFail(error, driver);
                    break;
                case PROCESS_SELECT_APP:
                    onAppSelectFail(error, driver);
                    break;
                case PROCESS_START_APP:
                case PROCESS_START_APP_PART2:
                    onAppStartFail(error, driver);
                    break;
                case PROCESS_READ_APP_DATA:
                    onAppDataReadFail(error, driver);
                    break;
                case PROCESS_OFFLINE_AUTH:
                    onOfflineAuthFail(error, driver);
                    break;
                default:
                    break;
            }
        }

        private void onResult(Parcel data) {
            // The result code is always read. The optional result fields must be read in exactly
            // this order: time, app index, PAN, card serial, expiry, track 2, balance, candidate
            // app bytes, terminal capability bytes.
            int resultCode = data.readInt();
            if (data.dataAvail() > 0) {
                QPBOCResultData resultData = new QPBOCResultData();
                // The kernel sends seconds. Multiplying by 1000L does the arithmetic in long. With
                // int arithmetic, any value above 2,147,483 seconds would overflow past
                // Integer.MAX_VALUE milliseconds.
                resultData.setDateTime(new Date(data.readInt() * 1000L));
                resultData.setAppIndex(data.readInt());
                resultData.setPan(data.readString());
                resultData.setCardSn(data.readString());
                resultData.setExpiredDate(data.readString());
                resultData.setTrack2(data.readString());
                resultData.setBalance(data.readString());
                CandidateAppInfo info = new CandidateAppInfo();
                // The candidate application arrives as one byte array and is decoded with
                // fromBinary into a new CandidateAppInfo.
                info.fromBinary(data.createByteArray());
                resultData.setCandidateAppInfo(info);
                resultData.setTerminalCap(data.createByteArray());
                onFinish(resultCode, resultData);
            } else {
                // A reply with only the result code still ends the transaction, but onFinish then
                // gets null instead of a result object.
                onFinish(resultCode, null);
            }
        }

        /**
         * 刷卡失败
         * @param error 失败码
         * @param cardDriver 驱动
         */
        public abstract void onCardPassFail(int error,
                                            RFCpuCardDriver cardDriver);
        /**
         * Kernel初始化失败
         * @param error 失败码
         * @param cardDriver 驱动
         */
        public abstract void onTransactionInitFail(int error,
                                                   RFCpuCardDriver cardDriver);

        /**
         * 激活卡失败
         * @param error 失败码
         * @param cardDriver 驱动
         */
        public abstract void onActivateFail(int error,
                                            RFCpuCardDriver cardDriver);

        /**
         * 应用选择失败
         * @param error 失败码
         * @param cardDriver 驱动
         */
        public abstract void onAppSelectFail(int error,
                                             RFCpuCardDriver cardDriver);

        /**
         * 读取数据信息失败
         * @param error 失败码
         * @param cardDriver 驱动
         */
        public abstract void onAppStartFail(int error,
                                            RFCpuCardDriver cardDriver);

        /**
         * 应用数据读取失败
         * @param error 失败码
         * @param cardDriver 驱动
         */
        public abstract void onAppDataReadFail(int error,
                                               RFCpuCardDriver cardDriver);

        /**
         * 脱机数据验证失败
         * @param error 失败码
         * @param cardDriver 驱动
         */
        public abstract void onOfflineAuthFail(int error,
                                               RFCpuCardDriver cardDriver);


        /**
         * 结束
         * @param error 结果码
         * @param resultData 结果数据，无数据时为null
         */
        public abstract void onFinish(int error, QPBOCResultData resultData);
    }


    /**
     *QPBOC数据
     */
    public static class QPBOCData {
        /**
         * Transaction settings gathered by the setters and serialized by writeToParcel when
         * startQPBOC runs. The numeric fields default to 0 unless they are set.
         */
        private int txnType;
        private int kernKind;
        private int logMode;
        private int amount;
        private int terminalTransactionCategoryCode;
        private int riskManageCheckFlag;
        private int procCode;
        /**
         * Electronic cash support is on unless setSupportEC(false) is called; it is sent as 1 or
         * 0.
         */
        private boolean supportEC = true;
        private byte[] terminalCap;

        /**
         * Both lists are created in the constructor, so addKeyInfo and addAppParam never meet a
         * null list, and an empty list is sent as count 0.
         */
        private List<PublicKeyInfo> allKeyInfo;
        private List<AppParam> allAppParams;
        private TerminalFixData tmFixData;

        private String merId;
        private String terId;
        private String merName;

        /**
         * The field order is fixed for the receiver. tmFixData has no default, so
         * setTerminalFixData must be called before startQPBOC, or toBinary is called on null.
         */
        private void writeToParcel(Parcel data) {
            data.writeInt(txnType);
            data.writeInt(kernKind);
            data.writeInt(logMode);
            data.writeByteArray(tmFixData.toBinary());

            // The application parameters are written as a count followed by one toBinary array
            // each, in the order they were added.
            data.writeInt(allAppParams.size());
            for (int i = 0; i < allAppParams.size(); i++) {
                data.writeByteArray(allAppParams.get(i).toBinary());
            }

            // The CA public keys follow the same count-then-arrays layout after the application
            // parameters.
            data.writeInt(allKeyInfo.size());
            for (int i = 0; i < allKeyInfo.size(); i++) {
                data.writeByteArray(allKeyInfo.get(i).toBinary());
            }

            data.writeInt(amount);
            data.writeInt(procCode);

            // Missing merchant or terminal strings are sent as empty arrays. Each field is always
            // present, so the fields written after them stay in the same positions.
            byte[] empty = new byte[0];
            data.writeByteArray(merId == null ? empty : StringUtil.getGBK(merId));
            data.writeByteArray(terId == null ? empty : StringUtil.getGBK(terId));
            data.writeByteArray(merName == null ? empty : StringUtil.getGBK(merName));

            data.writeInt(terminalTransactionCategoryCode);
            data.writeInt(riskManageCheckFlag);
            data.writeInt(supportEC ? 1 : 0);

            // The terminal capability bytes are written last, exactly as given to setTerminalCap.
            data.writeByteArray(terminalCap);
        }

        /**
         *构造函数
         */
        public QPBOCData(){
            // The only constructor. It makes the two lists so they can be added to at once; every
            // other field keeps its default until a setter runs.
            allKeyInfo = new ArrayList<PublicKeyInfo>();
            allAppParams = new ArrayList<AppParam>();
        }

        /**
         * @param txnType 交易类型，{@link EMVL2#QPBOC_TXN_SALE} 或 {@link EMVL2#QPBOC_TXN_QUERY}
         */
        public void setTxnType(int txnType) {
            this.txnType = txnType;
        }

        /**
         * @param kernKind 内核种类
         */
        public void setKernKind(int kernKind) {
            this.kernKind = kernKind;
        }

        /**
         * 设置日志模式
         * @param logMode 日志模式
         */
        public void setLogMode(int logMode) {
            this.logMode = logMode;
        }

        /**
         * 设置金额
         * @param amount 金额
         */
        public void setAmount(int amount) {
            this.amount = amount;
        }

        /**
         * 设置分类代码
         * @param terminalTransactionCategoryCode 分类代码
         */
        public void setTerminalTransactionCategoryCode(
                int terminalTransactionCategoryCode) {
            this.terminalTransactionCategoryCode = terminalTransactionCategoryCode;
        }

        /**
         * 设置风险管理检查标志
         * @param riskManageCheckFlag 风险管理检查标志
         */
        public void setRiskManageCheckFlag(int riskManageCheckFlag) {
            this.riskManageCheckFlag = riskManageCheckFlag;
        }

        /**
         * 设置处理代码
         * @param procCode 处理代码
         */
        public void setProcCode(int procCode) {
            this.procCode = procCode;
        }

        /**设置是否支持电子现金
         * @param supportEC 是否支持电子现金
         */
        public void setSupportEC(boolean supportEC){
            this.supportEC = supportEC;
        }

        /**
         * 设置终端能力
         * @param terminalCap 终端能力
         */
        public void setTerminalCap(byte[] terminalCap){
            this.terminalCap = terminalCap;
        }

        /**
         * 添加key信息
         * @param keyInfo 钥匙
         */
        public void addKeyInfo(PublicKeyInfo keyInfo){
            allKeyInfo.add(keyInfo);
        }

        /**
         * 添加app信息
         * @param appParam 终端应用信息
         */
        public void addAppParam(AppParam appParam) {
            allAppParams.add(appParam);
        }

        /**
         * 设置终端固定数据
         * @param tmFixData 终端固定数据
         */
        public void setTerminalFixData(TerminalFixData tmFixData) {
            this.tmFixData = tmFixData;
        }

        /**
         * 设置商户id
         * @param merchantId 商户id
         */
        public void setMerchantId(String merchantId) {
            this.merId = merchantId;
        }

        /**
         * 设置终端id
         * @param terminalId 终端id
         */
        public void setTerminalId(String terminalId) {
            this.terId = terminalId;
        }

        /**
         * 设置商户名
         * @param merchantName 商户名
         */
        public void setMerchantName(String merchantName){
            this.merName = merchantName;
        }

        /**
         *QPBOC应用参数
         * */
        public static class AppParam extends CStruct {

            /** AID */
            private byte[] aid = new byte[16];
            /** AID长度 */
            private int aidLen;
            /** 部分选择标志 */
            private byte partSelect;
            /** DDOL */
            private byte[] ddol = new byte[252];
            /** DDOL长度 */
            private int ddolLen;
            /** TDOL */
            private byte[] tdol = new byte[252];
            /** TDOL长度 */
            private int tdolLen;
            /** 终端交易类型 */
            private byte tmType;
            /** 终端性能 */
            private byte tmCap;
            /** 其他终端性能 */
            private byte[] tmCapAd = new byte[3];
            /** 应用版本号 */
            private byte[] appVerNo = new byte[2];
            /** 目标随机选择参数 lmt */
            private int lmt;
            /** 目标随机选择参数 percent */
            private byte[] percent = new byte[3];
            /** 目标随机选择参数 maxpercent */
            private byte[] maxPercent = new byte[3];
            /** tac_denial */
            private byte[] tac_Denial = new byte[5];
            /** tac_online */
            private byte[] tac_Online = new byte[5];
            /** tac_default */
            private byte[] tac_Default = new byte[5];
            /** floorLmt */
            private int floorLmt;
            /** ecflag */
            private byte ecflag;
            /** ecLimt */
            private int ecLimt;
            /** RfFloorLimt */
            private int rfFloorLmt;
            /** RfLimt */
            private int rfLimt;
            /** RfCVMLimt */
            private int rfCVMLimt;

            /**
             * Lists every field of this struct by name, in the same order the fields are declared
             * above. A field missing from this array is not named to CStruct.
             */
            @Override
            protected String[] getDeclaredMemberNames() {
                return new String[]{
                        "aid", "aidLen",
                        "partSelect",
                        "ddol",
                        "ddolLen",
                        "tdol",
                        "tdolLen",
                        "tmType",
                        "tmCap",
                        "tmCapAd",
                        "appVerNo",
                        "lmt",
                        "percent",
                        "maxPercent",
                        "tac_Denial",
                        "tac_Online",
                        "tac_Default",
                        "floorLmt",
                        "ecflag",
                        "ecLimt",
                        "rfFloorLmt",
                        "rfLimt",
                        "rfCVMLimt"
                };
            }

            /**
             * 设置aid
             * @param aid aid
             */
            public void setAid(byte[] aid) {
                // The bytes are copied with setBytes into the fixed 16-byte AID field. aidLen
                // records how many of them are used; for example, a 7-byte AID gives aidLen 7.
                setBytes(this.aid, aid);
                this.aidLen = aid.length;
            }

            /**
             * 设置partSelect
             * @param partSelect 部分选择
             */
            public void setPartSelect(byte partSelect) {
                this.partSelect = partSelect;
            }

            /**
             * 设置ddol
             * @param ddol ddol
             */
            public void setDdol(byte[] ddol) {
                // The DDOL is stored in a 252-byte field, and ddolLen keeps the real length passed
                // in.
                setBytes(this.ddol, ddol);
                this.ddolLen = ddol.length;
            }

            /**
             * 设置tdol
             * @param tdol tdol
             */
            public void setTdol(byte[] tdol) {
                // Same scheme as setDdol: a fixed 252-byte field plus a separate length field.
                setBytes(this.tdol, tdol);
                this.tdolLen = tdol.length;
            }

            /**
             * 设置TmType
             * @param tmType tmType
             */
            public void setTmType(byte tmType) {
                this.tmType = tmType;
            }

            /**
             * 设置tmCap
             * @param tmCap tmCap
             */
            public void setTmCap(byte tmCap) {
                this.tmCap = tmCap;
            }

            /**
             * @param tmCapAd tmCapAd
             */
            public void setTmCapAd(byte[] tmCapAd) {
                // This field has no separate length, so the value fills the fixed 3-byte slot
                // through setBytes.
                setBytes(this.tmCapAd, tmCapAd);
            }

            /**
             * @param appVerNo appVerNo
             */
            public void setAppVerNo(byte[] appVerNo) {
                // The version is copied into a fixed 2-byte field with no length field alongside
                // it.
                setBytes(this.appVerNo, appVerNo);
            }

            /**
             * @param lmt lmt
             */
            public void setLmt(int lmt) {
                this.lmt = lmt;
            }

            /**
             * @param percent percent
             */
            public void setPercent(byte[] percent) {
                // The percent bytes go into a fixed 3-byte field, and maxPercent uses the same
                // size.
                setBytes(this.percent, percent);
            }

            /**
             * @param maxPercent maxPercent
             */
            public void setMaxPercent(byte[] maxPercent) {
                setBytes(this.maxPercent, maxPercent);
            }

            /**
             * @param tac_Denial tac_Denial
             */
            public void setTac_Denial(byte[] tac_Denial) {
                // Each of the three TAC setters copies into its own fixed 5-byte field.
                setBytes(this.tac_Denial, tac_Denial);
            }

            /**
             * @param tac_Online tac_Online
             */
            public void setTac_Online(byte[] tac_Online) {
                setBytes(this.tac_Online, tac_Online);
            }

            /**
             * @param tac_Default tac_Default
             */
            public void setTac_Default(byte[] tac_Default) {
                setBytes(this.tac_Default, tac_Default);
            }

            /**
             * @param floorLmt floorLimt
             */
            public void setFloorLmt(int floorLmt) {
                this.floorLmt = floorLmt;
            }

            /**
             * @param ecflag ecflag
             */
            public void setEcflag(byte ecflag) {
                this.ecflag = ecflag;
            }

            /**
             * @param ecLimt ecLimt
             */
            public void setEcLimt(int ecLimt) {
                this.ecLimt = ecLimt;
            }

            /**
             * @param rFfloorLmt rFfloorLmt
             */
            public void setRfFloorLmt(int rFfloorLmt) {
                this.rfFloorLmt = rFfloorLmt;
            }

            /**
             * @param rfLimt rfLimt
             */
            public void setRfLimt(int rfLimt) {
                this.rfLimt = rfLimt;
            }

            /**
             * @param rfCVMLimt rfCVMLimt
             */
            public void setRfCVMLimt(int rfCVMLimt) {
                this.rfCVMLimt = rfCVMLimt;
            }
        }
    }

    /**
     *QPBOC结果数据
     */
    public static class QPBOCResultData {
        /**
         * The result of a finished QPBOC transaction, filled only by onResult. Its setters are
         * package-private, so code outside this package can only read the values.
         */
        private Date dateTime;

        private String balance;

        private String pan;
        private String cardSn;
        private String track2;
        private String expiredDate;

        private int appIndex;
        private byte[] terminalCap;
        private CandidateAppInfo candidateAppInfo;

        /**
         *构造函数
         */
        public QPBOCResultData(){
        }

        /**
         * 获取日期和时间
         * @return 日期和时间
         */
        public Date getDateTime(){
            return dateTime;
        }

        /**
         * 设置日期和时间
         * @param dateTime 时间
         */
        void setDateTime(Date dateTime){
            // Package-private, so only code in this package, in practice the listener's onResult,
            // sets the values.
            this.dateTime = dateTime;
        }

        /**
         * 获取PAN
         * @return PAN
         */
        public String getPan(){
            return pan;
        }

        /**
         * 设置PAN
         * @param pan PAN
         */
        void setPan(String pan){
            this.pan = pan;
        }

        /**
         * 获取卡序号
         * @return 卡序号
         */
        public String getCardSn(){
            return cardSn;
        }

        /**
         * 设置卡序号
         * @param cardSn 卡序号
         */
        void setCardSn(String cardSn){
            this.cardSn = cardSn;
        }

        /**
         * 获取磁道2
         * @return 磁道2
         */
        public String getTrack2(){
            return track2;
        }

        /**
         * 设置磁道2
         * @param track2 磁道2
         */
        void setTrack2(String track2){
            this.track2 = track2;
        }

        /**
         * 获取到期日期
         * @return 到期日期
         */
        public String getExpiredDate(){
            return expiredDate;
        }

        /**
         * 设置到期日期
         * @param expiredDate 到期日期
         */
        void setExpiredDate(String expiredDate){
            this.expiredDate = expiredDate;
        }

        /**
         * 获取余额
         * @return 余额
         */
        public String getBalance(){
            return balance;
        }

        /**
         * 设置余额
         * @param balance 余额
         */
        void setBalance(String balance){
            this.balance = balance;
        }

        /**
         * 获取app索引
         * @return app索引
         */
        public int getAppIndex() {
            return appIndex;
        }

        /**
         * 设置app索引
         * @param appIndex app索引
         */
        void setAppIndex(int appIndex) {
            this.appIndex = appIndex;
        }

        /**
         * 获取app信息
         * @return app信息
         */
        public CandidateAppInfo getCandidateAppInfo() {
            // Holds the CandidateAppInfo that onResult decoded from the result event.
            return candidateAppInfo;
        }

        /**
         * 设置app信息
         * @param candidateAppInfo app信息
         */
        void setCandidateAppInfo(CandidateAppInfo candidateAppInfo) {
            this.candidateAppInfo = candidateAppInfo;
        }

        /**
         * 获取终端能力
         * @return 终端能力
         */
        public byte[] getTerminalCap() {
            // Returns the array read from the result event itself, not a copy.
            return terminalCap;
        }

        /**
         * 设置终端能力
         * @param terminalCap 终端能力
         */
        void setTerminalCap(byte[] terminalCap) {
            this.terminalCap = terminalCap;
        }
    }}
