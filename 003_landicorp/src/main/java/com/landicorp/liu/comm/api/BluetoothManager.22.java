package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * 蓝牙通讯实现
 *
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
    /**
     * Static, so all instances share the one context used to register and unregister the receiver.
     */
    private static Context mContext = null; // 应用的上下文用户广播处理

    private Lock mSendingLock = null; // 同步锁

    private boolean mOpenState = false;

    private boolean mSendingState = false; // true:正在发送命令 false：没有发送命令

    private boolean mSetupConnectionSuccess = false; // true：连接成功 false：连接失败

    private ConditionVariable mSetupConnectionCondition = null; // 连接断开时通知

    private ConditionVariable mShutDownCondition = null; // 关闭时通知

    /**
     * Failed cancel attempts. Both the reply path and the timeout path of state 5 read and raise
     * it.
     */
    private int mCancelCount = 0;

    /**
     * Failed shutdown attempts. Both the reply path and the timeout path of state 6 read and raise
     * it.
     */
    private int mShutDownCount = 0;

    /**
     * Milliseconds each WaitAckTimeoutTask waits. Cancel and shutdown retries set it to 1000.
     */
    private long mAckTimeout = 1000; // ack超时时间

    private CommunicationCallBack mCallback = null; // 发送数据的回调函数

    private HandlerThread broadcastThreadConnect = null;
    /**
     * Static and shared by all instances. It records whether bluetoothConnectStateRequest is
     * registered on mContext, so the receiver is unregistered only while this is set.
     */
    private static boolean ConnectStateReceiverRegistered = false;


    private boolean lrcError = false; // lrc接收错误传 true LRC校验错误

    private boolean lastStateIsConnected = false;

    private SetupConnectionThread mSetupConnectionThread; // 连接蓝牙的线程

    private ExchangeThread mExchangeThread; // 数据交换线程

    private CtrlThread mCtrlThread = null; // 控制线程

    /**
     * Static. It is set by CtrlThread, cleared on disconnect, and read by WaitAckTimeoutTask.
     */
    private static Handler mCtrlHandler = null; // 控制Handler

    private UnpackDataThread mUnpackDataThread = null; // 解包线程

    private Handler mUnpackDataHandler = null;

    /**
     * Resends after a NAK or a timeout for the current frame. It is reset on a matching ACK.
     */
    private int repeatCount = 0; // 重发次数

    /**
     * Resends after an ACK with the wrong number, counted apart from repeatCount.
     */
    private int repeatCount_wrongACK = 0;// 收到错误ack重发次数

    // 根据发送结果置true或false(发送失败或者是对方的接收超时） true:不用置false false:根据收到的锁置true
    private ConditionVariable mSendFrameBlockConditione = null;

    /**
     * The last frame sent, kept so it can be resent after a NAK, a timeout, a wrong ACK or a
     * reconnect.
     */
    private CommData commdata = null; // 保存上次时发送的commdata

    /**
     * 65536 + 10000 = 75536 lies above 65535, the highest frame number the ACK check handles. So
     * before the first data frame arrives, no received number can match and be dropped as a
     * repeat.
     */
    private int mRcvDataFrameNumNow = 65536 + 10000;// 马上要接收的数据帧帧序号

    /**
     * A received data frame whose number equals this one is a repeat. It is acknowledged again but
     * not delivered.
     */
    private int mRcvDataFrameNumLast = 65536 + 10000;// 刚刚接收的数据帧帧序号

    private String identifiers = null;// 连接所要用到的目标蓝牙设备的地址

    /**
     * Set once a frame has been resent over a new connection. While it is set, the timeout path
     * allows only one more resend. A matching ACK clears it.
     */
    private boolean reconnected = false;// 是否重新连接过 true：已连接过

    /**
     * Resends made since a reconnect. Once this is 1, the next timeout gives up.
     */
    private int reconnectSendRepeatCount = 0;// 重连重发次数

    /**
     * Recreated for every send and resend. The old timer is cancelled first so only one ACK timer
     * is ever pending.
     */
    private Timer mWaitAckTimeoutTimer = null; // 计时发送命令后是否收到响应的计时器

    private Timer mWaitDataTimeoutTimer = null;// 计时收到命令后是否收到数据（或者消息）

    private long mTransferTimeStart = 0;// 从发送数据到收到ACK的起始时间

    private int commMode = -1; // 通讯模式 0：主从 1：反复工 -1：未知

    /**
     * Outside download, true while an exchange waits for its reply. Master/slave mode passes
     * replies, progress and timeouts to the callback only while it is set.
     */
    private boolean isExchanging = false;// 非下载状态下是否是收发状态 true:是

    // 解包所需变量---------start
    private FrameState curUnpackState = FrameState.STX;

    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();

    private ArrayList<Byte> dataList = new ArrayList<Byte>();

    private CommFrame commFrame = null;

    private byte calcLRC = 0x00;

    /**
     * Guards the parser fields above. The control thread resets them under it after a frame format
     * error.
     */
    private Object unpackObjectLock_data = new Object();// 解包线程释放锁

    /**
     * Held for every reconnect, whether it starts from a disconnect message or from repeated send
     * timeouts.
     */
    private Object reconnectObjectLock = new Object();
    // 解包所需变量-------------end

    private static final byte STX = 0x02; // 启始帧

    /**********************************下载模块相关---start************************/
    private int mDeviceState_temp = -1;

    private ConditionVariable mDownLoadCondition = null; // 数据交换存在错误时通知

    /**
     * 512 bytes at first; it grows when a received frame is larger.
     */
    private byte[] downloadRcvData = new byte[0x200]; // 接收数据缓存

    /**
     * Valid bytes in downloadRcvData, which can be longer than the last frame.
     */
    private int downloadRcvLen = 0; // 接收数据包含的有效数据字节数目

    private boolean downloadFlag = false; // 下载状态下置true

    private boolean downloadSendFramFlag = false;// 下载状态下如果发送的数据帧收到ACK正确则置ture

    private DownloadCallback dlCallback = null; // 下载回调函数

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

    /**
     * 下载过程中的状态
     *
     */
    private static enum DownLoadState {
        /**
         * The control thread stores one of these before opening mDownLoadCondition, so a woken
         * waiter finds the outcome already set.
         */
        DOWNLOAD_START, // 数据下载开始
        DOWNLOAD_END, // 数据下载结束
        DOWNLOAD_SEND_OK, // 发送数据OK
        DOWNLOAD_RECEIVE, // 接收到数据
        DOWNLOAD_TIMEOUT, // 通信超时
        DOWNLOAD_ERROR; // 通信错误
    }

    /**********************************下载模块相关---end****************************/

    /**
     * 解包状态：帧的各个字段
     */
    private enum FrameState {
        /**
         * Parser position within a frame. It is reset to STX, together with the buffers and the
         * LRC, after a frame format error.
         */
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }

    /*
     * 发送命令后在超时时间内没有收到响应，在发送或取消发送状态下通知控制线程超时
     */
    private class WaitAckTimeoutTask extends TimerTask {
        /**
         * Runs once, mAckTimeout ms after a send, on the Timer's own thread. It takes mSendingLock
         * so it cannot interleave with the control handler. Only states 3 and 5 produce a message,
         * so a timer that fires after the state moved on does nothing.
         */
        @Override
        public void run() {
            mSendingLock.lock();
            BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getDeviceState());
            if (getDeviceState() == 3 || getDeviceState() == 5) { // 发送状态或取消发送状态
                // mCtrlHandler is null after a disconnect has torn the control thread down, and a
                // late timer then posts nothing.
                if (mCtrlHandler != null) {
                    BluetoothLog.w("BluetoothCommManager",
                            "WaitAckTimeoutTask-send ack timeout error handle event");
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    // arg1 5 lands in the control thread's error branch: state 3 resends the
                    // frame, and state 5 counts a failed cancel.
                    updateMessage.arg1 = 5;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
            }
            mSendingLock.unlock();
        }
    }


    /**
     * 类名称：CtrlThread 类描述：状态控制线程 备注：1.发送过程中置mSendingState=true：发送 mSendingState=false：未发送
     */
    private class CtrlThread extends Thread {
        /**
         * The handler is created on this thread after Looper.prepare, so every message is handled
         * here one at a time, in order. loop() returns once the looper is quit, as the disconnect
         * handling does.
         */
        public void run() {
            Looper.prepare();
            mCtrlHandler = new Handler() {
                public void handleMessage(Message msg) {

                    int result = 0;
                    BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
                    // Each branch below releases mSendingLock itself. A branch added here must do
                    // the same, or the next message, every timer task and every sender block on
                    // the lock.
                    mSendingLock.lock();
                    BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
                    // arg1 0 carries a parsed frame in msg.obj, and 20 reports a disconnect. Any
                    // other value is an error or timeout code: 5 is an ACK timeout, 7 a frame
                    // format error, 14 a data timeout.
                    if (msg.arg1 == 0) // 收到数据或命令或消息
                    {
                        CommData recvCommData = (CommData) msg.obj;
                        if (recvCommData == null) {
                            BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
                        }
                        BluetoothLog.e("BluetoothCommManager", "Device state:" + getDeviceState());
                        // Device states as used here: 0 not connected, 1 connecting, 2 connected,
                        // 3 sending, 4 receiving, 5 cancelling a send, 6 shutting down. Frames
                        // arriving in states 0 to 2 are dropped.
                        switch (getDeviceState()) {
                            case 0: // 未连接
                                mSendingLock.unlock();
                                break;
                            case 1: // 正在连接
                                mSendingLock.unlock();
                                break;
                            case 2:// 已连接
                                mSendingLock.unlock();
                                break;
                            case 3: // 状态发送
                                // In duplex mode the peer may send data while our own frame still
                                // waits for its ACK. Those data are acknowledged and delivered
                                // without leaving the sending state.
                                if (commMode == 1 && recvCommData.getType() == 68) {// 反复工下收到数据
                                    BluetoothLog.w("BluetoothCommManager",
                                            "in state_sending--MODE_DUPLEX--receive data");
                                    mRcvDataFrameNumNow = recvCommData.getFrameNum();
                                    BluetoothLog.w("BluetoothCommManager", "recvData framNum=" + mRcvDataFrameNumNow);
                                    final byte[] dataArr = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        dataArr[i] = recvCommData.getData().get(i);
                                    }
                                    CommData ackData = new CommData((byte) 65, null);
                                    // The ACK must carry the received frame number plus one. The
                                    // send counter is borrowed for this single frame and put back
                                    // afterwards; otherwise the next data frame would continue
                                    // from the peer's numbering. A received 65535 gives (short)
                                    // 65536, which is 0, matching the wrap rule of the ACK check.
                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
                                    exchangeData(ackData);
                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                    // The ACK goes out before the duplicate test. A repeat caused
                                    // by a lost ACK is therefore still acknowledged and the peer
                                    // stops resending, while the data reach the callback only
                                    // once.
                                    if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
                                        BluetoothLog.w(
                                                "BluetoothCommManager",
                                                "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
                                    } else {
                                        mRcvDataFrameNumLast = mRcvDataFrameNumNow;
                                        // Each callback runs on a new thread, so a slow listener
                                        // cannot stall the control looper or hold mSendingLock.
                                        // The order in which two such callbacks run is not fixed.
                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onReceive(dataArr);
                                                }
                                            }
                                        }.start();
                                    }
                                } else if (recvCommData.getType() == 65) // 收到ACK
                                {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "received ACK:FrameNum=" + recvCommData.getFrameNum() + ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));
                                    boolean ack_frameNum_right = false;//ACK的帧序号是否是对的
                                    // The send counter is taken to be 8 past the number of the
                                    // last data frame sent, and a valid ACK carries that frame's
                                    // number plus one. With a counter of 20 the last frame was 12,
                                    // and only ACK 13 is accepted. A counter of 0 to 7 means the
                                    // number has wrapped. Counter 3 gives 65536 + 3 - 8 = 65531,
                                    // so ACK 65532 is accepted. Counter 7 gives 65535, whose ACK
                                    // wraps to 0.
                                    if (FrameUtil.getSendFrameNumber() >= 0 && FrameUtil.getSendFrameNumber() <= 7) {
                                        int temp_frameNum_last = 65536 + FrameUtil.getSendFrameNumber() - 8;
                                        if (recvCommData.getFrameNum() == 0 && temp_frameNum_last == 65535) {
                                            ack_frameNum_right = true;
                                        } else if (recvCommData.getFrameNum() == (temp_frameNum_last + 1)) {
                                            ack_frameNum_right = true;
                                        }

                                    } else {
                                        if (recvCommData.getFrameNum() == (FrameUtil.getSendFrameNumber() - 8 + 1)) {
                                            ack_frameNum_right = true;
                                        }
                                    }
                                    // A matching ACK ends the send. Retry counters and the
                                    // reconnected flag are cleared, the ACK timer is cancelled and
                                    // the blocked sender is released.
                                    if (ack_frameNum_right)
                                    {
                                        repeatCount = 0;
                                        repeatCount_wrongACK = 0;
                                        mSendingState = false;
                                        setDeviceState(4); // 收到ACK置为接收状态
                                        BluetoothLog.w("BluetoothCommManager", "time of from send to received ack =" + (System.currentTimeMillis() - mTransferTimeStart));
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        BluetoothLog.w("BluetoothCommManager", "send open 2");
                                        mSendFrameBlockConditione.open(); // 通知发送结束
                                        reconnected = false;
                                        repeatCount = 0;
                                        reconnectSendRepeatCount = 0;

                                        // In download mode the ACK wakes the download waiter only
                                        // for a frame sent with downloadSendFramFlag set;
                                        // otherwise only mDownloadState is updated.
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
                                            if (downloadSendFramFlag) {// 下载数据帧收到ACK
                                                mDownLoadCondition.open();
                                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
                                            }

                                        } else { // 非下载状态

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onSendOK();
                                                    }
                                                }
                                            }.start();

                                        }

                                    } else { // 收到的帧序号错误，重发
                                        // Three wrong ACKs each trigger a resend. The fourth ends
                                        // the send with error 8, or -8 in download mode.
                                        if (repeatCount_wrongACK >= 3) {
                                            result = -1;

                                            repeatCount_wrongACK = 0;
                                            resetSendVar();
                                            BluetoothLog.w("BluetoothCommManager",
                                                    "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                            BluetoothLog.w("BluetoothCommManager", "send open 9");
                                            mSendFrameBlockConditione.open(); // 表示发送结束
                                            if (mWaitAckTimeoutTimer != null) {
                                                mWaitAckTimeoutTimer.cancel();
                                                mWaitAckTimeoutTimer = null;
                                            }

                                            if (downloadFlag) {
                                                mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                                mDownLoadCondition.open();
                                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");

                                                new Thread() {
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-8);
                                                        }
                                                    }
                                                }.start();
                                            } else {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                }

                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    8,
                                                                    "Sending StateUnknown Error, call closeResource and open device again.");
                                                        }
                                                    }
                                                }.start();
                                            }

                                        } else {
                                            BluetoothLog.e("BluetoothCommManager", "received wrong ACK, resend data");

                                            int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                            // A resend reuses the original frame number. The
                                            // counter is moved back by 8 for this one exchangeData
                                            // call and then restored, so the frames that follow
                                            // keep their numbers. With counter 3 the value becomes
                                            // -5, which as a 16-bit short has the same bits as
                                            // 65531, the number the ACK check takes as the last
                                            // frame.
                                            FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                            BluetoothLog.e("BluetoothCommManager",
                                                    "resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                            if (mWaitAckTimeoutTimer != null) {
                                                mWaitAckTimeoutTimer.cancel();
                                                mWaitAckTimeoutTimer = null;
                                            }

                                            // A fresh timer is started before the resend, so the
                                            // resent frame gets a full mAckTimeout.
                                            mWaitAckTimeoutTimer = new Timer();
                                            mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                            exchangeData(commdata);
                                            FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                            repeatCount_wrongACK++;// 重次数+1
                                        }
                                    }

                                } else if (recvCommData.getType() == 78) // 收到NAK
                                {
                                    // NAKs share repeatCount with send timeouts. Once three
                                    // resends have been made, the next NAK ends the send with
                                    // error 8, or -8 in download mode.
                                    if (repeatCount >= 3) {
                                        result = -1;
                                        repeatCount = 0;
                                        resetSendVar();
                                        BluetoothLog.w("BluetoothCommManager",
                                                "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                                        BluetoothLog.w("BluetoothCommManager", "send open 3");
                                        mSendFrameBlockConditione.open(); // 表示发送结束
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }

                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-8);
                                                    }
                                                }
                                            }.start();
                                        } else {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(
                                                                8,
                                                                "Sending StateUnknown Error, call closeResource and open device again.");
                                                    }
                                                }
                                            }.start();
                                        }
                                    } else {
                                        BluetoothLog.e("BluetoothCommManager", "received NAK, resend data");

                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                        BluetoothLog.e("BluetoothCommManager",
                                                "resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mWaitAckTimeoutTimer = new Timer();
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(commdata);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        repeatCount++;// 重次数+1
                                    }

                                } else if (recvCommData.getType() == 68 || recvCommData.getType() == 77)// 收到数据或者消息
                                {
                                    BluetoothLog.w("BluetoothCommManager", "received data or message in sending state");
                                    if (recvCommData.getType() == 68) {
                                        // A data frame with the number of the last frame received
                                        // means the peer did not get our ACK, so it is
                                        // acknowledged again. The ACK number comes from
                                        // mRcvDataFrameNumNow. Other data and messages are ignored
                                        // while our own frame is unanswered.
                                        if (mRcvDataFrameNumLast == recvCommData.getFrameNum()) {
                                            CommData ackData = new CommData((byte) 65, null);
                                            int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                            FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
                                            exchangeData(ackData);
                                            FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        }
                                    }

                                } else if (recvCommData.getType() == 80) { // 收到参数帧
                                    BluetoothLog.w("BluetoothCommManager",
                                            "receive paramater fram in sending state,abandon");
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", "unknoe commond,abandon...");
                                }

                                mSendingLock.unlock();
                                break;
                            case 4: // 状态接收
                                if (recvCommData == null) {
                                    BluetoothLog.w("BluetoothCommManager", "recvCommData==null in ctrl thread");
                                }
                                if (recvCommData.getData() == null) {
                                    BluetoothLog.w("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
                                }
                                BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
                                mRcvDataFrameNumNow = recvCommData.getFrameNum();
                                BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= " + mRcvDataFrameNumNow);
                                if (recvCommData.getType() == 68) // 收到数据
                                {/* 取消定时原则：只要有返回（不管是收到数据还是其他），就可以取消定时，因为对方已经在收到数据之后给了我返回。
                                         * 此处不涉及其他情况：因为本地发送的同时，要么正在接收对方的数据，确保没有命令收到(基本上命令的结构不可能成为接受的数据)，
                                         * 要么对方正在接收我发的数据，这时对方只可能发回来ACK或者NAK，这在上面处理了。*/
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
                                        lastStateIsConnected = false;
                                    }
                                    final byte[] dataArr = new byte[recvCommData.getData().size()];
                                    // The download buffer starts at 0x200 (512) bytes and is
                                    // replaced by a larger array when a frame carries more; a
                                    // 600-byte frame gets a 600-byte buffer. Since the buffer can
                                    // be longer than the last frame, downloadRcvLen records how
                                    // many bytes are valid.
                                    if (downloadFlag && dataArr.length > downloadRcvData.length) {
                                        downloadRcvData = new byte[dataArr.length];
                                    }
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        dataArr[i] = recvCommData.getData().get(i);
                                        if (downloadFlag) {
                                            downloadRcvData[i] = recvCommData.getData().get(i);
                                        }
                                    }
                                    CommData ackData = new CommData((byte) 65, null);
                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
                                    exchangeData(ackData);
                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);

                                    // A repeated frame is acknowledged and the state returns to
                                    // idle. The data timer is left running and nothing is
                                    // delivered.
                                    if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "received same fram,but we have received it last time,abandon it now");
                                        resetSendVar();// 状态置为空闲
                                        mSendingLock.unlock();
                                    } else {
                                        mRcvDataFrameNumLast = mRcvDataFrameNumNow;
                                        resetSendVar();// 状态置为空闲
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        // The lock is released before the download condition opens
                                        // or a callback starts, so the woken thread can take it at
                                        // once.
                                        mSendingLock.unlock();

                                        BluetoothLog.w("BluetoothCommManager",
                                                "downloadFlag=" + downloadFlag + ",commMode=" + commMode);
                                        if (downloadFlag) {
                                            downloadRcvLen = dataArr.length;
                                            mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
                                            mDownLoadCondition.open(); // 通知数据到达
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");
                                        } else  // 非下载状态
                                        {
                                            if (commMode == 0) // 主从
                                            {
                                                BluetoothLog.w("BluetoothCommManager",
                                                        "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=" + isExchanging);
                                                // Master/slave mode delivers a reply only once per
                                                // exchange. isExchanging is cleared with the first
                                                // delivery, and a reply with no exchange pending is
                                                // dropped.
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                    new Thread() {
                                                        public void run() {
                                                            if (mCallback != null) {
                                                                mCallback.onReceive(dataArr);
                                                            }
                                                        }
                                                    }.start();

                                                }

                                            } else if (commMode == 1) // 反复工
                                            {
                                                BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onReceive(dataArr);
                                                        }
                                                    }
                                                }.start();

                                            }

                                        }// 非下载状态
                                    }

                                } else if (recvCommData.getType() == 77) // 收到消息
                                {
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
                                        lastStateIsConnected = false;
                                    }
                                    final byte[] dataArr = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        dataArr[i] = recvCommData.getData().get(i);
                                    }

                                    // A message frame during a download is an error (-9). The
                                    // timers are stopped and the state returns to idle before the
                                    // waiter is woken.
                                    if (downloadFlag) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        resetSendVar();// 状态置为空闲
                                        mSendingLock.unlock();

                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");

                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-9);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        // Outside download a message is passed on as progress. The
                                        // state stays receiving and the data timer keeps running,
                                        // so the reply itself is still awaited.
                                        mSendingLock.unlock();
                                        if (commMode == 0) // 主从
                                        {
                                            if (isExchanging) {
                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onProgress(dataArr);
                                                        }
                                                    }
                                                }.start();

                                            }

                                        } else if (commMode == 1) // 反复工
                                        {
                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onProgress(dataArr);
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                } else if (recvCommData.getType() == 65
                                        || recvCommData.getType() == 78
                                        || recvCommData.getType() == 80) {
                                    BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");

                                    // An ACK, NAK or parameter frame moves the device back to
                                    // connected (2) only when lastStateIsConnected is set.
                                    // Otherwise the frame is dropped and the state is unchanged.
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
                                        lastStateIsConnected = false;
                                        setDeviceState(2);// 回到已连接状态
                                    }
                                    mSendingLock.unlock();
                                } else { // 其他帧类型：接收状态出错
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
                                        lastStateIsConnected = false;
                                    }
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    resetSendVar();// 状态置为空闲
                                    mSendingLock.unlock();

                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");

                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-9);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }
                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onError(11,
                                                            "Recving StateExchage state error,prompt send command again.");
                                                }
                                            }
                                        }.start();
                                    }
                                }
                                break;
                            case 5: // 正在取消发送状态
                                // Only a cancel reply (67) ends the cancel, reporting code 12, or
                                // -10 in download mode. Any other frame counts as a failed
                                // attempt.
                                if (recvCommData.getType() == 67) // 收到取消发送的应答
                                {
                                    BluetoothLog.e("BluetoothCommManager", "cancel success!");
                                    resetSendVar();// 状态置为空闲
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();

                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");

                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-10);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onError(12,
                                                            "Cancel success.");
                                                }
                                            }
                                        }.start();

                                    }
                                } else // 取消命令失败，再发一遍
                                {
                                    BluetoothLog.e("BluetoothCommManager", "1--cancell failed!");
                                    BluetoothLog.e("BluetoothCommManager", "1--mCancelCount=" + mCancelCount);
                                    // mCancelCount is shared with the timeout path of state 5 and
                                    // is raised before the test. Starting from 0, the first two
                                    // failures resend the cancel and the third reports error 13,
                                    // or -10 in download mode.
                                    mCancelCount++;
                                    if (mCancelCount > 2) // 次数太多，返回错误
                                    {
                                        resetSendVar();// 状态置为空闲
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mSendingLock.unlock();

                                        BluetoothLog.e("BluetoothCommManager", "1--Cancel repeat>2, return failed");

                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-10);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(13,
                                                                "Cancel failed.");
                                                    }
                                                }
                                            }.start();
                                        }
                                    } else // 再发一遍
                                    {
                                        BluetoothLog.e("BluetoothCommManager", "1--repeat send Cancel ");
                                        // Cancel and shutdown retries wait 1000 ms. mAckTimeout
                                        // keeps this value for every timer scheduled afterwards.
                                        mAckTimeout = 1000L;
                                        // 取消命令
                                        CommData cancelData = new CommData((byte) 67, null);
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mWaitAckTimeoutTimer = new Timer(); // 设定计时器不停发送，但是这计时，有可能在接收过程中跑到这里（接收时没有资格更新定时器)
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(cancelData);
                                        mSendingLock.unlock();
                                    }
                                }
                                break;
                            case 6: // 正在shutdown
                                // Only a shutdown reply (83) ends the shutdown normally. Starting
                                // from 0, the third other reply wakes the waiter anyway.
                                if (recvCommData.getType() == 83) // 收到shutdown反馈
                                {
                                    BluetoothLog.e("BluetoothCommManager", "shutdown success!");
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    mShutDownCondition.open(); // 关闭通知
                                } else // 关闭失败
                                {
                                    BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                                    mShutDownCount++;
                                    if (mShutDownCount > 2) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mSendingLock.unlock();
                                        mShutDownCondition.open(); // 关闭通知
                                    } else {
                                        mAckTimeout = 1000L;
                                        // shutdown命令
                                        CommData cancelData = new CommData((byte) 83, null);
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mWaitAckTimeoutTimer = new Timer();
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(cancelData);
                                        mSendingLock.unlock();
                                    }
                                }
                                // In download mode every frame handled in the shutdown state also
                                // ends the download with DOWNLOAD_ERROR, whatever the reply was.
                                if (downloadFlag) {
                                    mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");

                                }
                                break;
                        }
                    } else if (msg.arg1 == 20) { // 蓝牙断开
                        BluetoothLog.e("BluetoothCommManager", "ctrl thread--disconnect,deviceState=" + getDeviceState());
                        // Holding reconnectObjectLock keeps this teardown and reconnect from
                        // overlapping the reconnect started after repeated send timeouts.
                        synchronized (reconnectObjectLock) {

                            // Each state stores itself in mDeviceState_temp before the threads are
                            // torn down, because the reconnect decision below needs the state the
                            // device was in when the link dropped.
                            switch (getDeviceState()) {
                                case 0: // 之前未连接
                                    mDeviceState_temp = 0;
                                    mSendingLock.unlock();
                                    break;
                                case 1: // 正在连接
                                    mSetupConnectionSuccess = false;
                                    mSendingLock.unlock();
                                    mSetupConnectionCondition.open(); // 通知线程：连接失败
                                    mDeviceState_temp = 1;
                                    break;
                                case 2:// 已连接
                                    // A device already closed has nothing to tear down; only the
                                    // lock is released.
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }
                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    // With mCtrlHandler cleared, WaitAckTimeoutTask posts nothing
                                    // once this looper is gone.
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    // Quitting the looper stops this control thread after the
                                    // current message. The rest of this message, including the
                                    // reconnect below, still runs.
                                    this.getLooper().quit();
                                    mDeviceState_temp = 2;
                                    mSendingLock.unlock();
                                    break;
                                case 3: // 状态发送
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }

                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    BluetoothLog.w("BluetoothCommManager", "send open 7");
                                    // A sender blocked on the frame result is released, since no
                                    // ACK can arrive on the dropped link.
                                    mSendFrameBlockConditione.open(); // 表示发送结束

                                    this.getLooper().quit();
                                    mSendingLock.unlock();
                                    mDeviceState_temp = 3;
                                    break;
                                case 4: // 状态接收
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }
                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    this.getLooper().quit();
                                    mSendingLock.unlock();
                                    mDeviceState_temp = 4;
                                    break;
                                case 5: // 正在取消发送状态
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }
                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    this.getLooper().quit();
                                    mSendingLock.unlock();
                                    mDeviceState_temp = 5;
                                    break;
                                // Shutdown was already under way, so the disconnect counts as its
                                // end and the waiter on mShutDownCondition is woken.
                                case 6: // 正在shutdown

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    mShutDownCondition.open(); // 关闭通知
                                    mDeviceState_temp = 6;
                                    break;
                                default:
                                    break;
                            }

                            /************重连************/
                            if (commMode == 0) // 主从
                            {
                                BluetoothLog.w(
                                        "BluetoothCommManager",
                                        "MODE_MASTERSLAVE--mDeviceState_temp =" + mDeviceState_temp);
                                // Master/slave mode reconnects only when the link dropped while
                                // sending or receiving. In any other state the loss is reported
                                // and the resources are closed.
                                if (mDeviceState_temp == 3 || mDeviceState_temp == 4) // 之前是发送或接收状态，重连
                                {
                                    int ret = 0;

                                    // The state is kept in a local because
                                    // closeResourceForReconnect and openDeviceForReconnect run
                                    // before it is restored.
                                    int deviceState_beforReconnect = mDeviceState_temp;
                                    closeResourceForReconnect();

                                    ret = openDeviceForReconnect(identifiers);
                                    if (ret < 0) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (commMode == 0) // 主从
                                            {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                }

                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e(
                                                                "BluetoothCommManager",
                                                                "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == 1) // 反复工
                                            {
                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e("BluetoothCommManager",
                                                                "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    } else {
                                        // 重新连接上
                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_MASTERSLAVE--reconnect successful--not send data again--");

                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState=" + deviceState_beforReconnect);
                                        // The device returns to the state it had before the link
                                        // dropped. A receiving device simply waits for the reply
                                        // again.
                                        setDeviceState(deviceState_beforReconnect);

                                        // Only an interrupted send repeats the stored frame, with
                                        // its original number. It sets reconnected so the timeout
                                        // path allows at most one further resend.
                                        if (deviceState_beforReconnect == 3) {
                                            if (commdata == null) {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
                                            } else {
                                                try {
                                                    commdata.getFrameNum();
                                                    setDeviceState(3);

                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
                                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                                    FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                                    if (mWaitAckTimeoutTimer != null) {
                                                        mWaitAckTimeoutTimer.cancel();
                                                        mWaitAckTimeoutTimer = null;
                                                    }
                                                    mWaitAckTimeoutTimer = new Timer();
                                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                                    exchangeData(commdata);
                                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                                    reconnected = true;
                                                } catch (NullPointerException e3) {
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
                                                }

                                            }
                                        }
                                    }

                                } else // 非发送/接收状态
                                {
                                    /***********非发送/接收状态下断开：通知断开并关闭蓝牙通信********/
                                    if (commMode == 0) // 主从
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }

                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--MODE_MASTERSLAVE--disconnect--");

                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == 1) // 反复工
                                    {
                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    // Closing ends the session; the device must be opened again
                                    // before further use.
                                    closeResource(); // 关闭蓝牙通信
                                }

                            } else if (commMode == 1) // 反复工
                            {
                                BluetoothLog.w("BluetoothCommManager",
                                        "MODE_DUPLEX--mDeviceState_temp=" + mDeviceState_temp);
                                // Duplex mode reconnects only when the link dropped while sending.
                                // In every other state the loss is reported and the resources are
                                // closed.
                                if (mDeviceState_temp == 3)//只是发送状态重连，接收只管新的到来
                                {
                                    int ret = 0;
                                    int deviceState_beforReconnect = mDeviceState_temp;
                                    closeResourceForReconnect();
                                    ret = openDeviceForReconnect(identifiers);
                                    if (ret < 0) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (commMode == 0) // 主从
                                            {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                }
                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e("BluetoothCommManager",
                                                                "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == 1) // 反复工
                                            {
                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e("BluetoothCommManager",
                                                                "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    } else {
                                        // 重新连接上
                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_DUPLEX--reconnect successful--not send data again--");

                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState=" + deviceState_beforReconnect);
                                        setDeviceState(deviceState_beforReconnect);

                                        if (deviceState_beforReconnect == 3) {
                                            if (commdata == null) {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "MODE_DUPLEX--reconnect successful--commdata==null--1");
                                            } else {
                                                try {
                                                    commdata.getFrameNum();
                                                    setDeviceState(3);

                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_DUPLEX--reconnect successful--timeout, resend data");
                                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                                    FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_DUPLEX--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                                    if (mWaitAckTimeoutTimer != null) {
                                                        mWaitAckTimeoutTimer.cancel();
                                                        mWaitAckTimeoutTimer = null;
                                                    }
                                                    mWaitAckTimeoutTimer = new Timer();
                                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                                    exchangeData(commdata);
                                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                                    reconnected = true;
                                                } catch (NullPointerException e3) {
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_DUPLEX--reconnect successful--commdata==null--2");
                                                }

                                            }
                                        }
                                    }
                                } else // 非发送状态
                                {
                                    /***********非发送状态下断开：通知断开并关闭蓝牙通信********/
                                    if (commMode == 0) // 主从
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }
                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--MODE_MASTERSLAVE--disconnect--");

                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == 1) // 反复工
                                    {
                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--MODE_DUPLEX--disconnect--");
                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    closeResource(); // 关闭蓝牙通信
                                }

                            }

                        }
                    } else {
                        // The description is derived from msg.arg1. It reaches the callback only
                        // from the receiving state, and never for code 5.
                        ResultCode rs = new ResultCode(8,
                                "Unknown Error, call closeResource and open device again.");
                        rs.setCode(msg.arg1);
                        rs.autoDespriction(msg.arg1);
                        int frameNum = 0;
                        if (msg.arg1 == 7) // 帧格式错误
                        {
                            BluetoothLog.e("BluetoothCommManager",
                                    "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
                            // The sending lock is released while the parser state is reset under
                            // unpackObjectLock_data, and retaken afterwards. The two locks are
                            // never held together here, and the switch below still runs under the
                            // sending lock.
                            mSendingLock.unlock();
                            synchronized (unpackObjectLock_data) {
                                curUnpackState = FrameState.STX;
                                rawDataList.clear();
                                dataList.clear();
                                // The number of the frame that failed is read before the parser is
                                // reset. A NAK for it is sent below with this number plus one.
                                frameNum = commFrame.getFrameNumber();
                                BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + frameNum);
                                commFrame = new CommFrame();
                                calcLRC = 0;
                            }

                            mSendingLock.lock();
                        }
                        BluetoothLog.w("BluetoothCommManager", "DeviceState=" + getDeviceState());
                        switch (getDeviceState()) {
                            case 0: // 之前未连接
                                mSendingLock.unlock();
                                break;
                            case 1: // 正在连接
                                mSendingLock.unlock();
                                break;
                            case 2: // 已连接
                                if (msg.arg1 == 7) // 帧格式错误
                                {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "STATE_CONNECTED--lrcError=" + lrcError);
                                    // Only a frame with an LRC error gets a NAK, numbered from the
                                    // failed frame. The flag is then cleared so one error yields
                                    // one NAK.
                                    if (lrcError) // lrc错误，发送NAK
                                    {
                                        BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
                                        CommData nakData = new CommData((byte) 78, null);
                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (frameNum + 1));
                                        exchangeData(nakData);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        lrcError = false;
                                    }

                                    mSendingLock.unlock();
                                } else {
                                    // Outside a frame format error, a message in the connected
                                    // state only stops the ACK timer. In download mode the waiter
                                    // is also woken with DOWNLOAD_ERROR.
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");

                                    }
                                }
                                break;
                            // Every message that reaches this case goes through the same resend
                            // logic below: ACK timeout (5), data timeout (14), frame format error
                            // (7) or any other code.
                            case 3: // 状态发送
                                // 等待数据超时
                                if (msg.arg1 == 14) {
                                    BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
                                    if (!downloadFlag && (commMode == 0)) {

                                        if (isExchanging) {
                                            isExchanging = false;

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onTimeout(); // 已经发送，并且等待了一定的时间
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                }

                                // repeatCount is shared with NAK resends, so NAKs and timeouts
                                // together allow three resends of a frame before the channel is
                                // reconnected. With no reply at all the frame goes out four times:
                                // the first send and three resends.
                                if (repeatCount < 3 && !reconnected) // 重传还不到三次
                                {
                                    BluetoothLog.e("BluetoothCommManager", "timeout, resend data");

                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                    BluetoothLog.e("BluetoothCommManager",
                                            "resend data framNumber=" + FrameUtil.getSendFrameNumber());

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }

                                    mWaitAckTimeoutTimer = new Timer();
                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

                                    exchangeData(commdata);
                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                    repeatCount++;// 重次数+1
                                } else if (!reconnected) // 重发次数太多,已经建立了蓝牙通道，但是数据迟迟不来....
                                {
                                    result = -1;
                                    repeatCount = 0;
                                    // The blocked sender is released at once rather than after the
                                    // reconnect. The frame is then resent over the new link
                                    // without it waiting.
                                    resetSendVar();
                                    BluetoothLog.w("BluetoothCommManager",
                                            "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");

                                    BluetoothLog.w("BluetoothCommManager", "send open 7");
                                    mSendFrameBlockConditione.open(); // 表示发送结束

                                    /*****************重新连接*****************/
                                    int ret = 0;
                                    // The reconnect runs without the sending lock, so timers and
                                    // senders are not held up for its duration.
                                    // reconnectObjectLock keeps it from overlapping the reconnect
                                    // done while handling a disconnect message.
                                    mSendingLock.unlock();

                                    synchronized (reconnectObjectLock) {
                                        closeResourceForReconnect();

                                        ret = openDeviceForReconnect(identifiers);
                                    }

                                    if (ret < 0) {
                                        // The lock is retaken before the timers are touched, so
                                        // the unlock at the end of this case is balanced on both
                                        // outcomes.
                                        mSendingLock.lock();
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(20,
                                                                "Bluetooth channel disconnected");
                                                    }
                                                }
                                            }.start();
                                        }

                                    } else {
                                        mSendingLock.lock();
                                        // The device may have been closed while the lock was
                                        // released. Only an open device gets the frame resent.
                                        if (mOpenState) {
                                            setDeviceState(3);

                                            BluetoothLog.e("BluetoothCommManager",
                                                    "reconnect successful--timeout, resend data");
                                            int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                            FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                            BluetoothLog.e("BluetoothCommManager",
                                                    "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                            if (mWaitAckTimeoutTimer != null) {
                                                mWaitAckTimeoutTimer.cancel();
                                                mWaitAckTimeoutTimer = null;
                                            }

                                            mWaitAckTimeoutTimer = new Timer();
                                            mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                            exchangeData(commdata);
                                            FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);

                                            BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
                                            // From now on a further timeout takes the reconnected
                                            // branch, which allows one more resend before giving
                                            // up.
                                            reconnected = true;
                                        }
                                    }
                                } else// 已重连过
                                {
                                    // After a reconnect only two sends are made: the resend right
                                    // after reconnecting, and one more on the next timeout. The
                                    // timeout after that gives up, sets the device to not
                                    // connected and closes it.
                                    if (reconnectSendRepeatCount >= 1) {
                                        result = -1;
                                        reconnectSendRepeatCount = 0;
                                        resetSendVar();
                                        BluetoothLog.w("BluetoothCommManager",
                                                "STATE_SEND-reconnect--send reach max 2");

                                        mSendFrameBlockConditione.open(); // 表示发送结束
                                        // State 0 is set before closeResource. Messages and timer
                                        // tasks that arrive in between then find nothing to
                                        // resend.
                                        setDeviceState(0);
                                        reconnected = false;

                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }

                                        if (broadcastThreadConnect != null) {
                                            broadcastThreadConnect.quit();
                                            broadcastThreadConnect = null;
                                        } else {
                                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                                        }


                                        BluetoothLog.w("BluetoothCommManager",
                                                "ctrlThread()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
                                        // The flag is static and shared by all instances, so it is
                                        // cleared only when unregisterReceiver returns normally.
                                        // IllegalArgumentException means the receiver was not
                                        // registered.
                                        if (ConnectStateReceiverRegistered) {
                                            try {
                                                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                                ConnectStateReceiverRegistered = false;
                                            } catch (IllegalArgumentException e) {
                                                BluetoothLog.w("BluetoothCommManager",
                                                        "Receiver not registered--14--");
                                            } catch (Exception e) {
                                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--60--");
                                            }
                                        }

                                        BluetoothLog.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");

                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }
                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(20, "Bluetooth channel disconnected");
                                                    }
                                                }
                                            }.start();
                                        }
                                        // closeResource is called without the sending lock. The
                                        // lock is taken again so the common unlock at the end of
                                        // this case stays balanced.
                                        mSendingLock.unlock();
                                        closeResource();
                                        mSendingLock.lock();
                                    } else {
                                        BluetoothLog.e("BluetoothCommManager",
                                                "reconnect successful--timeout, resend data");
                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                        BluetoothLog.e("BluetoothCommManager",
                                                "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }

                                        mWaitAckTimeoutTimer = new Timer();
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(commdata);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        reconnectSendRepeatCount++;
                                    }
                                }

                                mSendingLock.unlock();
                                break;
                            case 4: // 状态接收
                                if (msg.arg1 == 7) // 帧格式错误
                                {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "STATE_RECVING--lrcError=" + lrcError);
                                    if (lrcError) // lrc错误，发送NAK
                                    {
                                        BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
                                        CommData nakData = new CommData((byte) 78, null);
                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (frameNum + 1));
                                        exchangeData(nakData);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        lrcError = false;
                                    }

                                    mSendingLock.unlock();
                                } else {
                                    // Any other error or timeout while receiving abandons the
                                    // exchange: the state goes back to idle and both timers are
                                    // stopped.
                                    resetSendVar();// 状态置为空闲
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();

                                    // 收数据超时
                                    if (msg.arg1 == 14) {
                                        BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
                                        // In download mode a data timeout is stored as
                                        // DOWNLOAD_TIMEOUT without calling dlCallback, leaving the
                                        // outcome to the download waiter.
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
                                            mDownLoadCondition.open(); // 接收不到数据
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");

                                        } else  // 非下载模式
                                        {
                                            BluetoothLog.w("BluetoothCommManager",
                                                    "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + isExchanging);
                                            if (commMode == 0) // 主从
                                            {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                    new Thread() {
                                                        public void run() {
                                                            if (mCallback != null) {
                                                                mCallback.onTimeout(); // 收到ACK后等待数据超时
                                                            }
                                                        }
                                                    }.start();

                                                }
                                            }
                                        }
                                    } else  // 其他非超时错误
                                    {
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open(); // 接收到的数据有误
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }

                                            // Code 5 is not passed to the callback from this
                                            // state.
                                            if (rs.getCode() != 5) {
                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onError(rs.getCode(), rs.getCodeDespriction());
                                                        }// 直接将错误信息反馈
                                                    }
                                                }.start();

                                            }
                                        }
                                    }
                                }
                                break;
                            case 5: // 正在取消发送状态
                                BluetoothLog.e("BluetoothCommManager", "2--cancel failed!");
                                BluetoothLog.e("BluetoothCommManager", "2--mCancelCount=" + mCancelCount);
                                // This shares mCancelCount with the reply path, so a timeout and a
                                // wrong reply each count as one failed attempt.
                                ++mCancelCount;
                                if (mCancelCount > 2) // 次数太多，返回错误
                                {
                                    resetSendVar();// 状态置为空闲
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    BluetoothLog.e("BluetoothCommManager", "2--Cancel repeat>2, return failed");

                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-10);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }

                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onError(13,
                                                            "Cancel failed.");
                                                }
                                            }
                                        }.start();
                                    }
                                } else {
                                    BluetoothLog.e("BluetoothCommManager", "2--repeat send Cancel ");
                                    mAckTimeout = 1000L;
                                    // 取消命令
                                    CommData cancelData = new CommData((byte) 67, null);
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mWaitAckTimeoutTimer = new Timer();
                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                    exchangeData(cancelData);
                                    mSendingLock.unlock();
                                }
                                break;
                            case 6: // 正在shutdown
                                BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                                // Timeouts and wrong replies share mShutDownCount. The third
                                // failure wakes the shutdown waiter without a reply.
                                mShutDownCount++;
                                if (mShutDownCount > 2) {
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    mShutDownCondition.open(); // 关闭通知
                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");

                                    } else  // 非下载状态
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }
                                    }
                                } else {
                                    mAckTimeout = 1000L;
                                    // shutdown命令
                                    CommData cancelData = new CommData((byte) 83, null);
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mWaitAckTimeoutTimer = new Timer();
                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                    exchangeData(cancelData);
                                    mSendingLock.unlock();
                                }

                                break;
                        }

                    }
                }

            };
            Looper.loop();
        }
    }

}
