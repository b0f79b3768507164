package com.example.generalmposreader;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class string {
        /**  自定义错误码说明 **/
        public static int Landi_ERROR_PARAM = 0x7f030001;
        public static int Landi_NOT_SUPPORT = 0x7f030002;
        public static int Landi_TIMEOUT = 0x7f030003;
        public static int Landi_DEVICE_CLOSED = 0x7f030004;
        public static int Landi_OPEN_DEVICE_FAIL = 0x7f030005;
        public static int Landi_SEND_DATA_FAIL = 0x7f030006;
        public static int Landi_PARSE_TERMINAL_RESPONSE_FAIL = 0x7f030007;
        public static int Landi_IC_TRADE_FAILED = 0x7f030008;
        public static int Landi_OTHER_ERROR = 0x7f030009;/**< return string might display for detail reasons*/

        /**  接口返回码 **/
        public static int Landi_SUCC = 0x7f030000;/**<A success error code, indicate the operation is accomplish*/
        /**
         * @label 未知错误
         * @detail 未知错误
         */
        public static int Landi_MPOS_RET_ERROR = 0x7f03000a;
        /**
         * @label 命令包不足最小长度
         * @detail 命令包不足最小长度
         */
        public static int Landi_MPOS_RET_INVALID_CMD_LEN = 0x7f03000b;
        /**
         * @label 命令包中的数据域的长度与此域中标示的长度不一至
         * @detail 命令包中的数据域的长度与此域中标示的长度不一至
         */
        public static int Landi_MPOS_RET_INVALID_DATA_LEN = 0x7f03000c;
        /**
         * @label 不存在的命令
         * @detail 不存在的命令
         */
        public static int Landi_MPOS_RET_INVALID_CMD = 0x7f03000d;
        /**
         * @label 传入的命令参数错误(MPOS返回的命令)
         * @detail 传入的命令参数错误(目前适用于T_ShowInputDialog,T_ShowSelectDialog,T_GetNumberFromPad接口)
         */
        public static int Landi_MPOS_RET_INVALID_PARAMETERS = 0x7f03000e;
        /**
         * @label 所返回交易包不正确
         * @detail 所返回交易包不正确
         */
        public static int Landi_MPOS_RET_INVALID_TRANS_DATA = 0x7f03000f;
        /**
         * @label 应用层未装载AID等相关参数(不支持于动作触发接口)
         * @detail 应用层未装载AID等相关参数(不支持于动作触发接口,仅限于S_ControlAudio,S_ControlEmvL2Flow)
         */
        public static int Landi_MPOS_RET_INVALID_LE = 0x7f030010;
        /**
         * @label 命令操作超时
         * @detail 命令操作超时
         */
        public static int Landi_MPOS_RET_TIMEOUT = 0x7f030011;
        /**
         * @label 用户取消命令操作
         * @detail 用户取消命令操作
         */
        public static int Landi_MPOS_RET_USER_CANCEL = 0x7f030012;

        public static int Landi_MPOS_RET_CMD_CANCELED = 0x7f030013;
        /**
         * @label 未定义的命令字
         * @detail 未定义的命令字
         */
        public static int Landi_MPOS_RET_CMD_UNSUPPORT = 0x7f030014;
        /**
         * @label 文件管理发生错误
         * @detail 文件管理发生错误
         */
        public static int Landi_MPOS_RET_FILESYS_ERROR = 0x7f030015;
        /**
         * @label 记录溢出
         * @detail 记录溢出
         */
        public static int Landi_MPOS_RET_FILESYS_RECORD_OVERRUN = 0x7f030016;
        /**
         * @label 文件不存在
         * @detail 文件不存在
         */
        public static int Landi_MPOS_RET_FILESYS_NOEXIST = 0x7f030017;
        /**
         * @label 打印错误
         * @detail 打印错误
         */
        public static int Landi_MPOS_RET_PRINT_ERROR = 0x7f030018;
        /**
         * @label 打印机等出纸错误
         * @detail 打印机等出纸错误
         */
        public static int Landi_MPOS_RET_PRINT_PAPER_OUT = 0x7f030019;
        /**
         * @label 无效磁道数据
         * @detail 无效磁道数据
         */
        public static int Landi_MPOS_RET_INVALID_TRACK_DATA = 0x7f03001a;
        /**
         * @label 卡片未插入
         * @detail 卡片未插入
         */
        public static int Landi_MPOS_RET_CARD_NOT_PRESENT = 0x7f03001b;
        /**
         * @label 卡片未上电
         * @detail 卡片未上电
         */
        public static int Landi_MPOS_RET_CARD_NOT_POWER = 0x7f03001c;
        /**
         * @label 卡片上电失败
         * @detail 卡片上电失败
         */
        public static int Landi_MPOS_RET_CARD_POWER_ERROR = 0x7f03001d;
        /**
         * @label 卡片断电失败
         * @detail 卡片断电失败
         */
        public static int Landi_MPOS_RET_CARD_UNPOWER_ERROR = 0x7f03001e;
        /**
         * @label PIN密钥错误
         * @detail PIN密钥错误
         */
        public static int Landi_MPOS_RET_PINPAD_ERROR = 0x7f03001f;
        /**
         * @label 校验密钥出错
         * @detail 校验密钥出错
         */
        public static int Landi_MPOS_RET_PINPAD_CHECK_KEY_ERROR = 0x7f030020;
        /**
         * @label 装载密钥错误
         * @detail 装载密钥错误
         */
        public static int Landi_MPOS_RET_PINPAD_LOADKEY_ERROR = 0x7f030021;
        /**
         * @label 选择密钥错误
         * @detail 选择密钥错误
         */
        public static int Landi_MPOS_RET_PINPAD_SELECT_KEY_ERROR = 0x7f030022;
        /**
         * @label MPOS/设备端MAC校验错误
         * @detail MPOS/设备端MAC校验错误
         */
        public static int Landi_MPOS_PACK_MAC_CHECK_ERROR = 0x7f030023;
        /**
         * @label T_Encrypt/T_Decipher接口处理失败
         * @detail T_Encrypt/T_Decipher接口处理失败
         */
        public static int Landi_MPOS_PACK_ENC_ERROR = 0x7f030024;
        /**
         * @label 命令执行成功不需要产生MAC
         * @detail 命令执行成功不需要产生MAC
         */
        public static int Landi_MPOS_PACK_MAC_COMPUTE_ERROR = 0x7f030025;
        /**
         * @label EMVL2失败,需要上送日期
         * @detail EMVL2失败,需要上送日期
         */
        public static int Landi_MPOS_EMVL2_NEED_DATE_LOST = 0x7f030026;
        /**
         * @label EMVL2失败,DOL搜索缓冲区已满
         * @detail EMVL2失败,DOL搜索缓冲区已满
         */
        public static int Landi_MPOS_EMVL2_STORE_FULL = 0x7f030027;
        /**
         * @label EMVL2失败,未扫描AID部件
         * @detail EMVL2失败,未扫描AID部件
         */
        public static int Landi_MPOS_EMVL2_AID_EMPTY = 0x7f030028;

        public static int Landi_MPOS_EMVL2_DOL_NOEXIST = 0x7f030029;

        public static int Landi_MPOS_EMVL2_APP_LOCK = 0x7f03002a;
        /**
         * @label EMVL2失败,交易请求对应的卡片失效
         * @detail EMVL2失败,交易请求对应的卡片失效
         */
        public static int Landi_MPOS_EMVL2_CARD_LOCK = 0x7f03002b;
        /**
         * @label EMVL2失败,获取的TLV数据出错
         * @detail EMVL2失败,获取的TLV数据出错
         */
        public static int Landi_MPOS_EMVL2_TLV_DATA_ERR = 0x7f03002c;

        public static int Landi_UNKNOWN_ERROR = 0x7f03002d;/**<Unknown error>*/

        public static int app_name = 0x7f03002e;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f040000;
        public static int AppTheme=0x7f040001;
    }
}
