/*
 * Wraps a remote EMV level-2 kernel behind a singleton. Each public method builds an anonymous
 * EmvRequestExecutor: its makeRequestData writes the arguments into a Parcel, its
 * handleResponseData copies reply values into holders the caller passed in, and the method runs it
 * with a command number and returns the resulting int. Every executor shares REQUEST_CODE and
 * differs only by command number and payload. Contactless QPBOC transactions run asynchronously
 * instead: startQPBOC installs a QPBOCProcessListener with MasterController and sends a QPBOCData
 * or QPBOCDataV2 payload, and the listener turns event parcels into failure callbacks or a
 * QPBOCResultData. Nested ByteSymbol subclasses decode one-byte bit-flag replies.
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
import com.landicorp.android.eptapi.emv.data.GMPublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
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
 * EMVL2入口类
 */
public class EMVL2 {
    /**
     * The success status returned by execute. startQPBOC compares its result against this value
     * only, so any other number, including the positive error codes below, counts as a failed
     * start.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAILED = 0x008F;
    public static final int ERROR_PARAM = 0x008B;

    // CVM类型
    public static final int CVM_ONLINE_PIN = 1; /// 联机PIN
    public static final int CVM_OFFLINE_PIN = 2; /// 脱机PIN
    public static final int CVM_PBOC_CERT = 5; /// 脱机PBOC证书验证

    // 交易行为
    public static final int AARESULT_TC = 0; /// 脱机批准交易
    public static final int AARESULT_AAC = 1; /// 脱机拒绝交易
    public static final int AARESULT_ARQC = 2; /// 请求联机
    public static final int AARESULT_AAR = 3; /// 二次行为分析

    public static final int AARESULT_ARQC_TO_AAC = 4; // IC交易行为分析中,后续行为分析要求进行联机交易,但因终端不能联机或其它原因
    // 导致用拒绝脱机交易, 内核返回AAC
    public static final int ERROR_FCI_FMT = 48;
    public static final int ERROR_TAG = 50;
    public static final int ERROR_NUM_EXCEED = 51;
    public static final int ERROR_NOVALUE = 52;
    public static final int ERROR_NOSUCHDATA = 53;
    public static final int ERROR_TAGLEN = 54;
    public static final int ERROR_NOLIST = 64;
    public static final int ERROR_PART_SLT_FLG = 66;
    public static final int ERROR_CARD_BLOCKED = 67;
    public static final int ERROR_APP_BLOCKED = 68;
    public static final int ERROR_READ_AD = 69;
    public static final int ERROR_SWDIFF = 231;
    public static final int ERROR_SW6985 = 70;
    public static final int ERROR_PADDING = 71;
    public static final int ERROR_TLV_FMT = 72;
    public static final int ERROR_GPO_SW = 73;
    public static final int ERROR_READ_LAST = 113;
    public static final int ERROR_DATA_MISSING = 74;
    public static final int ERROR_GET_CAPK = 75;
    public static final int ERROR_ISSPK_REC = 76;
    public static final int ERROR_ICCPK_SSD_REC = 77;
    public static final int ERROR_INTERAUTH = 78;
    public static final int ERROR_GET_SDD = 79;
    public static final int ERROR_SDD_REC = 80;
    public static final int ERROR_CID_INCONSISTENT = 81;
    public static final int ERROR_SPECIAL_PROC = 82;
    public static final int AARESULT_PIN_TRYAGAIN = 83;
    public static final int AARESULT_PIN_CHALLENGEERR = 84;
    public static final int AARESULT_PIN_VERIFYERR = 85;

    public static final int ERROR_MUST_USE_AIDLST = 116; // 最终选择用的应用未出现在AID列表中

    // EMV_CL错误码
    public static final int ERROR_INTERNATION_CARD = 209; // 当前使用的应用为国际应用
    public static final int ERROR_DDAVER = 210; // DDA验证失败
    public static final int ERROR_DELAY = 211; // 等待一定时间（有客流量限制）
    public static final int ERROR_CARDTIMEOUT = 212; // 需要重置时间外部卡
    public static final int ERROR_USCARD = 213; // 当前使用的应用为美标电子现金应用
    
    public static final int ERROR_DATA_DUP = 231; 

    // 基本配置
    public static final int MAX_MODULUS_LEN = 248; // 证书的最大长度
    public static final int ISS_SCRPT_RSLT_MAX = 60; // 发卡行脚本结果的最大个数
    public static final int MAX_PKFILE_NUM = 18; // CA 公开密钥的最大个数
    public static final int MAX_CERT_FILE = 100; // 终端证书序列号的最大个数
    public static final int AID_LIST_MAX_NUM = 128; // 终端支持的AID列表的最大个数
    public static final int CAND_LIST_MAX_NUM = 16; // 最终选择时候选应用列表的最大个数

    // QPBOC结束码
    public static final int QPBOC_TC = 97;  /// 脱机接受交易
    public static final int QPBOC_AAC = 96; /// 脱机拒绝交易
    public static final int QPBOC_ARQC = 98;/// 请求联机
    public static final int QPBOC_CONT = 99;
    public static final int MSD_READ = 101;
    public static final int MSD_NOREAD = 102;
    public static final int WAVE2_OFFLINE = 103;
    public static final int WAVE2_ONLINE = 104;

    public static final int ERROR_DATE_OUT = 238;

    public static final int AARESULT_AAC_FILL = 0x21; // 未输入PIN
    public static final int AARESULT_ARQC_FILL = 0x22; // 未输入PIN

    /**
     * Each KERNOPT value is sent whole as the first argument of its own setKernelOption call. The
     * values cannot be OR-ed into a set, because KERNOPT_AUTO_QPASS (0x07) equals 0x01 | 0x02 |
     * 0x04 and could not be told apart from the other three combined.
     */
    public static final int KERNOPT_TRAN_RESTORE = 0x01; // 是否启动交易复机功能（用来应对非接时脱机交易被中断的情况,但保持碰卡检测一直打开，暂时没有设置方法）
                                  // 0不需要(缺省) 1需要
    public static final int KERNOPT_PIN_BYPASS = 0x02; // 是否启动输错PIN超限处理，不能进入持卡人验证 0不需要(缺省)
                                  // 1需要
    public static final int KERNOPT_AUTO_QPASS = 0x07; // 是否启动见模过快违规处理功能 0不需要(缺省) 1需要
    public static final int KERNOPT_CHK_KEYIDX = 0x04; // 检查公钥中是否存在索引，如果工公钥中有相同的索引，则返回失败
                                  // 0不需要(缺省) 1需要

    private static final int REQUEST_CODE = 0x00FF0002;

    /**
     * Command numbers passed to execute. Each one is used by exactly one operation in this class,
     * and apart from the payload it is the only thing that tells operations apart under the shared
     * REQUEST_CODE. Two operations given the same value would therefore look identical.
     */
    private static final int EMVL2_INIT_TERM_FIX_DATA = 1;
    private static final int EMVL2_INIT_CARD_APP_INFO = 2;
    private static final int EMVL2_START_APP_SELECTION = 3;
    private static final int EMVL2_SET_ACCOUNT_TYPE = 4;
    private static final int EMVL2_START_APPLICATION = 5;
    private static final int EMVL2_READ_APP_DATA = 6;
    private static final int EMVL2_transaction_data_AUTH = 7;
    private static final int EMVL2_TERMINAL_RISK_MANAGE = 8;
    private static final int EMVL2_PROCESS_RESTRICT = 9;
    private static final int EMVL2_ACTION_ANALYSIS = 10;
    private static final int EMVL2_ONLINE_DATA_PROCESS = 11;
    private static final int EMVL2_SET_MCK_CONFIG = 12;
    private static final int EMVL2_SET_DATA = 13;
    private static final int EMVL2_GET_DATA = 14;
    private static final int EMVL2_APP_DATA = 15;
    private static final int EMVL2_SET_RAND_SELECTION_DATA = 17;
    private static final int EMVL2_SET_CERT_SN = 18;
    private static final int EMVL2_DEL_ALL_CA_PKEY_CERT_SN = 19;
    private static final int EMVL2_DEL_CA_PKEY = 20;
    private static final int EMVL2_DEL_ALL_TERMINAL_AID_LIST = 21;
    private static final int EMVL2_DEL_AID = 22;
    private static final int EMVL2_SET_TERM_AID_LIST = 23;
    private static final int EMVL2_SET_AID_LIST_ITEM = 24;
    private static final int EMVL2_GET_AID_LIST_AID_NUM = 25;
    private static final int EMVL2_GET_ALL_AID_INFO = 26;
    private static final int EMVL2_DEL_ALL_CA_PKEY = 27;
    private static final int EMVL2_GET_AID_BY_NO = 28;
    private static final int EMVL2_DEL_CA_PKEY_BY_RID_INDEX = 29;
    private static final int EMVL2_SET_CA_PKEY = 30;
    private static final int EMVL2_CHANGE_CA_PKEY_EXPDATE = 31;
    private static final int EMVL2_GET_CA_PKEY_NUM = 32;
    private static final int EMVL2_GET_CA_PKEY_BY_RID_INDEX = 33;
    private static final int EMVL2_GET_CA_PKEY_INFO = 34;
    private static final int EMVL2_GET_CA_PKEY_INFO_BY_NO = 35;
    private static final int EMVL2_GET_EMV_DEVICE_SN = 36;
    private static final int EMVL2_SET_DEBUG_SHOW = 37;
    private static final int EMVL2_SET_KERN_KIND = 38;
    private static final int EMVL2_GET_RAND_NUM = 39;
    private static final int EMVL2_GET_TRANS_DATA = 40;
    private static final int EMVL2_GET_EC_BALANCE = 41;
    private static final int EMVL2_CARD_HOLDER_VALIDATE = 42;
    private static final int EMVL2_FINAL_SELECT = 43;
    private static final int EMVL2_GET_PROC_OPTION = 44;
    private static final int EMVL2_GET_DATA_FROM_CARD = 45;
    private static final int EMVL2_GET_VISA_EMV_TAG = 46;
    private static final int EMVL2_GET_CVR = 47;
    private static final int EMVL2_GET_VALUE_FROM_TLV = 48;
    private static final int EMVL2_SET_KERNEL_OPTION = 49;
    private static final int EMVL2_GET_KERNEL_VERSION = 50;
    private static final int EMVL2_GET_KERNEL_LOG = 51;
    private static final int EMVL2_CARD_LOG_APP_SELECT = 52;
    private static final int EMVL2_GET_CARD_LOG_FORMAT = 53;
    private static final int EMVL2_GET_CARD_RECORD = 54;
    private static final int EMVL2_SET_QPASS_SAVE_NUM = 55;
    private static final int EMVL2_SET_QPASS_SAVE_TIME = 56;
    private static final int EMVL2_GET_QPASS_FILE_REC = 57;
    private static final int EMVL2_DEL_ALL_CA_PKEY_GM = 58;
    private static final int EMVL2_SET_CA_PKEY_GM = 59;
    private static final int EMVL2_GET_PROC_OPTION_BASE = 60;

