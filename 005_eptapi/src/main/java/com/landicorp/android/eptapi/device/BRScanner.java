/*
 * Drives a barcode scanner over a serial port using a framed protocol. Each command goes out as
 * STX, a two-byte little-endian length, the payload, a two-byte checksum and ETX. The device
 * answers with a one-byte ACK and then a framed echo, which is checked and acknowledged in turn.
 * startScan and stopScan each open the port, do one such exchange and close it again. After a
 * confirmed start, a background thread reopens the port, polls it, and hands each chunk it reads
 * to the listener as a Parcel holding a result code and the bytes. One shared instance is kept,
 * matched by device name; isStarted, listenThread and onScanListener are shared between the caller
 * and that thread.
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
 * 条码设备接口。
 *
 * <p>用于访问条码识别设备。
 *
 */
@SuppressLint("Recycle")
public class BRScanner {
    /**
     * 日志操作对象
     *
     */
    static final Logger logger = Logger.getLogger(BRScanner.class);

    /**
     * Frame delimiters and the one-byte handshake replies: sendRequest expects ACK after a write,
     * and receiveReply answers each frame with ACK or NAK.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x05;
    private static final byte NAK = 0x15;

    /**
     * Payloads of the start and stop commands; the device must echo the same bytes back for either
     * call to report success.
     */
    private static final String CMD_START_SCAN = "SW00001";
    private static final String CMD_STOP_SCAN = "SW00000";

    /**
     * Timeouts passed to SerialPort writes and handshake reads; LISTEN_TIMEOUT bounds each read
     * made inside the listening loop.
     */
    private static final int SEND_TIMEOUT = 5 * 1000;
    private static final int RECV_TIMEOUT = 5 * 1000;
    private static final int LISTEN_TIMEOUT = 100;


    /**
     * 扫描头所在串口的设备名
     *
     */
    static final String DEVICE_NAME = "/ttyACM0";
    /**
     * Opened and closed around every command exchange, and held open by the listener thread for
     * the whole listening session.
     */
    private SerialPort serialPort;
    /**
     * Read on the listener thread by notifyResult; it is set only after the start command is
     * confirmed, and cleared by stopScan.
     */
    private OnScanListener onScanListener;
    /**
     * Name exactly as requested, possibly null or empty, and used only to match later getInstance
     * calls; the port itself falls back to DEVICE_NAME in those cases.
     */
    private String deviceName;
    /**
     * True once the listener thread is launched, and false after stopScan or when that thread
     * exits; startScan uses it to end a running session first.
     */
    private boolean isStarted;

    /**
     * Only one instance is cached; a call naming a different device replaces it.
     */
    private static BRScanner instance;

    /**
     * 获取条码设备实例。
     *
     * @return 条码设备接口对象。
     *
     */
    public static BRScanner getInstance() {
        return getInstance(DEVICE_NAME);
    }

    /**
     * 获取条码设备实例。
     *
     * @param devName
     *            所在串口的设备名，为空时使用/ttyACM0。
     *
     * @return 条码设备接口对象。
     *
     */
    public static BRScanner getInstance(String devName) {
        // The outer check skips the lock when the cached instance already matches; the inner check
        // repeats it under the lock so that two racing callers do not both build an instance.
        if (!hasDeviceInstance(devName)) {
            synchronized (BRScanner.class) {
                if (!hasDeviceInstance(devName)) {
                    instance = new BRScanner(devName);
                }
            }
        }
        return instance;
    }

    /**
     * Names are compared ignoring case, so getInstance() followed by getInstance("/TTYACM0")
     * returns the same object, while null matches only null. Null and "" count as different names
     * even though both open DEVICE_NAME.
     */
    private static boolean hasDeviceInstance(String devName) {
        if (instance == null) {
            return false;
        }

        if (instance.deviceName == null ? devName != null : !instance.deviceName.equalsIgnoreCase(devName)) {
            return false;
        }

        return true;
    }

