package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;

/**
 * <p>
 * 此类提供操作一个串口的接口，可以用来打开串口，读写类COM的外设
 * </p>
 * <p>
 * 您可以通过 {@link #SerialPort} 获取一个串口的句柄
 * </p>
 * <br>
 * 使用流程如下
 * <ul>
 * <li>使用 {@link #open()} 打开串口</li>
 * <li>使用 {@link #init(int, int, int)} 初始化串口</li>
 * <li>使用{@link #read(byte[], int)} 读串口（串口通讯类外设的返回）</li>
 * <li>使用 {@link #write(byte[], int)} 写串口（串口通讯类的外设）</li>
 * <li>使用 {@link #close()} 关闭串口(一次动作后不用立即关闭，只需在程序退出时关闭)</li>
 * </ul>
 * </p>
 * <p>
 * 详细来说，轮询刷卡类外设的具体流程如下
 * <ol>
 * <li>启动循环
 * <ol>
 * <li>等待固定时间</li>
 * <li>发送命令（用{@link #write(byte[], int)} ）并读取返回值（用{@link #read(byte[], int)}）</li>
 * <li>检测返回值，如果检测到卡则退出循环</li>
 * </ol>
 * </li>
 * <li>具体数据交互（由于串口的操作正常来说比较慢，所有串口花费时间长的操作请放在子线程中）</li>
 * <li>处理完成，如果需要继续读卡，则返回步骤1</li>
 * </ol>
 * 在步骤2中，具体数据交互用到的函数有：{@link #read(byte[], int)} ，
 * {@link #read ( byte[], int, int, int )}, {@link #write(byte[], int)} ,
 * {@link #write ( byte[], int, int, int )}.
 * </p>
 *
 */
public class SerialPort {

    /**
     * 1200bps
     */
    public static final int BPS_1200 = 1;

    /**
     * 2400bps
     */
    public static final int BPS_2400 = 2;

    /**
     * 4800bps
     */
    public static final int BPS_4800 = 3;

    /**
     * 9600bps
     */
    public static final int BPS_9600 = 4;

    /**
     * 14400bps
     */
    public static final int BPS_14400 = 5;

    /**
     * 28800bps
     */
    public static final int BPS_28800 = 6;

    /**
     * 19200bps
     */
    public static final int BPS_19200 = 7;

    /**
     * 57600bps
     */
    public static final int BPS_57600 = 8;

    /**
     * 115200bps
     */
    public static final int BPS_115200 = 9;

    /**
     * 38400 bps
     */
    public static final int BPS_38400 = 10;

    /**
     * 无校验
     */
    public static final int PAR_NOPAR = 'N';

    /**
     * 偶校验
     */
    public static final int PAR_EVEN = 'E';

    /**
     * 奇校验
     */
    public static final int PAR_ODD = 'O';

    /**
     * 7数据位
     */
    public static final int DBS_7 = 7;

    /**
     * 8数据位
     */
    public static final int DBS_8 = 8;

    /**
     * 操作成功
     */
    public static final int ERROR_NONE = 0;

    /**
     * 无效参数
     */
    public static final int ERROR_ERRPARAM = 139;

    /**
     * 超时不能继续操作
     */
    public static final int ERROR_TIMEOUT = 138;

    /**
     * 其他错误
     */
    public static final int ERROR_OTHER = 1;

    /**
     * 设备未打开
     */
    public static final int ERROR_DEVICE_DISABLE = 141;

    private static final int INVALID_DEV_HANDLE = -1;

    private String devName = null;
    private int devHandle = INVALID_DEV_HANDLE;

    static {
        // All native methods need this library, so it is loaded when the class initializes. If it
        // is missing, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("eptand_jni");

    }

    /**
     * 根据设备名称构造操作该串口的对象
     * 
     * @param aName
     *            串口设备名称
     */
    public SerialPort(String aName) {
        // An empty name is rejected at construction, before any open.
        Precondition.checkNotEmpty(aName);
        this.devName = aName;
    }

    /**
     * 打开串口设备，开始使用串口通讯前应当首先打开串口
     * 
     * @return 详见 ERROR_xxx
     */
    public native int open();

    /**
     * 初始化当前串口通讯参数
     * 
     * @param aBaudRate
     *            波特率：详见 {@link #BPS_1200} .etc
     * @param aParity
     *            校验方式：详见{@link #PAR_NOPAR} .etc
     * @param aBytesize
     *            数据位：详见{@link #DBS_7}.etc
     * @return 详见 ERROR_xxx
     */
    public native int init(int aBaudRate, int aParity, int aBytesize);

    /**
     * 获取串口最近的命令回传的命令数据，相当于Windows的COMM
     * 
     * @param buffer
     *            保存串口最近的命令回传的数据，调用者一般要在此分配充足的内存（如1024字节等）
     * @param timeout
     *            超时设置
     * @return 读取的字节数
     */
    public native int read(byte[] buffer, int timeout);

    /**
     * 获取串口最近的命令回传的命令数据，相当于Windows的COMM
     * 
     * @param buffer
     *            保存串口最近的命令回传的数据，调用者一般要在此分配充足的内存（如1024字节等）
     * @param offset
     *            buffer中的起始位置
     * @param aLength
     *            读取的最大长度
     * @param timeout
     *            超时设置
     * @return 读取的字节数
     */
    public int read(byte[] buffer, int offset, int aLength,int timeout) {
        // Reads go into a copy of the window. A window shorter than aLength is rejected with
        // ArrayIndexOutOfBoundsException before any read.
        byte[] d =  BytesUtil.subBytes(buffer, offset, aLength);
        if(d.length!=aLength){
            throw new ArrayIndexOutOfBoundsException();
        }
        // Only readLen bytes are copied back at offset. For example, with offset 4, aLength 8 and
        // readLen 3, only buffer[4..6] change. A zero or negative result leaves buffer untouched
        // and is returned as is.
        int readLen = read(d, timeout);
        if(readLen>0){
            System.arraycopy(d, 0, buffer, offset, readLen);
        }
        return  readLen;
    }

    /**
     * 向串口写数据
     * 
     * @param buffer
     *            向串口发送的数据
     * @param timeout
     *            超时设置
     * @return 详见 ERROR_xxx
     */
    public native int write(byte[] buffer, int timeout);

    /**
     * 向串口写数据
     *
     * @param buffer
     *            向串口发送的数据
     * @param offset
     *            buffer中的起始位置
     * @param aLength
     *            发送的长度
     * @param timeout
     *            超时设置
     * @return 详见 ERROR_xxx
     */
    public int write(byte[] buffer, int offset, int aLength,int timeout) {
        // Same window check as read; only aLength bytes starting at offset are sent.
        byte[] data = BytesUtil.subBytes(buffer, offset, aLength);
        if (data.length != aLength) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            // Returns the native write result unchanged.
            return write(data, timeout);
        }
    }

    /**
     * 关闭串口，当从串口获取信息并处理完之后，应当关闭串口
     * 
     * @return 详见 ERROR_xxx
     */
    public native int close();

    /**
     * 清空串口输入缓冲区
     */
    public native int clearInputBuffer();

    /**
     * 检查串口缓冲区是否为空
     */
    public native boolean isBufferEmpty(boolean pollingCheck);

}
