/*
 * Hex-string tag names for the TLV data exchanged with the EMV kernel, written in upper case with
 * two to eight characters, that is one to four bytes. As interface fields they are implicitly
 * public static final. Several names in different prefix groups share one value; for example seven
 * floor-limit names all hold DF8123, so a tag read back from the kernel cannot be mapped to a
 * single constant name.
 */
package com.landicorp.android.eptapi.emv.kernel;

/**
 * EMV离线TLV标签常量，由T和L组合构成的标签
 * <p>EMV的回调函数返回的TLV中，对T、L、V没有做任何切分和解析，需要调用者自行根据TLV中每个字节的含义进行解析。</p>
 * <p>以下是TLV中T和L的标签常量定义</p>
 */
public interface EMVTag {
	/**
	 * A two-byte tag takes four characters, as here; one-byte tags such as 9A or 8A take two.
	 */
	String EMV_TAG_TM_TERMTYPE = "9F35";
	/**
	 * 终端能力
	 */
	String EMV_TAG_TM_CAP = "9F33";
	/**
	 * 9F40 differs from EMV_TAG_TM_CAP; no other name in this interface holds it.
	 */
	String EMV_TAG_TM_CAP_AD = "9F40";
	/**
	 * 终端所在国家码
	 */
	String EMV_TAG_TM_CNTRYCODE = "9F1A";
	/**
	 * 终端交易货币码
	 */
	String EMV_TAG_TM_CURCODE = "5F2A";
	/**
	 * 终端最低限额阈值
	 */
	String EMV_TAG_TM_FLOORLMT = "9F1B";
	/**
	 * 终端支持应用标识
	 */
	String EMV_TAG_TM_AID = "9F06";
	/**
	 * 本次交易金额
	 */
	String EMV_TAG_TM_AUTHAMNTN = "9F02";
	/**
	 * 本次交易之外的金额
	 */
	String EMV_TAG_TM_OTHERAMNTN = "9F03";
	/**
	 * 交易日期
	 */
	String EMV_TAG_TM_TRANSDATE = "9A";
	/**
	 * 交易时间
	 */
	String EMV_TAG_TM_TRANSTIME = "9F21";
	/**
	 * 交易序列号
	 */
	String EMV_TAG_TM_TRSEQCNTR = "9F41";
	/**
	 * 授权应答码
	 */
	String EMV_TAG_TM_ARC = "8A";
	/**
	 * 授权码
	 */
	String EMV_TAG_TM_AUTHCODE = "89";
	/**
	 * 终端应用版本号
	 */
	String EMV_TAG_TM_APPVERNO = "9F09";
	/**
	 * 交易类型
	 */
	String EMV_TAG_TM_TRANSTYPE = "9C";
	/**
	 * 终端收单行标识
	 */
	String EMV_TAG_TM_ACQID = "9F01";
	/**
	 * 商户名
	 */
	String EMV_TAG_TM_MCHNAMELOC = "9F4E";
	/**
	 * 终端类别码
	 */
	String EMV_TAG_TM_MCHCATCODE = "9F15";
	/**
	 * 终端指数
	 */
	String EMV_TAG_TM_CUREXP = "5F36";
	
	
	//输出
	/**
	 * 终端电子现金应用支持指示器
	 */
	String C_TAG_TM_9F7A = "9F7A";
	/**
	 * 终端电子现金最低限额
	 */
	String C_TAG_TM_DF69 = "DF69";
	/**
	 * 电性交易属性
	 */
	String C_TAG_TM_9F66 = "9F66";
	/**
	 * 终端电子现金交易限额
	 */
	String C_TAG_TM_9F7B = "9F7B";
	/**
	 * 电子现金交易阈值
	 */
	String C_TAG_TM_TRANS_LIMIT = "DF8124";
	/**
	 * 电子现金CVM额
	 */
	String C_TAG_TM_CVM_LIMIT = "DF8126";
	/**
	 * 电子现金交易下限
	 */
	String C_TAG_TM_FLOOR_LIMIT = "DF8123";
	/**
	 * 电子现金受理指示器
	 */
	String C_TAG_TM_RD_RCP = "DF06";
    /**
     * 入口界面的RFU支付
     */
    String V_TAG_RD_RCP = "DF06";
    /**
     * VPAY 电性交易属性
     */
    String V_TAG_TM_9F66 = "9F66";
	/**
	 * 交易阈值
	 */
	String V_TAG_TM_TRANS_LIMIT = "DF8124";
	/**
	 * CVM额
	 */
	String V_TAG_TM_CVM_LIMIT = "DF8126";