    private BRScanner(String devName) {
        this.deviceName = devName;
        serialPort = new SerialPort(TextUtils.isEmpty(devName) ? DEVICE_NAME : devName);
    }

    /**
     * 启动扫描。
     *
     * <p>后续需要等待onScanListener的结果回调。
     *
     * @param onScanListener
     *            扫描结果监听函数。
     *
     * @return true -- 成功 false -- 失败
     *
     */
    public boolean startScan(OnScanListener onScanListener) {
        // stopScan joins the old listener thread, which closes the port before this call opens it
        // again.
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

        byte[] recvCmd;
        if ((recvCmd = receiveReply()) == null || recvCmd.length == 0) {
            closeDevice();
            return false;
        }

        // A frame that passed the checksum still fails here unless its payload equals the command
        // sent.
        if (!Arrays.equals(recvCmd, BytesUtil.toBytes(CMD_START_SCAN))) {
            closeDevice();
            return false;
        }

        // The port is closed even on success because the listener thread opens its own session.
        closeDevice();

        // The listener is assigned before the thread starts, so the first notification already
        // sees it.
        this.onScanListener = onScanListener;
        startListen();

        return true;
    }

    /**
     * 停止扫描
     *
     * @return true -- 成功 false -- 失败
     *
     */
    public boolean stopScan() {
        // The thread is stopped first so its closeDevice runs before the stop command reopens the
        // port. The listener and flag are cleared before the exchange, so they stay cleared even
        // if the device rejects the stop.
        stopListen();
        this.onScanListener = null;
        isStarted = false;

        if (!openDevice()) {
            return false;
        }

        if (!sendRequest(BytesUtil.toBytes(CMD_STOP_SCAN))) {
            closeDevice();
            return false;
        }

        byte[] recvCmd;
        if ((recvCmd = receiveReply()) == null || recvCmd.length == 0) {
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
        // Both open and init report success as 0. On an init failure the port is closed here, so
        // callers only need to close after a true result.
        int ret = serialPort.open();
        if (ret != 0) {
            logger.debug("/// openDevice | open | devName = " + deviceName + ", ret = " + ret);
            return false;
        }

        ret = serialPort.init(9, 78, 8);
        if (ret != 0) {
            logger.debug("/// openDevice | init | ret = " + ret);
            serialPort.close();
            return false;
        }

        return true;
    }

    private boolean closeDevice() {
        // Every caller in this class ignores the result; a nonzero close is only logged.
        int ret = serialPort.close();
        logger.debug("/// closeDevice | close | ret = " + ret);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isDataReceived() {
        return !serialPort.isBufferEmpty(true);
    }

    private byte[] receiveData() {
        // Reads up to 1024 bytes within LISTEN_TIMEOUT and returns only the bytes actually read.
        // Null means the read returned 0 or less, which the listener reports as ERROR_TIMEOUT.
        byte[] buffer = new byte[1024];
        int iRet = serialPort.read(buffer, LISTEN_TIMEOUT);
        logger.debug("/// receiveData | iRet = " + iRet + ", buffer = " + BytesUtil.bytes2HexString(buffer));
        return iRet > 0 ? Arrays.copyOf(buffer, iRet) : null;
    }

    /**
     * Succeeds only if the whole frame is written and exactly one reply byte arrives that equals
     * ACK. A NAK or any other byte gives false. Only the first slot of the 10-byte buffer is used.
     */
    private boolean sendRequest(byte[] insData) {
        byte[] cmd = makeCommand(insData);
        logger.debug("/// sendRequest | cmd = " + BytesUtil.bytes2HexString(cmd));

        int iRet = serialPort.write(cmd, SEND_TIMEOUT);
        logger.debug("/// sendRequest | write | iRet = " + iRet);
        if (iRet != cmd.length) {
            return false;
        }

        byte[] ack = new byte[10];
        iRet = serialPort.read(ack, 0, 1, RECV_TIMEOUT);
        logger.debug("/// sendRequest | read | iRet = " + iRet);
        if (iRet != 1) {
            return false;
        }

        if (ack[0] == ACK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads one frame in three stages: the STX byte, the two length bytes into buffer[1..2], then
     * dataLen + 3 bytes holding the payload, the checksum's low and high bytes, and ETX. Any
     * failure sends NAK and returns null; success sends ACK and returns the payload. For example,
     * a 7-byte echo gives length bytes 07 00 and a 10-byte dataBuff.
     */
    private byte[] receiveReply() {
        byte[] buffer = new byte[32];
        int iRet = serialPort.read(buffer, 0, 1, RECV_TIMEOUT);
        if (iRet != 1) {
            logger.debug("/// receiveReply | read1 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        }

        logger.debug("/// receiveReply | read1 | buffer = " + BytesUtil.bytes2HexString(buffer));
        if (buffer[0] != STX) {
            sendReply(NAK);
            return null;
        }

        iRet = serialPort.read(buffer, 1, 2, RECV_TIMEOUT);
        if (iRet != 2) {
            logger.debug("/// receiveReply | read2 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        }

        logger.debug("/// receiveReply | read2 | buffer = " + BytesUtil.bytes2HexString(buffer));
        // The length is little-endian: a low byte of 0x07 and a high byte of 0x00 give 7.
        short dataLen = (short) ((buffer[1] | ((buffer[2] << 8) & 0xff00)) & 0xffff);
        byte[] dataBuff = new byte[dataLen + 3];
        iRet = serialPort.read(dataBuff, RECV_TIMEOUT);
        if (iRet != dataBuff.length) {
            logger.debug("/// receiveReply | read3 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        }

        logger.debug("/// receiveReply | read | dataLen = " + dataLen + ", dataBuff = " + BytesUtil.bytes2HexString(dataBuff));
        // The received checksum is rebuilt low byte first and compared with calcCheckSum over the
        // first dataLen bytes only.
        short recvSum = (short) (dataBuff[dataLen] & 0xff);
        recvSum |= (dataBuff[dataLen + 1] << 8) & 0xff00;
        short checkSum = calcCheckSum(Arrays.copyOf(dataBuff, dataLen));
        if (recvSum != checkSum) {
            logger.debug("/// receiveReply | checkSum | recvSum = " + recvSum + ", checkSum = " + checkSum);
            sendReply(NAK);
            return null;
        }

        // The ETX check comes after the checksum, so a frame with a bad sum is refused before its
        // terminator is looked at.
        if (dataBuff[dataBuff.length - 1] != ETX) {
            sendReply(NAK);
            return null;
        }

        sendReply(ACK);
        return Arrays.copyOf(dataBuff, dataLen);
    }

    /**
     * Writes a single handshake byte; any result other than -1 counts as sent, and the callers in
     * receiveReply ignore the outcome.
     */
    private boolean sendReply(byte answer) {
        int iRet = serialPort.write(new byte[] { answer }, SEND_TIMEOUT);
        logger.debug("/// sendReply | write | iRet = " + iRet);
        if (iRet != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The 6 extra bytes are STX, two length bytes, two checksum bytes and ETX. A 7-byte payload
     * becomes a 13-byte frame: 02, 07, 00, the payload, checksum low, checksum high, 03.
     */
    private static byte[] makeCommand(byte[] insData) {
        int offset = 0, dataLen = insData.length;
        byte[] cmd = new byte[6 + dataLen];

        cmd[offset++] = STX;
        cmd[offset++] = (byte) (dataLen & 0xff);
        cmd[offset++] = (byte) ((dataLen >> 8) & 0xff);

        System.arraycopy(insData, 0, cmd, offset, dataLen);
        offset += dataLen;

        short checkSum = calcCheckSum(insData);
        cmd[offset++] = (byte) (checkSum & 0xff);
        cmd[offset++] = (byte) ((checkSum >> 8) & 0xff);

        cmd[offset] = ETX;

        logger.debug("/// makeCommand | cmd = " + BytesUtil.bytes2HexString(cmd));
        return cmd;
    }

    /**
     * Adds signed bytes into a short that wraps at 16 bits, so bytes above 0x7F count negatively.
     * For example, 0x7F, 0x7F, 0x02 sum to 127 + 127 + 2 = 256, sent as low 0x00 and high 0x01,
     * while 0x10, 0xF0 sum to 16 - 16 = 0.
     */
    static short calcCheckSum(byte[] data) {
        short sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return sum;
    }

    /**
     * Holds one thread per listening session; it is replaced by startListen and cleared by
     * stopListen once joined.
     */
    private Thread listenThread;

    private void startListen() {
        stopListen();

        listenThread = new Thread(new Runnable() {

            public void run() {
                logger.debug("----------- listenThread started --------------");

                // If the port cannot be opened the thread ends at once without notifying anyone,
                // even though startScan has already returned true.
                if (!openDevice()) {
                    isStarted = false;
                    return;
                }

                logger.debug("----------- listenThread running --------------");
                // Polls without sleeping until stopListen interrupts the thread; each successful
                // read is delivered as its own callback.
                while (!listenThread.isInterrupted()) {
                    if (BRScanner.this.isDataReceived()) {
                        byte[] recvData = receiveData();
                        if (recvData == null) {
                            // The port reported pending data but the read returned nothing, so an
                            // empty code is sent with ERROR_TIMEOUT.
                            notifyResult(OnScanListener.ERROR_TIMEOUT, new byte[0]);
                        } else {
                            logger.debug("/// listenThread | recvData = " + BytesUtil.bytes2HexString(recvData));
                            notifyResult(OnScanListener.ERROR_NONE, recvData);
                        }
                    }
                }
                logger.debug("----------- listenThread exit!!! --------------");

                // The port is closed after the loop, so stopListen's join guarantees it is
                // released before stopListen returns.
                closeDevice();
                isStarted = false;
            }
        });
        listenThread.start();
        isStarted = true;
    }

    /**
     * Interrupts the listener and waits for it to die. If the calling thread is itself interrupted
     * during join, it keeps waiting and then restores its own interrupt flag.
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

    /**
     * Writes the error code and then the byte array, and rewinds to position 0 so that onListened
     * reads them back in the same order.
     */
    private void notifyResult(int error, byte[] code) {
        if (onScanListener != null) {
            Parcel data = Parcel.obtain();
            data.writeInt(error);
            data.writeByteArray(code);
            data.setDataPosition(0);
            onScanListener.notifyData(data);
        }
    }

    /**
     * 扫描结果监听器抽象类， 由使用者派生实现具体的结果处理。
     *
     */
    public static abstract class OnScanListener extends RemoteListener {

        /**
         * 成功。
         */
        public static final int ERROR_NONE = 0;

        /**
         * 获取扫描结果超时的错误码。
         */
        public static final int ERROR_TIMEOUT = 1;

        /**
         * 失败的错误码。
         */
        public static final int ERROR_FAIL = 2;

        /**
         * 默认构建函数。
         */
        public OnScanListener() {
            super();
        }

        public OnScanListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        public final int getEventId() {
            return 0;
        }

        /**
         * Unpacks the Parcel in the order notifyResult wrote it. ERROR_NONE passes the bytes to
         * onScanSuccess; any other code goes to onScanFail, and the bytes are dropped.
         */
        @Override
        protected final void onListened(Parcel data) {
            int ret = data.readInt();
            byte[] code = data.createByteArray();
            if (ret == ERROR_NONE) {
                onScanSuccess(code);
            } else {
                onScanFail(ret);
            }
        }

        /**
         * 条码扫描成功的回调函数。
         *
         * @param bytes
         *            扫描到的条码数据
         *
         */
        public abstract void onScanSuccess(byte[] bytes);

        /**
         * 条码扫描错误的回调函数。
         *
         * @param iError
         *            条码错误码。
         *
         */
        public abstract void onScanFail(int iError);
    }
}