    /**
     * Transaction commands are offset from 0xff00, so EMVL2_TXN_QPBOC is 0xff01 (65281) and
     * EMVL2_TXN_QPBOC_V2 is 0xff03. This keeps them far from the 1–60 range used by the plain
     * commands above.
     */
    private static final int EMVL2_TXN_OFFSET            = 0xff00;
    private static final int EMVL2_TXN_QPBOC     = EMVL2_TXN_OFFSET + 1;
    private static final int EMVL2_TXN_QPBOC_ABORT  = EMVL2_TXN_OFFSET + 2;
    private static final int EMVL2_TXN_QPBOC_V2     = EMVL2_TXN_OFFSET + 3;


    // 得到EMVL2的实例，便于调用其他的方法
    private static EMVL2 instance = new EMVL2();

    /**
     * 得到EMVL2的实例，便于调用其他的方法
     * 
     * @return EMVL2实例
     */
    public static EMVL2 getInstance() {
        // The instance is created eagerly when the class loads. The constructor is private, so
        // every caller in the process receives this same object.
        return instance;
    }

    /**
     * Called when a client package quits. The kernel keeps nothing for a client beyond its
     * listeners, which were detached with it.
     */
    public static void removeInstance(String packageName) {
    }

    /**
     * Private so that the static field stays the only instance. EMVL2 itself holds no instance
     * fields, and all per-call state lives in the anonymous executors, so sharing one object
     * across callers carries no data between calls.
     */
    private EMVL2() {
    }

    /**
     * 初始化终端参数
     * 
     * @param fixData 赋值见TerminalFixData类
     * @return 见错误码
     */
    public int initTerminalFixData(final TerminalFixData fixData) {
        // The whole TerminalFixData goes over as one binary blob through parcelBinaryData. Nothing
        // is read back, so the int from execute is the caller's only result.
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                parcelBinaryData(data, fixData);
            }

