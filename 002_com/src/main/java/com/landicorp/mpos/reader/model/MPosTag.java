/*
 * Constant table of tag identifiers as upper-case hex strings, two characters for one-byte tags
 * and four for two-byte tags. They are grouped by printing, display, stripe card, EMV parameters,
 * device data, IC card, transaction, communication security, certificates, security and file
 * system. The class holds no state or logic. TAG_AID's 9F06 matches the literal that AidManager
 * and PukKeyMananger compare with case-sensitive String.equals, so lower-case input would not
 * match.
 */
package com.landicorp.mpos.reader.model;

/**
 * Several names share one value (FF02, DF01, FF33, FF34, FF35, FF36 and FF78), so a map keyed by
 * tag value can hold only one of them, and a value read back does not tell which name produced it.
 */
public class MPosTag {
	
	/*************************************************  打印类TAG */
	public static final String TAG_PRINT_PAGES = "FF11";//打印文本页数
	public static final String TAG_PRINT_DATA = "FF12";//打印文本数据
	public static final String TAG_PRINT_STATE="FF37";//打印过程状态
	
	/**
	 * Same value as TAG_SERIAL_NO further down.
	 */
	public static final String TAG_SWIFT_NUM = "FF02";//流水号
	
	/*************************************************  显示功能类TAG */
	public static final String TAG_DISPLAY_TEXT_BY_LINE_COLUMN = "FF13";//以行列方式显示文本
	public static final String TAG_FORMATTED_DISPLAY_CONTENG = "FF15";//以格式化方式显示文本
	public static final String TAG_DISPLAY_TIMEOUT = "FF16";//显示文本超时时间
	public static final String TAG_CLEAR_SCREEN_FLAG = "FF17";//刷新标志
	public static final String TAG_IDLE_SCROLL_LINE = "FF2B";//待机滚动行
	
	/*************************************************  磁条卡功能类TAG  */
	public static final String TAG_TRACK1 = "FF0B";//第一磁道
	public static final String TAG_TRACK2 = "FF0C";//第二磁道
	public static final String TAG_TRACK3 = "FF0D";//第三磁道
	public static final String TAG_TRACK_CIPHER = "FF08";//磁道信息密文标记
	public static final String TAG_EMV_FORCE_ONLINE = "FF49";//强制联机标记
	public static final String TAG_PAN = "FF03";//卡号
	public static final String TAG_AMOUNT = "FF04";//金额
	public static final String TAG_PINPAD_SN = "FF22";//返回PinPad硬件序列号
	public static final String TAG_TRACK1_CIPHER = "FF23";//第一磁道密文
	public static final String TAG_TRACK2_CIPHER = "FF24";//第二磁道密文
	public static final String TAG_TRACK3_CIPHER= "FF25";//第三磁道密文
	public static final String TAG_FORMATTED_PAN_BLOCK = "FF18";//格式化后的密文卡号数据块
	public static final String TAG_FORMATTED_MAC_BLOCK = "FF19";//格式化后的MAC数据块
	public static final String TAG_FORCE_READ_CARD_FLAG = "FF1A";//强制读卡标记
	public static final String TAG_BACKUP_PAN_FLAG = "FF1B";//备份数据标记	
	/** EMV流程处理参数*/
	public static final String TAG_AID = "9F06";//AID
	public static final String TAG_APP_VERSION = "9F09";//应用版本号
	public static final String TAG_FLOOR_LIMIT = "9F1B";//终端最小限额
	/**
	 * One-byte tags are two hex characters, so code that always reads four characters as a tag
	 * would not find 89, 8A or 91.
	 */
	public static final String TAG_EMV_AUTH_CODE = "89";//授权码
	public static final String TAG_EMV_AUTH_RESP_CODE = "8A";//授权响应码
	public static final String TAG_EMV_ISS_AUTH = "91";//发卡行认证数据
	/**
	 * 9F02 and 9F03 are the two-byte EMV amount tags; FF04 in the stripe group is a separate
	 * amount tag.
	 */
	public static final String TAG_EMV_AUTHORIZED_AMOUNT = "9F02";//授权金额
	public static final String TAG_EMV_OTHER_AMOUNT = "9F03";//返现金额
	public static final String TAG_DOL_TYPE = "FF55";//DOL类型
	public static final String TAG_DOL_DATA = "FF56";//DOL数据
	/**
	 * The public key parameters are spread over FF57 to FF5B, FF67, FF68 and FF6A, not one
	 * contiguous range.
	 */
	public static final String TAG_PUBLICKEY_TYPE = "FF57";//公钥类型
	public static final String TAG_PUBLICKEY_MOD = "FF58";//公钥模
	public static final String TAG_PUBLICKEY_INDEX = "FF59";//公钥索引
	public static final String TAG_RID = "FF5A";//RID
	public static final String TAG_PUBLICKEY_EXPIRE_DATE = "FF5B";//公钥有效期
	public static final String TAG_AID_TYPE = "FF5C";//AID类型
	public static final String TAG_ASI = "FF5D";//ASI
	public static final String TAG_REVERSAL_INFO = "FF5E";//冲正信息
	public static final String TAG_TAC_DEFAULT = "FF60";//TAC缺省
	public static final String TAG_TAC_ONLINE = "FF61";//TAC联机
	public static final String TAG_TAC_Denial = "FF62";//TAC拒绝
	public static final String TAG_RANDOM_LIMIT = "FF63";//随机选择阈值
	public static final String TAG_RANDOM_PERCENT_MAX = "FF64";//随机选择最大百分比
	public static final String TAG_RANDOM_PERCENT = "FF65";//随机选择目标百分比
	public static final String TAG_PUBLICKEY_HASH_CHECKVALUE = "FF67";//公钥校验值
	public static final String TAG_PUBLICKEY_EXP = "FF68";//公钥指数
	public static final String TAG_AID_VERSION = "FF69";//AID版本
	public static final String TAG_PUBLICKEY_VERSION = "FF6A";//公钥版本
	public static final String TAG_OFFLINE_PIN = "FF70";//脱机PIN
public static final String TAG_APDU_CMD = "FF4C";//APDU指令
	public static final String TAG_CARD_TYPE = "FF4E";//卡类型
	public static final String TAG_ICC_ATR = "FF4F";//复位信息
	
