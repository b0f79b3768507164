/*
 * Drives a serial barcode scanner. A command is framed, written and answered with a one-byte ACK,
 * and then the device's framed echo is read back and checked before the port is closed. startScan
 * sends the start command this way, stores the listener and starts a background thread that
 * reopens the port and polls it, passing each raw read to the listener through a Parcel. stopScan
 * first ends that thread, which closes the port, and then sends the stop command with the same
 * handshake. One instance is kept at a time, and the port, listener, thread and started flag are
 * shared between the caller and the listening thread.
 */
package com.landicorp.android.eptapi.device;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;

import java.util.Arrays;

/**
 * 条码枪
 */
@SuppressLint("Recycle")
public class BRScanner {

    static final Logger logger = Logger.getLogger(BRScanner.class);

    /**
     * Framing bytes. Each frame starts with STX and ends with ETX, while ACK or NAK is a single
     * byte written as the whole answer to a frame.
     */
    private final static byte STX = 0x02;
    private final static byte ETX = 0x03;
    private final static byte ACK = 0x05;
    private final static byte NAK = 0x15;
    private final static String CMD_START_SCAN = "SW00001";
    private final static String CMD_STOP_SCAN = "SW00000";
    /**
     * Timeouts passed to SerialPort writes and reads; LISTEN_TIMEOUT is the shorter bound used for
     * each poll read in the listening thread.
     */
    private final static int SEND_TIMEOUT = 5000;
    private final static int RECV_TIMEOUT = 5000;
    private final static int LISTEN_TIMEOUT = 100;
    static final String DEVICE_NAME = "/ttyACM0";

    /**
     * Holds a single instance only; asking for a different device name replaces it, so an object
     * returned earlier stays usable but is no longer handed out.
     */
    private static BRScanner instance;
    private Thread listenThread;
    private boolean isStarted;
    private String deviceName;
    private SerialPort serialPort;
    private OnScanListener onScanListener;

    /**
     * 获取实例
     */
    public static BRScanner getInstance() {
        return getInstance(DEVICE_NAME);
    }

    /**
     * 获取实例
     */
    public static BRScanner getInstance(String deviceName) {
        if (!hasDeviceInstance(deviceName)) {
            synchronized (BRScanner.class) {
                // Checked again inside the lock so that two threads asking for the same new name
                // do not both build an instance.
                if (!hasDeviceInstance(deviceName)) {
                    instance = new BRScanner(deviceName);
                }
            }
        }
        return instance;
    }

    /**
     * Names compare case-insensitively, and a null stored name matches only a null request.
     */
    private static boolean hasDeviceInstance(String deviceName) {
        if (instance == null) {
            return false;
        } else if (instance.deviceName == null ? deviceName != null
                : !instance.deviceName.equalsIgnoreCase(deviceName)) {
            return false;
        }
        return true;
    }

    private BRScanner(String deviceName) {
        this.deviceName = deviceName;
        // An empty or null name falls back to DEVICE_NAME for the port, but deviceName keeps the
        // argument as given, so hasDeviceInstance compares against that original value.
        serialPort = new SerialPort(TextUtils.isEmpty(deviceName) ? DEVICE_NAME : deviceName);
    }

    /**
     * 开始扫描
     */
    public boolean startScan(OnScanListener listener) {
        // A running session is stopped first, which ends the listening thread so the port is free
        // to be opened here.
        if (isStarted) {
            stopScan();
        }

        if (!openDevice()) {
            return false;
        }

        if (!sendRequest(BytesUtil.toBytes(CMD_START_SCAN))) {
            closeDevice();
            return false;
        }

        byte[] recvCmd = receiveReply();
        if (recvCmd == null || recvCmd.length == 0) {
            closeDevice();
            return false;
        }

        // The device must echo the command payload unchanged; any other reply counts as failure
        // and the port is closed.
        if (!Arrays.equals(recvCmd, BytesUtil.toBytes(CMD_START_SCAN))) {
            closeDevice();
            return false;
        }

        // The port is closed after the handshake and opened again by the listening thread, so open
        // and close stay paired on every path.
        closeDevice();

        // The listener is stored before the thread starts so the first notifyResult already sees
        // it.
        onScanListener = listener;

        startListen();

        return true;
    }

    /**
     * 停止扫描
     */
    public boolean stopScan() {
        // The thread holds the port open until it exits, so it is stopped before the port is
        // opened here for the stop command.
        stopListen();

        onScanListener = null;
        isStarted = false;
        if (!openDevice()) {
            return false;
        }

        if (!sendRequest(BytesUtil.toBytes(CMD_STOP_SCAN))) {
            closeDevice();
            return false;
        }

        byte[] recvCmd = receiveReply();
        if (recvCmd == null || recvCmd.length == 0) {
            closeDevice();
            return false;
        }

        if (!Arrays.equals(recvCmd, BytesUtil.toBytes(CMD_STOP_SCAN))) {
            closeDevice();
            return false;
        }

        closeDevice();

        return true;
    }