	/**
	 * Same value as C_TAG_TM_FLOOR_LIMIT; the M_, A_, D_, R_ and G_ floor limits repeat it as
	 * well.
	 */
	String V_TAG_TM_FLOOR_LIMIT = "DF8123";
	/**
	 * DF8124 is shared with the C_, V_, A_, D_ and G_ transaction limits, while
	 * R_TAG_TM_TRANS_LIMIT uses DF4C instead.
	 */
	String M_TAG_TM_TRANS_LIMIT = "DF8124";
	/**
	 * DF8125 appears only here, between the shared DF8124 and DF8126 values.
	 */
	String M_TAG_TM_TRANS_LIMIT_CDV = "DF8125";
	/**
	 * Shared with the C_, V_, A_, D_ and G_ CVM limits; R_TAG_TM_CVM_LIMIT uses DF4D.
	 */
	String M_TAG_TM_CVM_LIMIT = "DF8126";
	String M_TAG_TM_FLOOR_LIMIT = "DF8123";
	String M_TAG_TM_9F7C = "9F7C";
	String M_TAG_TM_9F53 = "9F53";
	/**
	 * Same value as A_TAG_TM_9F6D below.
	 */
	String M_TAG_TM_9F6D = "9F6D";
	/**
	 * 专有终端标识，优先级高于不允许电子现金授权外的交易
	 */
	String A_TAG_TM_9F6D = "9F6D";
	/**
	 * 专有终端标识， 不在CA公钥索引表中时允许/拒绝交易
	 */
	String A_TAG_TM_9F6E = "9F6E";
	/**
	 * ENCASH额
	 */
	String A_TAG_TM_TRANS_LIMIT = "DF8124";
	/**
	 * ENCASH FLOOR LIMIT
	 */
	String A_TAG_TM_FLOOR_LIMIT = "DF8123";
	/**
	 * ENCASH CVM LIMIT
	 */
	String A_TAG_TM_CVM_LIMIT = "DF8126";
	/**
	 * AE pre again 是否支持ae预交易
	 */
	String A_TAG_PREAGAIN = "DF8130";
	/**
	 * AE 卡是否在主机配置的黑白名单里面, 对某些厂商的0x6986返回生效
	 */
	String A_TAG_TM_IN_CARD_BIN_RANGE = "DF8127";

