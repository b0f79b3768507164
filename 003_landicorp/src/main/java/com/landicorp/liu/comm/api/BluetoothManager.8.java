package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
    /**
     * This is the byte value that starts a frame. The parser waits in the STX state until it sees
     * it.
     */
    private static final byte STX = 2;

    private static Context mContext = null;

    private BluetoothAdapter mBtAdapter;

    private Lock mSendingLock = null;
    private Lock msocketLock = null;
    private boolean mOpenState = false;
    private boolean mSendingState = false;

    private SetupConnectionThread mSetupConnectionThread;
    private boolean mSetupConnectionSuccess = false;
    private ConditionVariable mSetupConnectionCondition = null;
    private ConditionVariable mSetupBondCondition = null;

    private CommunicationCallBack mCallback = null;

    private HandlerThread broadcastThread = null, broadcastThreadConnect = null;
    private Handler broadcastHandler = null, broadcastHandlerConnect = null;

    private Timer mScanTimeoutTimer = null;

    private boolean pairing = false;

    /**
     * This flag is static and is shared by every instance, like the disconnect receiver
     * registration it tracks.
     */
    private static boolean ConnectStateReceiverRegistered = false;
    private static boolean readBlockFlag = false;

    private boolean openFailedReturned = false;
    private boolean bondedLastTime = false;
    private boolean lrcError = false;
    private boolean isSearchComplete = false;
    private boolean lastStateIsConnected = false;
    private short needPair = -1;
    private short needPair_adjust = -1;

    private CtrlThread mCtrlThread = null;
    private UnpackDataThread mUnpackDataThread = null;

    private ConditionVariable mSetupThreadCancelCondition = null;

    private int repeatCount = 0;
    /**
     * The default pin is replaced by the pinCode passed to openDeviceWithSetpin.
     */
    private String pinCode = "0000";
    private boolean needSetpin = false;

    private String identifiers = null;
    private boolean reconnected = false;
    private int reconnectSendRepeatCount = 0;

    private boolean userCloseDevice = false;

    private static boolean closeDevice = false;
    private int commMode = -1;  //模式，1表示双向通讯
    private boolean isreconnectOpen = false;
    private BluetoothDevice btDevice = null;
    private static BluetoothDevice btDeviceCmp = null;

    private int creabBondCount = 0;
    private int bondState = 0;  //配对状态
    private boolean isOpenWithPara = false;

    /**
     * These are the frame fields in wire order: STX, type, a 16-bit frame number (high byte
     * first), a 16-bit length (high byte first), the data, the LRC and ETX. For example, length
     * bytes 0x01 and 0x02 give 258 data bytes.
     */
    private enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX,
    }

    /**
     * The parser state, the buffers and calcLRC are guarded by unpackObjectLock_data.
     */
    private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private CommFrame commFrame = null;
    private byte calcLRC = 0x0;
    private Object unpackObjectLock_data = new Object();

    private boolean isBreakOpenProcess = false;

    private static boolean TestMode_notDelay = false;

    private int mDeviceState_temp = -1;

    private boolean sOpenBluetoothSuccess = false;  //蓝牙开启是否成功
    private ConditionVariable sOpenBluetoothCondition = null;  //开启蓝牙的条件变量
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * 以指定 pin 码配对并连接蓝牙设备（双向通讯模式）
     *
     * @return 0 成功，-1 地址不合法，-2 打开失败，-3 连接超时
     */
    @Override
    public synchronized int
    openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb) {
        // The method is synchronized and also holds mSendingLock for the whole open. Every return
        // path below must unlock it before returning.
        mSendingLock.lock();

        // If the device is already open, the call returns 0 without resetting any state, so
        // repeated calls do not disturb a live connection.
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
        isSearchComplete = true;

        stopSearchDevices();

        needSetpin = true;
        this.pinCode = pinCode;
        this.identifiers = identifiers;
        mCallback = cb;
        reconnected = false;
        repeatCount = 0;
        reconnectSendRepeatCount = 0;
        commMode = 1;
        mDeviceState_temp = -1;
        isreconnectOpen = false;
        // Each open gets a fresh bond condition and socket lock, so nothing left over from an
        // earlier open is reused.
        mSetupBondCondition = new ConditionVariable();
        creabBondCount = 0;
        isBreakOpenProcess = false;
        readBlockFlag = false;
        pairing = false;
        msocketLock = new ReentrantLock();
        closeDevice = false;
        openFailedReturned = false;
        lrcError = false;
        lastStateIsConnected = false;
        bondState = 0;
        needPair_adjust = -1;
        isOpenWithPara = false;

        // The scan timer is cancelled so it cannot fire in the middle of the connect.
        if (mScanTimeoutTimer != null) {  //如果此定时器没被Cancel，则 cancel 之
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The frame parser is reset under unpackObjectLock_data so that no reader sees
        // half-cleared buffers. Parsing restarts at STX with an empty buffer and an LRC of 0.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new CommFrame();
            calcLRC = 0x0;
        }

        // The address is checked first because getRemoteDevice throws IllegalArgumentException for
        // a malformed address.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            // 该MAC地址不合法
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        // mBluetoothAdapter and the static mContext must be set before this call. Neither is
        // assigned here.
        mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDevice = btDev;
        btDeviceCmp = btDev;

        if (mBtAdapter.isEnabled() == false) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            // The state receiver runs on its own looper, so the block() on this thread does not
            // stop the state broadcast from being delivered.
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            final Handler hd = new Handler(hdthread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            try {
                mContext.registerReceiver(sBluezStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                        null, hd);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-3-");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--9--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

            // enable() only starts turning the adapter on. The result is read from
            // sOpenBluetoothSuccess after waiting up to 10 s, and a timeout is treated as a
            // failure to open.
            if (mBtAdapter.enable() == true) {
                sOpenBluetoothCondition.block(10000);
                sOpenBluetoothCondition.close();

                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);  //取消蓝牙状态改变广播接收器监听
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--26--");
                }

                // This looper exists only for the state receiver, so it is quit on every branch
                // once the receiver is removed.
                hdthread.quit();

                if (!sOpenBluetoothSuccess) {
                    mSendingLock.unlock();
                    return -2;
                }

            } else {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");

                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);  //取消蓝牙状态改变广播接收器监听
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--25--");
                }

                hdthread.quit();

                mSendingLock.unlock();
                return -2;
            }

        }

        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        //启动配对请求接收广播
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // With the highest priority, this receiver comes first among ordered receivers of pairing
        // and bond-state broadcasts.
        filter.setPriority(Integer.MAX_VALUE);  //设置最高的优先级
        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-3-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--10--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }

        userCloseDevice = false;

        BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" +
                ConnectStateReceiverRegistered);

        // ConnectStateReceiverRegistered is static, so the disconnect receiver is registered once
        // and shared across instances. Any leftover registration is removed first. An
        // IllegalArgumentException there only means it was not registered.
        if (!ConnectStateReceiverRegistered) {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--27--");
            }

            //启动连接状态接收广播
            broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter filterConnect = new IntentFilter();
            filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnect.setPriority(Integer.MAX_VALUE);  //设置最高的优先级
            // 注册上蓝牙连接状态接收广播
            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null,
                        broadcastHandlerConnect);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-3-");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }
        mSetupConnectionSuccess = false;
        mSetupConnectionThread = new SetupConnectionThread(btDev);

        BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
        mBtAdapter.cancelDiscovery();
        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
        // When needPair is 0, bonding is skipped and the connection is tried directly. needPair
        // starts at -1 and is not changed here.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();
            setDeviceState(1);
        } else {
            // Only a device with no bond goes through createBond. Any other bond state connects
            // directly and sets bondedLastTime.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    // 通过工具类ClsUtils,调用createBond方法
                    if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
                        BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
                        // This waits up to 40 s for the bond outcome. ret is false when the wait
                        // ran out without open() being called. The condition is dropped
                        // afterwards, so it lives only for this one bond attempt.
                        boolean ret = mSetupBondCondition.block(40000);
                        mSetupBondCondition.close();
                        mSetupBondCondition = null;
                        if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(1);
                        } else {
                            BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + ret +
                                    ",creabBondCount=" + creabBondCount);

                            // The 40 s wait timed out and no pairing was in progress, so the
                            // connection is tried without a bond and needPair_adjust is set to 0.
                            if (!pairing && !ret) {
                                //调用配对超时
                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(1);
                            } else {
                                // A bond that is still pairing, or a creabBondCount under 6, is
                                // treated as a pairing timeout or a wrong pin. All receivers and
                                // threads are torn down and -2 is returned. Any other case goes on
                                // to connect with needPair_adjust = 0.
                                if (pairing || creabBondCount < 6) {  //配对超时或输错pincode
                                    broadcastThread.quit();
                                    try {
                                        mContext.unregisterReceiver(bluetoothPairingRequest);
                                    } catch (IllegalArgumentException e1) {
                                        BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                                    } catch (Exception e1) {
                                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
                                    }
                                    if (broadcastThreadConnect != null) {
                                        broadcastThreadConnect.quit();
                                        broadcastThreadConnect = null;
                                    } else {
                                        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                                    }

                                    try {
                                        mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                        ConnectStateReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                                    } catch (Exception e1) {
                                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
                                    }


                                    // In this method, state 1 means connecting, 2 means connected
                                    // and 0 means failed. Every failure path sets it to 0 before
                                    // returning.
                                    setDeviceState(0);

                                    if (mSetupConnectionThread != null) {
                                        // The setup thread is cancelled first and then
                                        // interrupted, so it stops even if it is blocked.
                                        mSetupConnectionThread.cancel();
                                        SetupConnectionThread thread_temp = mSetupConnectionThread;
                                        try {
                                            thread_temp.interrupt();
                                        } catch (Exception e) {
                                            BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                                        }
                                        mSetupConnectionThread = null;
                                    }

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                                    mSendingLock.unlock();
                                    return -2;
                                }
                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while bonding or waiting still falls through to a
                    // connection attempt.
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                    if (mSetupConnectionThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--3--");
                        broadcastThread.quit();
                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
                        }
                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                        }

                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
                        }

                        setDeviceState(0);

                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                            SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e1) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e1);
                            }
                            mSetupConnectionThread = null;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }
                    mSetupConnectionThread.setDaemon(true);
                    mSetupConnectionThread.start();
                    setDeviceState(1);
                }

            } else {
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");

                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();
                setDeviceState(1);
            }
        }
        long tmp_time1 = System.currentTimeMillis();
        // This waits up to 60 s for the setup thread. The outcome is read from
        // mSetupConnectionSuccess, not from block()'s return value. The elapsed time measured
        // around this call decides between -3 and -2 at the end.
        mSetupConnectionCondition.block(60000);
        // Closing resets the condition, so the next open blocks again instead of passing straight
        // through on a stale open().
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();
        long diffTime = tmp_time2 - tmp_time1;
        TestMode_notDelay = false;

        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--31--");
        }

        if (mSetupConnectionSuccess) {
            // The connection came up, but the user broke off the open, so the attached resources
            // are released and -2 is returned.
            if (isBreakOpenProcess) {
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
                closeResourceInner();  //释放通讯相关附属资源
                mSendingLock.unlock();
                return -2;
            }

            BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
            // The control and receive threads start before mOpenState is set, and the 100 ms pause
            // lets them run before the device reports as open.
            mCtrlThread = new CtrlThread();
            mCtrlThread.start(); // ctrl thread

            BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
            mUnpackDataThread = new UnpackDataThread();
            mUnpackDataThread.start(); // receive thread

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // This is the only place mOpenState becomes true. From then on, the guard at the top
            // of the method returns 0.
            mOpenState = true;
            mSendingState = false;

            setDeviceState(2);
            // After success the setup thread is no longer referenced, so the failure cleanup below
            // cannot cancel it.
            mSetupConnectionThread = null;
            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
            mSendingLock.unlock();
            return 0;
        } else {
            BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
            }

            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--32--");
            }
        }
        // This marks that a failure result has been handed back for this open attempt.
        openFailedReturned = true;

        setDeviceState(0);

        if (mSetupConnectionThread != null) {
            // cancel() runs on its own thread, and the wait for it is bounded to 10 s, so a cancel
            // that hangs cannot stall this method. mSetupThreadCancelCondition must already exist,
            // because it is not created here.
            Thread tmp_close_thread = new Thread() {
                @Override
                public void run() {
                    mSetupConnectionThread.cancel();
                    mSetupThreadCancelCondition.open();
                }
            };
            tmp_close_thread.start();
            mSetupThreadCancelCondition.block(10000);
            mSetupThreadCancelCondition.close();

            SetupConnectionThread thread_temp = mSetupConnectionThread;
            try {
                thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            mSetupConnectionThread = null;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");

        mSendingLock.unlock();

        // The wait at the top can last at most 60000 ms, so any elapsed time over 59000 ms counts
        // as a timeout and returns -3. Failures reported earlier return -2. For example, a wait of
        // 59800 ms returns -3, while a failure reported after 12000 ms returns -2.
        if (diffTime > 60000 - 1000) {
            return -3;
        } else {
            return -2;
        }

    }
}
