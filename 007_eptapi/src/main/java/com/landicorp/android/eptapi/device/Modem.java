package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * Modem handler class<br>
 * Modem操作类。
 *
 */
public class Modem {

    static {
    	// Static initializers run in textual order, so the native library is loaded before the
    	// static instance below is constructed.
    	System.loadLibrary("eptand_jni");
	}

    /**
     * The constructor is public. Each new Modem has its own handle and its own lock, independent
     * of the getInstance object.
     */
    public Modem(){
    	
    }
    

    private static Modem instance = new Modem();
    private IModem driver = new IModem();
    private String deviceName = "MODEM";

	/**
	 * Default Baud rate<br>
	 * 默认波特率
	 */
	public static final int BPS_DEFAULT = 0;
	/**
	 * 1200 Baud rate<br>
	 * 波特率1200bps
	 */
	public static final int BPS_1200 = 1;
	/**
	 * 2400 Baud rate<br>
	 * 波特率2400bps
	 */
	public static final int BPS_2400 = 2;
	/**
	 * 9600 Baud rate<br>
	 * 波特率9600bps
	 */
	public static final int BPS_9600 = 3;
	/**
	 * 14400 Baud rate<br>
	 * 波特率 14400
	 */
	public static final int BPS_14400 = 4;
	/**
	 * 19200 Baud rate<br>
	 * 波特率 19200
	 */
	public static final int BPS_19200 = 5;
	/**
	 * 28800 Baud rate<br>
	 * 波特率 28800
	 */
	public static final int BPS_28800 = 6;
	/**
	 * 33600 Baud rate<br>
	 * 波特率 33600
	 */
	public static final int BPS_33600 = 7;
	/**
	 * 300 Baud rate<br>
	 * 波特率 300
	 */
	public static final int BPS_300 = 8;
	/**
	 * 24000 Baud rate<br>
	 * 波特率 24000
	 */
	public static final int BPS_24000 = 9;
	/**
	 * 26400 Baud rate<br>
	 * 波特率 26400
	 */
	public static final int BPS_26400 = 10;
	/**
	 * 56000 Baud rate<br>
	 * 波特率 56000
	 */
	public static final int BPS_56000 = 11;
	/**
	 * No check<br>
	 * 无校验
	 */
	public static final int PAR_NO = 'N';
	/**
	 * Even check<br>
	 * 偶校验
	 */
	public static final int PAR_EVEN = 'E';
	/**
	 * Odd check<br>
	 * 奇校验
	 */
	public static final int PAR_ODD = 'O';
	/**
	 * data bits 7<br>
	 * 数据位 7
	 */
	public static final int DBS_7DBS = 7;
	/**
	 * data bits 8<br>
	 * 数据位 8
	 */
	public static final int DBS_8DBS = 8;

	// ioctl commands
	public static final int CMD_RESET_MODEM = 0x01;
	public static final int CMD_DEBUG_ON = 0x02;
	public static final int CMD_DEBUG_OFF = 0x03;
	public static final int CMD_TEST_LINE = 0x04;
	public static final int CMD_CONNECT_TIME = 0x05;
	public static final int CMD_SNRM_TIME = 0x06;
	public static final int CMD_SET_DCDTIMEOUT = 0x11;