	/**
	 * 输出
	 */
	String D_TAG_TM_RD_RCP = "DF06";
	/**
	 * Equal to C_TAG_TM_9F66 and V_TAG_TM_9F66, just as D_TAG_TM_RD_RCP above equals the C_ and V_
	 * DF06 constants.
	 */
	String D_TAG_TM_9F66 = "9F66";
	/**
	 * 交易阀值
	 */
	String D_TAG_TM_TRANS_LIMIT = "DF8124";
	/**
	 * flr Limit输出
	 */
	String D_TAG_TM_FLOOR_LIMIT = "DF8123";
	/**
	 * CVM Limit输出
	 */
	String D_TAG_TM_CVM_LIMIT = "DF8126";
	/**
	 * JCB做双应用选择时用
	 */
	String DEF_TAG_J_COMB_OPTIO = "DF918404";
	/**
	 * POS是否支持tips输出
	 */
	String DEF_TAG_J_TIP = "DF918408";
	/**
	 * Jcb 是否超交易阀值输出
	 */
	String DEF_TAG_J_TRANS_LIMIT = "DF918402";
	/**
	 * JCB 是否超Floor Limit输出
	 */
	String DEF_TAG_J_FLOOR_LIMIT = "DF918401";
	/**
	 * Jcb 是否超出CVM Limit输出
	 */
	String DEF_TAG_J_CVM_LIMIT = "DF918403";
	/**
	 * 随机选择的最大百分比
	 */
	String DEF_TAG_J_RS_MAX_PERCENT = "DF918405";
	/**
	 * Jcb随机选择的目标百分比
	 */
	String DEF_TAG_J_RS_TARGET_PERCENT = "DF918406";
	/**
	 * Jcb 随机选择的阀值输出
	 */
	String DEF_TAG_J_RS_THRESH_VALUE = "DF918409";
	/**
	 * JCB 双应用选择输出
	 */
	String DEF_TAG_J_ONLINE_TWOPRE = "DF918410";
	/**
	 * InputData输入
	 */
	String DEF_TAG_PSE_FLAG = "DF918101";
	/**
	 * The DEF_ tags from DF918101 run in hexadecimal order up to DF918115; these two fill the 02
	 * and 03 slots after DEF_TAG_PSE_FLAG.
	 */
	String DEF_TAG_GAC_CONTROL = "DF918102";
	String DEF_TAG_QUERY_ICCLOG = "DF918103";
	/**
	 * O/其他服务
	 */
	String DEF_TAG_SERVICE_TYPE = "DF918104";
	/**
	 * P/强制再启动
	 */
	String DEF_TAG_START_RECOVERY = "DF918105"; 
	/**
	 * Q/PAN是否在黑名单标记
	 */
	String DEF_TAG_PAN_IN_BLACK = "DF918106";
	/**
	 * R/累计额
	 */
	String DEF_TAG_ACCUMULATE_AMOUNT = "DF918107";
	/**
	 * S/CHV状态
	 */
	String DEF_TAG_CHV_STATUS = "DF918108";
	/**
	 * T/脱机,在线,联机或拒绝交易（部分脱机情况下）
	 */
	String DEF_TAG_ONLINE_STATUS = "DF918109";
	/**
	 * U/交易强制联机
	 */
	String DEF_TAG_AUTHORIZE_FLAG = "DF91810A";
	/**
	 * V/连续报文 Host-TLVDATA
	 */
	String DEF_TAG_HOST_TLVDATA = "DF91810B";
	/**
	 * W/随机处理选择阀值（Jcb）
	 */
	String DEF_TAG_RAND_SLT_THRESHOLD = "DF91810C";
	/**
	 * X/目标随机选择百分比（Jcb）
	 */
	String DEF_TAG_RAND_SLT_PER = "DF91810D";
	/**
	 * Y/最大随机选择百分比（Jcb）
	 */
	String DEF_TAG_RAND_SLT_MAXPER = "DF91810E";
	/**
	 * ercd//0x9F6D不存在/0x9F6D读取错误
	 */
	String DEF_TAG_RESULT_CODE = "DF91810F";
	/**
	 * Z/缺省的TAC
	 */
	String DEF_TAG_TAC_DEFAULT = "DF918110";
	/**
	 * DF918111 to DF918115 continue that sequence after DEF_TAG_TAC_DEFAULT.
	 */
	String DEF_TAG_TAC_DECLINE = "DF918111";
	String DEF_TAG_TAC_ONLINE = "DF918112";
	String DEF_TAG_BALANCE_BEF_GAC = "DF918113";
	String DEF_TAG_BALANCE_AFT_GAC = "DF918114";
	String DEF_TAG_TORN_SUPPORT = "DF918115"; // "$/IC 卡交易支持TORN 处理"
	/**
	 * 0/Mstripe 交易模式
	 */
	String DEF_TAG_M_TRANS_MODE = "DF918201";
	/**
	 * 1/Mstripe 余额支持
	 */
	String DEF_TAG_M_BALANCE_SUP = "DF918202";
	/**
	 * The DF9182xx group is declared out of order: DF918204 sits here, and DF918203 follows later
	 * as DEF_TAG_M_TORN_TRANS.
	 */
	String DEF_TAG_M_CDV_SUP = "DF918204";
	/**
	 * 2/Mstripe 需要脱机验证
	 */
	String DEF_TAG_M_REQ_CVM = "DF918205";
	/**
	 * 3/Mstripe 不需要脱机验证
	 */
	String DEF_TAG_M_REQ_NOCVM = "DF918206";
	/**
	 * 4/Mstripe需要脱机验证&Track.
	 */
	String DEF_TAG_M_MAG_REQ_CVM = "DF918207";
	/**
	 * 5/Mstripe不需要脱机验证&Track.
	 */
	String DEF_TAG_M_MAG_REQ_NOCVM = "DF918208";
	/**
	 * 6/Mstripe 拔卡保持时间
	 */
	String DEF_TAG_M_MSG_HOLDTIME = "DF918209";
	/**
	 * 7/Mstripe HOLD CARD TIME
	 */
	String DEF_TAG_M_RF_HOLDTIME = "DF91820A"; // RF HOLD CARD TIME
	/**
	 * Fills the DF918203 gap left between DEF_TAG_M_BALANCE_SUP and DEF_TAG_M_CDV_SUP.
	 */
	String DEF_TAG_M_TORN_TRANS = "DF918203";
	/**
	 * 8/模式配置标记Rd/di/vi/pbocde 支持电子现金保存模式>0 支持保存 0 不支持
	 */
	String DEF_TAG_D_ISSUERSCRIPT_EXCUTIVE = "DF918215";
	/**
	 * 9/重新选择应用处理,该设置对终端的DOL有影响用于配置AE，主要是做voltag902交易用
	 */
	String DEF_TAG_RESELECT_CONDITION = "DF928103";

