package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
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

/**
 * Manages one Bluetooth link per open. openDevice pairs if needed, waits for the link, then starts
 * the control and unpack threads.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private BluetoothAdapter mBtAdapter;

	/**
	 * Static, so every instance shares one context. openDevice registers and unregisters all its
	 * receivers through it.
	 */
	private static Context mContext;

	/**
	 * openDevice locks this on entry without a null check, so it must be assigned before the first
	 * open. Every return path in openDevice unlocks it.
	 */
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	/**
	 * openDevice waits on this for up to 60 s and closes it afterwards, so each open waits for a
	 * fresh signal.
	 */
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;

	private CommunicationCallBack mCallback = null;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;

	/**
	 * Static, so it outlives an instance. While true, openDevice neither re-registers the
	 * disconnect receiver nor starts a new thread for it.
	 */
	private static boolean ConnectStateReceiverRegistered = false;

	/**
	 * Static flags are shared by all instances, and openDevice resets them on every open.
	 */
	private static boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false;
	private short needPair = -1;
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	/**
	 * Lets a failed open wait at most 10 s for the setup thread's cancel, which runs on its own
	 * thread.
	 */
	private ConditionVariable mSetupThreadCancelCondition = null;

	private int repeatCount = 0;
	private String identifiers = null;

	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;

	private int commMode = -1;
	private boolean isreconnectOpen = false;

	private BluetoothDevice btDevice = null;
	// static copy of the device being opened, shared with the connect-state receiver
	private static BluetoothDevice btDeviceCmp = null;

	private int creabBondCount = 0;
	private int bondState = 0;

	private boolean isOpenWithPara = false;

	private Timer mScanTimeoutTimer = null;

	/**
	 * Receive states for one frame, in wire order: STX, type, two-byte number, two-byte length,
	 * data, LRC, ETX.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC,FRAMEETX
	}

	/**
	 * curUnpackState, rawDataList, dataList, commFrame and calcLRC are reset together under
	 * unpackObjectLock_data.
	 */
	private FrameState 	curUnpackState 		= FrameState.STX;

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC 				= 0;

	private Object unpackObjectLock_data = new Object();

	private boolean isBreakOpenProcess = false;	
	private boolean pairing = false;
	private static final byte STX 			= 0x02;	
	
	private static boolean TestMode_notDelay = false;

	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	/**
	 * Waited on for up to 10 s after the adapter is asked to enable. sOpenBluetoothSuccess is read
	 * only after that wait.
	 */
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	// returns 0 when opened, -1 for an invalid address, -2 on failure, -3 when the connection wait timed out
	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb) {
		// Held for the whole open so no send can interleave with it. A second call on an open link
		// returns 0 at once.
		mSendingLock.lock();
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");
		

		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");

		// Any device search is stopped before connecting.
		isSearchComplete = true;		
		CommunicationManagerBase.stopSearchDevices();

		this.identifiers = identifiers;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;

		commMode = 1;
		mDeviceState_temp = -1;

		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();

		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		msocketLock=new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;

		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		
		// Resets the unpacker under its lock so no half-parsed bytes from an earlier link carry
		// into this one.
		synchronized (unpackObjectLock_data) {		
			curUnpackState = FrameState.STX;	
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}

		// These resets run before the address check, so even a rejected address clears the
		// previous session's state.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			// 不合法的mac
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal," + identifiers);

			mSendingLock.unlock();
			return -1;
		}

		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter
				.getRemoteDevice(identifiers);
		btDevice = btDev;

		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled()) {// 蓝牙没有打开
			BluetoothLog.e("BluetoothCommManager",
					"Bluetooth is not open,opening now!");
			// The state receiver runs on a throwaway looper thread, so the wait below does not
			// block its own callback.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "IllegalStateException--1-2-");
				hdthread.quit();

				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--6--");
				hdthread.quit();

				mSendingLock.unlock();
				return -2;
			}

			// If enable() refuses, the state receiver and its thread are removed before returning.
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager", "--unknown Exception catched--17--");
				}
				hdthread.quit();

				mSendingLock.unlock();
				return -2;
			}
			// A 10 s limit. If the adapter has not reported on by then, sOpenBluetoothSuccess
			// decides the result.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();

			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
			}
			hdthread.quit();
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled here and again before connecting.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Highest priority, so this receiver gets ordered pairing broadcasts before other
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter,
					null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog
					.e("BluetoothCommManager", "IllegalStateException--2-2-");
			broadcastThread.quit();

			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();

			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager",
				"opendevice()--ConnectStateReceiverRegistered="
						+ ConnectStateReceiverRegistered);

		// Unregisters first to clear any stale registration. IllegalArgumentException only means
		// there was none.
		if (ConnectStateReceiverRegistered == false) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--8--");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager", "--unknown Exception catched--19--");
			}

			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect,
						null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-2-");
				// If the disconnect receiver cannot be registered, the pairing receiver and both
				// threads are torn down so nothing from this open stays registered.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--20--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--8--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--20--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}

		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);

		// no duplicated connection
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager",
				"phone model=" + Build.MODEL);
		// needPair of 0 skips bonding and goes straight to connecting.
		if (needPair == 0) {// par file indicates this phone can't pair bluetooth
			// devices
			BluetoothLog.w("BluetoothCommManager",
					"par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(BluetoothProfile.STATE_CONNECTING);
		} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {

			bondedLastTime = false;
			boolean ret;
			try {
					ret = ClsUtils.createBond(btDev.getClass(), btDev);
				// A refused bond request still goes on to the connection attempt.
				if (!ret) {// 配对失败，还是走连接流程
					BluetoothLog.e("BluetoothCommManager",
							"ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(BluetoothProfile.STATE_CONNECTING);
				} else {
					BluetoothLog.w("BluetoothCommManager",
							"opendevice()--wait pair");
					// Waits up to 40 s for pairing. ret2 is true only if the condition was opened
					// before the timeout.
					boolean ret2 = mSetupBondCondition.block(40000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;
					// 判断是否配对成功
					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
						setDeviceState(BluetoothProfile.STATE_CONNECTING);
					} else {
						BluetoothLog.d("BluetoothCommManager",
								"pairing=" + pairing + ",block ret=" + ret2
										+ ",creabBondCount=" + creabBondCount);
						// Aborts with -2 if pairing was still in progress, or if the wait was
						// signalled with fewer than 6 bond attempts. In every other case it
						// connects anyway with needPair_adjust set to 0.
						if (pairing || (ret2 && creabBondCount < 6)) {
							broadcastThread.quit();
							try {
								mContext
										.unregisterReceiver(bluetoothPairingRequest);
							} catch (IllegalArgumentException e1) {
								BluetoothLog
										.e("BluetoothCommManager",
												"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
							} catch (Exception e1) {
								BluetoothLog.w("BluetoothCommManager",
										"--unknown Exception catched--21--");
							}
							if (broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"broadcastThreadConnect=null");
							}
							try {
								mContext
										.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e1) {
								BluetoothLog.w("BluetoothCommManager",
										"Receiver not registered--133--");
							} catch (Exception e1) {
								BluetoothLog
										.w("BluetoothCommManager", "--unknown Exception catched--22--");
							}
							// This teardown mirrors the failed-connection path below, minus the
							// timed cancel.
							setDeviceState(BluetoothProfile.STATE_DISCONNECTED);
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								SetupConnectionThread thread_temp = null;
								thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e11) {
									BluetoothLog.w("BluetoothCommManager",
											"Exception-1-thread_temp.interrupt Exception:"
													+ e11);
								}
								mSetupConnectionThread = null;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							BluetoothLog
									.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
							mSendingLock.unlock();
							return -2;

						} else {
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(BluetoothProfile.STATE_CONNECTING);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"Exception e--ClsUtils.createBond fail.");
				// Any exception while bonding falls through to the connection attempt whenever a
				// setup thread exists.
				if (mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager",
							"mSetupConnectionThread=null--2--");

					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--21--");
					}
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");
					}
					try {
						mContext
								.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog
								.w("BluetoothCommManager", "--unknown Exception catched--22--");
					}
					setDeviceState(BluetoothProfile.STATE_DISCONNECTED);
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = null;
						thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e11) {
							BluetoothLog.w("BluetoothCommManager",
									"Exception-1-thread_temp.interrupt Exception:"
											+ e11);
						}
						mSetupConnectionThread = null;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLog
							.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;

				} else {
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(BluetoothProfile.STATE_CONNECTING);
				}
			}

		} else {
			// An already bonded device is connected without a bond request.
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager",
					"bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(BluetoothProfile.STATE_CONNECTING);
		}

		long tmp_time1 = System.currentTimeMillis();
		// Up to 60 s for the setup thread's result. The elapsed time measured here separates a
		// timeout from an early failure.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long connectCostTime = (System.currentTimeMillis() - tmp_time1);

		TestMode_notDelay = false;
		// The pairing receiver is dropped whatever the outcome. On success the disconnect receiver
		// stays registered so a later link drop is still seen.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e1) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		} catch (Exception e1) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--23--");
		}
		if (mSetupConnectionSuccess) {
			// A connection that succeeds after the open was told to break off is closed again and
			// reported as -2.
			if (isBreakOpenProcess) {
				BluetoothLog
						.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager",
					"creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			// mOpenState turns true only after both worker threads are started and a 100 ms pause
			// has passed.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			mOpenState = true;
			mSendingState = false;
			setDeviceState(BluetoothProfile.STATE_CONNECTED);

			// The setup thread's reference is dropped once the link is open.
			mSetupConnectionThread = null;

			BluetoothLog
					.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
		else {// 连接失败，去掉广播
			BluetoothLog.e("BluetoothCommManager",
					"mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--133--");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--24--");
			}
			// Marks that this open has already returned a failure.
			openFailedReturned = true;
			setDeviceState(BluetoothProfile.STATE_DISCONNECTED);

			if (mSetupConnectionThread != null) {
				// cancel() runs on a helper thread, so a blocking cancel holds this open for at
				// most 10 s before the thread is interrupted.
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = null;
				thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e11) {
					BluetoothLog.w("BluetoothCommManager",
							"Exception-1-thread_temp.interrupt Exception:"
									+ e11);
				}
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			mSendingLock.unlock();
			// Example: a full 60 s wait measures at least 60000 ms, which is over 59000 and gives
			// -3. A failure signalled after 12000 ms gives -2.
			if (connectCostTime > 59000) {
				return -3;
			} else {
				return -2;
			}
		}
	}
}