	/**
	 * No error<br>
	 * 无错误
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_ERRPARAM = 139;
	/**
	 * Invalid handle<br>
	 * 无效句柄。
	 */
	public static final int ERROR_INVALID_HANDLE = (-1);
	/**
	 * failed<br>
	 * 失败。
	 */
	public static final int ERROR_FAIL = (1);
	/**
	 * other error<br>
	 * 其他错误
	 */
	public static final int ERROR_OTHER = 'F';
	/**
	 * The modem is being used for other communications.Busy.<br>
	 * Modem处于其他通讯过程
	 */
	public static final int ERROR_PHONEINUSE = 'P';
	/**
	 * The modem is hang up.
	 * Modem被挂断。
	 */
	public static final int ERROR_HANGUP = 'O';
	/**
	 * On the line Modem is dialing a number.<br>
	 * 在线，Modem在拨号状态
	 */
	public static final int ERROR_INDIAL = 'D';
	/**
	 * The other side is not receiving data,reply not received.<br>
	 * Modem在SNRM命令发送后未收到对方的回复
	 */
	public static final int ERROR_RECVNOACK = 'G';
	/**
	 * This is the character '0' (48), not ERROR_NONE (0). Codes overlap across groups, for example
	 * 'N' is both PAR_NO and ERROR_NOTSUPPORT, so compare a result only with its own group.
	 */
	public static final int ERROR_ATCOMRIGHT = '0';
	/**
	 * The AT command error.<br>
	 * AT指令错误
	 */
	public static final int ERROR_ATCOMERROR = 'E';
	/**
	 * Time out.
	 * 超时
	 */
	public static final int ERROR_TIMEOUT = 'V';
	public static final int ERROR_NOPATCH = 'Z';///< 没有补丁
	/**
	 * NW.NOT SUPPORT
	 * 功能未定义
	 */
	public static final int ERROR_NOTSUPPORT = 'N';
	// status
	/**
	 * The modem state.success.<br>
	 * Modem成功
	 */
	public static final int STATE_OK = (0);
	/**
	 * The modem state.error.<br>
	 * Modem错误。
	 */
	public static final int STATE_ERROR = (1);
	/**
	 * The modem state.busy.<br>
	 * Modem忙，即Modem当前在通信
	 */
	public static final int STATE_LINEBUSY = '7';
	/**
	 * The modem state.trying to make calls.<br>
	 * Modem在尝试拨号。
	 */
	public static final int STATE_INPROCESS = 'C';
	/**
	 * The modem state.do not detect the carrier signal.<br>
	 * Modem检测不到对端的载波
	 */
	public static final int STATE_NOCARRIER = '3';
	/**
	 * The modem state.do not detect the dial tone.<br>
	 * 拨号时Modem检测不到拨号音
	 */
	public static final int STATE_NODIALTONE = '6';
	/**
	 * The modem state.communication timeout<br>
	 * 通迅时间超时
	 */
	public static final int STATE_TIMEOUT = 'V';
	
	// modem protocol
	/**
	 * Use v22 fast connections<br>
	 * 表示使用V22快速连接
	 */
	public static final int PTC_V22FC = 0x01;
	/**
	 * Use the normal connection v22<br>
	 * 表示使用常规连接V22
	 */
	public static final int PTC_V22 = 0x02;
	/**
	 * Use the normal connection v22bis<br>
	 * 表示使用常规连接V22bis
	 */
	public static final int PTC_V22BIS = 0x03;
	/**
	 * Use v29 fast connections<br>
	 * 表示使用V29快速连接
	 */
	public static final int PTC_V29FC = 0x04;
	/**
	 * BELL standard<br>
	 * 表示使用BELL标准
	 */
	public static final int PTC_Bell212 = 0x05;
	
	// others
	public static final int DTMF_MODE = 'T';
	/**
	 * 'P' has the same value as ERROR_PHONEINUSE.
	 */
	public static final int PLUS_MODE = 'P';
	public static final int SDLCAD = 0x30;
	public static final int SST = 0x05;
	
	/**
	 * A null handle means closed. Every driver call passes handle.getValue().
	 */
	private IModem.DeviceHandle handle;
       
    /**
     * Gets a singleton instance of this class.<br>
     * 获得此类的单例。
     */
	public static Modem getInstance(){
		return instance;
	}

    /**
     * Open Modem.
     * 打开Modem
     * 
     * @return Returns zero if successful.<br> 0成功，其它失败
     */
	public synchronized int open(){
		// An already open modem returns 0 without reopening.
		if(handle != null) return 0;		
		handle = IModem.DeviceHandle.open(deviceName);
		int error = handle.getError();
		if(error != 0) handle = null;
		return error;
	}
	
    /**
     * Determine whether the modem is open or not.<br>
     * 是否已经打开Modem。
     */
	public synchronized boolean isOpen(){
		return handle != null;
	}
	
	/**
	 * Close Modem.<br>
	 * 关闭Modem。
	 */
	public synchronized void close(){
		if(handle == null) return;
		handle.close();
		// Clearing the handle lets open run again and makes the other calls return -1.
		handle = null;
	}
	