	/**
	 * :/Ctl 需要Ppse 时从6A82进行AID列表查询
	 */
	String DEF_TAG_PPSE_6A82_TURNTO_AIDLIST = "DF918155";
	/**
	 * DF928101 to DF928105 form a separate run: the two OBTAIN tags take 01 and 02,
	 * DEF_TAG_RESELECT_CONDITION takes 03, and these two take 04 and 05.
	 */
	String DEF_TAG_CHECK_CAPK_INDEXLIST = "DF928104";
	String DEF_TAG_CTL_AS_CB_FLAG = "DF928105";
	String DEF_TAG_OBTAIN_FLAG = "DF928101";
	String DEF_TAG_OBTAIN_RETURN_DATA = "DF928102";
	/**
	 * Paywave 妥投要求
	 */
	String DEF_TAG_ONLIE_ODA_FAIL_FLOW_TYPE = "DF918163";
	/**
	 * DEF DUPICC FLAG
	 */
	String DEF_TAG_ALLOW_DUP_ICC_SAMEVALUE = "DF918140";
	/**
	 * Both sit in the DF9181xx space alongside DF918140, DF918155 and DF918163.
	 */
	String DEF_TAG_TRYGAIN_SPECIAL_RETCODE = "DF918162";
	String DEF_TAG_FORCE_ONLINE_ALL = "DF91815C";

	/**
	 * The R_ group keeps its own DF4C and DF4D for the transaction and CVM limits but shares
	 * DF8123 for the floor limit.
	 */
	String R_TAG_TM_TRANS_LIMIT = "DF4C";
	String R_TAG_TM_FLOOR_LIMIT = "DF8123";
	String R_TAG_TM_CVM_LIMIT = "DF4D";
	String R_TAG_TM_SRTRANS_CAP = "DF8140";
	String R_TAG_TM_TIMELIMIT = "DF8142";
	String R_TAG_TM_DF16 = "DF16";
	String R_TAG_TM_DF3A = "DF3A";
	String R_TAG_TM_TSRQ = "DF8141";
	String R_TAG_TM_DF45 = "DF45";
	String R_TAG_IC_DF47 = "DF47"; // TM SCHEME ID
	String R_TAG_TM_DF48 = "DF48";
	String R_TAG_IC_KCV = "DF54";
	String R_TAG_IC_PRMACQ_KEYINDEX = "DF4E";
	String R_TAG_TM_ONLINE_ORNOT = "DF8144";
	String R_TAG_IC_DF07 = "DF07";
	/**
	 * Trailing notes mark most G_ tags from 9F50 on as IC_DATA_RESP_TM or IC_DATA_SET_TM; 9F77
	 * appears in both sets, as G_TAG_IC_TDD and G_TAG_TM_TTD.
	 */
	String G_TAG_IC_CCID = "C5";
	String G_TAG_IC_CRMCC = "CD";
	String G_TAG_IC_9F50 = "9F50"; // IC_DATA_RESP_TM;
	String G_TAG_IC_ECI = "9F75"; // IC_DATA_RESP_TM;
	String G_TAG_IC_TDD = "9F77"; // IC_DATA_RESP_TM;
	String G_TAG_IC_PDE1_G_TAG_IC_PDEA = "DF01"; // IC_DATA_RESP_TM;
	String G_TAG_TM_FLOOR_LIMIT = "DF8123"; // IC_DATA_SET_TM
	String G_TAG_TM_TRANS_LIMIT = "DF8124"; // IC_DATA_SET_TM
	String G_TAG_TM_CVM_LIMIT = "DF8126"; // IC_DATA_SET_TM
	String G_TAG_TM_DEUR = "9F74"; // IC_DATA_SET_TM
	String G_TAG_TM_GDDOL = "9F70"; // IC_DATA_SET_TM
	String G_TAG_TM_GDDOLRB = "9F71"; // IC_DATA_SET_TM
	String G_TAG_TM_ISR = "9F73"; // IC_DATA_SET_TM
	String G_TAG_TM_MSI = "9F72"; // IC_DATA_SET_TM
	String G_TAG_TM_MSRT = "BF71"; // IC_DATA_SET_TM
	String G_TAG_TM_MSUT = "BF70"; // IC_DATA_SET_TM
	String G_TAG_TM_MSUET1 = "A2"; // IC_DATA_SET_TM
	String G_TAG_TM_MSUET2 = "A3"; // IC_DATA_SET_TM
	String G_TAG_TM_MSUET3 = "A4"; // IC_DATA_SET_TM
	String G_TAG_TM_MSUES = "85"; // IC_DATA_SET_TM
	String G_TAG_TM_TAVS = "DF7F"; // IC_DATA_SET_TM
	String G_TAG_TM_TTD = "9F77"; // IC_DATA_SET_TM
	String G_TAG_TM_TTPI = "C7"; // IC_DATA_SET_TM
	// 输入
	String DEF_TAG_G_ATOL = "DF918B01";
	String DEF_TAG_G_KER_CAP = "DF918B02";
	String DEF_TAG_G_CPIO = "DF918B03";
	String DEF_TAG_G_MTOL = "DF918B05";
	String DEF_TAG_G_ATDTOL = "DF918B06";
	String DEF_TAG_G_ONLINE_TYPE = "DF918B08";
	String DEF_TAG_G_PRE_IND = "DF918B09";

}
