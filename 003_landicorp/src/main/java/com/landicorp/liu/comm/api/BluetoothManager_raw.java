/*
 * Manages one classic Bluetooth RFCOMM link to a remote device for the surrounding communication
 * API. It covers discovery, turning the adapter on, bonding, connecting, data exchange, file
 * download and parameter calibration. Every open variant takes the same path: reset shared flags
 * under mSendingLock, enable the adapter, register pairing and disconnect receivers on private
 * HandlerThreads, start SetupConnectionThread and wait on mSetupConnectionCondition. On success
 * ExchangeThread reads the socket and posts to CtrlThread's handler, which forwards payloads to
 * CallbackThread and the user callback. State is shared through many instance and static fields,
 * so opens and closes are serialized by synchronized methods plus mSendingLock.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.tms_for_noack.L_landiDownload;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import android.content.BroadcastReceiver;
import android.content.Intent;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.List;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.tms_for_noack.L_BluetoothLog;
import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.tms_for_noack.L_ResultCode;


/**
 * Singleton reached through getInstance(Context); the no-argument getInstance returns null until
 * that has run once. The public open methods return 0 on success or when a link is already open,
 * -1 for an invalid address, -2 for failure, and -3 either for an unknown mode or when the connect
 * wait ran past 59000 ms. A successful open must be followed by closeDevice or closeResource
 * before another device can be opened, since every open returns 0 at once while mOpenState is
 * true.
 */
public class BluetoothManager_raw extends CommunicationManagerBase {


    /**
     * Delivers received payloads to mCallback on a thread of its own, so user code in onReceive
     * runs neither on CtrlThread nor on the socket reader. mCallbackHandler only exists once run()
     * has passed Looper.prepare, which is why each successful open sleeps 50 ms after starting
     * this thread and before marking the link open.
     */
    private class CallbackThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare so the Handler binds to this thread's looper; the close
			// paths quit that looper, which ends the thread and drops any deliveries still queued.
			mCallbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(DEBUG_TAG, "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what) {
					// what 1 is posted by CtrlThread with a private copy of the received bytes as
					// obj and their length as arg1; any other what value is dropped without
					// effect.
					case 1: // received data
						byte[] readBuf = (byte[]) msg.obj;
						Log.d(DEBUG_TAG, "Callback data len=" + readBuf.length);
						if (mCallback != null) {
							mCallback.onReceive(readBuf);
						}
						break;
					default:
						break;
					}

				}
			};
			Looper.loop();
		}
}


	/**
	 * The single instance. It is static, so it outlives any one Context; getInstance swaps its
	 * context instead of rebuilding it when a different one is passed.
	 */
	private static BluetoothManager_raw mBtCommManager;


	private BluetoothAdapter mBtAdapter = null;

	/**
	 * Static and replaced by getInstance when a different Context arrives. All receiver
	 * registration in the open and close paths goes through it, so a receiver must be unregistered
	 * through the same context that registered it; getInstance does that for the disconnect
	 * receiver before swapping.
	 */
	private static Context mContext = null;

	/**
	 * Reentrant lock held for the whole of every open, close and exchange call, and briefly by the
	 * socket reader, the reply-timeout task and CtrlThread. Reentrancy lets an open call
	 * closeResourceInner and lets CtrlThread call closeResource while handling a disconnect.
	 */
	private Lock mSendingLock = null;

	/**
	 * True only between a successful open and the next close; every open returns 0 immediately
	 * while it is set, and exchangeData refuses with -2 while it is clear.
	 */
	private boolean mOpenState = false;

	private boolean mSendingState = false;


	/**
	 * Guards socket reads in ExchangeThread against the cancel methods closing the socket. Each
	 * open creates a new one before any worker thread starts, and each close sets it to null.
	 */
	private java.util.concurrent.locks.Lock msocketLock = null;


	private final static String DEBUG_TAG = "BluetoothCommManager_raw";

	private static String libManagerVersion = "btRaw_1.1.4.0804";


	/**
	 * Opened by a helper thread once SetupConnectionThread.cancel has returned, so a failed open
	 * waits at most 10 s for that cancel instead of blocking on it directly.
	 */
	private ConditionVariable mSetupThreadCancelCondition = null;


	/**
	 * Written by SetupConnectionThread just before it opens mSetupConnectionCondition; the open
	 * methods read it after their wait to choose between finishing the open and cleaning up.
	 */
	private boolean mSetupConnectionSuccess = false;


	/**
	 * The open methods block on this for up to 60 s; SetupConnectionThread opens it exactly once
	 * on every path that reports a result, and the open closes it again after waking.
	 */
	private ConditionVariable mSetupConnectionCondition = null;

	/**
	 * Opened by the pairing receiver when bonding succeeds or gives up. Each open creates a new
	 * one and sets it to null after the 40 s bonding wait, so a late broadcast sees null and skips
	 * it.
	 */
	private ConditionVariable mSetupBondCondition = null;

	/**
	 * Static and shared: the close paths block on it for the ACL disconnect broadcast, and the
	 * disconnect receiver opens it only while closeDevice is true.
	 */
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();


	/**
	 * Milliseconds to wait for a reply after a send. exchangeData overwrites it with the caller's
	 * timeout, and resetSendVar and resetOpenVar restore 5000.
	 */
	private long mDataTimeout = 5000;


	private CommunicationCallBack mCallback = null;


	/**
	 * The standard Serial Port Profile service UUID, used by both the secure and the insecure
	 * service-record socket methods.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");


	private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";


	/**
	 * Thread and handler that carry bluetoothPairingRequest during one open; every exit after
	 * registration quits the thread and unregisters the receiver.
	 */
	private HandlerThread broadcastThread = null;

	private Handler broadcastHandler = null;


	private final static String CONNECT_STATE_REQUEST = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";

	/**
	 * Thread and handler that carry the static disconnect receiver; unlike the pairing thread they
	 * outlive a successful open and are quit by the close paths.
	 */
	private HandlerThread broadcastThreadConnect = null;

	private Handler broadcastHandlerConnect = null;


	/**
	 * Static because the disconnect receiver is static; tells the open, close and getInstance
	 * paths whether bluetoothConnectStateRequest is currently registered on mContext.
	 */
	private static boolean ConnectStateReceiverRegistered = false;


	/**
	 * True only while ExchangeThread is inside a read; both cancel methods then close the socket
	 * at once instead of first waiting for msocketLock, which the reader holds during that read.
	 */
	private static boolean readBlockFlag = false;


	/**
	 * Set when an open stops waiting and reports failure. A SetupConnectionThread still running
	 * checks it between stages and returns quietly, incrementing mOpenFailedBlockCounts instead of
	 * signalling.
	 */
	private boolean openFailedReturned = false;


	/**
	 * Whether the device was already bonded when the open began. When needPair is 1 and sleepTime
	 * is 1000, SetupConnectionThread waits 1 s before connecting in that case and 3 s when a bond
	 * was just created.
	 */
	private boolean bondedLastTime = false;

	/**
	 * Makes discoverComplete fire once per search, whichever of the scan timer, stopDiscovery or
	 * the DISCOVERY_FINISHED broadcast gets there first; the opens set it true so a search they
	 * interrupt reports nothing more.
	 */
	private boolean isSearchComplete = false;


	private final static String TAG_BLUETOOTH_STRING = "bluetooth";

	private final static String PATH_RESOURCE_STRING = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";

	/**
	 * Obtained on the main thread by the constructor; every adapter call goes through it or
	 * through its copy mBtAdapter.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;


	/**
	 * Socket creation choice: 1 uses ClsUtils.createInsecureRfcommSocketToServiceRecord, 2 uses
	 * ClsUtils.createInsecureRfcommSocket on channel 6, and 3 uses
	 * createRfcommSocketToServiceRecord. It stays -1 until a SetupConnectionThread constructor
	 * loads it.
	 */
	private short rfCommMethod = -1;

	/**
	 * Delay in ms before the first connect attempt. Only the value 1000 selects the short path;
	 * any other value makes SetupConnectionThread wait 3000 ms before its single first try.
	 */
	private short sleepTime = -1;

	/**
	 * 0 means connect without bonding; any other value lets the open methods bond an unbonded
	 * device first. It is loaded by the SetupConnectionThread constructor, which every open runs
	 * before testing it.
	 */
	private short needPair = -1;

	/**
	 * -1 normally. The open methods set it to 0 when bonding did not finish but they connect
	 * anyway; a connect that then succeeds saves needPair 0, so later opens with the same saved
	 * file skip bonding.
	 */
	private short needPair_adjust = -1;


	private SetupConnectionThread mSetupConnectionThread;

	private ExchangeThread mExchangeThread;

	private CtrlThread mCtrlThread = null;


    /**
     * Static so the static disconnect receiver can post to it. Assigned inside CtrlThread.run and
     * cleared by the close paths. Messages carry their meaning in arg1: 0 data, 14 reply timeout,
     * 20 disconnect, anything else an error code.
     */
    private static android.os.Handler mCtrlHandler = null;

	private CallbackThread mCallbackThread = null;

	/**
	 * Assigned inside CallbackThread.run; CtrlThread posts received data to it only when it is
	 * non-null.
	 */
	private Handler mCallbackHandler = null;


	private BluetoothCommParam mBluetoothCommParameter = null;

	/**
	 * Opened by the close paths and, 200 ms later, when a write finds no exchange thread.
	 */
	private ConditionVariable mSendFrameBlockConditione = null;


	/**
	 * PIN or passkey the pairing receiver applies while needSetpin is true; set by the
	 * openDeviceWithSetpin methods.
	 */
	private String pinCode = "0000";

	private boolean needSetpin = false;

	/**
	 * When true while needSetpin is false, the pairing receiver derives the PIN from the last four
	 * characters of the device name.
	 */
	private boolean defaultNeedSetpin = false;

	/**
	 * 用户调用closeDevice是由此变量标记
	 */
	@SuppressWarnings("unused")
	private boolean userCloseDevice = false;


	/**
	 * Static so the static disconnect receiver can read it. Every open clears it and every close
	 * sets it; it stays true after a close until the next open, and only while it is true does
	 * ACL_DISCONNECTED open mCloseDeviceCondition.
	 */
	private static boolean closeDevice = false;


	/**
	 * Scheduled by exchangeData; fires WaitDataTimeoutTask after mDataTimeout ms unless CtrlThread
	 * cancels it when a reply or error is handled first.
	 */
	private Timer mWaitDataTimeoutTimer = null;


	/**
	 * -1 when closed, otherwise MODE_MASTERSLAVE or MODE_DUPLEX. Reply timeouts reach onTimeout
	 * only in master-slave mode.
	 */
	private int commMode = -1;

	private final int MODE_MASTERSLAVE = 0;

	private final int MODE_DUPLEX = 1;


	/**
	 * Set by exchangeData and cleared when CtrlThread reports a timeout or error, so one exchange
	 * yields at most one onTimeout.
	 */
	private boolean isExchanging = false;

	/**
	 * While true SetupConnectionThread skips all of its fallback stages; every open and close sets
	 * it false.
	 */
	private boolean isreconnectOpen = false;


	/**
	 * Device of the current open, used again by the pairing receiver when it retries createBond.
	 */
	private BluetoothDevice btDevice = null;

	/**
	 * Static copy of the device being opened. The static receivers compare each broadcast's device
	 * with it so events for other devices are ignored; the close paths set it to null.
	 */
	private static BluetoothDevice btDeviceCmp = null;

	/**
	 * Number of createBond retries made by the pairing receiver after BOND_NONE, capped at 6
	 * there. Several open methods use it after the bonding wait to decide between failing and
	 * connecting anyway.
	 */
	private int creabBondCount = 0;

	/**
	 * True only for the tryOpenDevice methods (calibration and parameter-driven opens).
	 * SetupConnectionThread then stops after the configured method instead of trying the fallback
	 * socket methods.
	 */
	private boolean isOpenWithPara = false;

	/**
	 * Limits a discovery run; cancelled by the next search, by every open and by the close paths.
	 */
	private Timer mScanTimeoutTimer = null;


	/**
	 * Bonded set captured by startDiscovery; sReceiver marks each found device as paired or not by
	 * membership in it.
	 */
	private Set<BluetoothDevice> bondedDevices = null;


	/**
	 * Both lists are cleared under unpackObjectLock_data at the start of every open.
	 */
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();

	private ArrayList<Byte> dataList = new ArrayList<Byte>();


	private Object unpackObjectLock_data = new Object();

	private Object reconnectObjectLock = new Object();


	/**
	 * exchangeData arms the reply-timeout timer only while this is true.
	 */
	private boolean needWaitDataTimeout = true;

	/**
	 * Set by breakOpenProcess. SetupConnectionThread checks it before its first attempt and
	 * between stages, the pairing receiver checks it on BOND_NONE, and the opens check it after
	 * the connect wait; in that last case everything is torn down and -2 returned.
	 */
	private boolean isBreakOpenProcess = false;

	/**
	 * Set by the pairing receiver when a PAIRING_REQUEST for this device arrives. It stops
	 * automatic createBond retries and fallback connects, and makes most opens report failure when
	 * bonding did not end in BOND_BONDED.
	 */
	private boolean pairing = false;

	/**
	 * Socket of the current link, handed to the download object by downLoad.
	 */
	private BluetoothSocket mBluetoothSocket;

	private L_landiDownload landi_download = null;

	/**
	 * Download callback kept in a field because errors are reported from new threads, including
	 * from CtrlThread when the link drops mid-download.
	 */
	private L_DownloadCallback dlCallback_temp = null;

	/**
	 * True while downLoad runs; exchangeData refuses with -3, and ExchangeThread routes incoming
	 * bytes to the download object's handler instead of CtrlThread.
	 */
	private boolean downloadFlag = false;


	/**
	 * Static test-mode switch. When set, the next SetupConnectionThread constructor uses the
	 * TestMode_ values instead of the saved or resource parameters and then clears it, so it
	 * applies to one open.
	 */
	private static boolean isTestMode = false;

	/**
	 * After each SetupConnectionThread constructor these three hold the parameters actually in
	 * use, and a successful connect rewrites the method with the one that worked. The static
	 * getters report them, and calibration reads them back for its default set.
	 */
	private static short TestMode_RfCommMethodNum = -1;

	private static short TestMode_needPair = -1;

	private static short TestMode_SleepTime = -1;

	/**
	 * Set by parameter 13; suppresses the pre-connect sleeps in SetupConnectionThread. The open
	 * methods clear it after their connect wait, except the two tryOpenDevice methods.
	 */
	private static boolean TestMode_notDelay = false;


	/**
	 * Counts SetupConnectionThreads that reached a checkpoint after their open had already
	 * returned failure.
	 */
	private static int mOpenFailedBlockCounts = 0;


	private enum BluezSearchDeviceState {
		NOTSTART, START, FINISHED
	}


	/**
	 * Builds the locks and conditions, loads the built-in parameter table and obtains the adapter.
	 * Field initializers, including the main-looper handlers, have already run when this body
	 * starts.
	 */
	private BluetoothManager_raw(Context ctx) {
		Log.w(DEBUG_TAG, "BluetoothManager_raw version=" + libManagerVersion);
		mContext = ctx;
		mSendingLock = new ReentrantLock();
		sOpenBluetoothCondition = new ConditionVariable();
		mSetupConnectionCondition = new ConditionVariable();
		mSetupThreadCancelCondition = new ConditionVariable();
		sOpenBluetoothSuccess = false;
		mOpenState = false;
		mSendingState = false;
		rawDataList.clear();
		dataList.clear();
		// Loads the built-in parameter table from a classpath resource; SetupConnectionThread
		// falls back to these values when no saved parameter file exists, and the fallback stages
		// read its sleep time.
		mBluetoothCommParameter = (BluetoothCommParam) new CommParamLoader<>(
				TAG_BLUETOOTH_STRING).LoadFromResource(PATH_RESOURCE_STRING);
		BluetoothLog.w(DEBUG_TAG, "phone model=" + Build.MODEL
				+ ",rfCommMethod="
				+ mBluetoothCommParameter.XCP_getRfCommMethod()
				+ ",SleepTime=" + mBluetoothCommParameter.XCP_getSleepTime()
				+ ",needPair=" + mBluetoothCommParameter.XCP_getNeedPair());
		// Condition that closes and failed writes open; created once here and never replaced.
		mSendFrameBlockConditione = new ConditionVariable();

		// the adapter is fetched on the main thread; other threads wait for it
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// Off the main thread the constructor asks the main-looper handler to fetch the
			// adapter and waits on btaObjectLock. The monitor is taken before posting and the
			// handler synchronizes on it too, so its notify cannot run before this wait has
			// released the monitor.
			synchronized (btaObjectLock) {
				btaHandler.obtainMessage(MSGWHAT_BLUETOOTHADAPTER)
						.sendToTarget();
				try {
					btaObjectLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	private void setContext(Context ctx) {
		mContext = ctx;
	}


	private Context getContext() {
		return mContext;
	}


	public static String getLibVersion() {
		return libManagerVersion;
	}


	/**
	 * Returns the singleton, creating it on first use or refreshing its
	 * context when a different one is passed.
	 *
	 * @param ctx
	 * @return BluetoothManager_raw
	 */

	public static synchronized BluetoothManager_raw getInstance(Context ctx) {

		BluetoothLog.w(DEBUG_TAG, "getInstance(Context ctx) begin!" + "Context="
				+ ctx);
		Log.w(DEBUG_TAG, "BluetoothManager_raw version=" + libManagerVersion);
		// First call creates the instance with this context; later calls with the same context
		// return it unchanged.
		if (mBtCommManager == null) {
			BluetoothLog.w(DEBUG_TAG,
					"mBtCommManager == null, creat a new mBtCommManager!");
			mBtCommManager = new BluetoothManager_raw(ctx);
		} else if (ctx != mBtCommManager.getContext()) {
			BluetoothLog.w(DEBUG_TAG,
					"context is not equal last, refresh it!");

			BluetoothLog.w(DEBUG_TAG, "getInstance()--"
					+ "ConnectStateReceiverRegistered="
					+ ConnectStateReceiverRegistered);
			// The disconnect receiver was registered on the old context, so it is unregistered
			// there before the swap. Clearing the flag lets the next open register it on the new
			// context.
			if (ConnectStateReceiverRegistered
					&& bluetoothConnectStateRequest != null) {
				BluetoothLog
						.w(DEBUG_TAG,
								"unregister bluetoothConnectStateRequest Receiver");

				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException ee) {
					BluetoothLog.w(DEBUG_TAG, "Receiver not registered--1--");
				} catch (Exception e) {
					BluetoothLog.w(DEBUG_TAG,
							"--unknown Exception catched--1--");
				}
			}
			mBtCommManager.setContext(ctx);
		}
		return mBtCommManager;
	}


	public static BluetoothManager_raw getInstance() {

		BluetoothLog.w(DEBUG_TAG, "getInstance() begin!");
		Log.w(DEBUG_TAG, "BluetoothManager_raw version=" + libManagerVersion);
		// Returns null before getInstance(Context) has ever run.
		if (mBtCommManager == null) {
			return null;
		}

		return mBtCommManager;
	}


	/**
	 * Return the parameters the last SetupConnectionThread used, or the values set by
	 * setTestBluetoothParameter if no open has run since.
	 */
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
	 * Lets a caller reset or seed the counter of setup threads that outlived their failed open.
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


	/**
	 * Sets the one-shot test parameters from a number. Values 1 to 4 use method 3, 5 to 8 method 1
	 * and 9 to 12 method 2; within each group the order is (no pair, 3000), (no pair, 1000),
	 * (pair, 3000), (pair, 1000). For example para 7 gives needPair 1, method 1 and 3000 ms. 0, 13
	 * and any other value turn test mode off, 13 also turns on TestMode_notDelay, and testMode
	 * false only clears the switch.
	 */
	public static void setTestBluetoothParameter(boolean testMode, short para) {
		BluetoothLog.w(DEBUG_TAG, "setTestBluetoothParameter:" + "testMode="
				+ testMode + ",para=" + para);
		isTestMode = testMode;
		if (isTestMode) {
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
				TestMode_notDelay = true;
				BluetoothLog.w(DEBUG_TAG,
						"setTestBluetoothParameter--user set no delay");
				break;
			default:
				isTestMode = false;
				break;
			}
			// Logged for every number, including those that turned test mode off, so the values
			// shown may be left over from an earlier call.
			BluetoothLog.w(DEBUG_TAG, "user set btParameter:needPair="
					+ TestMode_needPair + ",RfCommMethodNum="
					+ TestMode_RfCommMethodNum + ",SleepTime="
					+ TestMode_SleepTime);
		}
	}


	/**
	 * One-shot: lets the next close wait only 500 ms for the ACL broadcast and skip its extra 1 s
	 * sleep; each close resets it to false at the end.
	 */
	private static boolean bNoWaitAclDisconnectBroadcast = false;


	/**
	 * downLoad sets this before its closeResource so the close after a download returns quickly.
	 */
	public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
		BluetoothLog.w(DEBUG_TAG,
				"setCloseNoWaitAclDisconnectBroadcast--enable=" + enable);
		bNoWaitAclDisconnectBroadcast = enable;
	}


	private int getDeviceState() {
		return mDeviceState;
	}


	private void setDeviceState(int state) {
		mDeviceState = state;
	}


	/**
	 * Current link state from the STATE_ constants. CtrlThread uses it to decide whether incoming
	 * data and timeouts belong to an exchange; only STATE_RECVING delivers data.
	 */
	private int mDeviceState;

	private static final int STATE_DISCONNECT = 0;

	private static final int STATE_CONNECTING = 1;

	private static final int STATE_CONNECTED = 2;

	private static final int STATE_SENDING = 3;

	private static final int STATE_RECVING = 4;

	private static final int STATE_CANCEL = 5;

	private static final int STATE_CLOSING = 6;


	/**
	 * 设备查找监听器
	 */

	private DeviceSearchListener sDeviceSearchListener = null;

	/**
	 * Name-to-address map of devices already reported in the current search. The keys are device
	 * names, so two devices with the same name are reported once.
	 */
	private Map<String, String> sBtDevMap = null;


	/**
	 * what value the search handler acts on; stopDiscovery posts it.
	 */
	private static final int MSGWHAT_SEARCH_COMPLETE = 1;


	/**
	 * Set by sBluezStateReceiver on STATE_ON. Each enable path clears it right before calling
	 * enable and tests it after waiting up to 10 s on sOpenBluetoothCondition.
	 */
	private boolean sOpenBluetoothSuccess = false;

	private ConditionVariable sOpenBluetoothCondition = null;

	/**
	 * Context the discovery receivers were registered on; kept so stopDiscovery and the finished
	 * broadcast unregister through the same one.
	 */
	private Context sSearchDeviceContext = null;

	/**
	 * NOTSTART until a DISCOVERY_STARTED broadcast arrives; found devices are reported only in
	 * START, and stopDiscovery and DISCOVERY_FINISHED return it to NOTSTART.
	 */
	private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;

	/**
	 * Handler on the main looper; stopDiscovery posts MSGWHAT_SEARCH_COMPLETE to it so
	 * discoverComplete runs on the main thread.
	 */
	private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(
			Looper.getMainLooper());

	private Object btSearchObjectLock = new Object();

	/**
	 * Monitor for the constructor's handshake with bluetoothAdapterHandler.
	 */
	private Object btaObjectLock = new Object();


	/**
	 * Main-thread handler that turns MSGWHAT_SEARCH_COMPLETE into a single discoverComplete call
	 * per search, guarded by isSearchComplete and serialized on btSearchObjectLock.
	 */
	private class bluetoothSearchHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public bluetoothSearchHandler(Looper looper) {
			super(looper);
		}


		@Override
		public void handleMessage(Message msg) {
			synchronized (btSearchObjectLock) {
				if (msg.what == MSGWHAT_SEARCH_COMPLETE
						&& sDeviceSearchListener != null) {
					BluetoothLog.w(DEBUG_TAG,
							"complete search because stopDiscovery or timeout");
					if (isSearchComplete == false) {

						sDeviceSearchListener.discoverComplete();
						isSearchComplete = true;
					}
				}
			}
		}
}


	/**
	 * Fetches the default adapter on the main thread and notifies the constructor waiting on
	 * btaObjectLock.
	 */
	private class bluetoothAdapterHandler extends Handler {

		public bluetoothAdapterHandler(Looper looper) {
			super(looper);
		}


		@Override
		public void handleMessage(Message msg) {
			synchronized (btaObjectLock) {
				if (msg.what == MSGWHAT_BLUETOOTHADAPTER) {
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					btaObjectLock.notify();
				}
			}
		}
}


	private bluetoothAdapterHandler btaHandler = new bluetoothAdapterHandler(
			Looper.getMainLooper());

	/**
	 * Same value as MSGWHAT_SEARCH_COMPLETE, which is harmless because each code goes to its own
	 * handler.
	 */
	private static final int MSGWHAT_BLUETOOTHADAPTER = 1;


	@Override
	public synchronized ArrayList<DeviceInfo> getBondedDevices() {

		// Lists bonded devices as DeviceInfo entries marked paired, turning the adapter on first
		// if needed. Returns null with no context, when the adapter cannot be turned on within 10
		// s, when the state receiver cannot be registered, or when the system returns no set; an
		// empty list means Bluetooth is on with nothing bonded.
		BluetoothLog.w(DEBUG_TAG, "getBondedDevices() begin!");

		if (mContext == null) {
			BluetoothLog.w(DEBUG_TAG, "ctx==null");
			return null;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			BluetoothLog.e(DEBUG_TAG, "Bluetooth is not open,opening now!");

			// The state receiver runs on this private thread so the STATE_ON broadcast can open
			// the condition even while the calling thread is blocked waiting on it below.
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
						BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog
						.e(DEBUG_TAG,
								"getBondedDevices-IllegalStateException--4-1-");
				hdthread.quit();
				return null;
			} catch (Exception e1) {
				BluetoothLog.e(DEBUG_TAG,
						"registerReceiver-unknow Exception catched--1--");
				hdthread.quit();
				return null;
			}

			// Cleared right before enable so only a STATE_ON seen after this call counts as
			// success.
			sOpenBluetoothSuccess = false;
			if (false == mBluetoothAdapter.enable()) {
				BluetoothLog.e(DEBUG_TAG,
						"Bluetooth is opening failed !");

				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException ee) {
					BluetoothLog.w(DEBUG_TAG, "IllegalArgumentException");
				} catch (Exception e2) {
					BluetoothLog.w(DEBUG_TAG,
							"--unknown Exception catched--3--");
				}
				hdthread.quit();
				return null;
			}

			// Waits at most 10 s for STATE_ON; close() re-arms the condition so the next enable
			// waits again rather than passing at once.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			hdthread.quit();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException ee) {
				BluetoothLog.w(DEBUG_TAG, "IllegalArgumentException");
			} catch (Exception e1) {
				BluetoothLog.w(DEBUG_TAG, "--unknown Exception catched--4--");
			}

			// The adapter never reached STATE_ON within the wait, so no bonded list can be read.
			if (!sOpenBluetoothSuccess) {
				return null;
			}
		}

		ArrayList<DeviceInfo> ListDeviceInfo = new ArrayList<DeviceInfo>();

		Set<BluetoothDevice> Devices = mBluetoothAdapter.getBondedDevices();
		if (Devices == null) {
			BluetoothLog.w(DEBUG_TAG,
					"system method getBondedDevices() return is null");
			return null;
		}

		Iterator<BluetoothDevice> it = Devices.iterator();

		while (it.hasNext()) {
			BluetoothDevice btd = it.next();
			BluetoothLog.w(DEBUG_TAG, "bondedDevice:" + "name="
					+ btd.getName() + ",address=" + btd.getAddress());
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setName(btd.getName());
			deviceInfo.setIdentifier(btd.getAddress());
			// Each entry is tagged as a Bluetooth channel device with its address as identifier.
			deviceInfo.setBtPairedStatus(true); // bonded devices are paired by definition
			deviceInfo
					.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
			ListDeviceInfo.add(deviceInfo);
		}

		return ListDeviceInfo;

	}
