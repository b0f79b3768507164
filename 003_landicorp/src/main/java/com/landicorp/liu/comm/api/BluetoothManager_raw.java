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

public class BluetoothManager_raw extends CommunicationManagerBase {
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			// The handler is created inside run() so it binds to this thread's looper.
			// mCallbackHandler stays null until run() reaches this point, so posting to it earlier
			// fails.
			Looper.prepare();
			mCallbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(DEBUG_TAG, "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what) {
					// Only what == 1 is handled, and obj must be a byte[]. onReceive runs on this
					// thread, not on the thread that read the data.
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

	private static BluetoothManager_raw mBtCommManager;
	private BluetoothAdapter mBtAdapter;
	private static Context mContext;
	private Lock mSendingLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;

	private java.util.concurrent.locks.Lock msocketLock = null;

	private final static String DEBUG_TAG = "BluetoothCommManager_raw";
	private static String libManagerVersion = "btRaw_1.1.4.0804";

	private ConditionVariable mSetupThreadCancelCondition = null;

	private boolean mSetupConnectionSuccess = false;

	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();

	private long mDataTimeout = 5000;

	private CommunicationCallBack mCallback = null;

	/**
	 * This is the standard Serial Port Profile UUID used for RFCOMM connections.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	private final static String CONNECT_STATE_REQUEST = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;

	private static boolean ConnectStateReceiverRegistered = false;

	private static boolean readBlockFlag = false;

	private boolean openFailedReturned = false;

	private boolean bondedLastTime = false;
	private boolean isSearchComplete = false;

	private final static String TAG_BLUETOOTH_STRING = "bluetooth";
	private final static String PATH_RESOURCE_STRING = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";
	private BluetoothAdapter mBluetoothAdapter = null;

	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread;
	private CtrlThread mCtrlThread = null;
	private static Handler mCtrlHandler = null;
	private CallbackThread mCallbackThread = null;
	private Handler mCallbackHandler = null;

	private BluetoothCommParam mBluetoothCommParameter = null;
	private ConditionVariable mSendFrameBlockConditione = null;

	private String pinCode = "0000";
	private boolean needSetpin = false;
	private boolean defaultNeedSetpin = false;

	private boolean userCloseDevice = false;

	private static boolean closeDevice = false;

	private Timer mWaitDataTimeoutTimer = null;

	private int commMode = -1;
	private final int MODE_MASTERSLAVE = 0;
	private final int MODE_DUPLEX = 1;

	private boolean isExchanging = false;
	private boolean isreconnectOpen = false;

	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;

	private Set<BluetoothDevice> bondedDevices = null;

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();

	private Object unpackObjectLock_data = new Object();
	private Object reconnectObjectLock = new Object();

	private boolean needWaitDataTimeout = true;
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	private BluetoothSocket mBluetoothSocket;
	private L_landiDownload landi_download = null;
	private DownloadCallback dlCallback_temp = null;
	private boolean downloadFlag = false;

	private static boolean isTestMode = false;
	private static short TestMode_RfCommMethodNum = -1;
	private static short TestMode_needPair = -1;
	private static short TestMode_SleepTime = -1;
	private static boolean TestMode_notDelay = false;

	private static int mOpenFailedBlockCounts = 0;

	private enum BluezSearchDeviceState {
		NOTSTART, START, FINISHED
	}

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
		mBluetoothCommParameter = (BluetoothCommParam) new CommParamLoader<>(
				TAG_BLUETOOTH_STRING).LoadFromResource(PATH_RESOURCE_STRING);
		BluetoothLog.w(DEBUG_TAG, "phone model=" + Build.MODEL
				+ ",rfCommMethod="
				+ mBluetoothCommParameter.XCP_getRfCommMethod()
				+ ",SleepTime=" + mBluetoothCommParameter.XCP_getSleepTime()
				+ ",needPair=" + mBluetoothCommParameter.XCP_getNeedPair());
		mSendFrameBlockConditione = new ConditionVariable();

		// the adapter is fetched on the main thread; other threads wait for it
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// Off the main thread the adapter is fetched on the main looper. The message is sent
			// while this thread already holds btaObjectLock, and the handler must take the same
			// lock before notify(). So the notify cannot land before wait() has released the lock.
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
		// Returns null until getInstance(Context) has created the instance.
		if (mBtCommManager == null) {
			return null;
		}

		return mBtCommManager;
	}

	/**
	 * These return -1 until setTestBluetoothParameter has chosen a case 1..12.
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
	 * Para 1..12 encode three choices: para = 1 + 4*k + 2*needPair + (sleep 1000 ? 1 : 0), where k
	 * 0, 1, 2 selects RfCommMethod 3, 1, 2. For example para 7 gives k=1 and needPair 1 with 3000
	 * ms, so method 1. Para 0 and unknown values turn test mode off but keep earlier values. Para
	 * 13 also sets TestMode_notDelay, which nothing here clears.
	 */
	public static void setTestBluetoothParameter(boolean testMode, short para) {
		BluetoothLog.w(DEBUG_TAG, "setTestBluetoothParameter:" + "testMode="
				+ testMode + ",para=" + para);
		isTestMode = testMode;
		// With testMode false the stored test values are left unchanged and nothing is logged.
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
			BluetoothLog.w(DEBUG_TAG, "user set btParameter:needPair="
					+ TestMode_needPair + ",RfCommMethodNum="
					+ TestMode_RfCommMethodNum + ",SleepTime="
					+ TestMode_SleepTime);
		}
	}

