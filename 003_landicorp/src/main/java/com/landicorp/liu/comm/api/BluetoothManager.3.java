package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
    private static String libManagerVersion = "1.5.25.0402";

    private static BluetoothManager mBtCommManager = null;
    private static Context mContext = null;
    /**
     * Static so that the registration state carries across context changes of the shared instance.
     */
    private static boolean ConnectStateReceiverRegistered = false;
    private boolean isSearchComplete = false;
    private Timer mScanTimeoutTimer = null;
    private Set<BluetoothDevice> bondedDevices = null;

    private static boolean isTestMode = false;
    private static short TestMode_RfCommMethodNum = -1;
    private static short TestMode_needPair = -1;
    private static short TestMode_SleepTime = -1;
    private static boolean TestMode_notDelay = false;

    private static int mOpenFailedBlockCounts = 0;
    public static PasskeyCallBack passkeyCb = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    private static boolean bNoWaitAclDisconnectBroadcast = false;

    public interface PasskeyCallBack {
        void onPasskey(int passkey);
    }

    /**
     * Stops the scan once the timeout passed to startDiscovery expires.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            stopDiscovery();
        }
    }

    /**
     * Keeps one shared instance. A call with a different Context moves the instance to it and
     * first drops the connect-state receiver from the old context.
     */
    public static synchronized BluetoothManager getInstance(Context ctx) {
        BluetoothLog.w("BluetoothCommManager", "getInstance(Context ctx) begin!Context=" + ctx);
        Log.w("BluetoothCommManager", "BluetoothManager version=" + libManagerVersion);

        if (mBtCommManager == null) {
            BluetoothLog.w("BluetoothCommManager", "mBtCommManager == null, creat a new mBtCommManager!");
            mBtCommManager = new BluetoothManager(ctx);
        } else if (ctx != mBtCommManager.getContext()) {
            BluetoothLog.w("BluetoothCommManager", "context is not equal last, refresh it!");
            BluetoothLog.w(
                    "BluetoothCommManager",
                    "getInstance()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
            if (ConnectStateReceiverRegistered
                    && bluetoothConnectStateRequest != null) {
                BluetoothLog.w("BluetoothCommManager",
                        "unregister bluetoothConnectStateRequest Receiver");
                try {
                    // This unregisters from mContext, the context held so far, before
                    // setContext(ctx) runs. The flag is cleared only on success.
                    // IllegalArgumentException means the receiver was not registered there.
                    mContext.unregisterReceiver(bluetoothConnectStateRequest);
                    ConnectStateReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--1--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--1--");
                }
            }
            mBtCommManager.setContext(ctx);
        }
        return mBtCommManager;
    }

    /**
     * Returns null until getInstance(Context) has run once. It never creates the instance.
     */
    public static BluetoothManager getInstance() {
        BluetoothLog.w("BluetoothCommManager", "getInstance() begin!");
        Log.w("BluetoothCommManager", "BluetoothManager version=" + libManagerVersion);

        if (mBtCommManager == null) {
            return null;
        } else {
            return mBtCommManager;
        }
    }

    public static short getRfCommMethodNum() {
        return TestMode_RfCommMethodNum;
    }

    public static short getNeedPair() {
        return TestMode_needPair;
    }

    public static short getSleepTime() {
        return TestMode_SleepTime;
    }

    /**
     * Only stores the count. It is read back through getOpenFailedBlockCounts.
     */
    public static void initOpenFailedBlockCounts(int OpenFailedBlockCounts) {
        mOpenFailedBlockCounts = OpenFailedBlockCounts;
    }

    public static int getOpenFailedBlockCounts() {
        return mOpenFailedBlockCounts;
    }

    public static boolean getTestMode() {
        return isTestMode;
    }

    public static void setTestBluetoothParameter(boolean testMode, short para) {
        BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter:testMode="
                + testMode + ",para=" + para);
        // When testMode is false, or para turns it off, the earlier TestMode_* values are left as
        // they were. The getters keep returning them.
        isTestMode = testMode;
        if (isTestMode) {
            // Cases 1..12 form a table. Every four cases share RfCommMethodNum: 1-4 use 3, 5-8 use
            // 1, 9-12 use 2. Within each four, the first two set needPair 0 and the last two set
            // 1. Odd cases sleep 3000 and even cases 1000. For example, 6 gives needPair 0, method
            // 1, sleep 1000. The values 0, 13 and anything else turn test mode off again.
            switch (para) {
                case 0:
                    isTestMode = false;
                    break;
                case 1:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 3000;
                    break;
                case 2:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 1000;
                    break;
                case 3:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 3000;
                    break;
                case 4:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 1000;
                    break;
                case 5:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 3000;
                    break;
                case 6:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 1000;
                    break;
                case 7:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 3000;
                    break;
                case 8:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 1000;
                    break;
                case 9:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 3000;
                    break;
                case 10:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 1000;
                    break;
                case 11:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 3000;
                    break;
                case 12:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 1000;
                    break;
                case 13:
                    isTestMode = false;
                    // TestMode_notDelay is only ever set to true here and nothing shown clears it.
                    // Once para 13 is passed it stays on for the process.
                    TestMode_notDelay = true;
                    BluetoothLog.w("BluetoothCommManager",
                            "setTestBluetoothParameter--user set no delay");
                    break;
                default:
                    isTestMode = false;
                    break;
            }
            BluetoothLog.w("BluetoothCommManager", "user set btParameter:needPair="
                    + TestMode_needPair + ",RfCommMethodNum="
                    + TestMode_RfCommMethodNum + ",SleepTime="
                    + TestMode_SleepTime);
        }
    }

    /**
     * Only stores the flag for later reads.
     */
    public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
        BluetoothLog.w(
                "BluetoothCommManager",
                "setCloseNoWaitAclDisconnectBroadcast--enable=" + enable);
        bNoWaitAclDisconnectBroadcast = enable;
    }

    /**
     * Held statically, so the last callback set applies to every use of the manager.
     */
    public static void setPasskeyCallback(PasskeyCallBack cb) {
        BluetoothLog.w("BluetoothCommManager", "setPasskeyCallback--CallBack=" + cb);
        passkeyCb = cb;
    }

    private int getDeviceState() {
        return mDeviceState;
    }

    private void setDeviceState(int state) {
        this.mDeviceState = state;
    }

    @Override
    public synchronized ArrayList<DeviceInfo> getBondedDevices() {
        BluetoothLog.w("BluetoothCommManager", "getBondedDevices() begin!");
        if (mContext == null) {
            BluetoothLog.w("BluetoothCommManager", "ctx==null");
            return null;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
            // While the adapter is off, this method turns it on and waits. The state receiver runs
            // on its own HandlerThread so its callbacks are not queued behind this blocked thread.
            // Were this called on the main thread with a main-looper receiver, the wait could only
            // end by timeout.
            HandlerThread hdthread = new HandlerThread(
                    "getBondedDevices-BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
                        "android.bluetooth.adapter.action.STATE_CHANGED"), null,
                        hd);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "getBondedDevices-IllegalStateException--4-1-");
                hdthread.quit();
                return null;
            } catch (Exception e1) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "registerReceiver-unknow Exception catched--1--");
                hdthread.quit();
                return null;
            }

            if (!mBluetoothAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--3--");
                }
                hdthread.quit();
                return null;
            } else {
                // Waits at most 10 s for the condition to open. close() re-arms it, so the next
                // enable attempt blocks again instead of passing through at once.
                sOpenBluetoothCondition.block(10000);
                sOpenBluetoothCondition.close();
                hdthread.quit();
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--4--");
                }

                // A wait that ends without sOpenBluetoothSuccess set is treated as a failure to
                // turn the adapter on.
                if (sOpenBluetoothSuccess != true) {
                    return null;
                }
            }
        }

        ArrayList<DeviceInfo> ListDeviceInfo = new ArrayList<DeviceInfo>();
        Set<BluetoothDevice> Devices = null;
        Devices = mBluetoothAdapter.getBondedDevices();
        if (Devices == null) {
            BluetoothLog.w("BluetoothCommManager",
                    "system method getBondedDevices() return is null");
            return null;
        }

        Iterator<BluetoothDevice> it = Devices.iterator();

        while (it.hasNext()) {
            BluetoothDevice btd = it.next();
            BluetoothLog.w("BluetoothCommManager", "bondedDevice:name=" + btd.getName()
                    + ",address=" + btd.getAddress());

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setName(btd.getName());
            deviceInfo.setIdentifier(btd.getAddress());
            // Every entry comes from the bonded set, so each is marked as paired.
            deviceInfo.setBtPairedStatus(true);
            deviceInfo
                    .setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
            ListDeviceInfo.add(deviceInfo);
        }

        return ListDeviceInfo;
    }

    private enum BluezSearchDeviceState {
        NOTSTART, START, FINISHED;
    }

    private int mDeviceState;
    private CommunicationManagerBase.DeviceSearchListener sDeviceSearchListener = null;
    private Map<String, String> sBtDevMap = null;
    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;

    private Context sSearchDeviceContext = null;
    private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;
    /**
     * Bound to the main looper, so its messages are handled on the main thread whatever thread
     * posts them.
     */
    private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(
            Looper.getMainLooper());

    /**
     * Result codes: -4 for a null ctx or listener, -1 when there is no adapter, -2 when the
     * adapter cannot be turned on, -3 when receiver registration or the platform startDiscovery
     * fails, and 0 when the scan has started.
     */
    public synchronized int startDiscovery(
            CommunicationManagerBase.DeviceSearchListener dsl, long timeout,
            Context ctx) {
        Log.d("BluetoothCommManager", Util.getMethodLine() + "begin");
        if ((ctx == null) || (dsl == null)) {
            Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");
            return -4;
        }

        // A search left running is torn down first. Its receiver must come off the context it was
        // registered on before sSearchDeviceContext is replaced below.
        if ((sSearchState != BluezSearchDeviceState.NOTSTART)) {
            sSearchState = BluezSearchDeviceState.NOTSTART;
            if (sSearchDeviceContext == null) {
                BluetoothLog.e("BluetoothCommManager",
                        "startDiscovery()-1-sSearchDeviceContext==null");
            } else {
                try {
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--2--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--2--");
                }
            }
        }

        // Context, listener and a fresh device map are stored before any early return. After -1,
        // -2 or -3, the new listener and an empty map stay in place.
        sSearchDeviceContext = ctx;
        sDeviceSearchListener = dsl;
        sBtDevMap = new HashMap<String, String>();
        isSearchComplete = false;

        if (mBluetoothAdapter == null) {
            return -1;
        }

        if (mBluetoothAdapter.isEnabled() == false) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            try {
                sSearchDeviceContext.registerReceiver(sBluezStateReceiver,
                        new IntentFilter(
                                "android.bluetooth.adapter.action.STATE_CHANGED"),
                        null, hd);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "startDiscovery-IllegalStateException--4-1-");
                hdthread.quit();
                return -3;
            } catch (Exception e1) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "registerReceiver-unknow Exception catched--1--");
                hdthread.quit();
                return -3;
            }

            if (mBluetoothAdapter.enable() == false) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--3--");
                }
                hdthread.quit();
                return -2;
            } else {
                sOpenBluetoothCondition.block(10000);
                // close() re-arms the condition for the next attempt.
                sOpenBluetoothCondition.close();
                hdthread.quit();
                try {
                    sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--4--");
                }

                // Same rule as in getBondedDevices: no success flag after the wait means -2.
                if (sOpenBluetoothSuccess != true) {
                    return -2;
                }
            }
        }

        // The bonded set is kept in the field and, here, only logged.
        bondedDevices = mBluetoothAdapter.getBondedDevices();
        Iterator<BluetoothDevice> it = bondedDevices.iterator();
        while (it.hasNext()) {
            BluetoothDevice btd = it.next();
            BluetoothLog.w("BluetoothCommManager", "bondedDevice:name=" + btd.getName()
                    + ",address=" + btd.getAddress());
        }

        // An ongoing discovery is cancelled before the receivers are re-registered and a new one
        // begins.
        if (mBluetoothAdapter.isDiscovering()) {
            BluetoothLog
                    .e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
            mBluetoothAdapter.cancelDiscovery();
        }

        // Removing sReceiver before registering keeps it from being registered twice.
        // unregisterReceiver drops every filter added for that receiver, so one call clears all
        // three below. IllegalArgumentException here just means it was not registered.
        try {
            sSearchDeviceContext.unregisterReceiver(sReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--5--");
        }

        // One receiver object takes three separate filters: device found, discovery started and
        // discovery finished.
        try {
            sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
                    BluetoothDevice.ACTION_FOUND));
            sSearchDeviceContext.registerReceiver(
                    sReceiver,
                    new IntentFilter(
                            BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            sSearchDeviceContext.registerReceiver(
                    sReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "startDiscovery-IllegalStateException--4-2-");
            return -3;
        } catch (Exception e) {
            BluetoothLog.e("BluetoothCommManager",
                    "registerReceiver-unknow Exception catched--2--");
            return -3;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);
        // Floors the scan time at 2000 ms, so 500 becomes 2000 and 0 or a negative value also
        // becomes 2000. This also keeps Timer.schedule from getting a negative delay, which it
        // rejects.
        if (timeout < 2000) {
            timeout = 2000;
        }

        // Only one scan timer exists at a time. An older one is cancelled so it cannot stop the
        // scan started now.
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--1");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        mScanTimeoutTimer = new Timer();
        // ScanTimeoutTask runs on the Timer's own thread. It calls the synchronized stopDiscovery,
        // so it waits for any startDiscovery still in progress.
        mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);

        // If the platform refuses to start discovery, the receivers registered above are removed
        // again before returning -3.
        if (!mBluetoothAdapter.startDiscovery()) {
            BluetoothLog.e("BluetoothCommManager",
                    "mBluetoothAdapter.startDiscovery() failed");

            if (sSearchDeviceContext == null) {
                BluetoothLog.e("BluetoothCommManager",
                        "startDiscovery()-2-sSearchDeviceContext==null");
            } else {
                try {
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--4--");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--6--");
                }
            }
            return -3;
        }

        return 0;
    }

    /**
     * Teardown happens only when sSearchState is not NOTSTART. Message 1 is posted to
     * btSearchHandler on every call, whether or not a search was running.
     */
    public synchronized void stopDiscovery() {
        BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
        BluetoothLog.w("BluetoothCommManager", "sSearchState=" + sSearchState);
        if ((sSearchState != BluezSearchDeviceState.NOTSTART)) {
            if (mBluetoothAdapter != null
                    && mBluetoothAdapter.isDiscovering()) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "stopDiscovery()--is discovering, cancelDisCovery");
                mBluetoothAdapter.cancelDiscovery();
            }
            sSearchState = BluezSearchDeviceState.NOTSTART;
            if (sSearchDeviceContext == null) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "stopDiscovery()--sSearchDeviceContext==null");
            } else {
                try {
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--7--");
                }
            }
        }

        btSearchHandler.obtainMessage(1).sendToTarget();
    }

}