// 搜索状态消息的处理者，运行在主线程
	
	/**
	 * 扫描timer 时间到任务
	 */
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread when the scan limit expires and ends the search through
			// stopDiscovery, which also reports completion to the listener.
			BluetoothLog.e("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
}


    /**
     * 开始搜索
     */
    public synchronized int startDiscovery(DeviceSearchListener dsl, long timeout, Context ctx) {
        // Starts a device search and returns at once. Returns -4 for a null context or listener,
        // -1 with no adapter, -2 when Bluetooth cannot be turned on within 10 s, -3 when a
        // receiver cannot be registered or the adapter refuses to start, and 0 once discovery has
        // been requested; results then arrive through sReceiver and the listener.
        Log.d("BluetoothCommManager_raw","startDiscovery() begin");
        if (ctx == null || dsl == null) {
            Log.e("BluetoothCommManager_raw", "startDiscovery--ctx==null||dsl==null");
            return -4;
        }
        // 如果状态不是未开始，则先停止上一次搜索
        if (sSearchState != BluezSearchDeviceState.NOTSTART) {
            // Unregistering the previous search's receiver first keeps that search's broadcasts
            // away from the new listener.
            sSearchState=BluezSearchDeviceState.NOTSTART;

            if(sSearchDeviceContext==null){
                BluetoothLog.e("BluetoothCommManager_raw","startDiscovery()-1-sSearchDeviceContext==null");
            }else{
                try{
                    sSearchDeviceContext.unregisterReceiver(
                            sReceiver);
                }catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--2--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--2--");
                }
            }
        }
        // The new context and listener replace the previous ones; a fresh map means devices found
        // in an earlier search are reported again.
        sSearchDeviceContext = ctx;
        sDeviceSearchListener = dsl;
        sBtDevMap = new HashMap<String, String>();

        // Cleared so this search can report completion once.
        isSearchComplete = false;

        if (mBluetoothAdapter == null)
            return -1;

        if (!mBluetoothAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");

            // 在独立线程上接收蓝牙状态变化的广播
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            // Private thread for the state receiver, for the same reason as in getBondedDevices:
            // the caller blocks below until STATE_ON arrives.
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try{
                Thread.sleep(200);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            try{
                sSearchDeviceContext.registerReceiver(sBluezStateReceiver,new IntentFilter(
                        BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);

            }catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-1-");
                hdthread.quit();
                return -3;
            } catch (Exception e) {
                BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--1--");
                hdthread.quit();
                return -3;
            }


            // Cleared right before enable so only a state change after this call counts.
            sOpenBluetoothSuccess = false;
            if (!mBluetoothAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is opening failed !");
                try{
                    sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);

                }catch(IllegalArgumentException e){
                    BluetoothLog.w("BluetoothCommManager_raw","IllegalArgumentException");
                }catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--3--");
                }
                hdthread.quit();
                return -2;
            }


            // 等待蓝牙打开，最多10秒
            sOpenBluetoothCondition.block(10000);
            // Re-arms the condition for the next enable.
            sOpenBluetoothCondition.close();

            hdthread.quit();
            try{
                sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);

            }catch(IllegalArgumentException e){
                BluetoothLog.w("BluetoothCommManager_raw","IllegalArgumentException");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--4--");
            }
            if (!sOpenBluetoothSuccess) {
                return -2;
            }

        }
        // Snapshot taken after the adapter is on; sReceiver uses it to mark found devices as
        // paired.
        bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice btd: bondedDevices) {
            BluetoothLog.w("BluetoothCommManager_raw","bondedDevice:name="+btd.getName()+",address="+btd.getAddress());
        }

        // A scan already running is cancelled so the new startDiscovery begins a fresh scan with
        // its own DISCOVERY_STARTED, which sReceiver needs before it reports anything.
        if (mBluetoothAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager_raw", "startDiscovery()--is discovering, cancelDisCovery");
            mBluetoothAdapter.cancelDiscovery();
        }


        // Removes any earlier registration so the three registrations below are the only ones; a
        // single unregister later removes all three.
        try {
            sSearchDeviceContext.unregisterReceiver(sReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--3--");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--5--");
        }
        // Three separate registrations of the same receiver, one per action.
        try {
            sSearchDeviceContext.registerReceiver(sReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_FOUND));
            sSearchDeviceContext.registerReceiver(sReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            sSearchDeviceContext.registerReceiver(sReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-2-");
            return -3;
        } catch (Exception e) {
            BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--2--");
            return -3;
        }

        try{
            Thread.sleep(100);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        BluetoothLog.w("BluetoothCommManager_raw","Scanning timeout="+timeout);

        // Example: a timeout of 500 becomes 2000, while 10000 stays 10000.
        if(timeout<2000){
            timeout=2000;  // 扫描时间最少2秒
        }
        // Only one scan timer exists at a time; an earlier one is cancelled before the new one is
        // scheduled.
        if(mScanTimeoutTimer != null){
            BluetoothLog.w("BluetoothCommManager_raw","cancel mScanTimeoutTimer--1");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        mScanTimeoutTimer = new Timer();
        mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);// 扫描限时，到时停止搜索

        // The scan timer is already scheduled, so even on this failure path it later calls
        // stopDiscovery, which finds NOTSTART and only posts the completion message.
        if (!mBluetoothAdapter.startDiscovery()) {
            BluetoothLog.e("BluetoothCommManager_raw", "mBluetoothAdapter.startDiscovery() failed");
            // 注销
            if(sSearchDeviceContext==null){
                BluetoothLog.e("BluetoothCommManager_raw","startDiscovery()-2-sSearchDeviceContext==null");
            }else{
                try{
                    sSearchDeviceContext.unregisterReceiver(
                            sReceiver);
                }catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--4--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--6--");
                }
            }
            return -3;
        }

        return 0;
    }


    /**
     * 停止搜索
     */
    public synchronized void stopDiscovery() {
        // Callable in any state: cancelling and unregistering happen only while a search is in
        // progress, but the completion message is always posted, and the handler's
        // isSearchComplete check keeps discoverComplete to one call per search.
        BluetoothLog.w("BluetoothCommManager_raw","stopDiscovery()--begin--");
        BluetoothLog.w("BluetoothCommManager_raw","sSearchState="+sSearchState);
        if (sSearchState != BluezSearchDeviceState.NOTSTART) {
            if (mBluetoothAdapter!=null&&mBluetoothAdapter.isDiscovering()) {
                BluetoothLog.e("BluetoothCommManager_raw", "stopDiscovery()--is discovering, cancelDisCovery");
                mBluetoothAdapter.cancelDiscovery();
            }
            sSearchState=BluezSearchDeviceState.NOTSTART;


            if(sSearchDeviceContext==null){
                BluetoothLog.e("BluetoothCommManager_raw","stopDiscovery()--sSearchDeviceContext==null");
            }else{
                try{
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                }catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--5--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--7--");
                }
            }
        }
        // Posting to the main-looper handler makes discoverComplete run on the main thread even
        // when this method runs on the scan Timer thread.
        btSearchHandler.obtainMessage(1).sendToTarget();
    }



    // The BroadcastReceiver that listens for discovered devices and
    // for the start and end of discovery
    private final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Found devices count only after DISCOVERY_STARTED has set START, so broadcasts
            // received before that are dropped.
            if (sSearchState == BluezSearchDeviceState.START && BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothLog.w("BluetoothCommManager_raw", "find Device:"+device.getName()+",address:"+device.getAddress());
                // Stays 0 below API 18, where getType is not available.
                int deviceType=0;
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                    // android 4.3及以上才有get type api
                    BluetoothLog.w("BluetoothCommManager_raw"," api level>=18,level=:"+android.os.Build.VERSION.SDK_INT);
                    deviceType=device.getType();
                    BluetoothLog.w("BluetoothCommManager_raw"," device type:"+deviceType);

                    // 非UNKNOWN/CLASSIC/DUAL类型的设备只在测试模式下上报
                    if (deviceType!=BluetoothDevice.DEVICE_TYPE_UNKNOWN
                            &&deviceType!=BluetoothDevice.DEVICE_TYPE_CLASSIC
                            &&deviceType!=BluetoothDevice.DEVICE_TYPE_DUAL
                            ) {

                        BluetoothLog.w("BluetoothCommManager_raw", "isTestMode="+isTestMode);
                        if (isTestMode) { //测试模式
                            // The suffix makes an LE device's map key differ from a classic device
                            // of the same name, so both can be reported.
                            String devName_temp = "";
                            devName_temp += device.getName() + "-LE-4.0";
                            BluetoothLog.w("BluetoothCommManager_raw", "find Device:"+devName_temp+",address:"+device.getAddress());
                            // A name already reported in this search is only logged.
                            if (!sBtDevMap.containsKey(devName_temp)) {
                                if (sDeviceSearchListener != null) {
                                    DeviceInfo devInfo = new DeviceInfo();
                                    devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                                    devInfo.setName(devName_temp);
                                    devInfo.setIdentifier(device.getAddress());
                                    //----------------配对状态设置--开始 --
                                    if (bondedDevices != null) {
                                        if (bondedDevices.contains(device)) {
                                            devInfo.setBtPairedStatus(true);

                                            BluetoothLog.d("BluetoothCommManager_raw","this device paired");
                                        }
                                        else {
                                            devInfo.setBtPairedStatus(false);
                                            BluetoothLog.d("BluetoothCommManager_raw","this device not paired");

                                        }
                                    }else{
                                        BluetoothLog.d("BluetoothCommManager_raw","bondedDevices=null");
                                    }
                                    //------------------配对状态设置  end -----------------------------
                                    sDeviceSearchListener.discoverOneDevice(devInfo);
                                    sBtDevMap.put(devName_temp, device.getAddress());
                                }
                            } else {
                                BluetoothLog.e("BluetoothCommManager_raw", "Repeat find Device:"+devName_temp);
                            }
                        }

                    }else if (!sBtDevMap.containsKey(device.getName())) {
                        // 普通代码处理
                        if (sDeviceSearchListener != null) {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                            devInfo.setName(device.getName());
                            devInfo.setIdentifier(device.getAddress());
                            //----------------配对状态设置--开始 --
                            if (bondedDevices != null) {
                                if (bondedDevices.contains(device)) {
                                    devInfo.setBtPairedStatus(true);

                                    BluetoothLog.d("BluetoothCommManager_raw", "this device paired");
                                }
                                else {
                                    devInfo.setBtPairedStatus(false);
                                    BluetoothLog.d("BluetoothCommManager_raw", "this device not paired");

                                }
                            }else{
                                BluetoothLog.d("BluetoothCommManager_raw","bondedDevices=null");
                            }
                            //------------------配对状态设置  end -----------------------------
                            sDeviceSearchListener.discoverOneDevice(devInfo);
                            sBtDevMap.put(device.getName(), device.getAddress());
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager_raw","Repeat find Device:"+device.getName());
                    }
                }else{
                    BluetoothLog.w("BluetoothCommManager_raw"," api level<18,level=:"+android.os.Build.VERSION.SDK_INT);
                    // 普通代码处理
                    if (!sBtDevMap.containsKey(device.getName())) {
                        if (sDeviceSearchListener != null) {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                            devInfo.setName(device.getName());
                            devInfo.setIdentifier(device.getAddress());
                            //----------------配对状态设置--开始 --
                            if (bondedDevices != null) {
                                if (bondedDevices.contains(device)) {
                                    devInfo.setBtPairedStatus(true);

                                    BluetoothLog.d("BluetoothCommManager_raw", "this device paired");
                                }
                                else {
                                    devInfo.setBtPairedStatus(false);
                                    BluetoothLog.d("BluetoothCommManager_raw", "this device not paired");

                                }
                            }else{
                                BluetoothLog.d("BluetoothCommManager_raw","bondedDevices=null");
                            }
                            //------------------配对状态设置  end -----------------------------
                            sDeviceSearchListener.discoverOneDevice(devInfo);
                            sBtDevMap.put(device.getName(), device.getAddress());
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager_raw","Repeat find Device:"+device.getName());
                    }
                }
            }else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
                BluetoothLog.e("BluetoothCommManager_raw","start search!");
                sSearchState = BluezSearchDeviceState.START;
            }else if (sSearchState == BluezSearchDeviceState.START&&"android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {

                BluetoothLog.e("BluetoothCommManager_raw","BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");

                sSearchState=BluezSearchDeviceState.NOTSTART;

                if(sDeviceSearchListener!=null&&!isSearchComplete){
                    BluetoothLog.e("BluetoothCommManager_raw","complete search!");
                    sDeviceSearchListener.discoverComplete();
                    isSearchComplete = true;
                }
                if(sSearchDeviceContext==null){
                    BluetoothLog.e("BluetoothCommManager_raw","BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                }else{
                    try{
                        sSearchDeviceContext.unregisterReceiver(sReceiver);
                    }catch (IllegalArgumentException e) {
                        BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--6--");
                    } catch (Exception e) {
                        BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--8--");
                    }
                }
            }
        }

    };



    /**
     * Registered only while an enable is in progress. On STATE_ON it marks success and wakes the
     * waiting open, discovery or bonded-list call; the other states are only logged.
     */
    private final BroadcastReceiver sBluezStateReceiver = new BroadcastReceiver() {
        public  void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_ON");
                        sOpenBluetoothSuccess = true;
                        sOpenBluetoothCondition.open();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_TURNING_ON");
                        break;
                }
            }
        }
    };



    /**
     * Static receiver for link loss. For the device being opened it posts arg1 20 to CtrlThread,
     * which reports the disconnect and closes the link, and during a close it opens
     * mCloseDeviceCondition. Every registration in this class filters on ACL_DISCONNECTED only.
     */
    private static BroadcastReceiver bluetoothConnectStateRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            BluetoothLog.e("BluetoothCommManager_raw", "receive disconnect state change broadcast:" + intent.getAction());

            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                BluetoothLog.w("BluetoothCommManager_raw", "device is null");
                return;
            }

            BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice=" + device);
            BluetoothLog.e("BluetoothCommManager_raw", "btDeviceCmp=" + btDeviceCmp);
            // btDeviceCmp is assigned by each open before this receiver is registered; broadcasts
            // for any other device end here.
            if (!btDeviceCmp.equals(device)) {
                BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
                return;
            } else {
                BluetoothLog.w("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");
            }

            // Reached only for registrations whose filter includes the adapter connection-state
            // action.
            if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
                BluetoothLog.w("BluetoothCommManager_raw", "ACTION_CONNECTION_STATE_CHANGED state =" + state);

                switch (state) {
                    case BluetoothAdapter.STATE_DISCONNECTED:

                        BluetoothLog.e("BluetoothCommManager_raw", "disconnect state change--STATE_DISCONNECTED");
                        // notify the control handler of the disconnect (arg1 = 20)
                        if (mCtrlHandler != null) {
                            android.os.Message updateUiMessage = mCtrlHandler.obtainMessage();
                            updateUiMessage.arg1 = 20;

                            updateUiMessage.obj = null;
                            updateUiMessage.sendToTarget();
                        }

                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_CONNECTING");
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_CONNECTED");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_DISCONNECTING");
                        break;
                    default:
                        break;
                }
            }
            //接收硬断开
            if (intent.getAction().equals(
                    BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // The ACL link to this device has dropped. While the link is open this becomes a
                // disconnect event; during a close CtrlThread's handler is already null, so only
                // the close condition below is opened.
                BluetoothLog.w("BluetoothCommManager_raw", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");

                if (mCtrlHandler != null) {
                    android.os.Message updateUiMessage = mCtrlHandler.obtainMessage();
                    updateUiMessage.arg1 = 20;

                    updateUiMessage.obj = null;
                    updateUiMessage.sendToTarget();
                }

                // release a thread waiting for the device to close
                if (closeDevice && mCloseDeviceCondition != null) {
                    BluetoothLog.w("BluetoothCommManager_raw", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                    mCloseDeviceCondition.open();
                }
            }
        }
    };


    /**
     * Public copy of the what value CallbackThread handles for received data.
     */
    public static final int ON_RECEIVE = 1;


    /**
     * Runs on broadcastThread while an open is in progress. On PAIRING_REQUEST it answers the
     * system prompt with pinCode, or with the last four characters of the device name when only
     * defaultNeedSetpin is on. On bond changes it opens mSetupBondCondition when bonding succeeds
     * or gives up, and after BOND_NONE retries createBond up to six times.
     */
    private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver() {//为了设置系统密码
        @Override
        public void onReceive(final Context context, Intent intent) {

            BluetoothLog.e("BluetoothCommManager_raw", "receive PairingRequest Broadcast:" + intent.getAction());

            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                BluetoothLog.w("BluetoothCommManager_raw", "device is null");
                return;
            }

            BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice=" + device);
            BluetoothLog.e("BluetoothCommManager_raw", "btDeviceCmp=" + btDeviceCmp);
            // Broadcasts about any device other than the one being opened end here.
            if (!btDeviceCmp.equals(device)) {
                BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
                return;
            } else {
                BluetoothLog.w("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");
            }


            if (intent.getAction().equals(
                    "android.bluetooth.device.action.PAIRING_REQUEST")) {
                BluetoothLog.w("BluetoothCommManager_raw", "PairingRequest");

                // Once a prompt has been seen the open treats a non-bonded result as a wrong PIN
                // or a refused pairing, and SetupConnectionThread skips its fallback connects.
                pairing = true;//此处我们置为真
                //获得配对类型
                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                BluetoothLog.w("BluetoothCommManager_raw", "Pair type=" + type);
                try {
                    if (needSetpin) {
                        String psw = pinCode;
                        BluetoothLog.w("BluetoothCommManager_raw", "needSetpin=true--user ready setpin");
                        switch (type) {
                            case 0:
                                if (!ClsUtils.setPin(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPin fail");
                                }
                                break;
                            case 1:
                                if (!ClsUtils.setPasskey(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPasskey fail");
                                }
                                break;
                            case 2:
                            case 3:
                                if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPairingConfirmation fail");
                                }
                                break;
                            case 4:
                                // nothing to set for this pairing type
                                break;
                            case 5:
                                if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
                                }
                                break;
                            default:
                                BluetoothLog.e("BluetoothCommManager_raw", "Incorrect pairing type received");
                        }
                    } else if (defaultNeedSetpin) {
                        // the default pin is the last four characters of the device name
                        String psw = device.getName().substring(device.getName().length() - 4);
                        BluetoothLog.w("BluetoothCommManager_raw", "defaultNeedSetpin=true--ready setpin");
                        switch (type) {
                            case 0:
                                if (!ClsUtils.setPin(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPin fail");
                                }
                                break;
                            case 1:
                                if (!ClsUtils.setPasskey(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPasskey fail");
                                }
                                break;
                            case 2:
                            case 3:
                                if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPairingConfirmation fail");
                                }
                                break;
                            case 4:
                                // nothing to set for this pairing type
                                break;
                            case 5:
                                if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
                                }
                                break;
                            default:
                                BluetoothLog.e("BluetoothCommManager_raw", "Incorrect pairing type received");
                        }
                    } else {
                        // With neither flag set the system's own pairing prompt is left to the
                        // user.
                        BluetoothLog.w("BluetoothCommManager_raw", "defaultNeedSetpin=false--not setpin");
                    }
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "PAIRING failed");
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals(
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Bond changes are reported for this device only, thanks to the device check
                // above.
                BluetoothLog.w("BluetoothCommManager_raw", "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + device.getBondState());
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_BONDING--is bonding......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // BOND_BONDED wakes the open, which then starts the connect thread.
                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_BONDED--finish bonding");
                        if (mSetupBondCondition != null) {
                            mSetupBondCondition.open();
                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_BONDED--mSetupBondCondition.open");
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded");
                        // After breakOpenProcess a failed bond ends the open's wait at once
                        // instead of retrying.
                        if (isBreakOpenProcess) {
                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + isBreakOpenProcess);
                            if (mSetupBondCondition != null) {
                                mSetupBondCondition.open();
                                BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
                            }
                        } else {
                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + isBreakOpenProcess);
                            try {
                                // The 1 s pause gives a pairing request time to arrive and set
                                // pairing before the retry decision below.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing=" + pairing);
                            if (!pairing) {
                                BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--creatBondCount=" + creabBondCount);
                                // Counts 0 to 5 each trigger one more createBond, so at most six
                                // retries. Example: if every bond fails without a prompt, the
                                // seventh BOND_NONE finds the count at 6 and wakes the open.
                                if (creabBondCount < 6) {
                                    //connect again
                                    try {
                                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--createBond again...");
                                        creabBondCount++;
                                        if (!ClsUtils.createBond(btDevice.getClass(), btDevice)) {
                                            BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        BluetoothLog.e("BluetoothCommManager_raw", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                    }
                                } else {//connect fail
                                    if (mSetupBondCondition != null) {
                                        mSetupBondCondition.open();
                                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
                                    }
                                }
                            } else {
                                // A prompt was seen, so the failure is final and the open is woken
                                // without retrying.
                                BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing, no createBond again");
                                if (mSetupBondCondition != null) {
                                    mSetupBondCondition.open();
                                    BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
                                }
                            }
                        }

                        break;
                }
            }
        }
    };



	/**
	 * Open used by calibration and by openDevice(identifier, CommParameter): always master-slave
	 * with no callback change, and it applies the caller's parameter number as one-shot test
	 * settings. It sets isOpenWithPara, so SetupConnectionThread tries only the configured method.
	 * Unlike the other opens it returns -2 whenever bonding does not end in BOND_BONDED.
	 */
	public synchronized int tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam) {

		// Held until return; every exit path below unlocks it, so a new early return must do the
		// same.
		mSendingLock.lock();
		if (mOpenState) {			
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		
		
		BluetoothLog.w("BluetoothCommManager_raw","mac="+identifiers);
		BluetoothLog.w("BluetoothCommManager_raw","commMode = MODE_MASTERSLAVE");

		// Marks any running search as complete so a late timer or finish broadcast cannot call
		// discoverComplete.
		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		
		// master-slave mode
		commMode = MODE_MASTERSLAVE;
		// Plain tryOpenDevice never answers a PIN prompt itself.
		needSetpin = false;
		isreconnectOpen = false;
		// Fresh condition for this open's bonding wait; the pairing receiver opens it and the wait
		// below sets it to null afterwards.
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		// New socket lock per open; the close paths set it to null, so it must exist before
		// ExchangeThread starts.
		msocketLock = new ReentrantLock();
		closeDevice = false;
		// Cleared so a SetupConnectionThread started by this open reports its result instead of
		// exiting quietly.
		openFailedReturned = false;
		needPair_adjust = -1;
		
		// Restricts SetupConnectionThread to the configured socket method.
		isOpenWithPara = true;
		
		// Stops a discovery timer still pending from a search.
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		//清除所有缓存数据
		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}
						
		// Rejects anything checkBluetoothAddress does not accept: uppercase hex in six
		// colon-separated pairs, so "00:11:22:AA:BB:CC" passes and "00:11:22:aa:bb:cc" returns -1.
		if (false == BluetoothAdapter.checkBluetoothAddress(identifiers)) {// 检查蓝牙地址是否合法
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--bluetooth device is not legal," + identifiers);				
			mSendingLock.unlock();
			return -1;
		}			
		mBtAdapter = mBluetoothAdapter;			
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		// Set before any receiver is registered, so their device check matches this open.
		btDeviceCmp = btDev;
		
		//打开蓝牙
		if (false ==mBtAdapter.isEnabled())  {
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--Bluetooth is not open,opening now!");
			// Local thread for the enable wait only; it shadows the field of the same name, which
			// is assigned further down for the pairing receiver.
			HandlerThread broadcastThread = new HandlerThread("BluetoothOPThread");
			broadcastThread.start();
			Handler broadcastHandler = new Handler(broadcastThread.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			
			try {
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, broadcastHandler);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--IllegalStateException--1-1-");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			} 
			catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--registerReceiver-unknow Exception catched--3--");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			// Cleared right before enable so only a state change seen afterwards counts.
			sOpenBluetoothSuccess = false;
			if(!mBtAdapter.enable()){
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--Bluetooth is opening failed !");					
				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}
				catch(IllegalArgumentException e2){
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--IllegalArgumentException");
				}
				catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--9--");
				}
				broadcastThread.quit();
				mSendingLock.unlock();		
				return -2;
			}
			
			
			// Waits at most 10 s for the state receiver; close() re-arms the condition for later
			// opens.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			
			try{
				mContext.unregisterReceiver(sBluezStateReceiver);
			}
			catch(IllegalArgumentException e2){
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--IllegalArgumentException");
			}
			catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--10--");
			}
			broadcastThread.quit();	
			
			if(!sOpenBluetoothSuccess){
				mSendingLock.unlock();
				return -2;
			}
		}
		// 判断蓝牙的发现状态
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			// Discovery is cancelled before connecting.
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		
		// This thread carries bluetoothPairingRequest for the whole open; every exit after this
		// point quits it and unregisters the receiver.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority so this receiver is among the first to receive the ordered pairing
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		try{
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		}
		catch(IllegalStateException e2){
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--IllegalStateException--2-1-");
			broadcastThread.quit();					
			mSendingLock.unlock();
			return -2;
		}
		catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();					
			mSendingLock.unlock();
			return -2;
		}

		//注册一个广播接收器，当蓝牙连接断开时接收一个消息
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// Registered once and kept across opens; the flag is set only after registration succeeds,
		// and the close paths clear it. The unregister beforehand clears any leftover registration
		// the flag does not know about.
		if(!ConnectStateReceiverRegistered){
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);				
				ConnectStateReceiverRegistered = false;
			}
			catch(IllegalArgumentException e2){
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--7--");
			}
			catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--11--");
			}
			
			//-------注册一个新的--
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			
			IntentFilter filterConnect = new IntentFilter();			
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try{
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
				
			}
			catch(IllegalStateException e2){
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--IllegalStateException--3-1-");
				
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}
				catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch (Exception e12) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}
				catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch (Exception e12) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();					
				return -2;
			}
			
			// From here on the disconnect receiver stays registered until a close or a failed open
			// removes it.
			ConnectStateReceiverRegistered = true;
		}
		//参数值设置
		setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber );

		// 设置连接到对方蓝牙设备，根据其是否配对过
		mSetupConnectionSuccess = false;
		// Constructed before the needPair check because its constructor loads needPair,
		// rfCommMethod and sleepTime.
		mSetupConnectionThread = new SetupConnectionThread(btDev);

		BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----cancelDiscovery");
		// Cancelled again just before connecting.
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager_raw","phone model="+Build.MODEL);
			
		// When needPair is 0, bonding is skipped entirely and the connect thread starts right
		// away. setDeviceState(STATE_CONNECTING) marks the connect as in progress.
		if(needPair == 0){				
			BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--par file indicate this phone can not pair here.");
			
			// 连接到对方蓝牙设备
			mSetupConnectionThread.setDaemon(true);				
			mSetupConnectionThread.start();				
			setDeviceState(STATE_CONNECTING);
			
		}else{	//=======需要判断是之前配对 本次连接还是本次配对再连接====================
			
			// Unbonded device: createBond starts pairing and the open waits up to 40 s for the
			// receiver. If createBond reports false the connect is tried right away without
			// waiting.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE){			
				
				bondedLastTime = false;
				
				try {
					if (!ClsUtils.createBond(btDev.getClass(),btDev)) {

						BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice--ClsUtils.createBond fail.");
						
						// 连接到对方蓝牙设备
						mSetupConnectionThread.setDaemon(true);									
						mSetupConnectionThread.start();									
						setDeviceState(STATE_CONNECTING);
						
					} else {

						BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice----wait pair");							
						// The bonding wait; the receiver opens it on success, on giving up, or
						// after breakOpenProcess.
						mSetupBondCondition.block(40000);							
						mSetupBondCondition.close();							
						mSetupBondCondition = null;
						// Any state other than BOND_BONDED ends this open with -2 after removing
						// both receivers and dropping the unstarted thread.
						if (btDev.getBondState() !=BluetoothDevice.BOND_BONDED) {
							broadcastThread.quit();
							try{
								mContext.unregisterReceiver(bluetoothPairingRequest);
							}
							catch(IllegalArgumentException e2){
								BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
							}
							catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--13--");
							}

							if (broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}else{
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--broadcastThreadConnect=null");
							}
							
							try{
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;										
							}
							catch(IllegalArgumentException e2){
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--133--");
							}
							catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--14--");
							}
							
								// The thread was never started, so cancel only closes its socket.
								setDeviceState(STATE_DISCONNECT);
								if (mSetupConnectionThread != null) {
									
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;	
									
									try{
										thread_temp.interrupt();
									}
									catch(Exception e){
										BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
									}
									mSetupConnectionThread = null;										
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
							
							BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice----pair timeout or pinCode wrong");		
							mSendingLock.unlock();			
							return -2;
						}
						else{
							// 连接到对方蓝牙设备
							mSetupConnectionThread.setDaemon(true);									
							mSetupConnectionThread.start();									
							setDeviceState(STATE_CONNECTING);
						}

					} 	
				} catch (Exception e) {
					e.printStackTrace();
					// If createBond throws, the connect still starts unless the thread reference
					// has been cleared.
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--Exception e--ClsUtils.createBond fail.");
					
							if(mSetupConnectionThread == null){
								
								BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--mSetupConnectionThread=null--1--");
								
								broadcastThread.quit();
								try{
									mContext.unregisterReceiver(bluetoothPairingRequest);
								}
								catch(IllegalArgumentException e2){
									BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								}
								catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--13--");
								}

								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else{
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--broadcastThreadConnect=null");
								}
								
								try{
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;										
								}
								catch(IllegalArgumentException e2){
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--133--");
								}
								catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--14--");
								}
								
								setDeviceState(STATE_DISCONNECT);										
								if (mSetupConnectionThread != null) {
									
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;	
									
									try{
										thread_temp.interrupt();
									}
									catch(Exception e2){
										BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e2);
									}
									mSetupConnectionThread = null;										
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
									
								BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice----mSetupConnectionThread=null,return -2");		
								mSendingLock.unlock();			
								return -2;
								
							}else{
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								
								setDeviceState(STATE_CONNECTING);
							}							
					
				}
				
			} else {

				// Already bonded: connect directly, with the shorter 1 s delay when needPair is 1
				// and sleepTime is 1000.
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--bonded last time, connect directly");
				// 连接到对方蓝牙设备
				mSetupConnectionThread.setDaemon(true);
				
				mSetupConnectionThread.start();
				
				setDeviceState(STATE_CONNECTING);
			}			
		}
			
			//等待 mSetupConnectionThread 建立连接结束
			long tmp_time1 = System.currentTimeMillis();
			// Waits up to 60 s for SetupConnectionThread to report; the measured time decides
			// between -2 and -3 on failure.
			mSetupConnectionCondition.block(60000);
			mSetupConnectionCondition.close();
			long tmp_time2 = System.currentTimeMillis();
			long diffTime = tmp_time2 - tmp_time1;
			
			// The pairing receiver is needed only while connecting and is removed on both
			// outcomes; the disconnect receiver stays registered on success.
			broadcastThread.quit();
			try{
				mContext.unregisterReceiver(bluetoothPairingRequest);
			}
			catch(IllegalArgumentException e2){
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
			}
			catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--15--");
			}
						
			if (mSetupConnectionSuccess) {
				// breakOpenProcess arrived after the socket connected: closeResourceInner undoes
				// the connection and the open reports -2.
				if(isBreakOpenProcess){
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
					
					closeResourceInner();

					mSendingLock.unlock();
					return -2;
				}				
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--creat CtrlThread");
				// ExchangeThread posts to mCtrlHandler only while it is non-null, so bytes read
				// before this thread assigns its handler are dropped.
				mCtrlThread = new CtrlThread();								
				mCtrlThread.start();				
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--creat UnpackDataThread");
				// 接收数据回调线程
				mCallbackThread = new CallbackThread();
				mCallbackThread.start();				
				try {
					// Gives CtrlThread and CallbackThread time to reach Looper.prepare and assign
					// their handlers before the link is reported open.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only now does a repeated open return 0 at once and exchangeData accept sends.
				mOpenState = true;				
				mSendingState = false;				
				// 置当前状态为"已连接"状态
				setDeviceState(STATE_CONNECTED);				
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--connecting bluetooth success");		
				mSendingLock.unlock();
				return 0;
		
				
							
			} else {	
								
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--mSetupConnectionSuccess="+mSetupConnectionSuccess);
				
				if (broadcastThreadConnect != null) {
					broadcastThreadConnect.quit();
					broadcastThreadConnect = null;
				}else{
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--broadcastThreadConnect=null");
				}
				
				try{
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;										
				}
				catch(IllegalArgumentException e2){
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--133--");
				}
				catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--16--");
				}
				// Tells a SetupConnectionThread that is still running to exit quietly at its next
				// checkpoint instead of signalling.
				openFailedReturned = true;
				// 置当前状态为"未连接"状态
				setDeviceState(STATE_DISCONNECT);
				if (mSetupConnectionThread != null) {
					// cancel() can wait up to 1 s for msocketLock or block while closing, so it
					// runs on a helper thread and this open waits at most 10 s for it.
					new Thread(){
						@Override
						public void run() {
							mSetupConnectionThread.cancel();
							mSetupThreadCancelCondition.open();
						};
					}.start();					
					mSetupThreadCancelCondition.block(10000);
					mSetupThreadCancelCondition.close();
					
					// The thread is interrupted to end any of its sleeps, then dropped.
					SetupConnectionThread thread_temp = mSetupConnectionThread;	
					try{
						thread_temp.interrupt();
					}
					catch(Exception e){
						BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
					}
					mSetupConnectionThread = null;			
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--connecting bluetooth failed");
				mSendingLock.unlock();
				// waited out the whole connect timeout
				if(diffTime > 59000){
					// Example: block(60000) returning after 60010 ms gives -3; a connect thread
					// that reports failure after 20 s gives -2.
					return -3;
				}
				return -2;
			}		
	}
 // 扫描的定时器

    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam,
                            CommunicationCallBack cb, CommunicationMode mode) {
		
		// Like the two-argument tryOpenDevice but with a callback and mode, and the parameter
		// number is derived from a copy built out of the caller's method, sleep time and needPair.
		// Returns -3 for an unknown mode before any state changes.
		int descriptor = 0;
		mSendingLock.lock();
    	if(mOpenState == true)
    	{
    		mSendingLock.unlock();
    		return 0;
    	}
        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
	    BluetoothLog.w("BluetoothCommManager_raw", "mac=" + identifiers);
	
	    // The mode check runs before the address check, so a bad mode returns -3 even with a bad
	    // address.
	    if(mode == CommunicationMode.MODE_DUPLEX)
	    {
		    commMode = MODE_DUPLEX;
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
	    }
	    else if(mode == CommunicationMode.MODE_MASTERSLAVE)
	    {
		    commMode = MODE_MASTERSLAVE;
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
	    }
	    else
	    {
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--CommunicationMode error");
		    mSendingLock.unlock();
		    return -3;
	    }	
	
	    // Marks any running search as complete so it reports nothing more.
	    isSearchComplete = true;
	    stopSearchDevices();
	
	    // The callback receives data, timeouts and errors for this link until exchangeData with a
	    // callback replaces it.
	    mCallback = cb;
	    needSetpin = false;
	    isreconnectOpen = false;
	    mSetupBondCondition = new ConditionVariable();
	    creabBondCount = 0;
	
	    isBreakOpenProcess = false;
	
	    readBlockFlag = false;
	    pairing = false;
	    msocketLock = new ReentrantLock();
	
	    closeDevice = false;
	    openFailedReturned = false;
	    needPair_adjust = -1;
	
	    // Restricts SetupConnectionThread to the configured socket method.
	    isOpenWithPara = true;
	
	    if(mScanTimeoutTimer != null)
	    {
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
		    mScanTimeoutTimer.cancel();
		    mScanTimeoutTimer = null;
	    }
	
	    synchronized(unpackObjectLock_data){
		    rawDataList.clear();
		    dataList.clear();
	    }
	
        // An invalid address returns -1 after the callback and mode have already been stored.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        // get bluetooth device
		mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDevice = btDev;
        btDeviceCmp = btDev;
        // bluetooth RF communication module is not on
        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--Bluetooth is not open,opening now!");

            // Private thread for the state receiver because this thread blocks below until
            // STATE_ON.
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());

            try{
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
            } catch(IllegalStateException ie){
                ie.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--1-5-");
                hdthread.quit();
                mSendingLock.unlock();												
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            sOpenBluetoothSuccess = false;
            if (mBtAdapter.enable() == false) {
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalArgumentException");
                }
                 catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--41--");
                }

                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalArgumentException");
            }
            catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--42--");
            }

            hdthread.quit();
			if(!sOpenBluetoothSuccess){
            	mSendingLock.unlock();
            	return -2;
            }
        }

        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        // register PIN PHONE PAIRING broadcast receiver
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        // Carries the pairing receiver for the whole open.
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);

        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
        } catch(IllegalStateException ie){
            ie.printStackTrace();
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--2-5-");
            broadcastThread.quit();
            mSendingLock.unlock();											
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }

		userCloseDevice = false;
		
		BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		// The disconnect receiver is registered only if no earlier open left it registered.
		if(ConnectStateReceiverRegistered == false){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
	        } catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--8--");
	        }
	        catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--43--");
	        }

	        broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
	        broadcastThreadConnect.start();
	        broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
	        IntentFilter filterConnect = new IntentFilter();
	        filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	        filterConnect.setPriority(Integer.MAX_VALUE);

			try {
	            mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
	        } catch(IllegalStateException ie){
	            ie.printStackTrace();
	            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--3-5-");
                broadcastThread.quit();

                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch(IllegalArgumentException e){
                    BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                }
                catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
	            broadcastThreadConnect.quit();	
	            mSendingLock.unlock();											
	            return -2;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();

                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch(IllegalArgumentException e){
                    BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                }
                catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
	            broadcastThreadConnect.quit();
	            mSendingLock.unlock();											
	            return -2;
	        }
			
			ConnectStateReceiverRegistered = true;
		}
	
        BluetoothLog.w("BluetoothCommManager_raw", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod()
		        					   + ",SleepTime=" + bluetoothParam.XCP_getSleepTime()
		        					   + ",NeedPair=" + bluetoothParam.XCP_getNeedPair());
        // Rebuilt from the three fields, so the test parameter number comes from the copy derived
        // from their values rather than from the caller's object.
        BluetoothCommParam btcp = new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair());
        setTestBluetoothParameter(true, btcp.bluetoothParamNumber);

        mSetupConnectionSuccess = false;
        // Constructed before the needPair check because its constructor loads needPair.
        mSetupConnectionThread = new SetupConnectionThread(btDev);

	    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback----cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager_raw", "phone model=" + Build.MODEL);

        if(needPair == 0){
        	BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();			
			setDeviceState(STATE_CONNECTING);//正在连接中
        }
        else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
    		// Unbonded device: this open waits up to 40 s for bonding before deciding how to
    		// connect.
    		bondedLastTime = false;
    		
            try {
	        	if(ClsUtils.createBond(btDev.getClass(), btDev) == false){
	        		BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--ClsUtils.createBond fail.");
	    	        mSetupConnectionThread.setDaemon(true);
	    	        mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING);//正在连接中
	        	}
	        	else{
		            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--wait pair");
		            // ret is true only if the receiver opened the condition within 40 s.
		            boolean ret = mSetupBondCondition.block(40000);
		            mSetupBondCondition.close();
		            mSetupBondCondition = null;
				
		            if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
		                mSetupConnectionThread.setDaemon(true);
		                mSetupConnectionThread.start();				
						setDeviceState(STATE_CONNECTING);//正在连接中
		            }
		            else{
			   			BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + creabBondCount);
			   			// Fails when a prompt was seen, or when the receiver woke the wait with
			   			// retries left. A timeout with no prompt, or six exhausted retries, falls
			   			// through to a connect without bonding. Example: pairing false and ret
			   			// false after 40 s give needPair_adjust 0 and a connect attempt.
			   			if(pairing == true || (ret == true && creabBondCount < 6)){
	                        broadcastThread.quit();
	                        try {
	                            mContext.unregisterReceiver(bluetoothPairingRequest);
	                        } catch(IllegalArgumentException e2){
	                            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
	                        }
	                        catch (Exception e2) {
	                            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--45--");
	                        }
							if(broadcastThreadConnect != null){
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}
							else{
						        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--broadcastThreadConnect=null");
							}
	                        try {
	                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
	                        } catch (IllegalArgumentException e2) {
						        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--133--");
	                        }
	                        catch (Exception e2) {
	                            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--46--");
	                        }
							setDeviceState(STATE_DISCONNECT);//未连接
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								
								SetupConnectionThread thread_temp = mSetupConnectionThread;
			                    try {
			                        thread_temp.interrupt();
			                    } catch(Exception e2) {
			                        BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e2);
			                    }
			                    mSetupConnectionThread = null; // mark bluetooth connection failed
							}
							
							try{
				    			Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						
							BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--pair timeout or pinCode wrong");
	                        mSendingLock.unlock();
							return -2;
			   			}
			   			else{
			   				// needPair_adjust 0 makes a successful connect save needPair 0, so
			   				// later opens skip bonding.
			   				needPair_adjust = 0;
	                        mSetupConnectionThread.setDaemon(true);
	                        mSetupConnectionThread.start();				
							setDeviceState(STATE_CONNECTING);//正在连接中
			   			}
		            }
	        	}
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                // Even after a createBond exception the connect thread starts if it still exists.
                if(mSetupConnectionThread != null){
	                mSetupConnectionThread.setDaemon(true);
	                mSetupConnectionThread.start();		
					setDeviceState(STATE_CONNECTING);//正在连接中
				}
				else{
					BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
					broadcastThread.quit();
                    try {
                        mContext.unregisterReceiver(bluetoothPairingRequest);
                    } catch(IllegalArgumentException e2){
                        BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                    }
                    catch (Exception e2) {
                        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--45--");
                    }
					if(broadcastThreadConnect != null){
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}
					else{
				        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--broadcastThreadConnect=null");
					}
                    try {
                        mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
                    } catch (IllegalArgumentException e2) {
				        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--133--");
                    }
                    catch (Exception e2) {
                        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--46--");
                    }
					setDeviceState(STATE_DISCONNECT);//未连接
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = mSetupConnectionThread;
	                    try {
	                        thread_temp.interrupt();
	                    } catch(Exception e2) {
	                        BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e2);
	                    }
	                    mSetupConnectionThread = null; // mark bluetooth connection failed
					}
					
					try{
		    			Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
                    mSendingLock.unlock();
					return -2;
        		}
            }
        }
        else{
        	bondedLastTime = true;
        	BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--bonded last time, connect directly");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);//正在连接中
        }

        long tmp_time1 = System.currentTimeMillis();
        // Waits up to 60 s; the elapsed time decides between -2 and -3.
        mSetupConnectionCondition.block(60000);
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();

        long diffTime = tmp_time2 - tmp_time1;

        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch(IllegalArgumentException e2){
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        }
        catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--47--");
        }
		
        /* Connection with remote device */
        if (mSetupConnectionSuccess) {
	    	// A break requested while connecting undoes the connection even though the socket is
	    	// up.
	    	if(isBreakOpenProcess == true){
				BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
	            mSendingLock.unlock();
				return -2;
	    	}
			
            // bluetooth device status manager
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--creat CtrlThread");
            // CtrlThread must exist before replies are routed to the callback.
            mCtrlThread = new CtrlThread();
            mCtrlThread.start();

            // callback thread
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--creat UnpackDataThread");
            mCallbackThread = new CallbackThread();
            mCallbackThread.start();

            try{
    			Thread.sleep(50);//留50毫秒线程运行的时间
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
            
            // The link is reported open only after both threads have had 50 ms to start.
            mOpenState = true;
            mSendingState = false;
			setDeviceState(STATE_CONNECTED);//已连接
			
            descriptor = 0;
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--connecting bluetooth success");
            mSendingLock.unlock();
        } 
		else {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			
            if(broadcastThreadConnect != null){
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
            }
			else{
		        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--broadcastThreadConnect=null");
			}			
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e2) {
		        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--133--");
            }
            catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--48--");
            }
			
			// Any still-running connect thread will exit quietly at its next checkpoint.
			openFailedReturned = true;
			setDeviceState(STATE_DISCONNECT);//未连接
            if (mSetupConnectionThread != null) {

				// cancel on a separate thread and wait at most 10s for it
				new Thread(){
					public void run(){
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				// Waits at most 10 s for the helper thread's cancel.
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();						
				
   				SetupConnectionThread thread_temp = mSetupConnectionThread;
                try {
                    thread_temp.interrupt();
                } catch(Exception e2) {
                    BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e2);
                }
                mSetupConnectionThread = null; // mark bluetooth connection failed
            }
        
			try{
    			Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--connecting bluetooth failed");
            mSendingLock.unlock();

			// Over 59000 ms means the full 60 s wait ran out, reported as -3.
			if(diffTime > 59000){
	            descriptor = -3;
			}
			else{
	            descriptor = -2;
			}

		}

		// descriptor carries 0, -2 or -3 to this single return.
		return descriptor;
    }

	
	/**
	 * 这是蓝牙打开，创建各类线程的关键。此方法是蓝牙打开操作，打开一个远程蓝牙的主方法
	 */
	@Override
	public synchronized int openDevice(String identifiers) {
		// Master-slave open with no callback change and the saved or resource parameters. It
		// follows the shared open sequence; after an unfinished bond it connects anyway when no
		// prompt arrived and either the 40 s wait timed out or all six retries were spent.
		mSendingLock.lock();
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		
		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(String identifiers)");
		BluetoothLog.w("BluetoothCommManager_raw", "mac="+identifiers);
		
		BluetoothLog.w("BluetoothCommManager_raw", "commMode = MODE_MASTERSLAVE");
		
		// Marks any running search as complete so it reports nothing more.
		isSearchComplete = true;
		stopSearchDevices();

		commMode = MODE_MASTERSLAVE; // 主从模式
		needSetpin = false;
		isreconnectOpen = false;
		// Fresh bonding condition for this open.
		mSetupBondCondition = new ConditionVariable();
		
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		needPair_adjust = -1;

		// False here, so SetupConnectionThread may fall back to the other socket methods.
		isOpenWithPara = false;
		
		if(mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		
		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}
		// 确保蓝牙地址是合法的
		if (!android.bluetooth.BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			// Addresses that checkBluetoothAddress rejects end the open with -1 before the adapter
			// is used.
			BluetoothLog.e("BluetoothCommManager_raw","bluetooth device is not legal,"+identifiers);
			mSendingLock.unlock();
			return -1;
		}
		// 获得蓝牙适配器
		mBtAdapter = mBluetoothAdapter;
		// 根据蓝牙地址获得远程蓝牙设备
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		// Both copies of the device are set before any receiver is registered.
		btDevice = btDev;
		btDeviceCmp = btDev;
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager_raw","Bluetooth is not open,opening now!");
			
			// Private thread for the state receiver because this thread blocks below until
			// STATE_ON.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			// 注册蓝牙开启状态改变广播接收者
			try {
				mContext.registerReceiver(
					sBluezStateReceiver,
					new IntentFilter(
							BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch( IllegalStateException e1)
			{
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","IllegalStateException--1-1-");
				hdthread.quit();
				
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--3--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
				
			// Cleared right before enable so only a later STATE_ON counts.
			sOpenBluetoothSuccess = false;
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager_raw","Bluetooth is opening failed !");				
				/**
				 * 此处异常不作处理
				 */
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
			    } catch (Exception e) {
			    	BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--9--");
			    }
				
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// 等待蓝牙开启，最多10秒
			sOpenBluetoothCondition.block(10000);
			// Re-arms the condition after the wait.
			sOpenBluetoothCondition.close(); 
			/**
			 * 此处异常不作处理
			 */
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
		    } catch (Exception e) {
		    	BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--10--");
		    }

			hdthread.quit();
			
			if (!sOpenBluetoothSuccess){
				mSendingLock.unlock();
				return -2;
			}
		}
		// Warning: This may cost lots power, DO cancelDiscovery whenever can
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw","is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		// 开启广播接受线程
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		// Carries the pairing receiver for the whole open.
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		

		/** 为监听设置广播接收者 */
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.setPriority(Integer.MAX_VALUE);
		
		// 注册配对请求和绑定状态改变广播接收者
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);		
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","IllegalStateException--2-1-");
			broadcastThread.quit();

			mSendingLock.unlock();
			return -2;
		}
		catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			
			mSendingLock.unlock();
			return -2;
		} 
		
		// 控制连接断开广播
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager_raw","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The disconnect receiver is registered only if no earlier open left it registered.
		if (!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--7--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--11--");
			}
			
			// 开启广播接受线程
			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			/** 为监听设置广播接收者 */
			IntentFilter filterConnect = new IntentFilter();
			filterConnect
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","IllegalStateException--3-1-");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				
				mSendingLock.unlock();
				return -2;
			} 
			ConnectStateReceiverRegistered = true;
		}

		// 开启连接线程，连接远程设备
		mSetupConnectionSuccess = false;

   	    // The thread is created here but started only in the branches below. Each start is
   	    // followed by setDeviceState(STATE_CONNECTING).
   	    mSetupConnectionThread = new SetupConnectionThread(btDev);
   	    // Cancelled again just before connecting.
   	    BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
   	    mBtAdapter.cancelDiscovery();
   	    

   	    BluetoothLog.w("BluetoothCommManager_raw","phone model="+Build.MODEL);
   	    // needPair was loaded by the constructor above from the saved file, the resource table or
   	    // test values.
   	    if(needPair == 0) {
   	    	//par file 手机硬件配对问题
   	    	BluetoothLog.w("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");

			mSetupConnectionThread.setDaemon(true);
   	    	mSetupConnectionThread.start();
   	    	setDeviceState(STATE_CONNECTING);
   	    	
   	    }else {
   	    	
   	    	if(btDev.getBondState() == BluetoothDevice.BOND_NONE)
   	    	{
   	    		bondedLastTime = false;
   	    		try {
   					// createBond returning false skips the wait and tries the connect directly.
   					if(!ClsUtils.createBond(btDev.getClass(), btDev))
   					{
   						BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
   						
   						mSetupConnectionThread.setDaemon(true);
   	    				mSetupConnectionThread.start();
   						setDeviceState(STATE_CONNECTING);

   					}else {
   							BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");
   							
   							//阻塞
   	   						//返回 true 表示 open(Condition) 在这段时间内已被调用。
   							boolean ret = mSetupBondCondition.block(40000);
   							// The condition is dropped after the wait so late bond broadcasts
   							// leave it alone.
   							mSetupBondCondition.close();
   							mSetupBondCondition = null;
   							
   							if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
								mSetupConnectionThread.setDaemon(true);
   	    						mSetupConnectionThread.start();
   								setDeviceState(STATE_CONNECTING);
		    				
   							}else{
   								BluetoothLog.d("BluetoothCommManager_raw", "pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
   		    		    		
   		    		    		// Decision after an unfinished bond: no prompt and a timeout
   		    		    		// connects anyway; a prompt, or an early wake-up with retries
   		    		    		// left, fails with -2; six exhausted retries without a prompt also
   		    		    		// connect anyway. Example: pairing false, ret true and
   		    		    		// creabBondCount 6 reach the last branch.
   		    		    		if(!pairing && ret == false)
   		    		    		{//回调方法没有及时回来，启动连接
   		    		    			// needPair_adjust 0 makes a successful connect save needPair
   		    		    			// 0.
   		    		    			needPair_adjust = 0;
   		    		    			mSetupConnectionThread.setDaemon(true);
   		    		    			mSetupConnectionThread.start();
   		    		    			setDeviceState(STATE_CONNECTING);
   		    		    		}else if(pairing || creabBondCount < 6)
   		    		    		{
   		    		        		// 关闭广播接收器，注销广播接受线程
   		          	    			broadcastThread.quit();
   		          	    			// Undo everything this open registered before returning -2.
   		          	    			try {
   		          	    				mContext.unregisterReceiver(bluetoothPairingRequest);
   		          	    			} catch (IllegalArgumentException e) {
   		          	    				BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
   		          	    			} catch (Exception e) {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--13--");
   		          	    			}
   			    		    		
   			    		    		//停掉之前开的广播线程
   		          	    			if(broadcastThreadConnect != null ) 
   		          	    			{
   		          	    				broadcastThreadConnect.quit();
   		          	    				broadcastThreadConnect = null;
   		          	    			} else {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","broadcastThreadConnect=null");
   		          	    			}
   		          	    			try {
   		          	    				mContext.unregisterReceiver(bluetoothConnectStateRequest);
   		          	    				ConnectStateReceiverRegistered = false;
   		          	    			} catch (IllegalArgumentException e) {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--133--");
   		          	    			} catch (Exception e) {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--14--");
   		          	    			}
   		          	         		
   		          				setDeviceState(STATE_DISCONNECT);
   		          				
   		          				if(mSetupConnectionThread != null){
   		          					mSetupConnectionThread.cancel();
   		          					SetupConnectionThread thread_temp = mSetupConnectionThread;
   		          					try{
   		          						thread_temp.interrupt();
   		       		            	}    			            	
   		          					catch(Exception e)
   		          	    			{
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
   		          	    			}
   		          					mSetupConnectionThread = null;
   		          				}
   		    		    		
   			          	        try {
   			          	            Thread.sleep(100);
   			          	        } catch (InterruptedException e) {
   			          	            e.printStackTrace();
   			          	        }
   			          			BluetoothLog.e("BluetoothCommManager_raw","opendevice--pair timeout or pinCode wrong");

   			          			mSendingLock.unlock();
   		        	      		return -2; // 配对超时或PIN码错误
   		    		    			
   		    		    		}else{
   								//pairing==false && creabBondCount >= 6 则开始连接
   		    		    			needPair_adjust = 0;
   		    		    			mSetupConnectionThread.setDaemon(true);
   			   						mSetupConnectionThread.start();
   			   						setDeviceState(STATE_CONNECTING);
   		    		    		}
   							}
   					}
   				}catch (Exception e) {
   					e.printStackTrace();

   					BluetoothLog.e("BluetoothCommManager_raw","Exception e--ClsUtils.createBond fail.");
   					
   					// After a createBond exception the connect still starts when the thread
   					// exists.
   					if(mSetupConnectionThread == null)
   					{
   						BluetoothLog.e("BluetoothCommManager_raw","mSetupConnectionThread=null--1--");

   						// 关闭广播接收器，注销广播接受线程
   						broadcastThread.quit();
   						try {
   							mContext.unregisterReceiver(bluetoothPairingRequest);
   						} catch (IllegalArgumentException e2) {
   							BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
   						} catch (Exception e2) {
   							BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--13--");
   						}
   						
   						//停掉之前开的广播线程
   						if(broadcastThreadConnect != null )
   						{
   							broadcastThreadConnect.quit();
   							broadcastThreadConnect = null;
   						} else {
   							BluetoothLog.w("BluetoothCommManager_raw","broadcastThreadConnect=null");
   						}
   						try {
   							mContext.unregisterReceiver(bluetoothConnectStateRequest);
   							ConnectStateReceiverRegistered = false;
   						} catch (IllegalArgumentException e2) {
   							BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--133--");
   						} catch (Exception e2) {
   							BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--14--");
   						}
   						setDeviceState(STATE_DISCONNECT);

   						if(mSetupConnectionThread != null){
   							mSetupConnectionThread.cancel();
   							SetupConnectionThread thread_temp = mSetupConnectionThread;
   							try{
   								thread_temp.interrupt();
   							}    			            	
   							catch(Exception ex)
   							{
   								BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+ex);
   							}
   							mSetupConnectionThread = null;
   						}
   	    		    		
   						try {
   							Thread.sleep(100);
   						} catch (InterruptedException e1) {
   							e1.printStackTrace();
   						}
   						BluetoothLog.e("BluetoothCommManager_raw","opendevice--mSetupConnectionThread=null,return -2");

   						mSendingLock.unlock();
   						return -2; // 出现异常说明没能连接上，有未知错误
   					}else{
   						mSetupConnectionThread.setDaemon(true);
   						mSetupConnectionThread.start();
   						setDeviceState(STATE_CONNECTING);
   					}
   				}
   	    		
   	    	}else {
   				// Already bonded: connect directly.
   				bondedLastTime = true;
   				BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
   				
   				mSetupConnectionThread.setDaemon(true);
   				mSetupConnectionThread.start();
   				setDeviceState(STATE_CONNECTING);
   			}
   	    	
       }
   	    
   	    	
		long tmp_time1 =  System.currentTimeMillis();
		// SetupConnectionThread opens this on every reporting path; the 60 s limit covers a thread
		// that never reports.
		mSetupConnectionCondition.block(60000);// 阻塞当前线程，直到连接成功才继续执行
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();		
		long diffTime = tmp_time2 - tmp_time1;
		
		// No-delay applies to one open only.
		TestMode_notDelay = false;

		// 注销广播接受线程
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--15--");
		}
		
		// 判断是否连接成功了
		if (mSetupConnectionSuccess) {
			
			// Success but breakOpenProcess was called: closeResourceInner tears the new link down
			// and -2 is returned.
			if(isBreakOpenProcess == true)//连接成功，但用户要停止打开
			{//清理一切，完全恢复成未打开的状态
				BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeResourceInner();
			
				mSendingLock.unlock();
				return -2;
			} 
			
			// 创建mCtrlThread
			BluetoothLog.e("BluetoothCommManager_raw", "creat CtrlThread");
			// Starts the event thread that receives data, timeout and disconnect messages.
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			// 创建回调线程
			BluetoothLog.e("BluetoothCommManager_raw", "creat UnpackDataThread");
			mCallbackThread = new CallbackThread();
			mCallbackThread.start();
			
			try{
				Thread.sleep(50);
			}catch( InterruptedException e1){
				e1.printStackTrace();
			}
			// Only now do repeated opens return 0 and exchangeData accept sends.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);
			
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager_raw","mSetupConnectionSuccess="+mSetupConnectionSuccess);
			
			if(broadcastThreadConnect != null) 
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager_raw","broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--16--");
			}
			
			// Tells a still-running connect thread to exit quietly.
			openFailedReturned  = true;
			setDeviceState(STATE_DISCONNECT);
		    // The cancel runs on a helper thread so a slow socket close cannot block this open
		    // longer than 10 s.
		    if(mSetupConnectionThread != null){
		    	new Thread(){
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
		    	mSetupThreadCancelCondition.block(10000);//最多等待10秒，不能让当前线程一直等下去
		    	mSetupThreadCancelCondition.close();
		    	SetupConnectionThread thread_temp = mSetupConnectionThread;
				try{
					thread_temp.interrupt();
		    	}    			            	
				catch(Exception e)
    			{
    				BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
    			}
				mSetupConnectionThread = null;
		    }
			
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed");
			mSendingLock.unlock();
			// Over 59000 ms means the full wait ran out.
			if(diffTime > 59000)
				return -3; // 连接超时
			else
		        return -2;
		}
	}


	synchronized public int openDevice(String identifiers,CommunicationCallBack cb)
	{
		// Duplex open with callback cb and the saved or resource parameters. Received data reaches
		// cb.onReceive through CtrlThread and CallbackThread; in duplex mode a reply timeout does
		// not raise onTimeout or onError.
		mSendingLock.lock();
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(identifiers,cb)");
		BluetoothLog.w("BluetoothCommManager_raw", "mac=" + identifiers);
		BluetoothLog.w("BluetoothCommManager_raw", "commMode = MODE_DUPLEX");

		// Marks any running search as complete so it reports nothing more.
		isSearchComplete = true;
		commMode=MODE_DUPLEX;
		needSetpin = false;
		isreconnectOpen = false;
		stopSearchDevices();
		// Every exchangeData with a callback replaces mCallback, so cb stays in use only until
		// then.
		mCallback = cb;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag=false;
		pairing = false;
		// New socket lock for this link's reader and cancel methods.
		msocketLock=new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		needPair_adjust = -1;
		isOpenWithPara = false;
		if( mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--3");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}

		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager_raw", "bluetooth device is not legal,"
					+ identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;

		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		// Set before any receiver is registered, so their device check matches this open.
		btDeviceCmp = btDevice;

		// Holds -2 on failure; overwritten with -3 when the wait ran out.
		int retValue = -1;
		
	if (!mBtAdapter.isEnabled()) {
 			BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
 			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
 			hdthread.start();
 			Handler hd = new Handler(hdthread.getLooper());
 			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
 			try { 				
 				mContext.registerReceiver(sBluezStateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);
			} catch (IllegalStateException e3){
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--1-2-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}catch (Exception e3){
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--6--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
 			sOpenBluetoothSuccess = false;
 			if (!mBtAdapter.enable()) {
 				BluetoothLog.e("BluetoothCommManager_raw",
 						"Bluetooth is opening failed !");
 				try {
 					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e4) {
					BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
				}catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--17--");
				}
 				hdthread.quit();
 				mSendingLock.unlock();
 				return -2;
 			}
 			sOpenBluetoothCondition.block(10000);
 			sOpenBluetoothCondition.close();
 			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
			}catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--18--");
			}
 			hdthread.quit();
 			if (!sOpenBluetoothSuccess) {
 				mSendingLock.unlock();
 				return -2;
 			}
	}

		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();

		}

		// Carries the pairing receiver for the whole open.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest,filter,null,broadcastHandler);
		} catch (IllegalStateException e3){
			e3.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--2-2-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}catch (Exception e3){
			e3.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;
		
		// register broad cast
		BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The disconnect receiver is registered only if no earlier open left it registered.
		if (!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--8--");
			}catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--19--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();		
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,filterConnect,null,broadcastHandlerConnect);
			} catch (IllegalStateException e3){
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--3-2-");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException ex) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				}catch (Exception ex) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--20--");
				}
				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}catch (Exception e3){
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--8--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException ex) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				}catch (Exception ex) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--20--");
				}
				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			ConnectStateReceiverRegistered = true;
		}
		// register broad cast  end
		
		// Do setup Thread
		mSetupConnectionSuccess = false;
		// Constructed first because its constructor loads needPair, which the branch below tests.
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		// do connect
		if (needPair == 0) {
			// needPair 0: no bonding attempt at all.
			BluetoothLog.w("BluetoothCommManager_raw","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true); 
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING); //connecting
		}
		else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
			// do pair
			bondedLastTime = false;
			try {
				// createBond returning false skips the bonding wait.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
					BluetoothLog.e("BluetoothCommManager_raw","ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true); 
					mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING); //connecting
				}
				else
				{					
					BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");
					// ret is true only if the receiver woke the wait within 40 s.
					boolean ret = mSetupBondCondition.block(40000);
					mSetupBondCondition.close();		
					mSetupBondCondition=null;
					if(btDev.getBondState()==BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true); 
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING); //connecting							
					}
					else {
						BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount="+ creabBondCount);
						// No prompt and a timeout: connect anyway, saving needPair 0 if it works.
						if (!pairing && !ret) {
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true); 
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING); //connecting
						} // connect pair failed or timeout,directly create a socket
						else if(pairing||(creabBondCount <6))
						{
							// A prompt was seen or retries were left: pairing failed, undo and
							// return -2.
							broadcastThread.quit();
							
							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);
							} catch (IllegalArgumentException e3) {
								BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
							}catch (Exception e3) {
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--21--");
							}
							if( broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}
							else
								BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
							try {
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e3) {
								BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
							}catch (Exception e3) {
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--22--");
							}								
							setDeviceState(STATE_DISCONNECT);
							
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								Thread thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e3) {
									BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e3);
								}
								mSetupConnectionThread = null;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e3) {
								e3.printStackTrace();
							}
							BluetoothLog.e("BluetoothCommManager_raw","opendevice--pair timeout or pinCode wrong");
							
							mSendingLock.unlock();
							return -2; // maybe pin code is wrong or pair timed out
						}
						else
						{
							// Six retries spent without a prompt: connect anyway.
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true); 
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING); //connecting
						}							
					}						
				}					

			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","Exception e--ClsUtils.createBond fail.");
				// If createBond threw and the thread is gone, undo and return -2; otherwise
				// connect.
				if( mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionThread=null--2--");						
					broadcastThread.quit();
					
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e3) {
						BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
					}catch (Exception e3) {
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--21--");
					}
					if( broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}
					else
						BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e3) {
						BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
					}catch (Exception e3) {
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--22--");
					}
					setDeviceState(STATE_DISCONNECT);
					
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						Thread thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e3) {
							BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e3);
						}
						mSetupConnectionThread = null;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e3) {
						e3.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager_raw","opendevice--mSetupConnectionThread=null,return -2");
					
					mSendingLock.unlock();
					return -2;
				}
				mSetupConnectionThread.setDaemon(true); 
				mSetupConnectionThread.start();
				setDeviceState(STATE_CONNECTING);
			}
		}
		else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);				
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING); //connecting
		}

		long tmp_time1 = System.currentTimeMillis();
		// Waits up to 60 s for the connect thread's report.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		// quit thread		
		TestMode_notDelay = false;
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e3) {
			BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		}catch (Exception e3) {
			BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--23--");
		}
		// On success the thread has already started ExchangeThread on the new socket.
		if (mSetupConnectionSuccess) {
			// A break requested while connecting undoes the connection.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager_raw","connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				closeResourceInner();
				retValue = -2;
				
				mSendingLock.unlock();
				return retValue;
			}
			BluetoothLog.e("BluetoothCommManager_raw", "creat CtrlThread");
			// Event thread for data, timeouts and disconnects.
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager_raw", "creat UnpackDataThread");
			mCallbackThread = new CallbackThread();
			mCallbackThread.start();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);

			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth success");
			
			retValue = 0;
			mSendingLock.unlock();
			return retValue;
			
		} else {

			BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionSuccess="
					+ mSetupConnectionSuccess);
			// unregister broadcast
			if( broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			else
				BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
			}catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--24--");
			}		
			
			// Tells a still-running connect thread to exit quietly.
			openFailedReturned = true;
			setDeviceState(STATE_DISCONNECT);
			if (mSetupConnectionThread != null) {
				// The cancel runs on a helper thread so this open waits at most 10 s for it.
				Thread thread = new Thread() {
				     public void run() {
				    	 mSetupConnectionThread.cancel();	
				    	 mSetupThreadCancelCondition.open();
				     };
				} ;
				thread.start();	
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();
				Thread thread_temp = mSetupConnectionThread;
				
				try {
					thread_temp.interrupt();
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e3);
				}
				mSetupConnectionThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed");
			retValue = -2;
			
		}		
		mSendingLock.unlock();

		// Only failures reach this check, since success returned above; over 59000 ms turns -2
		// into -3.
		if (diffTime > 59000)
			retValue = -3;   // setup connection time out
		return retValue;

	}


	/**
	 * Duplex open that answers the pairing prompt with pinCode. After an unfinished bond it
	 * connects anyway when no prompt arrived and either the wait timed out or the retries ran out;
	 * a prompt that did not lead to a bond, or an early wake-up with retries left, fails with -2.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb){
		//(identifiers is a mac address)
		//Step 0
		mSendingLock.lock();
		// An open link returns 0 without applying the new PIN or callback.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
	
		BluetoothLog.w("BluetoothCommManager_raw", "openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLog.w("BluetoothCommManager_raw","mac=" + identifiers);
		BluetoothLog.w("BluetoothCommManager_raw","commMode = MODE_DUPLEX");
		//Step 1
		isSearchComplete = true;
		// Stops any running search before connecting.
		stopSearchDevices();
		needSetpin = true;		
		// The pairing receiver reads this when the system prompt arrives.
		this.pinCode = pinCode;
		mCallback = cb;
		commMode = MODE_DUPLEX;			//duplex mode
		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;				
		isOpenWithPara = false;
		isBreakOpenProcess = false;		
		readBlockFlag = false;			
		pairing = false;
		msocketLock = new ReentrantLock(); 
		closeDevice = false;			
		openFailedReturned = false;	   	
		needPair_adjust = -1;			
		//stop timer
		if ( mScanTimeoutTimer!=null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--4");
			mScanTimeoutTimer.cancel();		 
			mScanTimeoutTimer = null;
		}
		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}

		//Step 2
		if(!BluetoothAdapter.checkBluetoothAddress(identifiers)){
			BluetoothLog.e("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;

		// Both device copies are set before any receiver is registered.
		BluetoothDevice mDevice = mBtAdapter.getRemoteDevice(identifiers);
		btDeviceCmp = mDevice;
		btDevice = mDevice;
		
		//Check if Bluetooth is enabled
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
			// Private thread for the state receiver because this thread blocks below until
			// STATE_ON.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			try {
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, hd);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--1-3-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--9--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			// Cleared right before enable so only a later STATE_ON counts.
			sOpenBluetoothSuccess = false;
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e4) {
					BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--25--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			//waitting confirm of bluetooth opening
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--26--");
			}
			hdthread.quit();

			if (sOpenBluetoothSuccess == false) {
				mSendingLock.unlock();
				return -2;
			}

		}
		//Step 3
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		//Step 4
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		// Carries the pairing receiver, which applies pinCode, for the whole open.
		broadcastThread.start();

		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();

		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--2-3-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		//Step 5
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager_raw", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The disconnect receiver is registered only if no earlier open left it registered.
		if(!ConnectStateReceiverRegistered){		
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);

				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException  e2) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--9--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--27--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);

			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect,null, 
						broadcastHandlerConnect);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--3-3-");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}

			ConnectStateReceiverRegistered = true;
		}

		//Step 6
		mSetupConnectionSuccess = false;
		// Constructed first because its constructor loads needPair, which the branch below tests.
		mSetupConnectionThread = new SetupConnectionThread(mDevice);

		BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();	

		BluetoothLog.w("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		// needPair 0 skips bonding, so pinCode is used only if the system still raises a prompt.
		if(needPair == 0){
			// indicate this phone can not pair with here, direct connecting
			BluetoothLog.w("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
		}else if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;
			try {
				// createBond returning false skips the bonding wait.
				Boolean returnValue = ClsUtils.createBond(mDevice.getClass(),
						mDevice);
				if (!returnValue) {
					BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING);
				} else {
					// wait for pairing successing
					BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");		
					// Waits up to 40 s; the receiver sets the PIN when the prompt arrives and
					// wakes this wait on bonding success or failure.
					boolean ret = mSetupBondCondition.block(40000);		//pair-block!!
					mSetupBondCondition.close();
					mSetupBondCondition = null;

					if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					} else {
						BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing+"" + ",block ret=" + ret+""+",creabBondCount="+creabBondCount);
						// No prompt and a timeout: connect anyway, saving needPair 0 if it works.
						if (!pairing && !ret) {
							// pair with an error, use blue pair way to setup
							// connectd.
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING);
						} else if ( !pairing && creabBondCount >= 6 ){
							// too many times to reCreabBond, just start connect thread
							needPair_adjust = 0;
							// Retries exhausted without a prompt: connect anyway with
							// needPair_adjust 0.
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING);
						}else {
							//the last time pairing does not success,exit from openDevice                     
							broadcastThread.quit();              
							// Prompt seen but no bond, typically a rejected PIN: undo the
							// receivers and the unstarted thread, then return -2.
							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);       
							} catch (IllegalArgumentException e2) {
								BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
							} catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--29--");
							}         
							if (broadcastThreadConnect != null ) {
								broadcastThreadConnect.quit();            
								broadcastThreadConnect = null;
							} else {
								BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
							} 

							try {
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e2) {
								BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
							} catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--30--");
							}                  
							setDeviceState(STATE_DISCONNECT);       
							if (mSetupConnectionThread != null) {            
								mSetupConnectionThread.cancel();           	 	
								SetupConnectionThread thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e);
								}        	    
								
								mSetupConnectionThread = null;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							} 
							BluetoothLog.e("BluetoothCommManager_raw", "opendevice--pair timeout or pinCode wrong");
							mSendingLock.unlock();
							return -2;
						}
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "Exception e--ClsUtils.createBond fail.");
				// If createBond threw and the thread is gone, undo and return -2; otherwise
				// connect.
				if (mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionThread=null--3--");
					//exit from openDevice                     
					broadcastThread.quit();              
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);       
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--29--");
					}   

					if (broadcastThreadConnect != null ) {
						broadcastThreadConnect.quit();      	      
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
					} 
					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--30--");
					}        
					setDeviceState(STATE_DISCONNECT);        
					if (mSetupConnectionThread != null) {            
						mSetupConnectionThread.cancel();           	  
						SetupConnectionThread thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e);
						}                  
						
						mSetupConnectionThread = null;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager_raw", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;
				}
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(STATE_CONNECTING);
			}
		} else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
		}

		//Step 7
		long tmp_time1 = System.currentTimeMillis(); 
		
		// Waits up to 60 s for the connect thread's report.
		mSetupConnectionCondition.block(60000);		 
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis(); 
		long diffTime = tmp_time2 - tmp_time1;

		// No-delay applies to one open only.
		TestMode_notDelay = false;

		broadcastThread.quit();  //exit from openDevice            
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);       
		} catch (IllegalArgumentException e2) {
			BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--31--");
		}     
		// On success the connect thread has already started ExchangeThread.
		if (mSetupConnectionSuccess) {
			if(isBreakOpenProcess){
				BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");              
				// A break requested while connecting undoes the new link and returns -2.
				closeResourceInner();
				mSendingLock.unlock();                
				return -2;
			}		 
			BluetoothLog.e("BluetoothCommManager_raw", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			//creat UnpackDataThread thread		
			BluetoothLog.e("BluetoothCommManager_raw", "creat UnpackDataThread");
			// CallbackThread delivers received data to cb.
			mCallbackThread = new CallbackThread();		
			mCallbackThread.start();

			try {
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionSuccess=" + mSetupConnectionSuccess+"");
			//exit from openDevice
			if ( broadcastThreadConnect != null ) {
				broadcastThreadConnect.quit();            
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
			} 
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--32--");
			}

			// Tells a still-running connect thread to exit quietly.
			openFailedReturned = true;  
			setDeviceState(STATE_DISCONNECT);

			// The cancel runs on a helper thread so this open waits at most 10 s for it.
			if (mSetupConnectionThread != null) {               
				new Thread(){
					@Override
					public void run(){
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e);
				}               				
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed");
			mSendingLock.unlock();
			// Over 59000 ms means the full wait ran out.
			if(diffTime > 59000)  
				return -3;
			else
				return -2;         		
		}
	}


	/**
	 * Like the three-argument openDeviceWithSetpin but with an explicit mode, and after an
	 * unfinished bond it fails whenever a prompt was seen or the wait was woken with retries left.
	 * Returns -3 for an unknown mode before any state changes.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb,CommunicationMode mode) {
		mSendingLock.lock();
		if(mOpenState){
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager_raw", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager_raw", "mac=" + identifiers);

		// The mode check runs before the address check.
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager_raw", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}

		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();

		// The pairing receiver answers prompts with this PIN.
		needSetpin = true;
		this.pinCode = pinCode;

		mCallback = cb;

		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;

		isBreakOpenProcess = false;

		readBlockFlag = false;
		pairing = false;
		msocketLock = new ReentrantLock();

		closeDevice = false;
		openFailedReturned = false;
		needPair_adjust = -1;

		isOpenWithPara = false;

		if(mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--5");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		synchronized(unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}

		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());		

			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}

			try
			{
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, hd);
			}
			catch (IllegalStateException e3)
			{				
				e3.printStackTrace();	
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--1-4-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e3)
			{
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--11--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			sOpenBluetoothSuccess = false;
			// Cleared above, right before enable, so only a later STATE_ON counts.
			boolean bRet = mBtAdapter.enable();
			if (!bRet) {
				BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e4) {
					BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
				}
				catch(Exception e3){
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--33--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			sOpenBluetoothCondition.block(10 * 1000);
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
			}
			catch(Exception e3){
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--34--");
			}
			hdthread.quit();


			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}

		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		// Carries the pairing receiver for the whole open.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());		

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--2-4-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--12--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager_raw", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The disconnect receiver is registered only if no earlier open left it registered.
		if(!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--9--");
			}
			catch(Exception e2)
			{
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--35--");	
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);

			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--3-4-");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch(Exception e1)
				{
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--14--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch(Exception e1)
				{
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();			
				mSendingLock.unlock();
				return -2;
			}

			ConnectStateReceiverRegistered = true;
		}

		mSetupConnectionSuccess = false;
		// Constructed first because its constructor loads needPair.
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager_raw", "phone model="+ Build.MODEL);

		// device states: 0 disconnected, 1 connecting, 2 connected
		if(needPair == 0) {
			// needPair 0 skips bonding.
			BluetoothLog.w("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
		}
		else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;
			try {
				// createBond is given the device's runtime class along with the device.
				Class<?> paireddevice = btDev.getClass();
				boolean bRet = ClsUtils.createBond(paireddevice, btDev);

				if (bRet) {
					BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");
					// ret is true only if the receiver woke the wait within 40 s.
					boolean ret = mSetupBondCondition.block(40*1000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;

					if(btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					}
					else {
						BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + creabBondCount);
						// Example: pairing true after a wrong PIN fails with -2; pairing false and
						// ret false after the full 40 s connect with needPair_adjust 0.
						if (pairing || (ret && creabBondCount < 6)) {

							broadcastThread.quit();
							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);
							} catch (IllegalArgumentException e2) {
								BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
							}
							catch(Exception e2)
							{
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--37--");
							}
							if(broadcastThreadConnect != null) {	
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}
							else {
								BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
							}
							try {
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e2) {
								BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
							}
							catch(Exception e2)
							{
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--38--");				
							}

							setDeviceState(STATE_DISCONNECT);

							if (mSetupConnectionThread != null) {  
								mSetupConnectionThread.cancel();
								SetupConnectionThread thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e);
								}
								mSetupConnectionThread = null;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							BluetoothLog.e("BluetoothCommManager_raw", "opendevice--pair timeout or pinCode wrong");

							mSendingLock.unlock();  
							return -2;
						} 
						else {
							// No prompt, and either a timeout or spent retries: connect anyway.
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING);
						}
					}
				} else {
					BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING);
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "Exception e--ClsUtils.createBond fail.");
				// If createBond threw and the thread is gone, undo and return -2; otherwise
				// connect.
				if (mSetupConnectionThread == null)
				{
					BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionThread=null--4--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
					}
					catch(Exception e2)
					{
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--37--");
					}

					if(broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}
					else {
						BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
					}

					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e2) {
						BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
					}
					catch(Exception e2)
					{
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--38--");				
					}

					setDeviceState(STATE_DISCONNECT);

					if (mSetupConnectionThread != null) { 
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e1);
						}
						mSetupConnectionThread = null;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLog.e("BluetoothCommManager_raw", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock(); 
					return -2;
				} 
				else {
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();	
					setDeviceState(STATE_CONNECTING);
				}
			}
		} 
		else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
		}

		long tmp_time1 = System.currentTimeMillis();
		// Waits up to 60 s for the connect thread's report.
		mSetupConnectionCondition.block(60*1000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		// No-delay applies to one open only.
		TestMode_notDelay = false;

		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e2) {
			BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		}
		catch(Exception e2)
		{
			BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--39--");
		}

		if (mSetupConnectionSuccess) {
			// A break requested while connecting undoes the new link.
			if (isBreakOpenProcess == true) {  
				BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager_raw", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager_raw", "creat UnpackDataThread");
			mCallbackThread = new CallbackThread();
			mCallbackThread.start();

			try {
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}  
			mOpenState = true;
			mSendingState = false;  

			setDeviceState(STATE_CONNECTED);
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		} 
		else {
			BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			else {
				BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
			}
			catch(Exception e3)
			{
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--40--");		
			}

			// Tells a still-running connect thread to exit quietly.
			openFailedReturned = true;
			setDeviceState(STATE_DISCONNECT);

			// The cancel runs on a helper thread so this open waits at most 10 s for it.
			if (mSetupConnectionThread != null) {  
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10 * 1000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e);
				}
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed");
			mSendingLock.unlock();

			// Over 59000 ms means the full wait ran out.
			if(diffTime > 59000) {
				return -3;
			}
			else {
				return -2;
			}
		}
	}

	private static final String TAG = "BluetoothCommManager_raw";


    /**
     * Open with callback and explicit mode, no PIN, and the saved or resource parameters, so the
     * connect thread may use every fallback method. After an unfinished bond it fails when a
     * prompt was seen or the wait was woken with retries left, and otherwise connects anyway.
     */
    @Override
    public synchronized  int openDevice(String identifiers,CommunicationCallBack cb,CommunicationMode mode) { 
		mSendingLock.lock();
    	if(mOpenState){
			mSendingLock.unlock();
    		return 0;
    	}

    	BluetoothLog.w(TAG,"openDevice(identifiers,cb,mode)");
    	BluetoothLog.w(TAG,"mac="+identifiers);
    	// Any mode other than the two known ones returns -3 before state changes.
    	if(mode==CommunicationMode.MODE_DUPLEX){
    		commMode = MODE_DUPLEX;
    		BluetoothLog.w(TAG,"opening device--CommunicationMode=MODE_DUPLEX");
    	}else if(mode==CommunicationMode.MODE_MASTERSLAVE){
    		commMode = MODE_MASTERSLAVE;
    		BluetoothLog.w(TAG,"opening device--CommunicationMode=MODE_MASTERSLAVE");
    	}else{
    		BluetoothLog.w(TAG,"opening device--CommunicationMode error");
    		mSendingLock.unlock();
    		return -3;
    	}
    	
    	// Stops any running search before connecting.
    	isSearchComplete = true;
    	CommunicationManagerBase.stopSearchDevices();
    	mCallback = cb;
    	needSetpin = false;
    	isreconnectOpen = false;
    	mSetupBondCondition = new ConditionVariable();
    	creabBondCount = 0;
    	isBreakOpenProcess = false;
    	readBlockFlag = false;
    	pairing = false;
    	msocketLock = new ReentrantLock();
    	closeDevice = false;
    	openFailedReturned = false;
    	needPair_adjust = -1;
    	isOpenWithPara = false;
    	if(mScanTimeoutTimer != null){
    		BluetoothLog.w(TAG,"cancel mScanTimeoutTimer--6");
    		mScanTimeoutTimer.cancel();
    		mScanTimeoutTimer = null;
    	}
    	synchronized (unpackObjectLock_data) {
    		rawDataList.clear();
    		dataList.clear();
    	}
    	
    	if(!BluetoothAdapter.checkBluetoothAddress(identifiers)){
    		BluetoothLog.e(TAG,"bluetooth device is not legal,"+identifiers);
    		mSendingLock.unlock();
    		return -1;
    	}
    	
    	// mBtAdapter is the copy the rest of the open uses.
    	mBtAdapter = mBluetoothAdapter;
    	BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
    	btDevice = btDev;
    	btDeviceCmp = btDev;
    	
    	// Private thread for the state receiver because this thread blocks below until STATE_ON.
    	if(!mBtAdapter.isEnabled()){
    		BluetoothLog.e(TAG,"Bluetooth is not open,opening now!");
    		HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
    		hdthread.start();
    		Handler hd = new Handler(hdthread.getLooper());
    		try{
    			Thread.sleep(200);
    		}catch(InterruptedException e3){
    			e3.printStackTrace();
    		}
    		try{
    			mContext.registerReceiver(sBluezStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
    		}catch(IllegalStateException e3){
    			e3.printStackTrace();
    			BluetoothLog.e(TAG,"IllegalStateException--1-5-");
    			hdthread.quit();
    			mSendingLock.unlock();
    			return -2;
    		}catch(Exception e3){
    			e3.printStackTrace();
    			BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--15--");
    			hdthread.quit();
    			mSendingLock.unlock();
    			return -2;
    		}
    		sOpenBluetoothSuccess = false;
    		if(!mBtAdapter.enable()){
    			BluetoothLog.e(TAG,"Bluetooth is opening failed !");
    			try{
    				mContext.unregisterReceiver(sBluezStateReceiver);
    			}catch(IllegalArgumentException e4){
    				BluetoothLog.w(TAG,"IllegalArgumentException");
    			}catch(Exception e4){
    				BluetoothLog.w(TAG,"--unknown Exception catched--41--");
    			}
    			hdthread.quit();
    			mSendingLock.unlock();
    			return -2;
    		}
    		// wait for the adapter state receiver to report the result
    		sOpenBluetoothCondition.block(10000);
    		sOpenBluetoothCondition.close();
    		try{
    			mContext.unregisterReceiver(sBluezStateReceiver);
    		}catch(IllegalArgumentException e3){
    			BluetoothLog.w(TAG,"IllegalArgumentException");
    		}catch(Exception e3){
    			BluetoothLog.w(TAG,"--unknown Exception catched--42--");
    		}
    		hdthread.quit();
    		if(!sOpenBluetoothSuccess){
    			mSendingLock.unlock();
    			return -2;
    		}
    	}
    	
    	if(mBtAdapter.isDiscovering()){
    		BluetoothLog.e(TAG,"is discovering, cancelDisCovery");
    		mBtAdapter.cancelDiscovery();
    	}
    	
    	// Carries the pairing receiver for the whole open.
    	broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
    	broadcastThread.start();
    	broadcastHandler = new Handler(broadcastThread.getLooper());
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    	filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    	filter.setPriority(Integer.MAX_VALUE);
    	try{
    		mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
    	}catch(IllegalStateException e2){
    		e2.printStackTrace();
    		BluetoothLog.e(TAG,"IllegalStateException--2-5-");
    		broadcastThread.quit();
    		mSendingLock.unlock();
    		return -2;
    	}catch(Exception e2){
    		e2.printStackTrace();
    		BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--16--");
    		broadcastThread.quit();
    		mSendingLock.unlock();
    		return -2;
    	}
    	
    	userCloseDevice = false;
    	BluetoothLog.w(TAG,"opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
    	// The disconnect receiver is registered only if no earlier open left it registered.
    	if(!ConnectStateReceiverRegistered){
    		try{
    			mContext.unregisterReceiver(bluetoothConnectStateRequest);
    			ConnectStateReceiverRegistered = false;
    		}catch(IllegalArgumentException e2){
    			BluetoothLog.w(TAG,"Receiver not registered--8--");
    		}catch(Exception e2){
    			BluetoothLog.w(TAG,"--unknown Exception catched--43--");
    		}
    		broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
    		broadcastThreadConnect.start();
    		broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
    		IntentFilter filterConnect = new IntentFilter();
    		filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
    		filterConnect.setPriority(Integer.MAX_VALUE);
    		try{
    			mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
    		}catch(IllegalStateException e2){
    			e2.printStackTrace();
    			BluetoothLog.e(TAG,"IllegalStateException--3-5-");
    			broadcastThread.quit();
    			try{
    				mContext.unregisterReceiver(bluetoothPairingRequest);
    			}catch(IllegalArgumentException e1){
    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
    			}catch(Exception e11){
    				BluetoothLog.w(TAG,"--unknown Exception catched--44--");
    			}
    			broadcastThreadConnect.quit();
    			mSendingLock.unlock();
    			return -2;
    		}catch(Exception e2){
    			e2.printStackTrace();
    			BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--17--");
    			broadcastThread.quit();
    			try{
    				mContext.unregisterReceiver(bluetoothPairingRequest);
    			}catch(IllegalArgumentException e1){
    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
    			}catch(Exception e11){
    				BluetoothLog.w(TAG,"--unknown Exception catched--44--");
    			}
    			broadcastThreadConnect.quit();
    			mSendingLock.unlock();
    			return -2;
    		}
    		ConnectStateReceiverRegistered = true;
    	}
    	
    	mSetupConnectionSuccess = false;
    	// Constructed first because its constructor loads needPair.
    	mSetupConnectionThread = new SetupConnectionThread(btDev);
    	BluetoothLog.w(TAG,"opendevice()--cancelDiscovery");
    	mBtAdapter.cancelDiscovery();
    	BluetoothLog.w(TAG,"phone model="+Build.MODEL);
    	
    	// needPair 0 skips bonding.
    	if(needPair == 0){
    		BluetoothLog.w(TAG,"par file indicate this phone can not pair here.");
    		mSetupConnectionThread.setDaemon(true);
    		mSetupConnectionThread.start();
    		setDeviceState(STATE_CONNECTING);
    	}else if(btDev.getBondState() == BluetoothDevice.BOND_NONE){
    		bondedLastTime = false;
            try {
				if(!ClsUtils.createBond(btDev.getClass(), btDev)){
					BluetoothLog.e(TAG,"ClsUtils.createBond fail.");	
					
			    	mSetupConnectionThread.setDaemon(true);
			    	mSetupConnectionThread.start();
			    	setDeviceState(STATE_CONNECTING);

				}else{
					BluetoothLog.w(TAG,"opendevice()--wait pair");	
					// ret is true only if the receiver woke the wait within 40 s.
					boolean ret = mSetupBondCondition.block(40000);
					
					mSetupBondCondition.close();
			    	mSetupBondCondition = null;

			    	if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
			    		mSetupConnectionThread.setDaemon(true);
				    	mSetupConnectionThread.start();
				    	setDeviceState(STATE_CONNECTING);

			    	}else{
			    		BluetoothLog.d(TAG,"pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
			    		// Prompt seen, or woken early with retries left: pairing failed.
			    		if(pairing || (ret && creabBondCount < 6)){
			    			
			    			broadcastThread.quit();
			    			try{
			    				mContext.unregisterReceiver(bluetoothPairingRequest);
			    			}catch(IllegalArgumentException e2){
			    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
			    			}catch(Exception e2){
			    				BluetoothLog.w(TAG,"--unknown Exception catched--45--");
			    			}
			    			
			    			if(broadcastThreadConnect != null) {
			    				broadcastThreadConnect.quit();
			    				broadcastThreadConnect = null;
			    			}else{
			    				BluetoothLog.w(TAG, "broadcastThreadConnect=null");
			    			}
			    			try{
			    				mContext.unregisterReceiver(bluetoothConnectStateRequest);
			    				ConnectStateReceiverRegistered = false;
			    			}catch (IllegalArgumentException e2) {
			    				BluetoothLog.w(TAG, "Receiver not registered--133--");
			    			}catch(Exception e2){
			    				BluetoothLog.w(TAG,"--unknown Exception catched--46--");
			    			}
			    			
			    			setDeviceState(STATE_DISCONNECT);
			    	    	   
			    	    	   if(mSetupConnectionThread!=null){
			    	    		   mSetupConnectionThread.cancel();
			    	    		   SetupConnectionThread thread_temp = mSetupConnectionThread;								
			    	    		   try {
			    	    			   thread_temp.interrupt();
			    	    		   } catch (Exception e) {
			    	    			   BluetoothLog.w(TAG, "Exception-1-thread_temp.interrupt Exception:" + e);
			    	    		   }
			    	    		   mSetupConnectionThread = null;
			    	    	   }
			    	    	   try{
			    	    		   Thread.sleep(100);
			    	    	   }
			    	    	   catch(InterruptedException e2){
			    	    		   e2.printStackTrace();
			    	    	   }
			    	    	   BluetoothLog.e(TAG,"opendevice--pair timeout or pinCode wrong");	
			    	    	   
			    	    	   mSendingLock.unlock();
			    	    	   return -2;	    		
			    		}else{
			    			// Timeout without a prompt, or retries spent: connect anyway, saving
			    			// needPair 0 on success.
			    			needPair_adjust = 0;
				    		mSetupConnectionThread.setDaemon(true);
				    		mSetupConnectionThread.start();
				    		setDeviceState(STATE_CONNECTING);
			    		}
			    	}
			    }
				
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		BluetoothLog.e(TAG,"Exception e--ClsUtils.createBond fail.");	
	    		// After a createBond exception the connect still starts when the thread exists.
	    		if(mSetupConnectionThread!=null){
	        		mSetupConnectionThread.setDaemon(true);
	        		mSetupConnectionThread.start();
	        		setDeviceState(STATE_CONNECTING);
	    		}else{
	    			BluetoothLog.e(TAG,"mSetupConnectionThread=null--5--");	
	    			
	    			broadcastThread.quit();
	    			try{
	    				mContext.unregisterReceiver(bluetoothPairingRequest);
	    			}catch(IllegalArgumentException e1){
	    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
	    			}catch(Exception e1){
	    				BluetoothLog.w(TAG,"--unknown Exception catched--45--");
	    			}
	    			
	    			if(broadcastThreadConnect != null) {
	    				broadcastThreadConnect.quit();
	    				broadcastThreadConnect = null;
	    			}else{
	    				BluetoothLog.w(TAG, "broadcastThreadConnect=null");
	    			}
	    			try{
	    				mContext.unregisterReceiver(bluetoothConnectStateRequest);
	    				ConnectStateReceiverRegistered = false;
	    			}catch (IllegalArgumentException e1) {
	    				BluetoothLog.w(TAG, "Receiver not registered--133--");
	    			}catch(Exception e1){
	    				BluetoothLog.w(TAG,"--unknown Exception catched--46--");
	    			}
	    			
	    			setDeviceState(STATE_DISCONNECT);
	    	    	   
	    	    	   if(mSetupConnectionThread!=null){
	    	    		   mSetupConnectionThread.cancel();
	    	    		   SetupConnectionThread thread_temp = mSetupConnectionThread;								
	    	    		   try {
	    	    			   thread_temp.interrupt();
	    	    		   } catch (Exception e1) {
	    	    			   BluetoothLog.w(TAG, "Exception-1-thread_temp.interrupt Exception:" + e1);
	    	    		   }
	    	    		   mSetupConnectionThread = null;
	    	    	   }
	    			
	    	    	   try{
	    	    		   Thread.sleep(100);
	    	    	   }
	    	    	   catch(InterruptedException e1){
	    	    		   e1.printStackTrace();
	    	    	   }
	    			BluetoothLog.e(TAG,"opendevice--mSetupConnectionThread=null,return -2");	
	    			mSendingLock.unlock();
	    			return -2;
	    		}
	    	}

		}else{
			bondedLastTime = true;
			BluetoothLog.w(TAG,"bonded last time, connect directly");	
			
	    	mSetupConnectionThread.setDaemon(true);
	    	mSetupConnectionThread.start();
	    	setDeviceState(STATE_CONNECTING);
		}
		
    	long tmp_time1 = System.currentTimeMillis();	
		// Waits up to 60 s for the connect thread's report.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		// No-delay applies to one open only.
		TestMode_notDelay = false;
		
		broadcastThread.quit();
		try{
			mContext.unregisterReceiver(bluetoothPairingRequest);
		}catch(IllegalArgumentException e2){
			BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		}catch(Exception e2){
			BluetoothLog.w(TAG,"--unknown Exception catched--47--");
		}
				
		if(mSetupConnectionSuccess){
			// A break requested while connecting undoes the new link.
			if(isBreakOpenProcess){
				BluetoothLog.e(TAG,"connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}

			BluetoothLog.e(TAG,"creat CtrlThread");	
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			
			BluetoothLog.e(TAG,"creat UnpackDataThread");
			mCallbackThread = new CallbackThread();
			mCallbackThread.start();

			try{
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			
			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);
			
			BluetoothLog.e(TAG,"connecting bluetooth success");	
			
			mSendingLock.unlock();
			return 0;
		}
		
		// Failure path: only reached when the connect thread reported false or never reported.
		BluetoothLog.e(TAG,"mSetupConnectionSuccess="+mSetupConnectionSuccess);

		if(broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w(TAG, "broadcastThreadConnect=null");
		}
		try{
			mContext.unregisterReceiver(bluetoothConnectStateRequest);
			ConnectStateReceiverRegistered = false;
		}catch (IllegalArgumentException e3) {
			BluetoothLog.w(TAG, "Receiver not registered--133--");
		}catch(Exception e3){
			BluetoothLog.w(TAG,"--unknown Exception catched--48--");
		}
		
		// Tells a still-running connect thread to exit quietly.
		openFailedReturned = true;
		setDeviceState(STATE_DISCONNECT);

    	// The cancel runs on a helper thread so this open waits at most 10 s for it.
    	if(mSetupConnectionThread!=null){
	    	new Thread(){
	    		@Override
	    	    public void run(){
	    			mSetupConnectionThread.cancel();
	        		mSetupThreadCancelCondition.open();
	    	    }
	    	}.start();
	    	
	    	mSetupThreadCancelCondition.block(10000);
	    	mSetupThreadCancelCondition.close();

		   SetupConnectionThread thread_temp = mSetupConnectionThread;								
		   try {
			   thread_temp.interrupt();
		   } catch (Exception e) {
			   BluetoothLog.w(TAG, "Exception-1-thread_temp.interrupt Exception:" + e);
		   }
		   mSetupConnectionThread = null;
    	}
    	try{
    		Thread.sleep(100);
    	}
    	catch(InterruptedException e3){
    		e3.printStackTrace();
    	}
    	BluetoothLog.e(TAG,"connecting bluetooth failed");	
    	mSendingLock.unlock();
    	// Over 59000 ms means the full wait ran out.
    	if(diffTime > 59000) {
    		return -3;
    	}else {
    		return -2;
    	}
    }


	@Override
	public int exchangeData(List<Byte> data, long timeout,
			CommunicationCallBack cb) {
		// Sends data and returns once the bytes are written; the reply comes later through
		// cb.onReceive, or through onTimeout in master-slave mode after timeout ms. Returns -2
		// when not open, -3 during a download, -1 if a send is in progress, and otherwise 0, even
		// if the write failed, since a failed write is reported as a disconnect.
		mSendingLock.lock();
		Log.e("BluetoothCommManager_raw", "exchange timeout:" + timeout);
		if (!mOpenState) {
			Log.e("BluetoothCommManager_raw", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}

		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager_raw",
					"exchangeData\uff1a is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}

		if (mSendingState) {
			Log.e("BluetoothCommManager_raw", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();

			return -1;
		}
		// Marks an exchange as pending so CtrlThread may report one timeout or error for it.
		isExchanging = true;
		// Replaces the callback used for all later events on this link, including disconnects.
		mCallback = cb;
		Log.d("BluetoothCommManager_raw", "Enter Sending!");

		mSendingState = true;

		// Example: timeout 3000 schedules WaitDataTimeoutTask 3 s from now; a reply handled by
		// CtrlThread before then cancels it.
		mDataTimeout = timeout;
		if (needWaitDataTimeout) {
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(),
					mDataTimeout);
		}
		exchangeData(data);
		// onSendOK runs on the caller's thread while mSendingLock is still held.
		if (mCallback != null) {
			mCallback.onSendOK();
		}

		// ExchangeThread takes mSendingLock before posting received data, so a reply arriving
		// during this call is handled only after the state has been set to RECVING here.
		setDeviceState(STATE_RECVING);
		mSendingState = false;

		Log.d("BluetoothCommManager_raw", "mSendingLock.unlock()");
		mSendingLock.unlock();
		return 0;
	}


	@Override
	public int exchangeData(List<Byte> data, long timeout) {
		// Same as the callback version but keeps the current mCallback.
		mSendingLock.lock();
		Log.e("BluetoothCommManager_raw", "exchange timeout:" + timeout);
		if (!mOpenState) {
			Log.e("BluetoothCommManager_raw", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}

		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager_raw",
					"exchangeData\uff1a is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}

		if (mSendingState) {
			Log.e("BluetoothCommManager_raw", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();

			return -1;
		}
		isExchanging = true;
		Log.d("BluetoothCommManager_raw", "Enter Sending!");

		mSendingState = true;

		mDataTimeout = timeout;
		if (needWaitDataTimeout) {
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(),
					mDataTimeout);
		}
		exchangeData(data);
		if (mCallback != null) {
			mCallback.onSendOK();
		}

		setDeviceState(STATE_RECVING);
		mSendingState = false;

		Log.d("BluetoothCommManager_raw", "mSendingLock.unlock()");
		mSendingLock.unlock();
		return 0;
	}


	/**
	 * Copies the list into a byte array and writes it on the caller's thread through
	 * ExchangeThread.write. If no exchange thread exists the NullPointerException is caught,
	 * mSendFrameBlockConditione is opened 200 ms later on a helper thread, and 0 is still
	 * returned.
	 */
	private int exchangeData(List<Byte> data) {
		try {
			byte[] byteArray_data = new byte[data.size()];
			for (int i = 0; i < data.size(); i++) {
				byteArray_data[i] = data.get(i).byteValue();
			}
			mExchangeThread.write(byteArray_data);
			return 0;
		} catch (java.lang.NullPointerException e) {
			BluetoothLog.e("BluetoothCommManager_raw",
					"exchangeData(CommData commdata)--NullPointerException");
			// 稍后释放发送阻塞
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSendFrameBlockConditione.open();
				}
			}.start();
			return 0;
		}
	}


	@Override
	public int cancelExchange() {

		// Always reports error 13 to mCallback on a new thread and returns -5; the pending
		// exchange and its timer continue.
		mSendingLock.lock();
		new Thread() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onError(13, "Cancel failed.");
				}
			}
		}.start();
		mSendingLock.unlock();
		return -5;
	}


	@Override
	public synchronized void closeDevice() {
		// Tears down an open link: ends any download, stops the reply timer, quits both handler
		// threads, cancels the worker threads, waits for the ACL disconnect broadcast, unregisters
		// the disconnect receiver and resets state. Returns at once if nothing is open.
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager_raw", "closeDevice--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager_raw", "closing device");
		// closeDevice true lets the disconnect receiver open mCloseDeviceCondition;
		// userCloseDevice true ends ExchangeThread's loop and keeps it from reporting the closure
		// as a disconnect.
		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (downloadFlag && landi_download != null) {
			landi_download.downloadEnd();
		}

		mSendFrameBlockConditione.open();
		// 关闭等待数据超时定时器
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		// Quitting the looper ends CallbackThread and drops any deliveries still queued.
		if (mCallbackHandler != null) {
			mCallbackHandler.removeMessages(0);
			mCallbackHandler.getLooper().quit();
			mCallbackHandler = null;
			mCallbackThread = null;
		}

		// When this runs on CtrlThread itself during disconnect handling, the quit ends that
		// thread after the current message.
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		if (mSetupConnectionThread != null) {

			{
				mSetupConnectionThread.cancel();

				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager_raw",
							"Exception-1-thread_temp.interrupt Exception:"
									+ e);
				}
				mSetupConnectionThread = null;
			}

		}

		// cancel closes the socket, first waiting up to 1 s for msocketLock unless a read is in
		// progress.
		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "close--wait ACL disconnect broadcast");
		// 等待ACL的disconnect广播：正常等待3s，不等待广播时只等500ms
		if (!bNoWaitAclDisconnectBroadcast) {
			// Example: a broadcast 400 ms after the socket closes ends this wait; with the default
			// flag the total is then under 2000 ms, so one more second is slept below.
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Re-arms the condition for the next close.
		mCloseDeviceCondition.close();

		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager_raw", "closeResource()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {

				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--55--");
			}
		}
		needSetpin = false;
		// Clears mOpenState, so a new open can start once this method releases the lock.
		resetOpenVar();
		commMode = -1;
		isExchanging = false;
		isreconnectOpen = false;
		btDeviceCmp = null;
		downloadFlag = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--7");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "tempTime2=" + tempTime2 + ",tempTime1="
				+ tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 关闭过程过快时再额外休眠1s
		if (!bNoWaitAclDisconnectBroadcast && (tempTime2 - tempTime1) < 2000)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The no-wait flag covers a single close.
		bNoWaitAclDisconnectBroadcast = false;
		// The next open creates a fresh lock.
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager_raw", "closing device end");
	}

	/**
	 * needShutDown has no effect; this is closeDevice().
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		closeDevice();
	}

	/**
	 * Called when a reply or error ends an exchange: restores the 5000 ms default timeout and
	 * returns to STATE_CONNECTED.
	 */
	private void resetSendVar() {
		mDataTimeout = 5000;

		setDeviceState(STATE_CONNECTED);

		mSendingState = false;
	}


	/**
	 * Returns to the closed state: disconnected, not sending, not open, default timeout.
	 */
	private void resetOpenVar() {
		mDataTimeout = 5000;
		setDeviceState(STATE_DISCONNECT);
		mSendingState = false;
		mOpenState = false;
	}


	/**
	 * 关闭资源
	 */
	@Override
	public synchronized void closeResource() {
		// Same teardown as closeDevice. CtrlThread calls it on a disconnect, calibration calls it
		// before and after each try, and downLoad calls it when the transfer ends; it returns at
		// once when nothing is open.
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager_raw", "closeResource--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager_raw", "closing Resource");
		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (downloadFlag && landi_download != null) {
			landi_download.downloadEnd();
		}

		mSendFrameBlockConditione.open();
		// 关闭等待数据超时定时器
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mCallbackHandler != null) {
			mCallbackHandler.removeMessages(0);
			mCallbackHandler.getLooper().quit();
			mCallbackHandler = null;
			mCallbackThread = null;
		}

		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		if (mSetupConnectionThread != null) {

			{
				mSetupConnectionThread.cancel();

				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager_raw",
							"Exception-1-thread_temp.interrupt Exception:"
									+ e);
				}
				mSetupConnectionThread = null;
			}

		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "close--wait ACL disconnect broadcast");
		// 等待ACL的disconnect广播：正常等待3s，不等待广播时只等500ms
		if (!bNoWaitAclDisconnectBroadcast) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager_raw", "closeResource()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {

				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--57--");
			}
		}
		resetOpenVar();
		needSetpin = false;
		commMode = -1;
		isExchanging = false;
		isreconnectOpen = false;
		btDeviceCmp = null;
		downloadFlag = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "tempTime2=" + tempTime2 + ",tempTime1="
				+ tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 关闭过程过快时再额外休眠1s
		if (!bNoWaitAclDisconnectBroadcast && (tempTime2 - tempTime1) < 2000)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager_raw", "closing Resource end");
	}


	/*-----private class定义-----*/
	// 与等待数据超时有关的定时器的处理方法
	private class WaitDataTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread and takes mSendingLock, so the timeout is posted only while
			// no send or data handling holds the lock, then posts arg1 14 to CtrlThread.
			synchronized (reconnectObjectLock) {
				mSendingLock.lock();
				if (mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 14;// 接收超时事件
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
				mSendingLock.unlock();
			}
		}
}


	private void closeResourceInner() {
		BluetoothLog.w("BluetoothCommManager_raw", "closeResourceInner");
		// Teardown used by the opens when the connect succeeded but breakOpenProcess was
		// requested. The caller already holds mSendingLock, so this takes no lock, and it always
		// waits up to 3 s for the ACL broadcast regardless of the no-wait flag.
		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		mSendFrameBlockConditione.open();
		// 关闭等待数据超时定时器
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mCallbackHandler != null) {
			mCallbackHandler.removeMessages(0);
			mCallbackHandler.getLooper().quit();
			mCallbackHandler = null;
			mCallbackThread = null;
		}

		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw",
						"Exception-1-thread_temp.interrupt Exception:"
								+ e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "close--wait ACL disconnect broadcast");
		// 最多等待3s的ACL disconnect广播
		mCloseDeviceCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager_raw", "closeResource()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--58--");
			}
		}
		resetOpenVar();
		needSetpin = false;
		commMode = -1;
		isExchanging = false;
		isreconnectOpen = false;
		btDeviceCmp = null;
		downloadFlag = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "tempTime2=" + tempTime2 + ",tempTime1="
				+ tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 关闭过程过快时再额外休眠1s
		if ((tempTime2 - tempTime1) < 2000) {
			try {

				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		msocketLock = null;
		BluetoothLog.w("BluetoothCommManager_raw", "closeResourceInner done");
	}
 // 休眠时间

    /**
     * 保存蓝牙CommParameter信息到本地文件系统
     *
     * @return 成功保存返回true，否则返回false
     */
    private boolean saveBluetoothCommParameterToFileSystem(Context ctx,
                                                           BluetoothCommParam bcp) {
        // Saves the parameters that just produced a connection to
        // filesDir/btCommParam/btCommParams.xml, where the next SetupConnectionThread constructor
        // loads them. Returns false when the file cannot be created or CommParameter.save fails.
        CommParameter commP = new CommParameter(bcp);

        BluetoothLog
                .w("BluetoothCommManager_raw",
                        "save par to filesystem,BluetoothCommParam.rfCommMethod="
                                + bcp.XCP_getRfCommMethod()
                                + ",BluetoothCommParam.sleepTime="
                                + bcp.XCP_getSleepTime()
                                + ",BluetoothCommParam.needPair="
                                + bcp.XCP_getNeedPair());

        File extDir = ctx.getFilesDir();
        File btComParDir = new File(extDir.getPath() + File.separator
                + "btCommParam");
        File btComParFile = new File(extDir.getPath() + File.separator
                + "btCommParam" + File.separator + "btCommParams.xml");

        // The file is created here only together with a new directory; if the directory already
        // exists, save writes to the path directly.
        if (!btComParDir.exists()) {
            btComParDir.mkdirs();
            try {
                btComParFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog
                        .w("BluetoothCommManager_raw",
                                "save--btComParFile.createNewFile() failure!---IOException");
                return false;
            }
        }

        BluetoothLog.w("BluetoothCommManager_raw", "save path = "
                + btComParFile.getAbsolutePath());
        if (commP.save(btComParFile.getAbsolutePath())) {
            BluetoothLog
                    .w("BluetoothCommManager_raw", "save path success!");
            return true;
        } else {
            BluetoothLog.w("BluetoothCommManager_raw", "save path failure!");
            return false;
        }

    }


    /**
     * 从本地文件系统中取出蓝牙CommParameter
     */
    private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(
            Context ctx) {
        // Reads back the file written by the save method; returns null when it is missing or
        // cannot be loaded, which makes the caller use the built-in resource table.
        CommParameter cp = new CommParameter();
        File extDir = ctx.getFilesDir();
        File btComParDir = new File(extDir.getPath() + File.separator
                + "btCommParam");
        File btComParFile = new File(extDir.getPath() + File.separator
                + "btCommParam" + File.separator + "btCommParams.xml");
        if (btComParFile.exists()) {
            BluetoothLog.w("BluetoothCommManager_raw", "Load path = "
                    + btComParFile.getAbsolutePath());
            if (cp.load(btComParFile.getAbsolutePath())) {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load path success!");
            } else {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load--load path failure!");
                return null;
            }
        } else {
            BluetoothLog.w("BluetoothCommManager_raw", "load-- "
                    + btComParFile.toString() + ",not exist ");
            return null;
        }

        BluetoothLog.w("BluetoothCommManager_raw", "load--commparams = "
                + cp.getBluetoothCommParam().toString());

        return cp.getBluetoothCommParam();
    }


    /**
     * One connect sequence per open. The constructor picks the parameters and builds the first
     * socket; run() tries it with the configured delay, then in unrestricted opens falls back to
     * methods 1, 3 and 2 in turn, each after a 1 s pause plus a 3 s delay. The first success saves
     * the winning parameters, starts ExchangeThread and reports true; a final failure reports
     * false.
     */
    private class SetupConnectionThread extends Thread {
   // 连接线程
        private final BluetoothDevice btdevice;

        private BluetoothSocket mmSocket;



        /**
         * Each flag becomes 1 once a socket of that method has been created, so the fallback
         * stages skip methods already tried; after a success they also tell which method to record
         * in TestMode_RfCommMethodNum.
         */
        private int RfCommMethodFlag1 ;


        private int RfCommMethodFlag2 ;


        private int RfCommMethodFlag3 ;


        /**
         * Runs on the opening thread, before the open reads needPair, so the parameter choice here
         * also decides whether the open bonds.
         */
        @SuppressLint("NewApi")
        public SetupConnectionThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            btdevice = device;
            RfCommMethodFlag1 = 0;
            RfCommMethodFlag2 = 0;
            RfCommMethodFlag3 = 0;

            // 根据rfCommMethod选择建立socket的方式：
            // 1：反射调用createInsecureRfcommSocketToServiceRecord(UUID)
            // 2：反射调用createInsecureRfcommSocket，端口6
            // 3及其他：createRfcommSocketToServiceRecord(UUID)
            BluetoothCommParam bcp = loadBluetoothCommParameterFromFileSystem(mContext);
            // Saved parameters take precedence over the resource table; test mode below overrides
            // both.
            if (bcp == null) {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load par from FileSystem failed, load it from base table");
                rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();
                sleepTime = mBluetoothCommParameter.XCP_getSleepTime();
                needPair = mBluetoothCommParameter.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager_raw", "phone model="
                        + Build.MODEL + ",RfCommMethod=" + rfCommMethod
                        + ",sleepTime=" + sleepTime + ",needPair=" + needPair);
            } else {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load par from FileSystem successful");
                rfCommMethod = bcp.XCP_getRfCommMethod();
                sleepTime = bcp.XCP_getSleepTime();
                needPair = bcp.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager_raw", "phone model="
                        + Build.MODEL + ",RfCommMethod=" + rfCommMethod
                        + ",sleepTime=" + sleepTime + ",needPair=" + needPair);
            }

            // 测试模式，以用户参数为准
            if (isTestMode) {
                // One-shot test values replace the loaded ones.
                BluetoothLog.w("BluetoothCommManager_raw",
                        "isTestMode-user parameter:needPair=" + TestMode_needPair
                                + ",rfCommMethod=" + TestMode_RfCommMethodNum
                                + ",sleepTime=" + TestMode_SleepTime);
                needPair = TestMode_needPair;
                rfCommMethod = TestMode_RfCommMethodNum;
                sleepTime = TestMode_SleepTime;
            } else {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "is not in TestMode");
            }
            // 测试模式只生效一次
            isTestMode = false;
            // 把当前使用的参数记入测试模式变量
            TestMode_needPair = needPair;
            // Copies the chosen values into the static test fields, so the getters report the
            // parameters of this attempt.
            TestMode_SleepTime = sleepTime;
            TestMode_RfCommMethodNum = rfCommMethod;

            BluetoothLog.w("BluetoothCommManager_raw",
                    "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // SDK_INT<10时，固定使用方式3
            if (Build.VERSION.SDK_INT < 10) {
                // Below API 10 method 3 is forced.
                BluetoothLog
                        .w("BluetoothCommManager_raw",
                                "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
                rfCommMethod = 3;
            }

            try {
                // Method 1 goes through a ClsUtils helper, whose failures arrive as the reflection
                // exceptions caught below.
                if (rfCommMethod == 1) {
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod=1,phone model=" + Build.MODEL);
                    RfCommMethodFlag1 = 1;
                    tmp = ClsUtils
                            .createInsecureRfcommSocketToServiceRecord(device
                                            .getClass(), device, SPP_UUID
                    );
                } else if (rfCommMethod == 2) {
                    // Method 2 always uses channel 6.
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod=2,phone model=" + Build.MODEL);
                    RfCommMethodFlag2 = 1;
                    tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(),
                            device, 6);
                } else if (rfCommMethod == 3) {
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod=3,phone model=" + Build.MODEL);
                    RfCommMethodFlag3 = 1;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else { // 异常情况，用默认
                    // Unknown method numbers are rewritten to 3, so the saved value on success is
                    // also 3.
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod is default,phone model=" + Build.MODEL);
                    RfCommMethodFlag3 = 1;
                    rfCommMethod = 3;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                // Any failure leaves tmp null, so mmSocket is null and run() goes straight to the
                // fallback stages.
                BluetoothLog.e("BluetoothCommManager_raw", "create() failed", e);
            }catch (IllegalArgumentException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "IllegalArgumentException-", e);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "NoSuchMethodException-", e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "IllegalAccessException-", e);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "InvocationTargetException-", e);
                e.printStackTrace();
            }
            mmSocket = tmp;
        }


        @Override
        @SuppressLint("NewApi")
        public void run() {

            BluetoothLog.w("BluetoothCommManager_raw", "BEGIN ConnectThread ");

            boolean bConnected = false;

            // breakOpenProcess before the thread got going: report failure immediately.
            if(isBreakOpenProcess){
                BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--1");
                if(mSetupConnectionThread!=null){
                    mSetupConnectionThread=null;
                }
                mSetupConnectionSuccess = false;
                mSetupConnectionCondition.open();
                return;
            }

            // A null socket skips the first attempt; the fallback stages may still connect.
            if(mmSocket != null){
                if(sleepTime ==1000){//0,使用参数文件，node=sleepTime值为1000
                    try{
                        BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");

                        // Delay before connecting: none with no-delay; with needPair 1, 1 s if the
                        // device was bonded before this open and 3 s if not; 1 s with needPair 0.
                        // Example: needPair 1 and a bond just created give 3000 ms.
                        if(TestMode_notDelay){
                            BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--1");//不Delay
                        }else {

                            if(needPair==1){//参数文件里needPair=1
                                if(bondedLastTime){//上次连接是配过对的，则Sleep 1000ms后连接；若没配对，则Sleep 3000ms后再连接
                                    BluetoothLog.w("BluetoothCommManager_raw", "par file indicate need pair,bonded Last Time,so sleep 1s");
                                    Thread.sleep(1000);
                                }else{
                                    BluetoothLog.w("BluetoothCommManager_raw", "par file indicate need pair,not bonded Last Time,so sleep 3s");

                                    Thread.sleep(3000);
                                }
                            }else{//参数文件里needPair=0，则Sleep 1000ms后，再连接
                                BluetoothLog.w("BluetoothCommManager_raw", "par file indicate need not pair,so sleep 1s");
                                Thread.sleep(1000);
                            }
                        }

                        BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()");

                        // Blocking connect; cancel() from another thread closes mmSocket, which
                        // makes this throw IOException.
                        mmSocket.connect();
                        bConnected = true;

                        // Records which method produced this connection.
                        if (RfCommMethodFlag1==1) {
                            TestMode_RfCommMethodNum = 1;
                        } else if (RfCommMethodFlag2==1) {
                            TestMode_RfCommMethodNum = 2;
                        } else if (RfCommMethodFlag3==1) {
                            TestMode_RfCommMethodNum = 3;
                        }
                        sleepTime = 1000;

                        // When the open connected without finishing a bond, needPair 0 is saved so
                        // later opens skip bonding.
                        if(needPair_adjust==0){

                            needPair = needPair_adjust;
                        }

                        // The saved file makes these values the starting point of later opens.
                        BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                        if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                            BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                        }

                    }catch (IOException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--IOException--message="+e.getMessage());
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                        }
                        bConnected = false;

                        // A "Host is down" message ends all further attempts at once, including
                        // the fallback stages.
                        if(e.getMessage().contains("Host is down")){
                            mSetupConnectionThread=null;
                            mSetupConnectionSuccess=false;
                            mSetupConnectionCondition.open();
                            return;
                        }
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                        }
                        bConnected = false;
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--NullPointerException");
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                        }
                        bConnected = false;
                    }


                    // The open already gave up and returned; exit without signalling.
                    if (openFailedReturned) {
                        BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--1");
                        mOpenFailedBlockCounts++;
                        return;
                    }

                    if(!bConnected) {
                        // With no-delay set, the same-method retry is skipped and control goes
                        // straight to the fallback stages.
                        if(TestMode_notDelay){
                            BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no try delay 3s--1");//不delay
                        }else {//0，试过1s,失败后，sleeptime=1s，再试一次
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // No retry when breakOpenProcess was called, calibration is running,
                            // this is a parameter-driven open, or a pairing prompt was seen.
                            if (isBreakOpenProcess || isCalibrating || isOpenWithPara || pairing) {
                                BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--2");
                                BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);

                                if(mSetupConnectionThread!=null){
                                    mSetupConnectionThread=null;
                                }
                                mSetupConnectionSuccess = false;
                                mSetupConnectionCondition.open();
                                return;
                            }

                            try {
                                BluetoothSocket tmp = null;
                                // Second try with the same method on a fresh socket, 3 s later; an
                                // unknown method value uses method 1 here.
                                if(rfCommMethod==1){
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod=1");

                                    RfCommMethodFlag1 =1;
                                    tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);
                                }else if(rfCommMethod==2){
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod=2");

                                    RfCommMethodFlag2 =1;
                                    tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice,6);
                                }else if(rfCommMethod==3){
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod=3");

                                    RfCommMethodFlag3 =1;
                                    tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
                                }else{
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod is default");

                                    RfCommMethodFlag1 =1;
                                    tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);
                                }

                                mmSocket = tmp;

                                if(mmSocket == null){
                                    BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--1--");
                                }else{
                                    // The 3 s pause is taken only if a socket was created.
                                    Thread.sleep(3000);//0,试过1s,失败后，sleep 3s，再试一次
                                    BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");

                                    mmSocket.connect();
                                    bConnected = true;

                                    if (RfCommMethodFlag1==1) {
                                        TestMode_RfCommMethodNum = 1;
                                    } else if (RfCommMethodFlag2==1) {
                                        TestMode_RfCommMethodNum = 2;
                                    } else if (RfCommMethodFlag3==1) {
                                        TestMode_RfCommMethodNum = 3;
                                    }
                                    // A connect on the 3 s retry saves sleepTime 3000 so later
                                    // opens start with the longer delay.
                                    sleepTime = 3000;

                                    if(needPair_adjust==0){

                                        needPair = needPair_adjust;
                                    }

                                    BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                    if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                        BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                    }
                                }

                            } catch (IOException e) {
                                BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--IOException--message="+e.getMessage());
                                if (mSetupConnectionThread != null) {
                                    mSetupConnectionThread.cancel();
                                }
                                bConnected = false;

                                // "Host is down" ends all further attempts.
                                if(e.getMessage().contains("Host is down")){
                                    mSetupConnectionThread=null;
                                    mSetupConnectionSuccess=false;
                                    mSetupConnectionCondition.open();
                                    return;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                                if (mSetupConnectionThread != null) {
                                    mSetupConnectionThread.cancel();
                                }
                                bConnected = false;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                bConnected = false;

                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                                bConnected = false;
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                bConnected = false;
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();

                                bConnected = false;
                            }catch (NullPointerException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager_raw", "connect failed--2--NullPointerException");
                                if (mSetupConnectionThread != null) {
                                    mSetupConnectionThread.cancel();
                                }
                                bConnected = false;
                            }
                        }
                    }
                }else{
                    // sleepTime other than 1000: one try after a 3 s delay, with no same-method
                    // retry before the fallback stages.
                    if(!bConnected) {
                        try {
                            if(TestMode_notDelay){
                                BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--2");//不delay
                            }else {//0,使用参数文件，node=sleepTime值为3000
                                Thread.sleep(3000);
                            }

                            BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");

                            mmSocket.connect();
                            bConnected = true;

                            if (RfCommMethodFlag1==1) {
                                TestMode_RfCommMethodNum = 1;
                            } else if (RfCommMethodFlag2==1) {
                                TestMode_RfCommMethodNum = 2;
                            } else if (RfCommMethodFlag3==1) {
                                TestMode_RfCommMethodNum = 3;
                            }
                            // The successful delay is saved as 3000.
                            sleepTime = 3000;

                            if(needPair_adjust==0){

                                needPair = needPair_adjust;
                            }

                            BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                            if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            // "Host is down" ends all further attempts.
                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--3--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }
                    }
                }
            }else{
                BluetoothLog.w("BluetoothCommManager_raw", "mmSocket=null--0--");
            }

            // Checkpoint: if the open has already returned failure, stop here.
            if (openFailedReturned) {
                BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--2");
                mOpenFailedBlockCounts++;
                return;
            }

            BluetoothLog.w("BluetoothCommManager_raw", "phone model="+android.os.Build.MODEL);

            // Fallback stage 1: retry with method 1 unless it was already tried. It is skipped
            // when a reconnect open is in progress and below API 10.
            if (!bConnected && !isreconnectOpen && (Build.VERSION.SDK_INT >= 10)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // The same stop conditions as the same-method retry, plus one hard-coded phone
                // model when no-delay is set.
                if (isBreakOpenProcess || isCalibrating || isOpenWithPara  || pairing ||(android.os.Build.MODEL.equals("MX4")&&TestMode_notDelay)) {

                    BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--4");
                    BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);


                    if(mSetupConnectionThread!=null){
                        mSetupConnectionThread=null;
                    }
                    mSetupConnectionSuccess = false;
                    mSetupConnectionCondition.open();
                    return;
                }

                BluetoothSocket tmp = null;
                if (RfCommMethodFlag1==0) {
                    BluetoothLog.w("BluetoothCommManager_raw", "try connect--RfCommMethod=1--sleep 3s ");

                    try {

                        tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);

                        mmSocket = tmp;

                        // Marked as tried even if the connect below fails.
                        RfCommMethodFlag1 = 1;

                        try {
                            if(mmSocket == null){
                                BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--2--");

                            }else{

                                if(TestMode_notDelay){
                                    BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--3");//不delay
                                }else {
                                    Thread.sleep(3000);
                                }

                                BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()---1 ");

                                mmSocket.connect();
                                bConnected = true;

                                if (RfCommMethodFlag1==1) {
                                    TestMode_RfCommMethodNum = 1;
                                }

                                // Saves method 1, with sleepTime 3000 only if the resource table
                                // says 3000 and 1000 otherwise.
                                rfCommMethod = 1;
                                if(mBluetoothCommParameter.XCP_getSleepTime()==3000){
                                    BluetoothLog.w("BluetoothCommManager_raw", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");

                                    sleepTime = 3000;
                                }else{
                                    sleepTime = 1000;
                                }
                                if(needPair_adjust==0){
                                    needPair = needPair_adjust;
                                }


                                BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                }


                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--2--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            // "Host is down" ends all further attempts.
                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--2--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--4--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    } catch (NoSuchMethodException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "NoSuchMethodException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalAccessException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "IllegalAccessException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    } catch (InvocationTargetException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "InvocationTargetException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    }
                }
            }

            // Checkpoint: if the open has already returned failure, stop here.
            if (openFailedReturned) {
                BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--3");
                mOpenFailedBlockCounts++;
                return;
            }

            // Fallback stage 2: method 3 unless it was already tried; unlike stage 1 it runs at
            // any API level.
            if (!bConnected && !isreconnectOpen) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (isBreakOpenProcess || isCalibrating || isOpenWithPara || pairing ||(android.os.Build.MODEL.equals("MX4")&&TestMode_notDelay) ) {
                    BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
                    BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--5");

                    if(mSetupConnectionThread!=null){
                        mSetupConnectionThread=null;
                    }
                    mSetupConnectionSuccess = false;
                    mSetupConnectionCondition.open();
                    return;
                }

                BluetoothSocket tmp = null;
                if (RfCommMethodFlag3==0)
                {
                    BluetoothLog.w("BluetoothCommManager_raw", "try connect--RfCommMethod=3--sleep 3s ");

                    try {
                        BluetoothLog.w("BluetoothCommManager_raw", "RfCommMethod=3 ");
                        tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);

                        mmSocket = tmp;
                        // Marked as tried even if the connect below fails.
                        RfCommMethodFlag3 = 1;

                        try {
                            if(mmSocket == null){
                                BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--3--");
                            }else{
                                if(TestMode_notDelay){
                                    BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--4");//不delay

                                }else {
                                    Thread.sleep(3000);
                                }

                                BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()---3 ");

                                mmSocket.connect();
                                bConnected = true;

                                if (RfCommMethodFlag3==1) {
                                    TestMode_RfCommMethodNum = 3;
                                }



                                // Saves method 3, with sleepTime taken from the resource table as
                                // in stage 1.
                                rfCommMethod = 3;
                                if(mBluetoothCommParameter.XCP_getSleepTime()==3000){
                                    BluetoothLog.w("BluetoothCommManager_raw", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");

                                    sleepTime = 3000;
                                }else{
                                    sleepTime = 1000;
                                }

                                if(needPair_adjust==0){

                                    needPair = needPair_adjust;
                                }

                                BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                }


                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--4--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            // "Host is down" ends all further attempts.
                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--6--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    }
                }
            }


            // Checkpoint: if the open has already returned failure, stop here.
            if (openFailedReturned) {
                BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--4");
                mOpenFailedBlockCounts++;
                return;
            }
            // Fallback stage 3: method 2 on channel 6 unless it was already tried.
            if (!bConnected && !isreconnectOpen) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (isBreakOpenProcess || isCalibrating || isOpenWithPara || pairing ||(android.os.Build.MODEL.equals("MX4")&&TestMode_notDelay) ) {
                    BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--6");
                    BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);

                    if(mSetupConnectionThread!=null){
                        mSetupConnectionThread=null;
                    }
                    mSetupConnectionSuccess = false;
                    mSetupConnectionCondition.open();
                    return;
                }

                BluetoothSocket tmp = null;
                if (RfCommMethodFlag2==0) {
                    BluetoothLog.w("BluetoothCommManager_raw", "try connect--RfCommMethod=2--sleep 3s ");

                    try {
                        BluetoothLog.w("BluetoothCommManager_raw", "RfCommMethod=2 ");

                        tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);

                        mmSocket = tmp;

                        // Marked as tried even if the connect below fails.
                        RfCommMethodFlag2 =1;

                        try {
                            if(mmSocket == null){
                                BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--4--");

                            }else{
                                if(TestMode_notDelay){
                                    BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--5");//不delay
                                }else {
                                    Thread.sleep(3000);
                                }

                                BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()---2 ");

                                mmSocket.connect();
                                bConnected = true;

                                if (RfCommMethodFlag2==1) {
                                    TestMode_RfCommMethodNum = 2;
                                }

                                if(needPair_adjust==0){


                                    needPair = needPair_adjust;

                                }
                                    // Saves method 2, with sleepTime taken from the resource
                                    // table.
                                    rfCommMethod = 2;
                                    if(mBluetoothCommParameter.XCP_getSleepTime()==3000){
                                        BluetoothLog.w("BluetoothCommManager_raw", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");

                                        sleepTime = 3000;
                                    }else{
                                        sleepTime = 1000;
                                    }

                                    BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                    if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                        BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                    }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--3--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--3--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--7--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        bConnected = false;
                    }

                }

            }

            // Every attempt failed: report false to the waiting open.
            if (!bConnected) {
                BluetoothLog.e("BluetoothCommManager_raw", "connect failed");
                mSetupConnectionThread = null;
                mSetupConnectionSuccess = false;
                mSetupConnectionCondition.open();
                return;
            }

            BluetoothLog.w("BluetoothCommManager_raw", "connect ok");
            // Shared with downLoad, which hands this socket to the download object.
            mBluetoothSocket = mmSocket;

            // Cleared so the close paths do not cancel the connected socket through this finished
            // thread.
            mSetupConnectionThread = null;
            // An ExchangeThread from a previous link is cancelled before it is replaced.
            if (mExchangeThread != null) {
                mExchangeThread.cancel();
                mExchangeThread = null;
            }


            mExchangeThread = new ExchangeThread(mmSocket);
            mExchangeThread.start();

            // Lets ExchangeThread start before the open wakes.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Success is written before the condition opens, so the open reads true when it wakes.
            mSetupConnectionSuccess = true;
            mSetupConnectionCondition.open();
        }


		/**
		 * Closes the connecting socket from another thread so a blocked connect() returns. If a
		 * read is in progress it closes at once; otherwise it waits up to 1 s for msocketLock,
		 * closes whether or not the lock was obtained, and releases it only if held.
		 */
		public void cancel() {
			try {
				BluetoothLog.w("BluetoothCommManager_raw", "SetupConnectionThread--cancel()");

				if (readBlockFlag == true) {
					// readBlockFlag为true,表示阻塞,直接close
					BluetoothLog.w("BluetoothCommManager_raw", "SetupConnectionThread--cancel()--readBlockFlag=" + readBlockFlag);
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
				} else {
					// readBlockFlag为false,表示未阻塞,尝试获取socketObjectLock
					boolean retval = false;
					try {
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager_raw", "SetupConnectionThread--cancel()--get socketObjectLock");
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
					if (retval == true) {
						msocketLock.unlock();
					}
				}
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "unable to close socket,socket during connection failure",
						e
				);
			}
		}
}


    /**
     * True while calibrateCommParameter runs; SetupConnectionThread then skips its fallback
     * methods, so each try tests one parameter set.
     */
    private boolean isCalibrating = false;


	@Override
	public void stopCalibrate() {
		// Requests a stop; the calibration loop checks the flag before each parameter set, so the
		// try in progress finishes first.
		BluetoothLog.w("BluetoothCommManager_raw", "stopCalibrate()");
		isStopCalibrate = true;
	}