	/*************************************************设备信息类Tag*/
	public static final String TAG_DATE_TIME="FF50";//终端机时间
	 
	public static final String TAG_MERCHANT_NO="FF51";//商户号
	public static final String TAG_MERCHANT_NAME="FF52";//商户名
	public static final String TAG_TERMINAL_NO="FF53";//终端号
	
	public static final String TAG_DEVICE_ELECTRICITY="FF54";//设备剩余电量
	public static final String TAG_DEVICE_ELECTRICITY_PERCENT="FF30";//设备剩余电量百分比
	
	/**
	 * Hardware and product identifiers use FF1C and FF1E to FF21, while the client serial sits
	 * apart at FF76.
	 */
	public static final String TAG_MANUFACTURER_CODE = "FF1C";//厂商代码
	public static final String TAG_HARDWARE_SN = "FF1E";//硬件序列号
	public static final String TAG_HARDWARE_PRODUCT_TYPE = "FF1F";//产品类型
	public static final String TAG_HARDWARE_PRODUCT_VERSION = "FF20";//产品版本
	public static final String TAG_PRODUCT_SN = "FF21";//产品序列号
	public static final String TAG_CLIENT_SN = "FF76";//客户序列号
	public static final String TAG_TPDU = "FF2C";//TPDU
	
	
	/*************************************************  IC卡功能类Tag */
	public static final String TAG_EMV_71_SCRIPT = "71";//发卡行脚本71
	public static final String TAG_EMV_72_SCRIPT = "72";//发卡行脚本72
	public static final String TAG_EMV_TRADE_RESULT="FF71";//流程执行完毕后发往后台的TAG
	public static final String TAG_QPBOC_OFFLINEFLOW="FF74";//是否是qpboc脱机流程
	/**
	 * DF01 is also TAG_KSN in the transaction group.
	 */
	public static final String TAG_QIANFANG_TRADE_SN="DF01";//前放交易序列号
	public static final String TAG_QIANFANG_REMOTE_KEY="DF02";//前放远程加密密钥
	public static final String TAG_QIANFANG_RANDOM="DF03";//前放远程传输随机数
	/**
	 * Tags beginning with 5F are two-byte EMV tags, four hex characters like the 9F ones.
	 */
	public static final String TAG_EXPIREDATA="5F24";//失效日期
	public static final String TAG_MONEY_CODE="5F2A";//货币代码
	public static final String TAG_PANSERIAL="5F34";//卡序列号
	public static final String TAG_CARDHOLDERNAME="5F20";//持卡人姓名	
	public static final String TAG_EMV_TRANSACTION_DATE="9A";//交易日期
	public static final String TAG_EMV_TRANSACTION_TYPE="9C";//交易类型
	public static final String TAG_CARDHOLDER_AUTH_WAY="FF6C";//持卡人有效验证方式BER-TLV格式
	public static final String TAG_CREDENTIAL_TYPE="FF6D";//证件类型BER-TLV格式
	public static final String TAG_CREDENTIAL_NO="FF6E";//证件号码BER-TLV格式
	public static final String TAG_CARDHOLDER_VALID_STEP="FF6F";//持卡人有效验证成功标示SBER-TLV格式
	/**
	 * HHMMSS means six digits, for example 090000 for nine o'clock.
	 */
	public static final String TAG_EMV_TRANSACTION_TIME="9F21";//交易时间（HHMMSS）
	/*************************************************  交易功能类Tag */
	public static final String TAG_PIN_INPUT_TIMEOUT = "FF05";//输入PIN超时时间
	public static final String TAG_READCARD_TIMEOUT = "FF06";//寻卡超时时间
	public static final String TAG_PIN = "FF07";//PIN密文数据块
	/**
	 * Shares DF01 with TAG_QIANFANG_TRADE_SN.
	 */
	public static final String TAG_KSN = "DF01";//密钥序列号
	public static final String TAG_OPER_MODE = "FF09";//控制寻卡方式标记
	public static final String TAG_MAC = "FF0E";//MAC
	public static final String TAG_PAN_CIPHER = "FF0F";//密文卡号
	public static final String TAG_MAC_DATAIN = "FF10";//MAC输入数据