    /**
     * Initialize the Modem in asynchronous state.<br>
     * 设置Modem异步。
     */
	public synchronized int initDial(int bps, int par, int dbs){
		// -1 equals ERROR_INVALID_HANDLE. Every handle-based method returns it while the modem is
		// not open.
		if(handle == null) return -1;
		return driver.initDial(handle.getValue(), bps, par, dbs);
	}
	
    /**
     * Initialize the Modem in synchronous state.<br>
     * 以synchronous参数初始化Modem。
     */
	public synchronized int initSdlc(int bps, int sdlcAD, int sst){
		if(handle == null) return -1;
		return driver.initSdlc(handle.getValue(), bps, sdlcAD, sst);
	}

    /**
     * This function will initiate modem to dial.<br>
     * 此功能将启动拨号请求
     */
	public synchronized int dial(String atCmd){
		if(handle == null) return -1;
		return driver.dial(handle.getValue(), atCmd);
	}
	
    /**
     * Get modem status byte.<br>
     * 获取当前Modem的状态字
     */
	public synchronized int getLineStatus(BytesBuffer sts){
		if(handle == null) return -1;
		// A null buffer is replaced with a local one so the driver has somewhere to write. The
		// caller then gets only the return code.
		if(sts == null) sts = new BytesBuffer();
		return driver.getLineStatus(handle.getValue(), sts);
	}

	
    /**
     * Detect Ring signal.<br>
     * 检测Ring信号
     */
	public synchronized int ringDetect(){
		if(handle == null) return -1;
		return driver.ringDetect(handle.getValue());
	}

    /**
     * Answer an incoming call.<br>
     * 应答来电
     */
	public synchronized int answer(int bps, BytesBuffer sts){
		if(handle == null) return -1;
		if(sts == null) sts = new BytesBuffer();
		return driver.answer(handle.getValue(), bps, sts);
	}
	

	
    /**
     * After the dial-up,disconnect to initialize the DTR.<br>
     * 初始化DTR。
     */
	public synchronized int dialOff(){
		if(handle == null) return -1;
		return driver.dialOff(handle.getValue());
	}
	
    /**
     * Clear all the receive data cache in Modem.<br>
     * 清Modem所有接收数据缓冲区数据。
     */
	public synchronized int clearInputBuffer(){
		if(handle == null) return -1;
		return driver.clearInputBuffer(handle.getValue());
	}

    /**
     * Determine whether all the receive data cache in Modem is empty or not.<br>
     * 所有接收数据缓冲区数据是否为空。
     */
	public synchronized boolean isInputBufferEmpty(){
		// A closed modem reports an empty buffer rather than an error.
		if(handle == null) return true;
		return driver.isInputBufferEmpty(handle.getValue());
	}
	
    /**
     * Enable and disable Modem related functions.<br>
     * 控制Modem的相关功能
     */
	public synchronized int ioctl(int nCmd, String str){
		if(handle == null) return -1;
		return driver.ioctl(handle.getValue(), nCmd, str);
	}

    /**
     * Send data.<br>
     * 发送数据
     */
	public synchronized int write(int timeOut, byte[] data){
		if(handle == null) return -1;
		return driver.write(handle.getValue(), timeOut, data);
	}

    /**
     * Send datas.<br>
     * 发送数据
     */
	public int write(int timeout, byte[] data, int offset, int len){
		// Copies the slice first: offset 2 and len 3 sends data[2..4]. This overload is not
		// synchronized, but the write it calls is, and that write checks the handle.
		return write(timeout, BytesUtil.subBytes(data, offset, len));
	}

	
	
    /**
     * Receive data.<br>
     * 接收数据
     */
	public synchronized int read(int timeOut, byte[] data, int offset, int len){
		if(handle == null) return -1;
		return driver.read(handle.getValue(), timeOut, data, offset, len);
	}
    	
    /**
     * Reset Modem.<br>
     * 重置Modem
     */
	public synchronized int reset(){
		if(handle == null) return -1;
		// This is the same call as ioctl(CMD_RESET_MODEM, null).
		return driver.ioctl(handle.getValue(), CMD_RESET_MODEM, null);
	}
	
}