//calibrate
	private CalibrateParamCallback mCpCallback = null;

	private String mCpCallbackInfo = null;

	/**
	 * Sum of the indices tried so far; divided by mCpCallbackSum to give a percentage.
	 */
	private double mCpCallbackProgress = 0.0;
//已经完成的标定，百分比
	private double mCpCallbackSum = 0.0;

	private BluetoothCommParam mBluetoothCommParam = null;

	private boolean isStopCalibrate = false;


	///////////////exchange thread 2///////////////
	private class ExchangeThread extends Thread {

		/**
		 * Owns the connected socket's streams: run() polls for input and forwards each read to
		 * CtrlThread, or to the download handler during a download; write() sends on the caller's
		 * thread; cancel() closes the socket. The loop ends when userCloseDevice is set, the
		 * adapter turns off or the socket fails.
		 */
		private BluetoothSocket mmSocket;

		private final InputStream mmInStream;

		private final OutputStream mmOutStream;


		/**
		 * If the streams cannot be obtained they stay null, and the first use in run() throws a
		 * NullPointerException that ends the thread without a disconnect report.
		 */
		public ExchangeThread(BluetoothSocket socket) {
			BluetoothLog.w("BluetoothCommManager_raw", "create ExchangeThread");

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;

		}


		@Override
		public void run() {
			// 4096-byte buffer; one read returns at most that many bytes, so a longer message
			// arrives as several deliveries.
			byte[] buffer = new byte[1024 * 4];
			int bytes = 0;
			try {

				// Polls available() while holding msocketLock and releases it after each pass so
				// cancel() can take it between polls; the loop does not sleep when no data is
				// waiting.
				while (userCloseDevice == false) {
					msocketLock.lock();
					// Adapter turned off: report a disconnect (arg1 20) unless the user is
					// closing, then end the thread.
					if (mBluetoothAdapter.isEnabled() == false) {
						BluetoothLog.w("BluetoothCommManager_raw", "BluetoothAdapter is disabled");
						if (msocketLock != null) {
							try {
								msocketLock.unlock();
							} catch (IllegalMonitorStateException ex) {
								BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}
						if (userCloseDevice == false && mCtrlHandler != null) {
							Message updateMessage = mCtrlHandler.obtainMessage();
							updateMessage.arg1 = 20;
							updateMessage.obj = null;
							updateMessage.sendToTarget();
						}
						return;
					}
					if (mmSocket == null) {
						msocketLock.unlock();
						return;
					}
					if (mmInStream.available() != 0) {
						BluetoothLog.w("BluetoothCommManager_raw", "begin read");
						// Tells cancel() not to wait for msocketLock, which this thread holds
						// during the read.
						readBlockFlag = true;

						BluetoothLog.w("BluetoothCommManager_raw", "begin read------22222");

						bytes = 0;
						for (int i = 0; i < buffer.length; i++) {
							buffer[i] = 0;
						}
						bytes = mmInStream.read(buffer);
						readBlockFlag = false;
						// Only the bytes actually read are copied into a new array, so each
						// message owns its data.
						if (bytes > 0) {
							byte[] newbuffer = new byte[bytes];
							System.arraycopy(buffer, 0, newbuffer, 0, bytes);
							BluetoothLog.e("BluetoothCommManager_raw", "read thread readLen=" + bytes);
							if (downloadFlag) {
								// while downloading, received data goes to the download module
								if (landi_download != null && landi_download.mUnpackDataHandler != null) {
									// what 2, arg1 the byte count, obj the copy.
									landi_download.mUnpackDataHandler.obtainMessage(2, bytes, -1, newbuffer).sendToTarget();
								}
							} else {
								// mSendingLock orders this with exchangeData, so data arriving
								// during a send is posted after the state has become RECVING.
								mSendingLock.lock();
								if (mCtrlHandler != null) {
									// Unsolicited data in STATE_CONNECTED moves the state to
									// RECVING so CtrlThread delivers it; this is how data pushed
									// by the device reaches onReceive.
									if (getDeviceState() == STATE_CONNECTED) {
										setDeviceState(STATE_RECVING);
									}
									Message updateMessage = mCtrlHandler.obtainMessage();
									updateMessage.arg1 = 0;
									updateMessage.obj = newbuffer;
									updateMessage.sendToTarget();
								}

								mSendingLock.unlock();
							}

						}
					}
					msocketLock.unlock();
				}

				BluetoothLog.w("BluetoothCommManager_raw", "user close device, so exit ExchangeThread");
			} catch (IOException e) {
				// A read error, including the one caused by cancel() closing the socket, becomes a
				// disconnect report unless the user is closing.
				BluetoothLog.e("BluetoothCommManager_raw", "IOException in ExchangeThread run()");
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException ex) {
						BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
				if (userCloseDevice == false && mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "NullPointerException in ExchangeThread run()");
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException ex) {
						BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "unknown Exception in ExchangeThread run()");
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException ex) {
						BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}


		// send data to the remote device
		public void write(byte[] bytes) {
			// Runs on the caller's thread under mSendingLock; an IOException becomes a disconnect
			// message (arg1 20) for CtrlThread.
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "Exception during write", e);
				if (mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}
		}


		// shut down the connection
		public void cancel() {
			// Same close rule as SetupConnectionThread.cancel: close at once while a read is in
			// progress, otherwise wait up to 1 s for msocketLock and close either way.
			try {
				BluetoothLog.w("BluetoothCommManager_raw", "ExchangeThread--cancel()");

				if (readBlockFlag == true) {
					// readBlockFlag为true,表示阻塞,直接close
					BluetoothLog.w("BluetoothCommManager_raw", "ExchangeThread--cancel()--readBlockFlag=" + readBlockFlag);
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
				} else {
					// readBlockFlag为false,表示未阻塞,尝试获取socketObjectLock
					boolean retval = false;
					try {
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager_raw", "ExchangeThread--cancel()--get socketObjectLock");
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}

					if (retval == true) {
						msocketLock.unlock();
					}
				}
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "close() of connect socket failed", e);
			}
		}
}

	///////////////control thread///////////////
	private class CtrlThread extends Thread {

		/**
		 * Handles link events one at a time on its own looper: data (arg1 0), reply timeout (14),
		 * disconnect (20) and other result codes. Each message is handled after taking
		 * mSendingLock, which the branches release before or after notifying; user callbacks run
		 * on new threads.
		 */
		@Override
		public void run() {
			Looper.prepare();
			// Assigned to the static field so the reader, the timer task and the static disconnect
			// receiver can all reach this thread.
			mCtrlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.e("BluetoothCommManager_raw", "CtrlThread handleMessage result:" + msg.arg1);
					mSendingLock.lock();
					BluetoothLog.e("BluetoothCommManager_raw", "CtrlThread  lock 1");

					int result = 0;
					// Data is delivered only in STATE_RECVING; in every other state it is
					// discarded.
					if (msg.arg1 == 0) {
						byte[] recvCommData = (byte[]) msg.obj;
						if (recvCommData == null)
							BluetoothLog.e("BluetoothCommManager_raw", "recvCommData==null");
						BluetoothLog.e("BluetoothCommManager_raw", "Device state:" + getDeviceState());
						switch (getDeviceState()) {
							case STATE_DISCONNECT:
								mSendingLock.unlock();
								break;
							case STATE_CONNECTING:
								mSendingLock.unlock();
								break;
							case STATE_CONNECTED:
								mSendingLock.unlock();
								break;
							case STATE_SENDING:
								mSendingLock.unlock();
								break;
							case STATE_RECVING:
								if (recvCommData == null) {
									BluetoothLog.w("BluetoothCommManager_raw", "recvCommData==null in ctrl thread");
								}
								Log.d("BluetoothCommManager_raw", "SUCCESS STATE_RECVING");
								byte[] dataArr = new byte[recvCommData.length];
								for (int i = 0; i < recvCommData.length; i++) {
									dataArr[i] = recvCommData[i];
								}
								// A reply ends the exchange: the state returns to CONNECTED, and
								// ExchangeThread moves it back to RECVING for any further chunk.
								resetSendVar();
								// Cancelling the reply timer means a delivered reply is never
								// followed by a timeout.
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								
								if (mCallbackHandler != null) {
									// what 1 with the length in arg1, matching CallbackThread's
									// handler.
									mCallbackHandler.obtainMessage(1, recvCommData.length, -1, dataArr).sendToTarget();
								}
								mSendingLock.unlock();
								break;
							case STATE_CANCEL:
								mSendingLock.unlock();
								break;
							case STATE_CLOSING:
								mSendingLock.unlock();
								break;
							default:
								break;
						}
					} else if (msg.arg1 == 20) {
						// Disconnect: the lock is released first and closeResource takes it again.
						// During a download the download callback gets -11; otherwise mCallback
						// gets error 20.
						Log.e("BluetoothCommManager_raw", "ctrl thread--disconnect");
						mSendingLock.unlock();
						if (downloadFlag) {
							BluetoothLog.e("BluetoothCommManager_raw", "ctrl thread--disconnect,is download");
							new Thread() {
								public void run() {
									if (dlCallback_temp != null) {
										dlCallback_temp.onDownloadError(-11);
									}
								}
							}.start();
						} else {
							BluetoothLog.e("BluetoothCommManager_raw", "ctrl thread--disconnect,is not download");
							new Thread() {
								public void run() {
									if (mCallback != null) {
										mCallback.onError(20, "Bluetooth channel disconnected");
									}
								}
							}.start();
						}

						// release resources
						closeResource();
					} else {
						// Other codes become an L_ResultCode whose description is filled in from
						// the code.
						final L_ResultCode rs = new L_ResultCode(8, "Unknown Error, call closeResource and open device again.");
						rs.setCode(msg.arg1);
						rs.autoDespriction(msg.arg1);

						// Example: a code 14 timeout that arrives after a reply has reset the
						// state to CONNECTED is dropped.
						Log.w("BluetoothCommManager_raw", "DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
							case STATE_DISCONNECT:
								mSendingLock.unlock();
								break;
							case STATE_CONNECTING:
								mSendingLock.unlock();
								break;
							case STATE_CONNECTED:
								mSendingLock.unlock();
								break;
							case STATE_SENDING:
								// A timeout while in STATE_SENDING reports onTimeout only in
								// master-slave mode and only once per exchange.
								if (msg.arg1 == 14) {
									Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_SENDING");
									if ((commMode == MODE_MASTERSLAVE) && (isExchanging == true)) {
										isExchanging = false;
										new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onTimeout();
												}
											}
										}.start();
									}
								}
								mSendingLock.unlock();
								break;
							// In RECVING the exchange ends either way; code 14 gives onTimeout in
							// master-slave mode, and any other code gives onError with the code
							// and its description.
							case STATE_RECVING:
								resetSendVar();
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();

								if (msg.arg1 == 14) {
									Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_RECVING");
									Log.d("BluetoothCommManager_raw", "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + isExchanging);
									if ((commMode == MODE_MASTERSLAVE) && (isExchanging == true)) {
										isExchanging = false;
										new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onTimeout();
												}
											}
										}.start();
									}

								} else {
									if (isExchanging == true) {
										isExchanging = false;
									}
									new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(rs.getCode(), rs.getCodeDespriction());
											}
										}
									}.start();
								}
								break;
							case STATE_CANCEL:
								Log.e("BluetoothCommManager_raw", "cancel failed!");
								mSendingLock.unlock();
								break;
							case STATE_CLOSING:
								Log.e("BluetoothCommManager_raw", "shutdown failed!");
								mSendingLock.unlock();
								break;
							default:
								break;
						}
					}
				}
			};
			Looper.loop();
		}
}
 //标识当前是否在升级，防止重复升级
	
	@Override
	public boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb) {
		// Finds a working parameter set by trying index 0 (the defaults) and then 1 to 12 in turn:
		// each try closes any link, removes an existing bond, waits 3 s and calls tryOpenDevice.
		// The first success closes the link again and reports the parameters that connected. Runs
		// blocking on the caller's thread and returns true only on success.
		String TAG = "BluetoothCommManager_raw";
		BluetoothLog.w(TAG, "calibrateCommParameter begin!!");
		// Callbacks always run on a new thread, never on the caller's. Completion codes are 0
		// success, -1 null or invalid identifiers, -2 already calibrating, -3 every set failed
		// and -4 stopped.
		mCpCallback = cpcb;
		// A null or malformed address is reported as -1 on a new thread.
		if (identifiers == null || !BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			if (cpcb != null) {
				BluetoothLog.w(TAG, "calibrateCommParameter--identifiers==null");
				mCpCallbackInfo = "identifiers==null";
				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-1, null);
					}
				}.start();
			}
			isCalibrating = false;
			return false;
		}
		// A second call while one runs is reported as -2 and changes nothing.
		if (isCalibrating) {
			if (cpcb != null) {
				BluetoothLog.w(TAG, "calibrateCommParameter--is Calibrating now, can't calibrate again!");
				mCpCallbackInfo = "is Calibrating now, can't calibrate again!";
				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-2, null);
					}
				}.start();
			}
			return false;
		}
		isCalibrating = true;
		isStopCalibrate = false;
		int ret = -100;
		double progress = 0.0;
		double sum = 0.0;
		// sum = 0 + 1 + ... + 12 = 78.
		for (int i = 0; i <= 12; i++) {
			sum += i;
		}
		for (int i = 0; i <= 12; i++) {
			// Checked before each try; a stop reports -4.
			if (isStopCalibrate) {
				BluetoothLog.w(TAG, "calibrateCommParameter--exit beacuse stopCalibrate()");
				if (cpcb != null) {
					mCpCallbackInfo = "stopCalibrate successful";
					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onComplete(-4, null);
						}
					}.start();
				}
				isCalibrating = false;
				return false;
			}
			// Parameter set built from index i; tryOpenDevice applies its number as one-shot test
			// settings.
			mBluetoothCommParam = new BluetoothCommParam((short) i);
			BluetoothLog.w(TAG, "calibrateCommParameter--try use PARAMETER_NUMBER_"
					+ mBluetoothCommParam.getBluetoothParamNumber());

			// Progress after index i is 0 + ... + i; for example at i = 4 it is 10, reported as 10
			// * 100 / 78, about 12.8 %, and at i = 12 it reaches 78, which is 100 %.
			progress += i;
			if (cpcb != null) {
				if (i == 0) {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber()
							+ " to open";
				}

				mCpCallbackProgress = progress;
				mCpCallbackSum = sum;
				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onProgress(mCpCallbackProgress * 100 / mCpCallbackSum);
					}
				}.start();
			}

			// Each try starts from a closed link; closeResource returns at once when nothing is
			// open.
			closeResource();

			BluetoothDevice btDev = mBluetoothAdapter.getRemoteDevice(identifiers);
			// 如果已配对则取消配对
			if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
				// The bond is removed so every try goes through bonding again; the 3 s sleep
				// follows before the open.
				try {
					// 取消配对
					if (!ClsUtils.removeBond(btDev.getClass(), btDev)) {
						BluetoothLog.w(TAG, "cancel pair failed");
					} else {
						BluetoothLog.w(TAG, "cancel pair Success");
					}
				} catch (Exception e) {

					e.printStackTrace();
					BluetoothLog.w(TAG, "cancel pair Exception");
				}
			} else {
				BluetoothLog.w(TAG, "not paired");
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// tryOpenDevice sets isOpenWithPara and isCalibrating is on, so SetupConnectionThread
			// tries only this set's method.
			ret=tryOpenDevice( identifiers, mBluetoothCommParam);
			if (ret == 0) {
				BluetoothLog.w(TAG, "calibrateCommParameter--PARAMETER_NUMBER_"
						+ mBluetoothCommParam.getBluetoothParamNumber() + " is ok");
				closeResource();
				if (cpcb != null) {
					if (i == 0) {
						// Index 0 carries no explicit values, so the reported parameters are those
						// the default run used, read back from the TestMode_ fields.
						mBluetoothCommParam = new BluetoothCommParam(TestMode_RfCommMethodNum,
								TestMode_SleepTime,
								TestMode_needPair);
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber() + " is ok";
					}
					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onProgress(100.0);
							final CommParameter param = new CommParameter(mBluetoothCommParam,
									CommParameter.CommParamType.TYPE_BLUETOOTH);
							mCpCallback.onComplete(0, param);
						}
					}.start();
					isCalibrating = false;
					return true;
				} else {
					BluetoothLog.w(TAG, "calibrateCommParameter--cpcb=null,return directly");
					isCalibrating = false;
					return true;
				}

			} else {
				BluetoothLog.w(TAG, "calibrateCommParameter--PARAMETER_NUMBER_"
						+ mBluetoothCommParam.getBluetoothParamNumber() + " is failed");
				if (cpcb != null) {
					if (i == 0) {
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber()
								+ " is failed";
					}
					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
						}
					}.start();
				}
			}
		}
		// Reached only after all 13 sets failed; reported as -3.
		BluetoothLog.w(TAG, "calibrateCommParameter--sorry...all para is failed,");
		if (cpcb != null) {
			mCpCallbackInfo = "all PARAMETER_NUMBER failed";
			final String Info = mCpCallbackInfo;
			new Thread() {
				public void run() {
					mCpCallback.onInformation(Info);
					mCpCallback.onComplete(-3, null);
				}
			}.start();
		}
		isCalibrating = false;
		return false;

	}

	@Override
	public boolean isConnected() {
		return mOpenState;
	}

	
	
	@Override
	public void breakOpenProcess() {
		// Only sets a flag: a connect in progress sees it between stages, bonding sees it on
		// BOND_NONE, and the open checks it after its wait. A connect() already blocking is not
		// interrupted by it.
		BluetoothLog.w("BluetoothCommManager_raw", "breakOpenProcess");
		isBreakOpenProcess=true;
	}


	@Override
	public int openDevice(String identifier, CommParameter param) {
		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(identifier, param) begin!");
		// Opens with the Bluetooth part of param through the calibration-style tryOpenDevice.
		BluetoothCommParam btCp=param.getBluetoothCommParam();
		int ret=tryOpenDevice(identifier, btCp);		
		return ret;
	}

	
	@Override
	public int openDevice(String identifier, CommParameter param, CommunicationCallBack cb,
			CommunicationMode mode) {
		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(identifier,param, cb, mode) begin!");
		// Opens with the Bluetooth part of param, the callback and the mode through tryOpenDevice.
		BluetoothCommParam btCp=param.getBluetoothCommParam();
		int ret=tryOpenDevice(identifier, btCp, cb, mode) ;
	     	
		return ret;
	
	}


	@Override
	public void cancelDownload() {
	}

	

	@Override
	public void newDownload(String path, L_DownloadCallback dlCB) {}
   //此方法为空
	

	@Override
	public void downLoad(final String path,final L_DownloadCallback dlCB, String config) {
		// Runs the whole transfer synchronously on the caller's thread over the open socket, then
		// always closes the link with the short close wait. Errors before starting are reported on
		// new threads: -6 when not open, -7 while another download runs. The download object's
		// return code is only logged here.
		final String TAG = "BluetoothCommManager_raw";
		dlCallback_temp=dlCB;
		if(mOpenState==false) {
			BluetoothLog.e(TAG, "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
						dlCallback_temp.onDownloadError(-6);
				}
			}.start();
			return;
		}
		if(downloadFlag==true){
			BluetoothLog.e(TAG, "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
					dlCallback_temp.onDownloadError(-7);
				}
			}.start();
			return;
		}
		// From here exchangeData is refused and ExchangeThread feeds incoming bytes to the
		// download object.
		downloadFlag=true;

		landi_download=new L_landiDownload(mBluetoothSocket, path);
		int tempRet=landi_download.downLoad(path, dlCB, config); //调用下载文件入口函数，传入文件路径，回调，配置
		if(tempRet!=0)
		{
			L_BluetoothLog.e(TAG, "landi_download.downLoad failed,ret="+tempRet);
			switch(tempRet)  //具体的ret，参考下载的api接口
			{
				case -2:
					BluetoothLog.w(TAG, "handshark error");

					break;
				case -1:
					BluetoothLog.w(TAG, "unsurpported file error");

					break;
				case -3:
					BluetoothLog.w(TAG, "file path error");

					break;
				case -4:
					BluetoothLog.w(TAG, "Failed to operate the file");

					break;
				case -5:
					BluetoothLog.w(TAG, "file transmit error");

					break;
				case -7:
					BluetoothLog.w(TAG, "it is downloading currently, it can not download now.");

					break;
				case -8:
					BluetoothLog.w(TAG, "unknown error");

					break;
				default:
					BluetoothLog.w(TAG, "unknown error");
					break;
			}

		}
		else{
			BluetoothLog.w(TAG, "tmsSend successful");
		}

		setCloseNoWaitAclDisconnectBroadcast(true); //关闭时不等待ACL断开广播
		// closeResource still sees downloadFlag set and calls downloadEnd itself; the call below
		// runs it again on the same object.
		closeResource();
		landi_download.downloadEnd();
		downloadFlag=false;
		landi_download=null;


	}


	@Override
	public void downLoad(final String path,final L_DownloadCallback dlCB) {
		final String TAG = "BluetoothCommManager_raw";
		// Same flow as the configuration variant, without a configuration string.
		dlCallback_temp=dlCB; //把回调传递给成员变量，因为接下去的回调是在新线程里调用
		if(mOpenState==false) {
			BluetoothLog.e(TAG, "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
					dlCallback_temp.onDownloadError(-6);
				}
			}.start();
			return;
		}
		if(downloadFlag==true){
			BluetoothLog.e(TAG, "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
					dlCallback_temp.onDownloadError(-7);
				}
			}.start();
			return;
		}

		downloadFlag=true;
		landi_download=new L_landiDownload(mBluetoothSocket, path);
		int tempRet=landi_download.downLoad(path, dlCB); //调用下载文件入口函数，传入文件路径，回调
		if(tempRet!=0)
		{
			L_BluetoothLog.e(TAG, "landi_download.downLoad failed,ret="+tempRet);
			switch(tempRet)  //具体的ret，参考下载的api接口
			{
				case -2:
					BluetoothLog.w(TAG, "handshark error");

					break;
				case -1:
					BluetoothLog.w(TAG, "unsurpported file error");

					break;
				case -3:
					BluetoothLog.w(TAG, "file path error");

					break;
				case -4:
					BluetoothLog.w(TAG, "Failed to operate the file");

					break;
				case -5:
					BluetoothLog.w(TAG, "file transmit error");

					break;
				case -7:
					BluetoothLog.w(TAG, "it is downloading currently, it can not download now.");

					break;
				case -8:
					BluetoothLog.w(TAG, "unknown error");

					break;
				default:
					BluetoothLog.w(TAG, "unknown error");
					break;
			}

		}
		else{
			BluetoothLog.w(TAG, "tmsSend successful");
		}

		setCloseNoWaitAclDisconnectBroadcast(true); //关闭时不等待ACL断开广播
		// closeResource still sees downloadFlag set and ends the download itself before the call
		// below.
		closeResource();
		landi_download.downloadEnd();
		downloadFlag=false;
		landi_download=null;


	}

	@Override
	public int getCommunicationMode() {
		// Always 0, whatever mode the link was opened with.
		return 0;
	}


	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		// Reports the raw Bluetooth channel for this manager.
		return DeviceCommunicationChannel.BLUETOOTH_RAW;
	}
}