	public static final String TAG_BATCH_NUM = "FF2D";//批次号

	public static final String TAG_REFERENCE_NUM= "FF2E";//参考号
	
	public static final String TAG_ABILITY= "FF2F";//读取终端支持的功能(POS支持的银行卡类型)
	
	/*************************************************  通讯安全类Tag   */
	public static final String TAG_CRYPT_RANDOM="FF40";//用于数据加密的随机数
	/**
	 * FF41 to FF45 select key indexes, one for each use: master key, PIN, MAC, track and data.
	 */
	public static final String TAG_MASTERKEY128_ID="FF41";//MANC主密钥ID
	public static final String TAG_PIN_KEY_INDEX="FF42";//MANC:PIN加密使用的MPK
	public static final String TAG_MAC_KEY_INDEX="FF43";//MANC:MAC计算使用的MPK
	public static final String TAG_TRACK_KEY_INDEX="FF44";//MANC:磁道密文使用的MPK
	public static final String TAG_DATA_KEY_INDEX="FF45";//MANC:数据加密使用的MPK
	public static final String TAG_MASTERKEY_INFO="FF79";//主密钥信息
	public static final String TAG_MASTERKEY_KCV="FF75";//主密钥校验值
	public static final String TAG_SOFTWARE_VER_FILESYS="FF2A";//文件系统版本号
	public static final String TAG_HARDWARE_VER="FF29";//硬件版本号
	public static final String TAG_SOFTWARE_VER_USER="FF26";//用户软件版本号
	public static final String TAG_SOFTWARE_VER_CTRL="FF27";//控制软件版本号
	public static final String TAG_SOFTWARE_VER_BOOT="FF28";//Boot软件版本号
	public static final String TAG_DDOL="FF66";//终端默认DDOL
	