    private boolean openDevice() {
        // Any nonzero result from open or init is failure; on init failure the port is closed
        // again, so callers close only after a true return.
        int result = serialPort.open();
        if (result != 0) {
            logger.debug("/// openDevice | open | devName = " + deviceName + ", ret = " + result);
            return false;
        }

        result = serialPort.init(9, 78, 8);
        if (result != 0) {
            logger.debug("/// openDevice | init | ret = " + result);
            serialPort.close();
            return false;
        }

        return true;
    }

    private boolean closeDevice() {
        int result = serialPort.close();
        logger.debug("/// closeDevice | close | ret = " + result);
        return result == 0;
    }

    private boolean isDataReceived() {
        return !serialPort.isBufferEmpty(true);
    }

    private byte[] receiveData() {
        byte[] buffer = new byte[1024];

        // Reads up to 1024 bytes; a positive count yields a copy trimmed to that count, and zero
        // or a negative result yields null, which the listening thread reports as a timeout.
        int iRet = serialPort.read(buffer, LISTEN_TIMEOUT);
        logger.debug("/// receiveData | iRet = " + iRet + ", buffer = " + BytesUtil.bytes2HexString(buffer));
        if (iRet > 0) {
            return Arrays.copyOf(buffer, iRet);
        }

        return null;
    }

    private boolean sendRequest(byte[] insData) {
        byte[] cmd = makeCommand(insData);
        logger.debug("/// sendRequest | cmd = " + BytesUtil.bytes2HexString(cmd));
        int iRet = serialPort.write(cmd, SEND_TIMEOUT);
        logger.debug("/// sendRequest | write | iRet = " + iRet);
        if (iRet != cmd.length) {
            return false;
        }

        // Exactly one byte is read as the answer to the frame, and it must be ACK, so NAK or any
        // other byte returns false; consuming it here lets receiveReply start at the device's STX.
        byte[] ack = new byte[10];
        iRet = serialPort.read(ack, 0, 1, RECV_TIMEOUT);
        logger.debug("/// sendRequest | read | iRet = " + iRet);
        if (iRet != 1) {
            return false;
        }

        if (ack[0] == ACK) {
            return true;
        }
        return false;
    }

