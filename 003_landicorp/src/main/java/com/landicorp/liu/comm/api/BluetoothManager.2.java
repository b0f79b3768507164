package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Log;

import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private static String libManagerVersion = "1.5.25.0402";
	/**
	 * Static, so every construction overwrites the Context shared by all instances.
	 */
	private static Context mContext = null;

	private Lock mSendingLock = null; // 多线程发数据时使用，确定同一时间只有一个发送线程
	private boolean mOpenState = false;

	private boolean mSendingState = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;

	// 关闭线程时使用
	private ConditionVariable mShutDownCondition = null;

	private ConditionVariable mSetupThreadCancelCondition = null;

	private BluetoothCommParam mBluetoothCommParameter = null;

	// 发送帧数据分块Condition
	private ConditionVariable mSendFrameBlockConditione = null;

	// setpin
	private String pinCode = "0000";
	private boolean needSetpin = false;
	private boolean defaultNeedSetpin = false;

	// pair，防止连接多个设备时的冲突
	private BluetoothDevice btDevice = null;
	/**
	 * Static, so the device match in the receiver is shared across all instances.
	 */
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;

	private int bondState = 0;

	/**
	 * One state per frame field for the receive parser. curUnpackState starts at STX.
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

		FRAMEETX

	}

	// inputStream 接收数据用
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private byte calcLRC = 0x00;

	// 主要用于在close中断open的执行流程的标志
	private boolean isBreakOpenProcess = false;

	private boolean pairing = false;

	private static final byte STX = 0x02;

	// open
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;

	// 监听配对广播
	@SuppressLint("DefaultLocale")
	private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver() {
		@SuppressLint("DefaultLocale")
		public void onReceive(Context context, Intent intent) {

			BluetoothLog.e("BluetoothCommManager",
					"receive PairingRequest Broadcast:" + intent.getAction());
			BluetoothDevice device = intent
					.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			if (device == null) {
				BluetoothLog.w("BluetoothCommManager", "device is null");
				return;
			}
			BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + device);
			BluetoothLog.e("BluetoothCommManager", "btDeviceCmp="
					+ btDeviceCmp);

			// 排除手动test等特殊情况，防止刚close或还没open，后面又来确认
			if (btDeviceCmp == null) {
				BluetoothLog
						.e("BluetoothCommManager",
								"btDeviceCmp==null,user close, so exit");
				return;
			}

			// BluetoothDevice.equals compares hardware addresses, so a different device object for
			// the same address still matches.
			if (!btDeviceCmp.equals(device)) {
				BluetoothLog
						.e("BluetoothCommManager",
								"BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLog.w("BluetoothCommManager",
					"BluetoothDevice equal last,coutinue...");

			// 手机与蓝牙设备配对
			if (intent.getAction().equals(
					"android.bluetooth.device.action.PAIRING_REQUEST")) {
				BluetoothLog.w("BluetoothCommManager", "PairingRequest");
				BluetoothManager.this.pairing = true;
				int type = intent.getIntExtra(
						"android.bluetooth.device.extra.PAIRING_VARIANT",
						Integer.MIN_VALUE);
				BluetoothLog.w("BluetoothCommManager", "Pair type=" + type);
				// Type 4 is included here only so its passkey reaches the callback. The reply
				// chains below send nothing for type 4.
				if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION
						|| type == 4) {
					// 获得配件的配对确认密钥密码
					int passkey = 0;
					// Get the ConfirmationPasskey from the intent.
					passkey = intent
							.getIntExtra(
									"android.bluetooth.device.extra.PASSKEY",
									Integer.MIN_VALUE);
					// Integer.MIN_VALUE marks a missing extra. The passkey is read first from
					// EXTRA_PASSKEY and then from the PAIRING_KEY extra. If both are missing, no
					// callback is made.
					if (passkey == Integer.MIN_VALUE) {
						BluetoothLog
								.w("BluetoothCommManager",
										"android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
						passkey = intent
								.getIntExtra(
										"android.bluetooth.device.extra.PAIRING_KEY",
										Integer.MIN_VALUE);
						if (passkey == Integer.MIN_VALUE) {
							BluetoothLog
									.w("BluetoothCommManager",
											"android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
						} else {
							// Pads to six digits for logging, so a passkey of 1234 is logged as
							// "001234". The callback still receives the int.
							String strPasskey = String.format("%06d", passkey);

							BluetoothLog.w("BluetoothCommManager",
									"strPasskey=" + strPasskey);
							if (passkeyCb != null) {

								mPassKey = passkey;
								// The callback runs on its own thread so onReceive returns without
								// waiting for it. The thread reads the static mPassKey when it
								// runs, not when it is created.
								Thread cbThread = new Thread() {
									public void run() {
										passkeyCb.onPasskey(mPassKey);
									}
								};
								cbThread.start();
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"passkeyCb=null");
							}
						}
					} else {
						String strPasskey = String.format("%06d", passkey);

						BluetoothLog.w("BluetoothCommManager", "strPasskey="
								+ strPasskey);
						if (passkeyCb != null) {

							mPassKey = passkey;
							Thread cbThread = new Thread() {
								public void run() {
									passkeyCb.onPasskey(mPassKey);
								}
							};
							cbThread.start();
						} else {
							BluetoothLog.w("BluetoothCommManager",
									"passkeyCb=null");
						}
					}

				}
				try {

					// needSetpin takes precedence over defaultNeedSetpin. The user PIN defaults to
					// "0000".
					if (needSetpin) {
						String pswString = pinCode;

						BluetoothLog
								.w("BluetoothCommManager",
										"needSetpin=true--user ready setpin");
						if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
							boolean result = ClsUtils.setPin(device.getClass(),
									device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPin fail");

						} else if (type == 1) {
							boolean result = ClsUtils.setPasskey(
									device.getClass(), device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPasskey fail");

						} else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
							// 配对过程中，该参数赋值在setPairingConfirmation
							// 输入
							// true或者false，指定是否使用该passkey.代表用户是否接受该passkey

							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 3) {
							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 4) {

						} else if (type == 5) {
							// 带外数据配对消息
							boolean result = ClsUtils.setRemoteOutOfBandData(
									device.getClass(), device, pswString);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setRemoteOutOfBandData fail");

						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Incorrect pairing type received");
						}

					} else if (defaultNeedSetpin) {
						// Uses the last four characters of the device name as the PIN, so
						// "ABCD1234" gives "1234". A name shorter than four characters, or a null
						// name, throws. The catch below logs that throw as a pairing failure.
						String pswString = device.getName().substring(
								device.getName().length() - 4); // 取后四位为密码

						BluetoothLog.w("BluetoothCommManager",
								"defaultNeedSetpin=true--ready setpin");
						if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
							boolean result = ClsUtils.setPin(device.getClass(),
									device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPin fail");

						} else if (type == 1) {
							boolean result = ClsUtils.setPasskey(
									device.getClass(), device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPasskey fail");

						} else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 3) {
							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 4) {

						} else if (type == 5) {
							boolean result = ClsUtils.setRemoteOutOfBandData(
									device.getClass(), device, pswString);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setRemoteOutOfBandData fail");

						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Incorrect pairing type received");
						}
					} else {
						// 不需要setpin方式
						BluetoothLog.w("BluetoothCommManager",
								"defaultNeedSetpin=false--not setpin");
					}
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "PAIRING failed");
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(
					"android.bluetooth.device.action.BOND_STATE_CHANGED")) {
				BluetoothLog
						.w("BluetoothCommManager",
								"ACTION_BOND_STATE_CHANGED--device.getBondState()="
										+ device.getBondState());
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					BluetoothLog.w("BluetoothCommManager",
							"BOND_BONDING--is bonding......");
					bondState = BluetoothDevice.BOND_BONDING;
					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLog.w("BluetoothCommManager",
							"BOND_BONDED--finish bonding");
					bondState = BluetoothDevice.BOND_BONDED;
					// Releases the thread waiting for bonding. mSetupBondCondition is not created
					// in this constructor, so it may still be null here.
					if (mSetupBondCondition != null) {
						mSetupBondCondition.open();
						BluetoothLog.w("BluetoothCommManager",
								"BOND_BONDED--mSetupBondCondition.open");
					}

					break;
				case BluetoothDevice.BOND_NONE:
					BluetoothLog.w("BluetoothCommManager",
							"BOND_NONE--no bonded");
					bondState = BluetoothDevice.BOND_NONE;
					// When close has interrupted open, BOND_NONE releases the waiter at once, with
					// no retry.
					if (isBreakOpenProcess) {

						// 上次Open被Close中断时，直接解除condition保护

						BluetoothLog.w("BluetoothCommManager",
								"BOND_NONE--no bonded--isBreakOpenProcess="
										+ isBreakOpenProcess);

						if (mSetupBondCondition != null) {
							mSetupBondCondition.open(); // 解除condition保护
							BluetoothLog.w("BluetoothCommManager",
									"BOND_NONE--mSetupBondCondition.open");
						}
					} else {
						// 未收到配对请求就回到NONE状态时，重新发起配对

						try {
							// Waits one second on the receiving thread before checking pairing and
							// choosing between a retry and giving up.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						BluetoothLog
								.w("BluetoothCommManager",
										"BOND_NONE--no bonded--pairing="
												+ pairing);
						// pairing is set only when a PAIRING_REQUEST for this device has arrived.
						// A BOND_NONE after such a request ends the wait instead of starting
						// another createBond.
						if (!pairing) {

							BluetoothLog
									.w("BluetoothCommManager",
											"BOND_NONE--no bonded--creatBondCount="
													+ creabBondCount);

							// Allows at most 6 extra createBond attempts, one per BOND_NONE
							// broadcast. Once the counter reaches 6, the next BOND_NONE opens
							// mSetupBondCondition instead, so the waiting open does not stay
							// blocked.
							if (creabBondCount < 6) {
								try {
									BluetoothLog
											.w("BluetoothCommManager",
													"BOND_NONE--no bonded--createBond again...");
									creabBondCount++;
									boolean result = ClsUtils
											.createBond(btDevice.getClass(),
													btDevice);
									if (!result)
										BluetoothLog
												.e("BluetoothCommManager",
														"ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
								} catch (Exception e) {
									e.printStackTrace();
									BluetoothLog
											.e("BluetoothCommManager",
													"BOND_NONE--no bonded--ClsUtils.createBond Exception e");
								}
							} else {
								if (mSetupBondCondition != null) {
									mSetupBondCondition.open(); // 解除condition保护
									BluetoothLog
											.w("BluetoothCommManager",
													"BOND_NONE--mSetupBondCondition.open");
								}
							}
						} else {
							BluetoothLog
									.w("BluetoothCommManager",
											"BOND_NONE--no bonded--pairing, no createBond again");
							if (mSetupBondCondition != null) {
								mSetupBondCondition.open(); // 解除condition保护
								BluetoothLog.w("BluetoothCommManager",
										"BOND_NONE--mSetupBondCondition.open");
							}
						}

					}
					break;
				default:
					break;
				}

			}
		}

	};

	public static PasskeyCallBack passkeyCb = null;
	public static int mPassKey = 0;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Bound to the main looper, so message 1 is handled on the main thread whichever thread
	 * constructs this object.
	 */
	private bluetoothAdapterHandler btaHandler = new bluetoothAdapterHandler(Looper.getMainLooper());
	private Object btaObjectLock = new Object();

	/**
	 * @param ctx
	 *            上下文
	 */
	private BluetoothManager(Context ctx){
		Log.w("BluetoothCommManager",
				"BluetoothManager version=" + libManagerVersion);
		setContext(ctx);
		// Reentrant, so the thread holding it may lock again without blocking itself.
		mSendingLock = new ReentrantLock();
		sOpenBluetoothCondition = new ConditionVariable();
		mSetupConnectionCondition = new ConditionVariable();
		mSetupThreadCancelCondition = new ConditionVariable();
		mShutDownCondition = new ConditionVariable();
		sOpenBluetoothSuccess = false;
		mOpenState = false;
		mSendingState = false;
		// The parser state, both byte lists and the running LRC are reset together, so the next
		// frame starts with empty buffers.
		curUnpackState = FrameState.STX;
		rawDataList.clear();
		dataList.clear();
		calcLRC = 0x00;
		CommParamLoader<BluetoothCommParam> cpl = new CommParamLoader<BluetoothCommParam>(
				"bluetooth");
		mBluetoothCommParameter = cpl
				.LoadFromResource("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL +
						",rfCommMethod=" + mBluetoothCommParameter.XCP_getRfCommMethod() +
						",SleepTime=" + mBluetoothCommParameter.XCP_getSleepTime() +
						",needPair=" + mBluetoothCommParameter.XCP_getNeedPair());

		mSendFrameBlockConditione = new ConditionVariable();
		try {
			// Random.nextInt() can be negative, so the remainder lies in -255..255 and the byte
			// cast keeps only the low 8 bits. For example, 200 becomes -56 and -1 becomes 0xFF.
			// The seed is the constant 256, so every instance draws the same first value.
			Random mRandom = new Random(256);
			byte framNum = (byte)(mRandom.nextInt() % 256);
			BluetoothLog.w("BluetoothCommManager", "creator fun--framNum =" + framNum);
			FrameUtil.init(0x800, framNum, (short) 0, (byte) 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// mBluetoothAdapter is always fetched on the main thread. Other callers post message 1 and
		// block on btaObjectLock until the handler notifies it. An interrupt ends the wait early,
		// and the constructor then continues.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// 在主线程中获取BluetoothAdapter，并等待完成
			synchronized (btaObjectLock) {
				btaHandler.obtainMessage(1).sendToTarget();
				try {
					btaObjectLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * 设置Context.
	 * 
	 * @param ctx
	 *            要设置的Context
	 */
	private void setContext(Context ctx) {
		mContext = ctx;
	}

	/**
	 * 
	 * 返回Context.
	 * 
	 * @return 返回Context。
	 */
	private Context getContext() {
		return mContext;
	}

	public static String getLibVersion() {
		return libManagerVersion;
	}

	/**
	 * One sector holds four bulks: 4096 / 1024 = 4.
	 */
	private final int SECTOR_SIZE = 4096; // 每个扇区4K
	private final int BULK_SIZE = 1024; // 分帧后最大长度
	private final int DOWNLOAD_VENDOR_LANDI = 0;
	private final int DOWNLOAD_VENDOR_NEWLAND = 1;

	private int downloadVendor = DOWNLOAD_VENDOR_LANDI;

	private List<Byte> dataArray = new ArrayList<Byte>();

	private ConditionVariable mDownLoadCondition = null;

	/**
	 * Fixed 512-byte buffer. downloadRcvLen counts how many of its bytes are valid.
	 */
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private DownloadCallback dlCallback_temp = null;
	private int AllFileTotalFrame = 0;
	private int currentDownloadFrame = 0;
	private boolean isUnsFileDownload = false;
	private int tempValue1 = 0; // 记录unsFile 对应的xml文件在listFile 中的位置
	private int tempValue2 = 0; // 记录unsFile 对应的本地文件在unsFileInfoList 中的位置

	private boolean bDownloadSuspend = false;
	private boolean bDownloadClear = false;

	private byte[] downloadFinishData = { (byte) 0x60,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55 };

	/**
	 * File type codes are 0..9, with 50 and 51 kept apart. The download error codes below are all
	 * negative, so they never clash with a type.
	 */
	public static final int CTRL = 0;
	public static final int USER = 1;
	public static final int PARA = 2;
	public static final int UNS = 3;
	public static final int FONT = 4;
	public static final int USCFG = 5;
	public static final int DBCFG = 6;
	public static final int PROMPT = 7;
	public static final int BTFW = 8;
	public static final int GM = 9;
	public static final int NEWLAND = 50;
	public static final int NO_SUPPORT = 51;
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;

	// 下载状态
	private enum DownLoadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE, // 接收到指令
		DOWNLOAD_TIMEOUT, // 超时
		DOWNLOAD_ERROR // 帧错误
	}

	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;
	private short frameLength = 0;// 帧总长度
	private int frameNumber = 0;// 文件分帧后帧号
	
	// *********校准
	private CalibrateParamCallback mCpCallback = null;
	private String mCpCallbackInfo = null;
	private double mCpCallbackProgress = 0;
	private double mCpCallbackSum = 0;

	private BluetoothCommParam mBluetoothCommParam = null;
	private boolean isCalibrating = false; // for Calibrate PARA ONLY!!!
	private boolean isStopCalibrate = false; // for Calibrate PARA ONLY!!!
}