	/*************************************************  证书功能类Tag  */
	public static final String TAG_X509_CERT_ID="FF46";//X509 证书ID
	public static final String TAG_X509_CERT="FF47";//X509 证书内容
	public static final String TAG_X509_PIN="FF48";//X509 加密PIN码（公钥加密，私钥解密）
	/**
	 * FF78 is shared by this name, TAG_CREATE_KEYPAIR and TAG_QRCODE_PUBKEY.
	 */
	public static final String TAG_X509_PIN_LENGTH="FF78";//X509 加密PIN码长度
	public static final String TAG_CREATE_KEYPAIR="FF78";//创建密钥对
	public static final String TAG_PUBKEY_MODEL="FF7A";//公匙内容
	public static final String TAG_SETCIPHER_DATA="FF72";//待加密数据
	public static final String TAG_GETCIPHER_DATA="FF73";//加密后数据
	public static final String TAG_SET_INPUTTYPE="FF32";//应具备的输入类型(支持的功能)
	
	/**
	 * FF33, FF34 and FF35 in this block reappear as TAG_ORDER_ID, TAG_ATTRIBUTE_CODE and
	 * TAG_SIGNATURE_DATA.
	 */
	public static final String TAG_USER_DATA="FF31";////签名用用户数据
	public static final String TAG_ORDER_NUM="FF33";//订单号
	public static final String TAG_SIGN_DATA="FF34";////签名后的数据
	public static final String TAG_SIGN_IMAGE="FF35";//签名图片数据
	
	public static final String TAG_QRCODE_PUBKEY="FF78";//二维码RSA秘钥对的模
	/**
	 * FF36 is also TAG_PUPKEY_CIPHER in the file system group.
	 */
	public static final String TAG_QRCODE_CONTENT="FF36";//二维码内容
	
	/*************************************************  安全功能类Tag */
	public static final String TAG_CIPHET_TYPE="FF7B";//逻辑传输密钥类型
	
	/*************************************************  文件系统功能类Tag  */
	public static final String TAG_FILE_NAME="DF20";//文件名
	public static final String TAG_FILE_MAX_LENGTH="DF21";//文件最大长度
	public static final String TAG_FILE_RECORD_NO="DF23";//文件记录号
	public static final String TAG_FILE_CONTEXT="DF22";//文件内容
	public static final String TAG_WORKKEY_ID="DF24";//密钥ID
	public static final String TAG_PUPKEY_CIPHER="FF36";////公钥参数块密文
	public static final String TAG_SIGNATURE_DATA="FF35";////数字签名
	public static final String TAG_ATTRIBUTE_CODE="FF34";////公钥参数块属性码
	public static final String TAG_ENCTYPT_DATA="DF34";////数据密文
	public static final String TAG_BLOCK_NO_SECURE="DF35";////扇区密钥
	public static final String TAG_ENCRYPT_TYPE="DF36";////加密方式
	public static final String TAG_BLOCK_NO="DF37";////需要访问的块号
	/**
	 * As a hex string, a 16-byte block takes 32 characters and a 4-byte increment takes 8.
	 */
	public static final String TAG_WRITE_M1CARD="DF38";////写入M1块的数据（16byte）
	public static final String TAG_ADD_M1CARD="DF39";////增量值（4byte）
	public static final String TAG_TARGET_BLOCL_NO="DF4A";////目标块号
	
	/**
	 * The M1 card identity tags DF30 to DF32 sit apart from the M1 operation tags DF34 to DF39 and
	 * DF4A.
	 */
	public static final String TAG_M1CARD_TYPE="DF32";////M1卡类型
	public static final String TAG_M1CARD_ATQ="DF30";////ATQ
	public static final String TAG_M1CARD_SERIAL="DF31";////M1卡序列号
	
	public static final String TAG_SERIAL_NO="FF02";//流水号批次号
	public static final String TAG_ORDER_ID="FF33";//订单号
	
	/**
	 * Each random number tag is followed by the tag for its encrypted form: DF25 with DF26, and
	 * DF27 with DF28.
	 */
	public static final String TAG_RN1="DF25";//随机数1
	public static final String TAG_RN1_ENCRYPT="DF26";//随机数1加密数据
	public static final String TAG_RN2="DF27";//随机数2
	public static final String TAG_RN2_ENCRYPT="DF28";//随机数2加密数据
}