    private byte[] receiveReply() {
        byte[] dataBuff;
        byte[] buffer = new byte[32];

        // 获取包头
        int iRet = serialPort.read(buffer, 0, 1, RECV_TIMEOUT);
        if (iRet != 1) {
            logger.debug("/// receiveReply | read1 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        } else {
            logger.debug("/// receiveReply | read1 | buffer = " + BytesUtil.bytes2HexString(buffer));
            if (buffer[0] != STX) {
                sendReply(NAK);
                return null;
            }
        }

        // 获取数据长度
        iRet = serialPort.read(buffer, 1, 2, RECV_TIMEOUT);
        if (iRet != 2) {
            logger.debug("/// receiveReply | read2 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        } else {
            logger.debug("/// receiveReply | read2 | buffer = " + BytesUtil.bytes2HexString(buffer));
        }
        // The length is two bytes, low byte first: buffer[1] = 0x07 and buffer[2] = 0x00 give
        // dataLen 7.
        short dataLen = (short) ((((buffer[1]) | (buffer[2] << 8) & 0xFF00)) & 0xFFFF);
        // The rest of the frame is the payload, two checksum bytes and ETX; with dataLen 7, ten
        // bytes are read, with the checksum at indices 7 and 8 and ETX at 9.
        dataBuff = new byte[dataLen + 3];

        // 获取数据
        iRet = serialPort.read(dataBuff, RECV_TIMEOUT);
        if (iRet != dataBuff.length) {
            logger.debug("/// receiveReply | read3 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        } else {
            logger.debug("/// receiveReply | read | dataLen = " + dataLen + ", dataBuff = " + BytesUtil.bytes2HexString(dataBuff));
        }
        // The received checksum is also low byte first and is compared with the checksum of the
        // payload bytes only.
        short recvSum = (short) (((dataBuff[dataLen]) & 0xFF) | (dataBuff[dataLen + 1] << 8) & 0xFF00);
        short checkSum = calcCheckSum(Arrays.copyOf(dataBuff, dataLen));
        if (recvSum != checkSum) {
            logger.debug("/// receiveReply | checkSum | recvSum = " + recvSum + ", checkSum = " + checkSum);
            sendReply(NAK);
            return null;
        }

        // 获取包尾
        if (dataBuff[dataBuff.length - 1] != ETX) {
            sendReply(NAK);
            return null;
        }

        // ACK is written only after the header, checksum and ETX all pass; each failure above
        // writes NAK and returns null instead.
        sendReply(ACK);

        return Arrays.copyOf(dataBuff, dataLen);
    }

    private boolean sendReply(byte answer) {
        int iRet = serialPort.write(new byte[]{answer}, SEND_TIMEOUT);
        logger.debug("/// sendReply | write | iRet = " + iRet);
        if (iRet == -1) {
            return false;
        }
        return true;
    }

    /**
     * Builds STX, length low, length high, payload, checksum low, checksum high and ETX, so a
     * 7-byte payload gives a 13-byte frame with the checksum at indices 10 and 11 and ETX at 12.
     */
    private static byte[] makeCommand(byte[] insData) {
        int offset = 0;
        int dataLen = insData.length;
        byte[] cmd = new byte[dataLen + 6];

        cmd[offset++] = STX;
        cmd[offset++] = (byte) (dataLen & 0xFF);
        cmd[offset++] = (byte) ((dataLen >> 8) & 0xFF);
        System.arraycopy(insData, 0, cmd, offset, dataLen);
        offset += dataLen;
        short checkSum = calcCheckSum(insData);
        cmd[offset++] = (byte) (checkSum & 0x00FF);
        cmd[offset++] = (byte) (checkSum >> 8 & 0x00FF);
        cmd[offset] = ETX;

        logger.debug("/// makeCommand | cmd = " + BytesUtil.bytes2HexString(cmd));

        return cmd;
    }

    /**
     * Adds bytes as signed values into a 16-bit short that wraps: 0x01 and 0x02 give 3, while 0x01
     * and 0xFF give 0 because 0xFF adds -1.
     */
    static short calcCheckSum(byte[] data) {
        short sum = 0;

        for (byte b : data) {
            sum += b;
        }

        return sum;
    }

    private void startListen() {
        // Any earlier thread is ended first, so only one thread polls and holds the port.
        stopListen();

        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("----------- listenThread started --------------");

                // The thread opens the port itself; if that fails it clears isStarted and exits
                // without notifying the listener.
                if (!openDevice()) {
                    isStarted = false;
                    return;
                }


                logger.debug("----------- listenThread running --------------");
                // The loop checks the buffer with no wait between checks and ends only once
                // stopListen interrupts the thread.
                while (!listenThread.isInterrupted()) {
                    if (isDataReceived()) {
                        byte[] recvData = receiveData();

                        if (recvData == null) {
                            // A failed read after data was reported is passed on as ERROR_TIMEOUT
                            // with an empty array, so the listener is never given a null code.
                            notifyResult(OnScanListener.ERROR_TIMEOUT, new byte[0]);
                        } else {
                            logger.debug("/// listenThread | recvData = " + BytesUtil.bytes2HexString(recvData));
                            notifyResult(OnScanListener.ERROR_NONE, recvData);
                        }
                    }
                }

                logger.debug("----------- listenThread exit!!! --------------");

                closeDevice();
                isStarted = false;
            }
        });
        listenThread.start();

        // Set here so that the next startScan call stops this session first.
        isStarted = true;
    }

    /**
     * join blocks the caller until the thread has closed the port; the reference is dropped only
     * after the thread has ended, and an interrupt of the caller is restored afterwards.
     */
    private void stopListen() {
        if (listenThread != null) {
            if (listenThread.isAlive()) {
                listenThread.interrupt();
                boolean interrupted = false;
                while (listenThread.isAlive()) {
                    try {
                        listenThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            listenThread = null;
        }
    }

    private void notifyResult(int error, byte[] result) {
        // Without a listener the scan data is dropped. The Parcel holds the error code and then
        // the byte array, and its position is reset to 0 so onListened reads both back in that
        // order.
        if (onScanListener != null) {
            Parcel data = Parcel.obtain();

            data.writeInt(error);
            data.writeByteArray(result);

            data.setDataPosition(0);
            onScanListener.notifyData(data);
        }
    }

    /**
     * 扫描监听器
     */
    public static abstract class OnScanListener extends RemoteListener {
        /**
         * Only ERROR_NONE and ERROR_TIMEOUT are passed to notifyResult in this class.
         */
        public static final int ERROR_NONE = 0;
        public static final int ERROR_TIMEOUT = 1;
        public static final int ERROR_FAIL = 2;

        public OnScanListener() {
            super();
        }

        public OnScanListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * Fixed at 0 and final, so subclasses cannot change the event id.
         */
        @Override
        public final int getEventId() {
            return 0;
        }

        @Override
        protected final void onListened(Parcel data) {
            // Reads the fields in the order notifyResult wrote them; ERROR_NONE goes to
            // onScanSuccess with the bytes, and any other code goes to onScanFail while the bytes
            // are dropped.
            int ret = data.readInt();
            byte[] code = data.createByteArray();
            if (ret == ERROR_NONE) {
                onScanSuccess(code);
            } else {
                onScanFail(ret);
            }
        }

        /**
         * 扫描返回
         *
         * @param code 条码内容
         */
        public abstract void onScanSuccess(byte[] code);

        /**
         * 扫描异常
         *
         * @param error 错误码 {@value #ERROR_TIMEOUT} {@value #ERROR_FAIL}
         */
        public abstract void onScanFail(int error);
    }

}