            // The reply carries no data for this command; success or failure is known only from
            // the returned status.
            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_INIT_TERM_FIX_DATA);
    }

    /**
     * 初始化AID参数
     * 
     * @param appInitData 赋值见AppInitData类
     * @return 见错误码
     */
    public int initApplicationInfo(final AppInitData appInitData) {
        // Same shape as initTerminalFixData: a single AppInitData blob goes out, and only the
        // status comes back.
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                parcelBinaryData(data, appInitData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_INIT_CARD_APP_INFO);
    }

    /**
     * 发送AID列表
     * 
     * @param cardTypeInfo 赋值见CardTypeInfo类
     * @param appSelNo 应用选择方式,0：利用PSE方式选择对应应用列表，1：利用PPSE方式选择对应应用列表,2：利用PPSE方式选择金融和带有非接标志的电子现金应用
     * @param selApps 应用列表返回数据
     * @return 见错误码
     */
    public int startAppSelection(final CardTypeInfo cardTypeInfo,
            final int appSelNo,
            final List<CandidateAppInfo> selApps) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // Parcel values carry no names or types, so the order protocol, card type,
                // selection mode, then device name must match the reader exactly. Swapping two
                // writes would shift every field after them.
                data.writeInt(cardTypeInfo.getProtocol());
                data.writeInt(cardTypeInfo.getCardType());
                data.writeInt(appSelNo);
                // The device name is appended only when set, so the request holds three or four
                // values. A null name leaves the trailing field out entirely rather than writing
                // an empty array.
                if (cardTypeInfo.getDeviceName() != null) {
                    // Strings cross the boundary as GBK bytes. The reply side of this class
                    // decodes strings with the matching StringUtil.fromGBK.
                    data.writeByteArray(StringUtil.getGBK(cardTypeInfo.getDeviceName()));
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // Candidate applications land in the caller's selApps list rather than in the
                // return value, which stays the status code for execute.
                getList(resp, CandidateAppInfo.class, selApps);
            }
        };
        return executer.execute(EMVL2_START_APP_SELECTION);
    }

    /**
     * 设置账户类型
     * 
     * @param acctType 账户类型
     * @return 见错误码
     */
    public int setAccountType(final int acctType) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The account type is sent as a bare int with no range check here.
                data.writeInt(acctType);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_ACCOUNT_TYPE);
    }

    /**
     * 开始应用
     * 
     * @param selectType 应用选择类型
     *        选择1：候选应用列表中包含选择的应用，返回一个candInfo，该应用在列表中的索引
     *        选择2：发送EMV_StartAppSelect()得到的应用
     *        选择3：输入keyWord，发草拟应用，返回一个candInfo或多个（该应用存在多个版本时）候选应用
     * @param startData 赋值请参考StartAppData类
     * @param selApps 返回的候选应用
     * @return 见错误码
     */
    public int startApplication(final int selectType,
            final StartAppData startData,
            final List<CandidateAppInfo> selApps) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The selection type precedes the StartAppData blob, so the reader sees one int
                // first and then the binary struct written by parcelBinaryData.
                data.writeInt(selectType);
                parcelBinaryData(data, startData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // Candidate lists come back the same way as in startAppSelection. When several
                // candidate versions exist, they all arrive in selApps.
                getList(resp, CandidateAppInfo.class, selApps);
            }
        };
        return executer.execute(EMVL2_START_APPLICATION);
    }

    /**
     * 读取应用数据 读取IC卡的应用数据，包括二进制数据，流程中使用的数据
     * 
     * @param tlvList 商户程序检查是否缺数据，发送下面流程使用的标签
     * @return 见错误码
     */
    public int readAppData(final BytesBuffer tlvList) {
        // No arguments are sent. The kernel already holds the selected application from the
        // earlier selection steps.
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The reply is a single byte array handed whole to tlvList.setData; no TLV parsing
                // happens on this side.
                tlvList.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_READ_APP_DATA);
    }

    /**
     * 发送卡片认证
     * 
     * @return 见错误码
     */
    public int offlineDataAuth() {
        // Both the request and the reply are empty; the card authentication outcome is visible
        // only in the returned code.
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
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
     * 发送终端风险管理
     * 
     * @param checkCardInExcepFile 是否判断卡在异常文件中TRUE, FALSE
     * @param randTransSelectedRet 随机选择结果存放处
     * @param result 风险管理结果
     * @return 见错误码
     */
    public int terminalRiskManage(final boolean checkCardInExcepFile,
            final int randTransSelectedRet,
            final RiskResult result) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The boolean travels as the int 1 or 0, matching the int-only layout of this
                // request.
                data.writeInt(checkCardInExcepFile ? 1 : 0);
                data.writeInt(randTransSelectedRet);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The reply int is narrowed to a byte, which keeps only its low eight bits: 0x105
                // becomes 0x05. RiskResult then tests individual bits of that byte.
                result.setData((byte) resp.readInt());
            }
        };
        return executer.execute(EMVL2_TERMINAL_RISK_MANAGE);
    }

    /**
     * 发送处理限制
     * 
     * @param ret 结果返回
     * @return 见错误码
     */
    public int processRestrict(final ProcessRestrict ret) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // Same narrowing as in terminalRiskManage. ProcessRestrict receives only the low
                // byte of the reply int.
                ret.setData((byte) resp.readInt());
            }
        };
        return executer.execute(EMVL2_PROCESS_RESTRICT);
    }

    /**
     * 发起交易分析
     * 
     * @param flagReq 0：决定是否使用联机流程<br>
     *        1：请求一张AAC <br>
     *        2：请求一张TC <br>
     *        3：请求一张ARQC
     * @param tlvTransData 后续处理需要处理的数据
     * @return 见错误码
     */
    public int actionAnalysis(final int flagReq, final TransData tlvTransData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // flagReq is passed through without any range check here, so a value outside 0–3
                // reaches the kernel unchanged.
                data.writeInt(flagReq);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                // The reply is decoded into the caller's TransData by readBinaryDataFromParcel,
                // and the return value remains the status.
                readBinaryDataFromParcel(resp, tlvTransData);
            }
        };
        return executer.execute(EMVL2_ACTION_ANALYSIS);
    }

    /**
     * 处理联机返回信息，判断卡验证，发行行验证，返回用于二次授权的数据域的TLV数据
     * 
     * @param tlvOnlineRsp 联机返回数据
     * @param tlvTransData 赋值后续处理需要处理的数据
     * @return 见错误码
     */
    public int onlineDataProcess(final byte[] tlvOnlineRsp, final TransData tlvTransData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The host response goes over as one length-prefixed byte array; its TLV structure
                // is not inspected on this side.
                data.writeByteArray(tlvOnlineRsp);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                readBinaryDataFromParcel(resp, tlvTransData);
            }
        };
        return executer.execute(EMVL2_ONLINE_DATA_PROCESS);
    }

    /**
     * 初始化CVM配置参数
     * 
     * @param termConfig 赋值见TerminalConfiguration类
     * @return 见错误码
     */
    public int setMCKConfig(final TerminalConfiguration termConfig) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel Param) {
                // The whole TerminalConfiguration struct is sent as one binary blob, and no reply
                // data is read.
                parcelBinaryData(Param, termConfig);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_MCK_CONFIG);
    }

    /**
     * 设置外部参数
     * 
     * @param tlvData TLV数据格式的设置项
     * @return 见错误码
     */
    public int setData(final byte[] tlvData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The TLV bytes are forwarded as they are; tags and lengths inside them are not
                // validated here.
                data.writeByteArray(tlvData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_DATA);
    }

    /**
     * 取供在EMVL2流程中保存的的数据值
     * 
     * @param labelInHex 标签的HEX串
     * @param valueFetched 存放返回的标签(不含有标签本身及长度)对应的值
     * @return 见错误码
     */
    public int getData(final String labelInHex, final BytesBuffer valueFetched) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The tag travels as the bytes BytesUtil.hexString2Bytes makes from the hex text,
            	// not as the text itself.
            	data.writeByteArray(BytesUtil.hexString2Bytes(labelInHex));
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// Only the value part comes back, without tag or length, and it is stored whole in
            	// valueFetched.
            	valueFetched.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_DATA);
    }

    /**
     * 取应用数据
     * 
     * @param labelInHex 标签的HEX串
     * @param valueFetched 存放返回的标签（不含有标签本身及长度）对应的值
     * @return 见错误码
     */
    public int getAppData(final String labelInHex, final BytesBuffer valueFetched) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// Same wire shape as getData, with tag bytes in and one value array out, but sent
            	// under the EMVL2_APP_DATA command.
            	data.writeByteArray(BytesUtil.hexString2Bytes(labelInHex));
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	valueFetched.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_APP_DATA);
    }

    /**
     * 设置是否执行最终选择的随机选择操作
     * 
     * @param amountLimit 阈值金额
     * @param bioasPercent 偏置随机选择的目标百分比数
     * @param randomPercent 随机选择的目标百分比数
     * @return 见错误码
     */
    public int setRandSelectionData(final int amountLimit,
            final int bioasPercent,
            final int randomPercent) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // Three ints in the fixed order amount limit, biased percent, random percent. The
                // percentages are not range-checked before sending.
                data.writeInt(amountLimit);
                data.writeInt(bioasPercent);
                data.writeInt(randomPercent);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_RAND_SELECTION_DATA);
    }

    /**
     * 添加CA公钥证书序列号
     * 
     * @param certSnList 赋值CA公钥证书序号列表 参见CertificateInfo类
     * @return 见错误码
     */
    public int setCertSn(final List<CertificateInfo> certSnList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The certificate list is serialized by parcelList; how its element count and
                // items are laid out is decided by that helper.
                parcelList(data, certSnList);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_CERT_SN);
    }

    /**
     * 删除所有的CA公钥证书序列号
     */
    public void delAllCAPKeyCertSn() {
        // The method is void, so the status returned by simpleRequest is not passed on to the
        // caller.
        simpleRequest(EMVL2_DEL_ALL_CA_PKEY_CERT_SN);
    }

    /**
     * 删除指定的CA公钥证书序列号
     * 
     * @param certSn 3个字节，以16进制的方式传递的序列号
     * @param rid 持卡人 RID 类型数组，5 字节，不足 5 字节补 0
     * @param cAPKeyIndex 证书公钥索引号
     * @return 见错误码
     */
    public int delCAPKeyCertSn(final byte[] certSn, final byte[] rid, final int cAPKeyIndex) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The serial number and RID go as two separate length-prefixed arrays followed by
                // the key index. The documented 3- and 5-byte sizes are not enforced here.
                data.writeByteArray(certSn);
                data.writeByteArray(rid);
                data.writeInt(cAPKeyIndex);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_DEL_CA_PKEY);
    }

    /**
     * 删除所有终端 AID 参数
     */
    public void delAllTerminalAIDList() {
        // Same pattern as delAllCAPKeyCertSn: no payload, and the status is dropped.
        simpleRequest(EMVL2_DEL_ALL_TERMINAL_AID_LIST);
    }

    /**
     * 删除指定的终端 AID 参数
     * 
     * @param aid 要删除的 AID
     * @return 见错误码
     */
    public int delAID(final byte[] aid) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The AID is sent as a single byte array with no length check.
                data.writeByteArray(aid);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_DEL_AID);
    }

    /**
     * 设置AID参数
     * 
     * @param aidList 赋值见AIDInfo类
     * @return 见错误码
     */
    public int setTermAIDList(final List<AIDInfo> aidList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The whole AID list is sent in one request through parcelList.
                parcelList(data, aidList);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_TERM_AID_LIST);
    }

    /**
     * 设置 AID 列表中的某个 AID 参数
     * 
     * @param aid AID
     * @param flag 应用选择标志 0：按AID全字符匹配 1：按AID前面部分匹配
     * @return 见错误码
     */
    public int setAidListItem(final byte[] aid, final int flag) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The AID bytes come first and the match flag after them, as an int.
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
     * 获得AID列表中AID的数量
     * 
     * @return AID列表中AID的数量
     */
    public int getAidNum() {
        // The int from simpleRequest is returned as the AID count itself; no separate status is
        // available to the caller.
        return simpleRequest(EMVL2_GET_AID_LIST_AID_NUM);
    }

    /**
     * 取所有的AID参数
     * 
     * @param dataFetched 存放所有AID参数的缓冲区，此缓冲区的大小为AID个数*每个AID的长度，每个AID的长度可以从宏Sizeof(AIDInfo)取得
     * @return 实际取得的AID的数量
     */
    public int getAllAidInfo(final List<AIDInfo> dataFetched) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The list is filled only when the reply still holds bytes. On an empty reply the
            	// caller's list is left untouched, while the return value still reports the
            	// outcome.
            	if (resp.dataAvail() > 0) {
                    getList(resp, AIDInfo.class, dataFetched);
                }
            }
        };
        return executer.execute(EMVL2_GET_ALL_AID_INFO);
    }

    /**
     * 按序号取AID参数
     * 
     * @param no AID参数序号
     * @param fixData 取得的数据
     * @return 实际取得的AID的数量
     */
    public int getAidByNo(final int no, final AIDInfo fixData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	data.writeInt(no);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The same guard as getAllAidInfo: fixData is overwritten only when the reply
            	// carries data, so a miss leaves its previous contents in place.
            	if (resp.dataAvail() > 0) {
                    readBinaryDataFromParcel(resp, fixData);
                }
            }
        };
        return executer.execute(EMVL2_GET_AID_BY_NO);
    }

    /**
     * 删除所有的CA公开密钥
     */
    public void delAllCAPKey() {
    	// No payload; the status from simpleRequest is discarded.
    	simpleRequest(EMVL2_DEL_ALL_CA_PKEY);
    }
    
    /**
     * Counterpart of delAllCAPKey under EMVL2_DEL_ALL_CA_PKEY_GM, the command family that
     * setCAPKeyGM adds to. As with the other void deletes, the status is dropped.
     */
    public void delAllCAPKeyGM() {
        simpleRequest(EMVL2_DEL_ALL_CA_PKEY_GM);
    }

    /**
     * 按RID和索引删除CA公钥
     * 
     * @param rid 持卡人 RID 类型数组，5 字节，不足 5 字节补 0
     * @param index 证书公钥索引号
     * @return 见错误码
     */
    public int delCAPKeyByRidIndex(final byte[] rid, final int index) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The RID array comes first and the index as an int after it, the same pair
            	// delCAPKeyCertSn sends after its serial number.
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
     * 添加CA公钥参数
     * 
     * @param fixData 赋值见PublicKeyInfo
     * @return 见错误码
     */
    public int setCAPKey(final PublicKeyInfo fixData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The key is sent as the binary form of PublicKeyInfo produced by
            	// parcelBinaryData.
            	parcelBinaryData(data, fixData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_CA_PKEY);
    }

    /**
     * Counterpart of setCAPKey for GMPublicKeyInfo, sent under EMVL2_SET_CA_PKEY_GM so the two key
     * kinds travel as different commands.
     */
    public int setCAPKeyGM(final GMPublicKeyInfo fixData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                parcelBinaryData(data, fixData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_CA_PKEY_GM);
    }
    
    /**
     * 为指定的公钥参数修改有效期
     * 
     * @param rid 持卡人 RID 类型数组，5 字节，不足 5 字节补 0
     * @param index 证书公钥索引号
     * @param expiryDate 有效期，YYYYMMDD
     * @return 见错误码
     */
    public int changeCAPKeyExpDate(final byte[] rid, final int index, final byte[] expiryDate) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The order is RID, index, then expiry bytes. The YYYYMMDD format described in the
            	// javadoc is not checked before sending.
            	data.writeByteArray(rid);
            	data.writeInt(index);
            	data.writeByteArray(expiryDate);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_CHANGE_CA_PKEY_EXPDATE);
    }

    /**
     * 取所有的CA公开密钥参数数量
     * 
     * @return CA公开密钥参数数量
     */
    public int getCAPKeyNum() {
        // Like getAidNum, the int from simpleRequest is returned as the key count itself.
        return simpleRequest(EMVL2_GET_CA_PKEY_NUM);
    }

    /**
     * 按RID和索引取CA公钥参数
     * 
     * @param rid 持卡人 RID 类型数组，5 字节，不足 5 字节补 0
     * @param index 证书公钥索引号
     * @param dataFetched 取得的数据
     * @return 见错误码
     */
    public int getCAPKeyByRidIndex(final byte[] rid, final int index,  final PublicKeyInfo dataFetched) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	data.writeByteArray(rid);
            	data.writeInt(index);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The record is decoded only when the reply has data, so a missing key leaves
            	// dataFetched as it was.
            	if (resp.dataAvail() > 0) {
                    readBinaryDataFromParcel(resp, dataFetched);
                }
            }
        };
        return executer.execute(EMVL2_GET_CA_PKEY_BY_RID_INDEX);
    }

    /**
     * 取所有的CA公开密钥
     * 
     * @param num 公钥数量
     * @param dataFetched 存放所有CA公开密钥参数的缓冲区
     * @return 实际取得的CA公开密钥的数量
     */
    public int getCAPKeyInfo(final int num, final List<PublicKeyInfo> dataFetched) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// num is sent as the requested count. The reply is parsed without the dataAvail()
            	// check that getAllAidInfo applies.
            	data.writeInt(num);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	 getList(resp, PublicKeyInfo.class, dataFetched);
            }
        };
        return executer.execute(EMVL2_GET_CA_PKEY_INFO);
    }

    /**
     * 按序号取某个公钥参数
     * 
     * @param no 公钥序号
     * @param dataFetched 取得的数据
     * @return 见错误码
     */
    public int getCAPKeyInfoByNo(final int no, final PublicKeyInfo dataFetched) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	data.writeInt(no);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	if (resp.dataAvail() > 0) {
                    readBinaryDataFromParcel(resp, dataFetched);
                }
            }
        };
        return executer.execute(EMVL2_GET_CA_PKEY_INFO_BY_NO);
    }

    /**
     * EMVL2获得设备序列号
     * 
     * @param sn 返回的序列号字符串
     * @return 见错误码
     */
    public int getEMVDeviceSn(final StringBuffer sn) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	 // The caller's buffer is cleared before appending, so repeated calls do not pile
            	 // serial numbers onto one another.
            	 sn.setLength(0);
                 sn.append(StringUtil.fromGBK(resp.createByteArray()));
            }
        };
        return executer.execute(EMVL2_GET_EMV_DEVICE_SN);
    }

    /**
     * 设置数据保密选项
     * 
     * @param nMode 0 保密 1 明码显示
     * @return 见错误码
     */
    public int setDebugShow(final int nMode) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The mode is sent as a bare int; values other than 0 and 1 are not rejected here.
            	data.writeInt(nMode);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_DEBUG_SHOW);
    }

    /**
     * 设置内核种类
     * 
     * @param nType 内核种类 (全局参数)
     */
    public void setKernKind(final int nType) {
    	EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	data.writeInt(nType);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        // The status from execute is discarded because the method is void.
        executer.execute(EMVL2_SET_KERN_KIND);
    }

    /**
     * 得到随机数
     * 
     * @param buffer 存放随机数的缓冲区首地址
     * @return 见错误码
     */
    public int getRandNum(final IntegerBuffer buffer) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The random value arrives as one int and is stored in the caller's IntegerBuffer;
            	// the return value stays the status.
            	buffer.setData(resp.readInt());
            }
        };
        return executer.execute(EMVL2_GET_RAND_NUM);
    }

    /**
     * 得到交易数据
     * 
     * @param tlvList 交易数据TLV LIST
     * @return 见错误码
     */
    public int getTransactionData(final TransData tlvList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The transaction TLV data is decoded by readBinaryDataFromParcel straight into
            	// the caller's TransData.
            	readBinaryDataFromParcel(resp, tlvList);
            }
        };
        return executer.execute(EMVL2_GET_TRANS_DATA);
    }

    /**
     * 读取电子现金余额
     * 
     * @param balanceType 存储返回的余额值
     * @return 见错误码
     */
    public int getECBalance(final BytesBuffer balanceType) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The balance is kept as raw reply bytes; no conversion to a number takes place
            	// here.
            	balanceType.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_EC_BALANCE);
    }

    /**
     * 持卡人验证
     * 
     * @param fCanceled 01：用户取消操作
     * @param cvmType CVM_OFFLINE_PLAIN_PIN：离线明文PIN验证,参照EMV 4.1 Book3 Chapter 10.5 CVM_OFFLINE_CIPHER_PIN：离线密文PIN验证,参照EMV 4.1 Book3 Chapter 10.5
     * @param plainTextPinEventList 存放的为键盘输入密码后返回的事件,其结构位置如下:接下来为1个字节的事件值,如果为1则是PIN输入的按键为ASCII格式的数字键（如果是t49_键盘,则按键为ASCII格式的数字键'P','I','N'）,保存在byte[4]
     * @return 见错误码
     */
    public int cardHolderValidate(final int fCanceled, final int cvmType, BytesBuffer plainTextPinEventList) {
    	// The anonymous executor reads the buffer through both names. The null checks use the
    	// parameter and the write goes through this copy; both refer to the same object.
    	final BytesBuffer plainTextPinEventListVal=plainTextPinEventList;
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	data.writeInt(fCanceled);
            	data.writeInt(cvmType);
            	// The PIN event bytes are appended only when both the buffer and its data are
            	// non-null, so the request holds two or three values.
            	if(plainTextPinEventList!=null&&plainTextPinEventList.getData()!=null){
            		data.writeByteArray(plainTextPinEventList.getData());
            	}
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	
            	// The reply array is read only when a buffer was passed in. With null, any reply
            	// bytes are left unread.
            	if(plainTextPinEventList!=null){
            		plainTextPinEventListVal.setData(resp.createByteArray());
            	}
            }
        };
        return executer.execute(EMVL2_CARD_HOLDER_VALIDATE);
    }

    /**
     * 进行最终选择
     * 
     * @param selNo 通过索引或AID指定应用（选择EMV_StartApplication()的返回列表中的应用或由EMV_StartAppSelect()得到的列表中指定的应用）
     * @param finalSelAppList 存放应用列表
     * @param dol 返回的存储数据对象列表
     * @return 见错误码
     */
    public int finalSelect(final int selNo, final List<CandidateAppInfo> finalSelAppList, final BytesBuffer dol) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// Only the selection number is sent; the candidate list itself already lives on
            	// the kernel side from the earlier selection call.
            	data.writeInt(selNo);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// Read order matters: the candidate list comes first in the reply and the DOL
            	// array follows it.
            	getList(resp, CandidateAppInfo.class, finalSelAppList);
            	// When dol is null the trailing DOL array is simply not read.
            	if(dol!=null){
            		dol.setData(resp.createByteArray());
            	}
            }
        };
        return executer.execute(EMVL2_FINAL_SELECT);
    }
    
    /**
     * 获取基本POS后台参数 
     * @param selNo 通过索引或AID指定应用
     * @param finalSelAppList 存放应用列表
     * @return 见错误码
     */
    public int getProcOptionBase(final int selNo, final List<CandidateAppInfo> finalSelAppList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // Sends only selNo. getProcOption sends selNo followed by a StartAppData blob
                // under a separate command.
                data.writeInt(selNo);
            }

            @Override
            public void handleResponseData(Parcel resp) {
                getList(resp, CandidateAppInfo.class, finalSelAppList);
            }
        };
        return executer.execute(EMVL2_GET_PROC_OPTION_BASE);
    }

    /**
     * 获取POS后台参数
     * 
     * @param selNo 通过索引或AID指定应用（选择EMV_StartApplication()的返回列表中的应用或由EMV_StartAppSelect()得到的列表中指定的应用）
     * @param startAppData 见StartAppData类参数的含义
     * @param finalSelAppList 存放应用列表
     * @return 见错误码
     */
    public int getProcOption(final int selNo, final StartAppData startAppData, final List<CandidateAppInfo> finalSelAppList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The selection number comes first, then the StartAppData binary blob.
            	data.writeInt(selNo);
            	parcelBinaryData(data, startAppData);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	getList(resp, CandidateAppInfo.class, finalSelAppList);
            }
        };
        return executer.execute(EMVL2_GET_PROC_OPTION);
    }

    /**
     * 从卡中读数据
     * 
     * @param tagInHex 所要取的数据的标签
     * @param tlvRetList 返回的取得的TLV格式的外部数据，若为指定接触芯片卡则为TLV，若为指定射频卡，则为BER-TLV
     * @return 见错误码
     */
    public int getDataFromCard(final String tagInHex, final BytesBuffer tlvRetList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// As in getData, the tag is sent as bytes converted from the hex string.
            	data.writeByteArray(BytesUtil.hexString2Bytes(tagInHex));
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	tlvRetList.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_DATA_FROM_CARD);
    }

    /**
     * 取VISA专用数据
     * 
     * @param tagList 需要取的数据标签列表，每个标签用；号分割
     * @param outFormat 结果的输出格式 0x00：返回TLV格式数据，无TAG，前面是两个字节的错误码 0x10：返回定长域，没有TAG，也没有LEN，没有取到相应域的话，置为00，前面是两个字节的错误码
     * @param outList 接收外部数据结果
     * @return 见错误码
     */
    public int getVISAEMVTag(final List<String> tagList, final int outFormat, final BytesBuffer outList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The tag strings are written by parcelStringList before the output-format int.
            	parcelStringList(data, tagList);
            	data.writeInt(outFormat);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	outList.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_VISA_EMV_TAG);
    }

    /**
     * 得到脱机认证结果的CVR TAG的值
     * 
     * @param cvrValue 业务处理要用到的认证结果的CVR TAG的值
     * @return 见错误码
     */
    public int getCVR(final BytesBuffer cvrValue) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The CVR value comes back as raw bytes and is stored unchanged.
            	cvrValue.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_CVR);
    }

    /**
     * 从TLV中取值
     * 
     * @param tlvBuf 要取数据的TLV缓冲，格式要求为非压缩TLV格式（如8204 00000025）
     * @param labelInHex 标签(字符形式的16进制表示)
     * @param valueFetched 存放返回的标签（不含有标签本身及长度）对应的值
     * @return 见错误码
     */
    public int getValueFromTLV(final byte[] tlvBuf, final String labelInHex, final BytesBuffer valueFetched) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The lookup runs on the kernel side. The caller's TLV buffer and the converted
            	// tag bytes are both sent, and only the found value returns.
            	data.writeByteArray(tlvBuf);
            	data.writeByteArray(BytesUtil.hexString2Bytes(labelInHex));
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	valueFetched.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_VALUE_FROM_TLV);
    }

    /**
     * 设置终端内核的一些功能选项
     * 
     * @param KernelOption 设置的功能选项，目前支持的选项见KERNOPT_开头的常量
     * @param onOrOff 1：打开 0：关闭
     * @return 见错误码
     */
    public int setKernelOption(final int KernelOption, final int onOrOff) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The option number comes first and the on/off int second, neither checked here.
            	data.writeInt(KernelOption);
            	data.writeInt(onOrOff);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_KERNEL_OPTION);
    }

    /**
     * 取内核版本号
     * 
     * @param KernelType 0：定长非接内核版本号 1：非接内核版本号 2：定长接触内核版本号 3：接触内核版本号
     * @return 得到的版本号的字符串表示，NULL：错误
     */
    public String getKernelVersion(final int KernelType) {
        // A local buffer collects the reply text. Afterwards its length, not the status from
        // execute, decides between a string and null.
        final StringBuffer buffer = new StringBuffer();

        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	data.writeInt(KernelType);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	buffer.append(StringUtil.fromGBK(resp.createByteArray()));
            }
        };
        // The int from execute is discarded. An empty buffer yields null, whether no text was
        // appended or the returned text was empty.
        executer.execute(EMVL2_GET_KERNEL_VERSION);
        return buffer.length() == 0 ? null : buffer.toString();
    }

    /**
     * 取内核日志
     * 
     * @return 取得的日志的字符串串表示，NULL：错误
     */
    public String getKernelLog() {
        final StringBuffer buffer = new StringBuffer();

        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// A fixed 0 is the only request field; this method takes no parameter to vary it.
            	data.writeInt(0);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	buffer.append(StringUtil.fromGBK(resp.createByteArray()));
            }
        };
        // As in getKernelVersion, the status is dropped and an empty buffer is reported as null.
        executer.execute(EMVL2_GET_KERNEL_LOG);
        return buffer.length() == 0 ? null : buffer.toString();
    }
    
    /**
     * 读卡交易的时候 应用选择
     * 
     * @param cardTypeInfo 存储卡类型 有三项填充项
     * @param appSelNo 应用选择方式,0：利用PSE方式选择对应应用列表，1：利用PPSE方式选择对应应用列表,2：利用PPSE方式选择金融和带有非接标志的电子现金应用
     * @param dataList 应用列表返回数据
     * @return 见错误码
     */
    public int startCardLogAppSelection(final CardTypeInfo cardTypeInfo,
    		final int appSelNo,
            final List<CardLogInfo> dataList) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // Same request layout as startAppSelection, including the optional GBK device
                // name, but sent under the card-log command and answered with CardLogInfo records.
                data.writeInt(cardTypeInfo.getProtocol());
                data.writeInt(cardTypeInfo.getCardType());
                data.writeInt(appSelNo);
                if (cardTypeInfo.getDeviceName() != null) {
                    data.writeByteArray(StringUtil.getGBK(cardTypeInfo.getDeviceName()));
                }
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The list is filled only when the reply has data left, so an empty reply leaves
            	// dataList unchanged.
            	if (resp.dataAvail() > 0) {
            		getList(resp, CardLogInfo.class, dataList);
            	}
            }
        };
        return executer.execute(EMVL2_CARD_LOG_APP_SELECT);
    }

    /**
     * 获取卡内日志的格式 
     * 卡内日志的格式表示为：日志格式数据对照表格式（长度+值）+交易日志记录格式（长度+值）。如18 9F4E02 9F021206 9F3602 9F03061F 9A03 9F1A02 9F5302 9F7402 9F360209F3602+12 9F4E02 9F021206 9F360209F36029F4E02 9F02 12 9F360209F360206 9F03 06 1F 9A03 9F1A02
     * @param usrIcData 请求系统返回的TVL请求数据 只获取Value数据
     * @return 见错误码
     */
    public int getCardLogFormat(final BytesBuffer usrIcData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// Only the value part of the log format is returned, as one byte array.
            	usrIcData.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_CARD_LOG_FORMAT);
    }

    /**
     * 获取卡内的一条交易日志 
     * 一条交易日志格式为：交易日志记录格式（长度+值）+ 一条交易日志记录
     * @param serialNumber 序号给0
     * @param sfi 卡片序号
     * @param usrIcData 返回数据
     * @return 见错误码
     */
    public int getRecordData(final int serialNumber,
    		final int sfi,
            final BytesBuffer usrIcData) {
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The serial number comes first and the SFI second, both as ints.
            	data.writeInt(serialNumber);
            	data.writeInt(sfi);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	usrIcData.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_CARD_RECORD);
    }    

    /**
     * 设置QPBOC文件可保存的记录条数
     * @param aSaveNum 保存记录
     * @return 成功返回0，失败返回其他值
     */
    public int setQuickPassSaveNum(final int aSaveNum){
    	EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The record count is sent unchecked, and the reply is empty.
            	data.writeInt(aSaveNum);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_QPASS_SAVE_NUM);
    }
    
    /**
     * QPBOC文件保存时间
     * @param aSaveTime  保存时间
     * @return 成功返回0，失败返回其他值
     */
    public int setQuickPassSaveTime(final int aSaveTime){
    	EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The save time is sent as a bare int; its unit is fixed by the kernel, not by
            	// this method.
            	data.writeInt(aSaveTime);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(EMVL2_SET_QPASS_SAVE_TIME);
    }
    
    /**
     * 读取QPASS相关记录数据
     * @param nFlag nFlag-0：查询insDataFile 1：查询conBlackList 2：查询conWhiteList
     * @param aTlvListBuf 返回的QPASS相关记录数据
     * @return 见错误码
     */
    public int getQuickPassFileRec(final int nFlag,
    		final BytesBuffer aTlvListBuf){
    	EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            	// The flag selects which record file to read; values other than 0–2 are not
            	// rejected here.
            	data.writeInt(nFlag);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            	// The records come back as one TLV byte array stored in the caller's buffer.
            	aTlvListBuf.setData(resp.createByteArray());
            }
        };
        return executer.execute(EMVL2_GET_QPASS_FILE_REC);
    }

    // ------------------- 以下为内部支持的功能 ------------------------------------------------------------------

    private int simpleRequest(int requestCode) {
        // Used by every command that has neither payload nor reply data. It returns the int from
        // execute unchanged, which is a status for the deletes, a count for getAidNum and
        // getCAPKeyNum, and compared with 1 by abortQPBOC.
        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };
        return executer.execute(requestCode);
    }

    /**
     * 字节变量，以二进位方式表示某个多达 8 个符号的集合的枚举类型。
     */
    public static class ByteSymbol {
        /**
         * Holds the last byte given to setData. It starts at 0, so every hasBit test is false
         * until a reply has been stored.
         */
        private byte data;

        public void setData(byte data) {
            this.data = data;
        }

        /**
         * 判断是否全部匹配。
         * @param bitMask 掩码，如要判断第1位是否满足条件，可写为0x01，若多位可写为0x03，要满足全部条件才会返回true，所有bit都没有的情况下也返回false。
         */
        public boolean hasMask(byte bitMask) {
            // Both operands are promoted to int with sign extension, so (byte) 0xE0 becomes
            // 0xFFFFFFE0. The test still holds because data with those bits set extends the same
            // way: data 0xE5 gives 0xFFFFFFE5 & 0xFFFFFFE0 = 0xFFFFFFE0, which equals the mask.
            if ((bitMask & data) == bitMask) {
                return true;
            }
            return false;
        }

        /**
         * 判断 ByteSymbol 是否设置了指定的标记。
         * @param bit 从0开始数。
         */
        public boolean hasBit(int bit) {
            // bit is meant to be 0–7. A data byte with its top bit set is sign-extended, so bits
            // 8–31 then also test as set, and Java reduces a shift distance modulo 32, so bit 33
            // tests the same as bit 1.
            if (((1 << bit) & data) != 0) {
                return true;
            }
            return false;
        }

    }

    /**
     * Decodes the byte stored by terminalRiskManage: bits 0, 1 and 2 are read by the three
     * accessors below.
     */
    public static class RiskResult extends ByteSymbol {

        /**
         * 是否超出了终端 FLOOR LIMIT。
         */
        public boolean isExceedAmountLimit() {
            return hasBit(0);
        }

        /**
         * 随机交易选择失败。
         */
        public boolean isRandomFail() {
            return hasBit(1);
        }

        /**
         * 交易频度检验失败。
         */
        public boolean isFrequentnessCheckFail() {
            return hasBit(2);
        }

        /**
         * 检查是否可以进行下一个流程。
         * @return 是否可以继续后面的流程
         */
        public boolean isSuccess() {
            return !hasMask((byte) 0xE0);
        }

    }

    /**
     * Decodes the byte stored by processRestrict, with bits 0–2 read by the version, usage and
     * date accessors.
     */
    public static class ProcessRestrict extends ByteSymbol {
        /**
         * 应用版本号检测失败。
         */
        public boolean isVersionCheckFail() {
            return hasBit(0);
        }

        /**
         * 应用用法检测失败。
         */
        public boolean isAppUsageCheckFail() {
            return hasBit(1);
        }

        /**
         * 日期检测失败。
         */
        public boolean isDateCheckFail() {
            return hasBit(2);
        }

        /**
         * 检查是否可以进行下一个流程。
         * @return 是否可以继续后面的流程
         */
        public boolean isSuccess() {
            return !hasMask((byte) 0xE0);
        }

    }
    
    // QPBOC 部分
    public static abstract class QPBOCProcessListener extends RemoteListener {
        /**
         * The first int of every event parcel. onListened uses it to choose between onError and
         * onResult decoding.
         */
        private static final int RESP_ERROR = 1;
        private static final int RESP_RESULT = 2;

        /**   寻卡 */
        private static final int PROCESS_SEARCH_CARD = 1;
        /**   激活卡 */
        private static final int PROCESS_ACTIVITE_CARD = 2;
        /**   交易初始化 */
        private static final int PROCESS_INIT_TXN = 3;
        /**   应用选择 */
        private static final int PROCESS_SELECT_APP = 4;
        /**   启动应用 */
        private static final int PROCESS_START_APP = 5;
        /**   启动应用（第二部分） */
        private static final int PROCESS_START_APP_PART2 = 6;
        /**   读取应用数据 */
        private static final int PROCESS_READ_APP_DATA = 7;
        /**   脱机数据认证 */
        private static final int PROCESS_OFFLINE_AUTH = 8;

        /**
         * 扩展错误码
         */
        private static final int EXTEND_ERR_OFFSET = 0xff00;
        /**
         * 不是非接标准的CPU卡
         */
        public static final int EXTEND_ERR_NOT_CPU_CARD = EXTEND_ERR_OFFSET + 1;
        /**
         * 没输入金额
         */
        public static final int EXTEND_ERR_NO_AMOUNT = EXTEND_ERR_OFFSET + 2;
        /**
         * 没有应用可以用
         */
        public static final int EXTEND_ERR_NO_APP = EXTEND_ERR_OFFSET + 3;
        /**
         * 由于超过IC卡快速读写最大限额失败
         */
        public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = EXTEND_ERR_OFFSET + 4;
        /**
         * 不是电子现金卡
         */
        public static final int EXTEND_ERR_NOT_ECCARD = EXTEND_ERR_OFFSET + 5;
        /**
         * 不接受的电子现金卡, 通常是美标电子现金卡
         */
        public static final int EXTEND_ERR_UNSUPPORT_ECCARD = EXTEND_ERR_OFFSET + 6;
        /**
         * 纯电子现金交易, 由于超过最大限额失败
         */
        public static final int EXTEND_ERR_AMOUNT_EXCEED_ON_PURELYEC = EXTEND_ERR_OFFSET + 7;
        /**
         * 设置内核参数失败
         */
        public static final int EXTEND_ERR_SET_PARAM_ERROR = EXTEND_ERR_OFFSET + 8;
        /**
         * 余额不足
         */
        public static final int EXTEND_ERR_BALANCE_INSUFFICIENT = EXTEND_ERR_OFFSET + 9;
        /**
         * 数据认证失败
         */
        public static final int EXTEND_ERR_DATA_AUTH_FAIL = EXTEND_ERR_OFFSET + 10;
        /**
         * 非接流程出错
         */
        public static final int EXTEND_ERR_QPBOC_ERROR = EXTEND_ERR_OFFSET + 11;

        /**
         * Sent by startQPBOC as the first request field, ahead of the QPBOCData payload. getBytes
         * uses the platform default charset, which gives one byte per character for this ASCII
         * text.
         */
        private static final String SERVER_NAME = "QPBOC_SERV_CLIENT";

        public QPBOCProcessListener() {
        }

        /**
         * The handler is handed to RemoteListener; the no-argument constructor leaves that choice
         * to RemoteListener's default.
         */
        public QPBOCProcessListener(PausableHandler handler) {
            super(handler);
        }

        private void prepare() {

        }

        // QPBOC 事件号
        @Override
        public int getEventId() {
            // Must stay equal to the number abortQPBOC passes to uninstallListeners, since that
            // call removes listeners by this id.
            return 1537;
        }

        @Override
        protected void onListened(Parcel data) {
            // The first int picks the message kind, and every read after it must follow the
            // sender's field order exactly.
            int resp = data.readInt();
            switch (resp) {
            case RESP_ERROR:
                // The listener removes itself before dispatching, so each start delivers at most
                // one error or result callback. A kind other than the two known ones is ignored,
                // and the listener then stays installed.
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
            // Fixed header: process stage, error code, driver type. An optional device name
            // follows and defaults to "USERCARD" when the parcel ends early.
            int processFlag = data.readInt();
            int errCode = data.readInt();
            int driverType = data.readInt();
            String deviceName = "USERCARD";

            if (data.dataAvail() > 0) {
                deviceName = data.readString();
            }

            // Driver type 2 or 3 builds a driver through CardDriverFactory with the kind string
            // "CPU" or "PRO". Any other type leaves drv null, so every failure callback must
            // accept a null driver.
            RFCpuCardDriver drv = null;
            if(driverType == 2)
                drv = (RFCpuCardDriver)CardDriverFactory.getInstance().createRFCardDriver(deviceName, "CPU");
            else if(driverType == 3)
                drv = (RFCpuCardDriver)CardDriverFactory.getInstance().createRFCardDriver(deviceName, "PRO");

            // Both start-application stages report through onAppStartFail. An unknown stage gets
            // no callback at all, although the listener was already uninstalled in onListened.
            switch (processFlag) {
            case PROCESS_SEARCH_CARD:
                onCardPassFail(errCode, drv);
                break;
            case PROCESS_ACTIVITE_CARD:
                onActivateFail(errCode, drv);
                break;
            case PROCESS_INIT_TXN:
                onTransactionInitFail(errCode, drv);
                break;
            case PROCESS_SELECT_APP:
                onAppSelectFail(errCode, drv);
                break;
            case PROCESS_START_APP_PART2:
            case PROCESS_START_APP:
                onAppStartFail(errCode, drv);
                break;
            case PROCESS_READ_APP_DATA:
                onAppDataReadFail(errCode, drv);
                break;
            case PROCESS_OFFLINE_AUTH:
                onOfflineAuthFail(errCode, drv);
                break;
            default:
                break;
            }
        }

        private void onResult(Parcel data) {
            // The return code is always present, whether or not a result record follows it.
            int retCode = data.readInt();

            // Remaining data means a full result record follows. Otherwise onFinish receives null,
            // which the javadoc of onFinish treats as failure.
            if (data.dataAvail() > 0) {
                QPBOCResultData resultData = new QPBOCResultData();

                // The time arrives in seconds and is multiplied by a long 1000 to get
                // milliseconds. Multiplying in int would overflow: 3,000,000 × 1000 =
                // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647).
                resultData.setDateTime(new Date(data.readInt() * 1000L));
                // After the time come the application index, the four strings pan, card serial,
                // expiry and track 2, then the balance string; this order must mirror the sender.
                resultData.setAppIndex(data.readInt());
                resultData.setPan(data.readString());
                resultData.setCardSn(data.readString());
                resultData.setExpiredDate(data.readString());
                resultData.setTrack2(data.readString());
                resultData.setBalance(data.readString());
                CandidateAppInfo candidateAppInfo = new CandidateAppInfo();
                // The candidate application is rebuilt from one binary blob through fromBinary
                // rather than read field by field.
                candidateAppInfo.fromBinary(data.createByteArray());
                resultData.setCandidateAppInfo(candidateAppInfo);
                resultData.setTerminalCap(data.createByteArray());
                // The device name is optional at the end of the record and falls back to the same
                // "USERCARD" default as onError.
                String deviceName = "USERCARD";
                if (data.dataAvail() > 0) {
                    deviceName = data.readString();
                }
                resultData.setDeviceName(deviceName);
                onFinish(retCode, resultData);
            } else {
                onFinish(retCode, null);
            }
        }

        /**
         * 寻卡失败
         * @param errCode 错误码
         * @param driver 卡片驱动
         */
        public abstract void onCardPassFail(int errCode, RFCpuCardDriver driver);

        /**
         * 交易初始化失败
         * @param errCode 错误码
         * @param driver 卡片驱动
         */
        public abstract void onTransactionInitFail(int errCode, RFCpuCardDriver driver);

        /**
         * 激活卡片失败
         * @param errCode 错误码
         * @param driver 卡片驱动
         */
        public abstract void onActivateFail(int errCode, RFCpuCardDriver driver);

        /**
         * 应用选择失败
         * @param errCode 错误码
         * @param driver 卡片驱动
         */
        public abstract void onAppSelectFail(int errCode, RFCpuCardDriver driver);

        /**
         * 开始交易失败
         * @param errCode 错误码
         * @param driver 卡片驱动
         */
        public abstract void onAppStartFail(int errCode, RFCpuCardDriver driver);

        /**
         * 读取应用数据失败
         * @param errCode 错误码
         * @param driver 卡片驱动
         */
        public abstract void onAppDataReadFail(int errCode, RFCpuCardDriver driver);

        /**
         * 脱机数据认证失败
         * @param errCode 错误码
         * @param driver 卡片驱动
         */
        public abstract void onOfflineAuthFail(int errCode, RFCpuCardDriver driver);

        /**
         * 交易完成
         * @param retCode 错误码
         * @param data 交易数据，如为null，表示失败
         */
        public abstract void onFinish(int retCode, QPBOCResultData data);

    }

    /**
     * QPBOCdata
     * EMV解决其他问题的部分参数配置
     */
    public static class QPBOCData {
        /**
         * Written as the first three ints of the payload, in this field order.
         */
        private int txnType;
        private int kernKind;
        private int logMode;

        /**
         * Sent only by the base writeAmountToParcel. QPBOCDataV2 writes its string amount instead
         * and leaves this field unused.
         */
        private int amount;
        private int terminalTransactionCategoryCode;
        private int riskManageCheckFlag;
        private int procCode;

        /**
         * Defaults to true, so the payload carries 1 unless setSupportEC(false) is called.
         */
        private boolean supportEC = true;
        private byte[] terminalCap;

        /**
         * Both lists start empty, so with nothing added writeToParcel still writes a count of 0
         * and no items.
         */
        private List<PublicKeyInfo> allKeyInfo = new ArrayList<PublicKeyInfo>();
        private List<AppParam> allAppParams = new ArrayList<AppParam>();
        /**
         * No default is set. writeToParcel calls tmFixData.toBinary(), so setTerminalFixData must
         * be called before startQPBOC or a NullPointerException is thrown.
         */
        private TerminalFixData tmFixData;

        private String merId;
        private String terId;
        private String merName;
        /**
         * Matches the default the listener substitutes when a reply carries no device name.
         */
        private String deviceName = "USERCARD";

        /**
         * Defines the whole QPBOC payload layout: three ints, fixed data, app params, keys,
         * amount, processing code, three strings, three more ints, capability bytes, device name.
         * The receiver reads positionally, so inserting a field shifts everything after it.
         */
        void writeToParcel(Parcel p) {
            p.writeInt(this.txnType);
            p.writeInt(this.kernKind);
            p.writeInt(this.logMode);

            // The terminal fixed data goes as one binary blob produced by
            // TerminalFixData.toBinary().
            p.writeByteArray(tmFixData.toBinary());

            // This is a hook point: the base class writes its own AppParam list, and QPBOCDataV2
            // substitutes its own list at this same position.
            writeAppParamsToParcel(p);

            // A count precedes the items so the reader knows how many key blobs follow. With two
            // keys the payload is 2, blob, blob.
            p.writeInt(allKeyInfo.size());
            for (int i = 0; i < allKeyInfo.size(); i++) {
                p.writeByteArray(allKeyInfo.get(i).toBinary());
            }

            // Second hook point: an int in the base class, a 12-digit string in V2, at the same
            // position in the layout.
            writeAmountToParcel(p);

            p.writeInt(procCode);
            // Null strings are replaced by an empty array so the reader still finds a field at
            // each position.
            byte[] dummy = new byte[0];
            p.writeByteArray(this.merId == null ? dummy : StringUtil.getGBK(this.merId));
            p.writeByteArray(this.terId == null ? dummy : StringUtil.getGBK(this.terId));
            p.writeByteArray(this.merName == null ? dummy : StringUtil.getGBK(this.merName));

            p.writeInt(this.terminalTransactionCategoryCode);
            p.writeInt(this.riskManageCheckFlag);
            p.writeInt(this.supportEC ? 1 : 0);

            // terminalCap is written as given. A null array becomes Parcel's null marker, not an
            // empty array as with the three strings above.
            p.writeByteArray(this.terminalCap);
            // The device name is GBK-encoded like the merchant strings but has no null substitute.
            p.writeByteArray(StringUtil.getGBK(deviceName));
        }

        /**
         * QPBOCDataV2 overrides this to send a 12-digit string. Because the override sits at this
         * spot in the layout, both versions keep the fields around it in the same order.
         */
        void writeAmountToParcel(Parcel p) {
            p.writeInt(this.amount);
        }

        /**
         * Each AppParam goes as its toBinary() blob after the count. The list is an ArrayList, so
         * blobs follow insertion order.
         */
        void writeAppParamsToParcel(Parcel p) {
            p.writeInt(allAppParams.size());
            for (int i = 0; i < allAppParams.size(); i++) {
                p.writeByteArray(allAppParams.get(i).toBinary());
            }
        }

        public void setTxnType(int txnType) {
            this.txnType = txnType;
        }

        public void setKernKind(int kernKind) {
            this.kernKind = kernKind;
        }

        public void setLogMode(int logMode) {
            this.logMode = logMode;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setTerminalTransactionCategoryCode(int terminalTransactionCategoryCode) {
            this.terminalTransactionCategoryCode = terminalTransactionCategoryCode;
        }

        public void setRiskManageCheckFlag(int riskManageCheckFlag) {
            this.riskManageCheckFlag = riskManageCheckFlag;
        }

        public void setProcCode(int procCode) {
            this.procCode = procCode;
        }

        public void setSupportEC(boolean supportEC) {
            this.supportEC = supportEC;
        }

        public void setTerminalCap(byte[] terminalCap) {
            this.terminalCap = terminalCap;
        }

        /**
         * Keys accumulate in call order, and writeToParcel sends them in that order.
         */
        public void addKeyInfo(PublicKeyInfo data) {
            allKeyInfo.add(data);
        }

        /**
         * In QPBOCDataV2 this overload throws; V2 parameters must use the V2 AppParam type.
         */
        public void addAppParam(AppParam data) {
            allAppParams.add(data);
        }

        /**
         * Required before the payload is written; see the tmFixData field.
         */
        public void setTerminalFixData(TerminalFixData tmFixData) {
            this.tmFixData = tmFixData;
        }

        public void setMerchantId(String merId) {
            this.merId = merId;
        }

        public void setTerminalId(String terId) {
            this.terId = terId;
        }

        public void setMerchantName(String merName) {
            this.merName = merName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        /**
         * A fixed-layout struct for one application. Capacity-sized arrays give it a constant
         * size, and the limit fields are plain ints here.
         */
        public static class AppParam extends CStruct {
            /**
             * The sizes are fixed: 16 bytes for the AID and 252 each for DDOL and TDOL. The
             * matching *Len fields record how many of those bytes the caller supplied.
             */
            private byte[] aid = new byte[16];
            private int aidLen;
            private byte partSelect;
            private byte[] ddol = new byte[252];
            private int ddolLen;
            private byte[] tdol = new byte[252];
            private int tdolLen;

            private byte tmType;
            private byte tmCap;
            private byte[] tmCapAd = new byte[3];
            private byte[] appVerNo = new byte[2];
            private int lmt;
            private byte[] percent = new byte[3];
            private byte[] maxPercent = new byte[3];

            private byte[] tac_Denial = new byte[5];
            private byte[] tac_Online = new byte[5];
            private byte[] tac_Default = new byte[5];

            private int floorLmt;

            private byte ecflag;
            private int ecLimt;

            private int rfFloorLmt;

            private int rfLimt;
            private int rfCVMLimt;
            private byte forceOnline;

            private byte[] flag9F66 = new byte[4];

            @Override
            protected String[] getDeclaredMemberNames() {
                // Lists all 25 fields in their declaration order. A field added to the class needs
                // its name added here too, at the same position.
                return new String[] { "aid", "aidLen", "partSelect", "ddol", "ddolLen", "tdol", "tdolLen", "tmType",
                        "tmCap", "tmCapAd", "appVerNo", "lmt", "percent", "maxPercent", "tac_Denial", "tac_Online",
                        "tac_Default", "floorLmt", "ecflag", "ecLimt", "rfFloorLmt", "rfLimt", "rfCVMLimt",
                        "forceOnline", "flag9F66" };
            }

            /**
             * setBytes fills the fixed 16-byte array, and aidLen records the length of the
             * caller's array. A null aid fails at aid.length at the latest.
             */
            public void setAid(byte[] aid) {
                setBytes(this.aid, aid);
                aidLen = aid.length;
            }

            public void setPartSelect(byte partSelect) {
                this.partSelect = partSelect;
            }

            /**
             * The same pattern as setAid for the 252-byte DDOL, with ddolLen taken from the
             * caller's array.
             */
            public void setDdol(byte[] ddol) {
                setBytes(this.ddol, ddol);
                ddolLen = ddol.length;
            }

            /**
             * The same pattern for the TDOL.
             */
            public void setTdol(byte[] tdol) {
                setBytes(this.tdol, tdol);
                tdolLen = tdol.length;
            }

            public void setTmType(byte tmType) {
                this.tmType = tmType;
            }

            public void setTmCap(byte tmCap) {
                this.tmCap = tmCap;
            }

            public void setTmCapAd(byte[] tmCapAd) {
                setBytes(this.tmCapAd, tmCapAd);
            }

            public void setAppVerNo(byte[] appVerNo) {
                setBytes(this.appVerNo, appVerNo);
            }

            public void setLmt(int lmt) {
                this.lmt = lmt;
            }

            public void setPercent(byte[] percent) {
                setBytes(this.percent, percent);
            }

            public void setMaxPercent(byte[] maxPercent) {
                setBytes(this.maxPercent, maxPercent);
            }

            public void setTac_Denial(byte[] tac_Denial) {
                setBytes(this.tac_Denial, tac_Denial);
            }

            public void setTac_Online(byte[] tac_Online) {
                setBytes(this.tac_Online, tac_Online);
            }

            public void setTac_Default(byte[] tac_Default) {
                setBytes(this.tac_Default, tac_Default);
            }

            public void setFloorLmt(int floorLmt) {
                this.floorLmt = floorLmt;
            }

            public void setEcflag(byte ecflag) {
                this.ecflag = ecflag;
            }

            public void setEcLimt(int ecLimt) {
                this.ecLimt = ecLimt;
            }

            public void setRfFloorLmt(int rfFloorLmt) {
                this.rfFloorLmt = rfFloorLmt;
            }

            public void setRfLimt(int rfLimt) {
                this.rfLimt = rfLimt;
            }

            public void setRfCVMLimt(int rfCVMLimt) {
                this.rfCVMLimt = rfCVMLimt;
            }

            /**
             * The boolean is stored as the byte 1 or 0 because the struct holds only primitives
             * and byte arrays.
             */
            public void setForceOnline(boolean forceOnline) {
                this.forceOnline = (byte) (forceOnline ? 1 : 0);
            }

            public void setFlagFor9F66(byte[] flag9F66) {
                setBytes(this.flag9F66, flag9F66);
            }
        }

    }

    /**
     * QPBOCDataV2
     * QPBOC扩展参数配置
     */
    public static class QPBOCDataV2 extends QPBOCData {
        /**
         * Replaced only through setAmount, which validates its input first.
         */
        private String largeAmount = "";
        /**
         * Hides the inherited allAppParams. This list holds QPBOCDataV2.AppParam entries and is
         * the one the overridden writeAppParamsToParcel sends; the parent's list stays empty
         * because the inherited overload throws.
         */
        private List<AppParam> allAppParams = new ArrayList<AppParam>();

        @Override
        public void setAmount(int amount) {
            // The int is padded to 12 digits and then validated: 1234 becomes "000000001234". A
            // negative value formats as "-00000000005", which fails the digit check and throws.
            // Integer.MAX_VALUE has only 10 digits, so every non-negative int fits.
            this.setAmount(String.format("%012d", amount));
        }

        /**
         * 按12位数字字符串设置金额
         * @param  amount 金额 形式为 000000001234 代表12.34元   000000000000 代表0元
         */
        public void setAmount(String amount) {
            // Exactly 12 characters are required, and each must be an ASCII digit; anything else
            // throws IllegalArgumentException before the stored amount changes.
            if (amount.length() != 12) {
                throw new IllegalArgumentException("amount format error!");
            }
            for (int i = 0; i < amount.length(); i++) {
                char ch = amount.charAt(i);
                if (ch < '0' || ch > '9') {
                    throw new IllegalArgumentException("amount format error!");
                }
            }
            this.largeAmount = amount;
        }

        @Override
        void writeAmountToParcel(Parcel p) {
            // The 12 digit characters are sent as GBK bytes in the slot where the base class sends
            // its int amount.
            p.writeByteArray(StringUtil.getGBK(this.largeAmount));
        }

        @Override
        void writeAppParamsToParcel(Parcel p) {
            // Same count-then-blobs layout as the base method, but over the V2 list.
            p.writeInt(allAppParams.size());
            for (int i = 0; i < allAppParams.size(); i++) {
                p.writeByteArray(allAppParams.get(i).toBinary());
            }
        }

        /**
         * @deprecated 请使用 {@link #addAppParam(AppParam)}
         */
        @Override
        @Deprecated
        public void addAppParam(QPBOCData.AppParam data) {
            // Rejects the base AppParam type. IllegalAccessError is an Error, so a catch of
            // Exception does not intercept it.
            throw new IllegalAccessError("not support");
        }

        /**
         * Overload resolution uses the static argument type, so passing a QPBOCDataV2.AppParam
         * selects this method.
         */
        public void addAppParam(AppParam data) {
            allAppParams.add(data);
        }

        /**
         * Same field names and order as QPBOCData.AppParam. The limit fields here are 13-byte
         * arrays instead of ints, so the two struct layouts are not interchangeable.
         */
        public static class AppParam extends CStruct {
            private byte[] aid = new byte[16];
            private int aidLen;
            private byte partSelect;
            private byte[] ddol = new byte[252];
            private int ddolLen;
            private byte[] tdol = new byte[252];
            private int tdolLen;

            private byte tmType;
            private byte tmCap;
            private byte[] tmCapAd = new byte[3];
            private byte[] appVerNo = new byte[2];
            private byte[] lmt = new byte[13];
            private byte[] percent = new byte[3];
            private byte[] maxPercent = new byte[3];

            private byte[] tac_Denial = new byte[5];
            private byte[] tac_Online = new byte[5];
            private byte[] tac_Default = new byte[5];

            private byte[] floorLmt = new byte[13];

            private byte ecflag;
            private byte[] ecLimt = new byte[13];

            private byte[] rfFloorLmt = new byte[13];

            private byte[] rfLimt = new byte[13];
            private byte[] rfCVMLimt = new byte[13];
            private byte forceOnline;

            private byte[] flag9F66 = new byte[4];

            @Override
            protected String[] getDeclaredMemberNames() {
                // Must stay in declaration order, the same list of names as the base AppParam.
                // Only the field types differ between the two.
                return new String[] { "aid", "aidLen", "partSelect", "ddol", "ddolLen", "tdol", "tdolLen", "tmType",
                        "tmCap", "tmCapAd", "appVerNo", "lmt", "percent", "maxPercent", "tac_Denial", "tac_Online",
                        "tac_Default", "floorLmt", "ecflag", "ecLimt", "rfFloorLmt", "rfLimt", "rfCVMLimt",
                        "forceOnline", "flag9F66" };
            }

            public void setAid(byte[] aid) {
                setBytes(this.aid, aid);
                aidLen = aid.length;
            }

            /**
             * aid的部分匹配的标志，0：全匹配，1：部分匹配
             */
            public void setPartSelect(byte partSelect) {
                this.partSelect = partSelect;
            }

            public void setDdol(byte[] ddol) {
                setBytes(this.ddol, ddol);
                ddolLen = ddol.length;
            }

            public void setTdol(byte[] tdol) {
                setBytes(this.tdol, tdol);
                tdolLen = tdol.length;
            }

            public void setTmType(byte tmType) {
                this.tmType = tmType;
            }

            public void setTmCap(byte tmCap) {
                this.tmCap = tmCap;
            }

            public void setTmCapAd(byte[] tmCapAd) {
                setBytes(this.tmCapAd, tmCapAd);
            }

            public void setAppVerNo(byte[] appVerNo) {
                setBytes(this.appVerNo, appVerNo);
            }

            /**
             * The limit is copied into the fixed 13-byte array by setBytes instead of being stored
             * as an int.
             */
            public void setLmt(byte[] lmt) {
                setBytes(this.lmt, lmt);
            }

            public void setPercent(byte[] percent) {
                setBytes(this.percent, percent);
            }

            public void setMaxPercent(byte[] maxPercent) {
                setBytes(this.maxPercent, maxPercent);
            }

            public void setTac_Denial(byte[] tac_Denial) {
                setBytes(this.tac_Denial, tac_Denial);
            }

            public void setTac_Online(byte[] tac_Online) {
                setBytes(this.tac_Online, tac_Online);
            }

            public void setTac_Default(byte[] tac_Default) {
                setBytes(this.tac_Default, tac_Default);
            }

            public void setFloorLmt(byte[] floorLmt) {
                setBytes(this.floorLmt, floorLmt);
            }

            public void setEcflag(byte ecflag) {
                this.ecflag = ecflag;
            }

            public void setEcLimt(byte[] ecLimt) {
                setBytes(this.ecLimt, ecLimt);
            }

            public void setRfFloorLmt(byte[] rfFloorLmt) {
                setBytes(this.rfFloorLmt, rfFloorLmt);
            }

            public void setRfLimt(byte[] rfLimt) {
                setBytes(this.rfLimt, rfLimt);
            }

            public void setRfCVMLimt(byte[] rfCVMLimt) {
                setBytes(this.rfCVMLimt, rfCVMLimt);
            }

            public void setForceOnline(boolean forceOnline) {
                this.forceOnline = (byte) (forceOnline ? 1 : 0);
            }

            public void setFlagFor9F66(byte[] flag9F66) {
                setBytes(this.flag9F66, flag9F66);
            }
        }

    }

    /**
     * QPBOC交易结果
     */
    public static class QPBOCResultData {
        /**
         * Filled only by QPBOCProcessListener.onResult through the package-private setters below.
         */
        private Date dateTime;
        private String balance;
        private String pan;
        private String cardSn;
        private String track2;
        private String expiredDate;
        private int appIndex;
        private byte[] terminalCap;
        private String deviceName;

        private CandidateAppInfo candidateAppInfo;

        public Date getDateTime() {
            return dateTime;
        }

        /**
         * The setters are package-private, so only code in this package can fill in a result.
         */
        void setDateTime(Date dateTime) {
            this.dateTime = dateTime;
        }

        public String getPan() {
            return pan;
        }

        void setPan(String pan) {
            this.pan = pan;
        }

        public String getCardSn() {
            return cardSn;
        }

        void setCardSn(String cardSn) {
            this.cardSn = cardSn;
        }

        public String getTrack2() {
            return track2;
        }

        void setTrack2(String track2) {
            this.track2 = track2;
        }

        public String getExpiredDate() {
            return expiredDate;
        }

        void setExpiredDate(String expiredDate) {
            this.expiredDate = expiredDate;
        }

        public String getBalance() {
            return balance;
        }

        void setBalance(String balance) {
            this.balance = balance;
        }

        public int getAppIndex() {
            return appIndex;
        }

        void setAppIndex(int index) {
            this.appIndex = index;
        }

        public CandidateAppInfo getCandidateAppInfo() {
            return candidateAppInfo;
        }

        void setCandidateAppInfo(CandidateAppInfo candidateAppInfo) {
            this.candidateAppInfo = candidateAppInfo;
        }

        /**
         * Returns the stored array itself, so changes the caller makes are visible through later
         * calls.
         */
        public byte[] getTerminalCap() {
            return terminalCap;
        }

        void setTerminalCap(byte[] terminalCap) {
            this.terminalCap = terminalCap;
        }

        public String getDeviceName() {
            return deviceName;
        }

        /**
         * Unlike the other setters this one is public. onResult always sets it, to the reply value
         * or "USERCARD".
         */
        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }
    }

    /**
     * qpbo交易 消费
     */
    public static final int QPBOC_TXN_SALE = 1;
    /**
     * 余额查询
     */
    public static final int QPBOC_TXN_QUERY = 2;

    /**
     * QPBOC交易
     * @param qPBOCdata 即QPBOC的参数
     * @param listener 结果监听
     */
    public void startQPBOC(QPBOCData qPBOCdata, QPBOCProcessListener listener) {
        // The listener is registered before the request is sent, so an event raised during or
        // right after the request already has a receiver. A failed request removes it again and
        // reports onTransactionInitFail; otherwise outcomes arrive through the listener callbacks.
        listener.prepare();
        MasterController.getInstance().installListener(listener);

        EmvRequestExecutor executer = new EmvRequestExecutor(REQUEST_CODE) {
            @Override
            public void makeRequestData(Parcel data) {
                // The server name bytes come first, then the full QPBOCData layout from
                // writeToParcel.
                data.writeByteArray(QPBOCProcessListener.SERVER_NAME.getBytes());
                qPBOCdata.writeToParcel(data);
            }

            @Override
            public void handleResponseData(Parcel resp) {
            }
        };

        int ret;
        // The runtime type picks the command. A QPBOCDataV2 goes as EMVL2_TXN_QPBOC_V2 (0xff03),
        // anything else as EMVL2_TXN_QPBOC (0xff01), matching the amount and AppParam layout its
        // writeToParcel produced.
        if (qPBOCdata instanceof QPBOCDataV2) {
            ret = executer.execute(EMVL2_TXN_QPBOC_V2);
        } else {
            ret = executer.execute(EMVL2_TXN_QPBOC);
        }
        // Any nonzero status counts as failure. The init-failure callback then gets a null driver,
        // since no card driver exists at this point.
        if (ret != ERROR_NONE) {
            MasterController.getInstance().uninstallListener(listener);
            listener.onTransactionInitFail(ret, null);
        }
    }

    /**
     * 终止QPBOC交易
     * @return 若正常取消返回true，若已经无法取消返回false，取消结果由 {@link QPBOCProcessListener#onFinish(int, QPBOCResultData)} 返回
     */
    public boolean abortQPBOC() {
        // Only a reply of exactly 1 counts as cancelled. Then every listener for event 1537 is
        // removed, not just the one given to startQPBOC, because this method receives no listener
        // reference.
        if (simpleRequest(EMVL2_TXN_QPBOC_ABORT) == 1) {
            // 1537 为 QPBOC 事件号
            MasterController.getInstance().uninstallListeners(1537);
            return true;
        }
        // Any other reply leaves the installed listeners in place.
        return false;
    }
}