	private static boolean bNoWaitAclDisconnectBroadcast = false;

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
	private Map<String, String> sBtDevMap = null;

	private static final int MSGWHAT_SEARCH_COMPLETE = 1;

	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private Context sSearchDeviceContext = null;
	private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;
	private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(
			Looper.getMainLooper());
	private Object btSearchObjectLock = new Object();
	private Object btaObjectLock = new Object();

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
					// stopDiscovery and the scan timeout can both post completion. The flag makes
					// discoverComplete fire once per search, so it must be reset before the next
					// search.
					if (isSearchComplete == false) {

						sDeviceSearchListener.discoverComplete();
						isSearchComplete = true;
					}
				}
			}
		}
	}

	private class bluetoothAdapterHandler extends Handler {
		public bluetoothAdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// This runs on the main looper and wakes the constructor waiting on btaObjectLock.
			// MSGWHAT_BLUETOOTHADAPTER and MSGWHAT_SEARCH_COMPLETE are both 1, but they go to
			// different handlers, so they never clash.
			synchronized (btaObjectLock) {
				if (msg.what == MSGWHAT_BLUETOOTHADAPTER) {
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					btaObjectLock.notify();
				}
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so btaHandler and btaObjectLock already
	 * exist when the constructor uses them despite being declared later.
	 */
	private bluetoothAdapterHandler btaHandler = new bluetoothAdapterHandler(
			Looper.getMainLooper());
	private static final int MSGWHAT_BLUETOOTHADAPTER = 1;

	@Override
	public synchronized ArrayList<DeviceInfo> getBondedDevices() {

		BluetoothLog.w(DEBUG_TAG, "getBondedDevices() begin!");

		if (mContext == null) {
			BluetoothLog.w(DEBUG_TAG, "ctx==null");
			return null;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			BluetoothLog.e(DEBUG_TAG, "Bluetooth is not open,opening now!");

			// The state receiver is delivered on its own HandlerThread because the calling thread
			// blocks below. If the caller is the main thread, a main-thread receiver could not run
			// until the 10 s wait expired.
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
				// Every early return quits the HandlerThread so no looper thread is left running.
				hdthread.quit();
				return null;
			} catch (Exception e1) {
				BluetoothLog.e(DEBUG_TAG,
						"registerReceiver-unknow Exception catched--1--");
				hdthread.quit();
				return null;
			}

			// If enable() is refused, the receiver is unregistered and the thread quit before
			// returning null, matching the normal exit path.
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

			// This waits at most 10000 ms for the state receiver to open the condition. close()
			// re-arms it so the next call blocks again. After a timeout, sOpenBluetoothSuccess
			// alone decides the result.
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

			if (!sOpenBluetoothSuccess) {
				return null;
			}
		}

		// Returns null when the context is missing, Bluetooth could not be opened, or the system
		// set is null. It returns an empty list when nothing is bonded.
		ArrayList<DeviceInfo> ListDeviceInfo = new ArrayList<DeviceInfo>();

		// The system call may return null, for example when the adapter is off. That is reported
		// as failure, not as an empty list.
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
			deviceInfo.setBtPairedStatus(true); // bonded devices are paired by definition
			deviceInfo
					.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
			ListDeviceInfo.add(deviceInfo);
		}

		return ListDeviceInfo;

	}

}
