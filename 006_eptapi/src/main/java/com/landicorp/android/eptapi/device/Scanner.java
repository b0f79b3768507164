/*
 * Reads barcodes from a scanner on a SerialPort and hands them to an OnScanListener. open and
 * close manage the port, and scan starts one background thread that reads a byte at a time and
 * collects text up to a carriage return. It reports each barcode through notifyState, which packs
 * a result code and text into a Parcel for the listener's onListened. The thread keeps reading
 * until close clears isScanning or a read returns -1.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 扫描仪外设
 */
public class Scanner
{
    /**
     * 无错误
     */
    public static final int ERROR_NONE = 0;
    /**
     * 未知错误
     */
    public static final int ERROR_FAIL = 1;

    /**
     * 扫描仪已经打开
     */
    public static final int ERROR_IS_ALEADY_OPEN = 0x89;

    /**
     * 扫描仪设备不存在
     */
    public static final int ERROR_DEVICE_NOT_EXIST = 0x8D;

    /**
     * 扫描仪扫描错误回调响应
     */
    public static abstract class OnScanListener extends RemoteListener
    {
        /**
         * 发生错误码
         */
        public static final int ERROR_FAIL = 3;
        /**
         * 发送通讯错误码
         */
        public static final int ERROR_COMMERR = 1;
        /**
         * 发生超时错误码
         */
        public static final int ERROR_TIMEOUT = 2;

        public OnScanListener()
        {
            super();
        }

        /**
         * @param handler Callback中Handler实例
         */
        public OnScanListener(PausableHandler handler)
        {
            super(handler);
        }

        /**
         * Event ID fixed at 0; final so subclasses can't change it.
         */
        @Override
        public final int getEventId()
        {
            return 0;
        }

        /**
         * Reads the code and then the string, in the order notifyState writes them. ERROR_NONE
         * goes to onScanSuccess, and any other code goes to onScanFail.
         */
        @Override
        protected final void onListened(Parcel data)
        {
            int error = data.readInt();
            String barcode = data.readString();
            if (error == Scanner.ERROR_NONE)
            {
                onScanSuccess(barcode);
            } else
            {
                onScanFail(error);
            }
        }

        /**
         * 扫描成功
         *
         * @param barcode 条码
         */
        public abstract void onScanSuccess(String barcode);

        /**
         * 扫描失败
         *
         * @param error 错误码
         */
        public abstract void onScanFail(int error);
    }

    private SerialPort serialPort;
    private OnScanListener onScanListener;
    /**
     * Volatile because the reader thread checks it without a lock, while scan and close change it
     * under the Scanner lock.
     */
    private volatile boolean isScanning = false;
    private boolean isOpen = false;
    private String packageName ;

    /**
     * Does nothing when no listener is set. The parcel is rewound to position 0 so onListened
     * reads from the start, and the text is written only when not null.
     */
    private void notifyState(int ret, String result)
    {
        if (onScanListener != null)
        {
            Parcel info = Parcel.obtain();
            info.writeInt(ret);
            if (result != null)
                info.writeString(result);
            info.setDataPosition(0);
            onScanListener.notifyData(info);
        }
    }

    /**
     * 构造一个扫描仪对象
     *
     * @param devName 设备名称
     */
    public Scanner(String devName)
    {
        this(MasterController.getInstance().getDefaultAppName(), devName);
    }

    public Scanner(String packageName, String devName)
    {
        this.packageName = packageName;
        serialPort = new SerialPort(devName);
    }

    /**
     * 设置扫描结果回调
     *
     * @param onScanListener 扫描结果回调
     */
    public void setOnScanListener(OnScanListener onScanListener)
    {
        // A null listener is replaced by one whose callbacks do nothing, so later notifications
        // are accepted and dropped.
        if (onScanListener == null)
        {
            this.onScanListener = new OnScanListener()
            {
                @Override
                public void onCrash()
                {
                }

                @Override
                public void onScanSuccess(String barcode)
                {
                }

                @Override
                public void onScanFail(int error)
                {
                }
            };
        } else
        {
            this.onScanListener = onScanListener;
        }
    }

    /**
     * 打开扫描仪
     *
     * @return 错误码
     */
    public int open()
    {
        // Repeated open calls return ERROR_NONE without touching the port. If init fails, the port
        // is closed again and isOpen stays false, so open can be retried.
        if (isOpen)
            return ERROR_NONE;
        int ret = serialPort.open();
        if (ret != ERROR_NONE)
            return ret;
        ret = serialPort.init(4, 78, 8);
        if (ret != ERROR_NONE)
        {
            serialPort.close();
            return ret;
        }
        isOpen = true;
        return ERROR_NONE;
    }

    /**
     * 关闭扫描仪
     */
    public void close()
    {
        synchronized (this)
        {
            if (!isOpen)
            {
                return;
            }
            // Clearing isScanning here ends the reader thread's loop at its next check.
            isOpen = false;
            isScanning = false;
            serialPort.close();
        }
    }

    /**
     * 执行一次扫描
     */
    public void scan()
    {
        synchronized (this)
        {
            // Only one reader thread at a time: a scan while one runs returns at once.
            if (isScanning)
                return;
            isScanning = true;
        }
        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Pending input is discarded first so leftover bytes can't start a
                        // barcode.
                        serialPort.clearInputBuffer();
                        byte[] buff = new byte[1];
                        StringBuilder barcode = new StringBuilder();
                        String strEndCode = new String(new byte[]{'\r'});
                        while (isScanning)
                        {
                            // Each read asks for one byte with a timeout argument of 1000. A
                            // return of -1 ends the thread and reports ERROR_FAIL with the partial
                            // text, unless close already cleared isScanning. A return of 0 drops
                            // the partial text, and any other return appends the byte.
                            switch (serialPort.read(buff, 1000))
                            {
                                case -1:
                                {
                                    if (!isScanning)
                                        return;
                                    notifyState(Scanner.ERROR_FAIL, barcode.toString());
                                    synchronized (Scanner.this)
                                    {
                                        isScanning = false;
                                    }
                                    return;
                                }
                                case 0:
                                {
                                    barcode.setLength(0);
                                    break;
                                }
                                default:
                                {
                                    barcode.append(new String(buff));
                                    String bc = barcode.toString();
                                    // A trailing CR completes a barcode: "12345\r" is reported as
                                    // "12345" with code 0, and reading goes on for the next one.
                                    if (bc.endsWith(strEndCode))
                                    {
                                        notifyState(0, bc.substring(0, bc.length() - strEndCode.length()));
                                        barcode.setLength(0);
                                    }
                                }
                            }
                        }
                    }
                }

        ).

                start();
    }
}
