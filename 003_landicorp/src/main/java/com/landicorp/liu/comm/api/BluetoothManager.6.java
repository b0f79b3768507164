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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private BluetoothAdapter mBtAdapter;
	private static Context mContext;
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;

	/**
	 * Static, so it is shared by every instance. openDevice uses it to avoid registering the
	 * disconnect receiver twice.
	 */
	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false;
	/**
	 * -1 by default. A value of 0 makes openDevice skip bonding.
	 */
	private short needPair = -1;
	/**
	 * Reset to -1 on each open. Set to 0 when the connect goes ahead without a completed bond.
	 */
	private short needPair_adjust = -1;
	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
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
	/**
	 * Static copy of the device opened last, shared across instances.
	 */
	private static BluetoothDevice btDeviceCmp = null;

	/**
	 * openDevice compares this count with 6 when bonding did not complete.
	 */
	private int creabBondCount = 0;
	private int bondState = 0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;

	private static final byte STX = 0x02;

	/**
	 * Order in which one frame is parsed. The 16-bit frame number and length are read high byte
	 * first, the LRC check comes before the closing ETX, and a reset returns to STX.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;

	/**
	 * Opens a link to the device whose MAC is given and blocks until it is connected or the
	 * attempt fails. Returns 0 if it is connected or already open, -1 for a malformed address, -3
	 * if the full 60 s connect wait ran out, and -2 for every other failure. The whole call holds
	 * mSendingLock, so sends wait for up to about 110 s (10 s adapter wait, 40 s bond wait, 60 s
	 * connect wait). Every return path must unlock it.
	 */
	@Override
	public synchronized int openDevice(String identifiers) {
		mSendingLock.lock();

		// The early return relies on mOpenState, which is set only after the worker threads have
		// started (see below).
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		this.identifiers = identifiers;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		commMode = 0;

		mDeviceState_temp = -1;

		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		// Each open creates a new socket lock, so no lock state carries over from a previous link.
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;

		lastStateIsConnected = false;
		bondState = 0;

		needPair_adjust = -1;

		isOpenWithPara = false;
	
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// Each new link must start parsing at STX with empty buffers and a zero LRC. Leftover
		// bytes from the previous link would otherwise corrupt the first frame.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}

		// Android accepts only upper-case "AA:BB:CC:DD:EE:FF" here, so a lower-case MAC returns
		// -1. No receiver or thread exists yet, so only the lock needs releasing.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}

		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// The state receiver runs on its own looper. The STATE_CHANGED callback can then be
			// delivered while this thread waits on sOpenBluetoothCondition.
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
						new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException iae) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
				}

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// wait up to 10 s for the adapter to report that it is on
			sOpenBluetoothCondition.block((long) 10 * 1000);
			// Reset so that the next open waits again instead of passing straight through.
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException iae) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
			}
			hdthread.quit();
			// This is false both when the adapter reported failure and when the 10 s wait timed
			// out.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}

		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		// 注册蓝牙配对receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Highest priority, so this receiver sees the ordered PAIRING_REQUEST broadcast before
		// other apps.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");

			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		// 用户没有调用closeDevice
		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		// The flag is static and shared by all instances. Any stale registration is removed first.
		// IllegalArgumentException here only means nothing was registered.
		if (!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
			}

			// 注册蓝牙连接断开receiver
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();
			// Only ACL_DISCONNECTED is watched. This receiver stays registered after a successful
			// open, so link loss is reported while the device is open.
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");

				// A failed registration undoes the pairing receiver and both handler threads, so
				// no half-registered state is left behind.
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException iae) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");

				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException iae) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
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
		// Discovery is cancelled again right before connecting.
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

		// When needPair is 0, bonding is skipped and the socket setup starts at once.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();

			setDeviceState(1);

		}else {
			// Only an unbonded device goes through createBond and the 40 s wait. A bonded one
			// connects directly.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					boolean ret = false;
					if (ClsUtils.createBond(btDev.getClass(), btDev)) {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// false when the 40 s wait for the bond result timed out
						ret = mSetupBondCondition.block((long) 40 * 1000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;

						if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();

							setDeviceState(1);
						}else {
							BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + creabBondCount);

							// The device is still not bonded. If no pairing dialog was seen and
							// the wait timed out, the connect is tried anyway with needPair_adjust
							// = 0.
							if (!pairing && !ret) {
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();

								setDeviceState(1);
							}else if (pairing || creabBondCount < 6) {

								broadcastThread.quit();

								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException iae) {
									BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								} catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
								}

								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}

								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException iae) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								} catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
								}

								setDeviceState(0);

								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();// 蓝牙建立连接失败后,调用该方法,停止蓝牙connect的传输
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e2) {
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
									}
									mSetupConnectionThread = null;
								}

								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}

								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}else {
								// Once 6 or more bond attempts are counted, the connect is tried
								// without a bond.
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();

								setDeviceState(1);
							}
						}
					}else {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();

						setDeviceState(1);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");

					// An exception from createBond only fails the open if the setup thread is
					// missing. Otherwise the connect still proceeds.
					if (mSetupConnectionThread == null) {

						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");

						broadcastThread.quit();

						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException iae) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
						}

						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}else {
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}

						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException iae) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
						}

						setDeviceState(0);

						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();// 蓝牙建立连接失败后,调用该方法,停止蓝牙connect的传输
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
			}else {
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();

				setDeviceState(1);
			}

		}
		long tmp_time1 = System.currentTimeMillis();
		// The setup thread is expected to set mSetupConnectionSuccess and open this condition. The
		// wait returns after at most 60 s either way.
		mSetupConnectionCondition.block((long) 60*1000);
		mSetupConnectionCondition.close();

		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;

		// The pairing receiver is removed on both outcomes. The connect-state receiver is removed
		// only on failure.
		broadcastThread.quit();

		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException iae) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
		}

		if (mSetupConnectionSuccess) {
			// A break request raised during the wait aborts the open, even when the socket did
			// connect.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeResourceInner();
				mSendingLock.unlock();

				return -2;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			// The open flag is set only after the control and unpack threads are running.
			mOpenState = true;
			mSendingState = false;
			mSetupConnectionThread = null;

			// Device state follows 1 while connecting, 2 once connected, and 0 after a failed
			// attempt.
			setDeviceState(2);

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}else {

			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);

			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
			}

			// Set before the state drops to 0, so code that checks the flag can tell that this
			// failure was already returned to the caller.
			openFailedReturned = true;

			setDeviceState(0);

			if (mSetupConnectionThread != null) {
				new Thread() // 在单独线程中取消，最多等待10秒
				{
					@Override
					public void run() {
						mSetupConnectionThread.cancel();// 蓝牙建立连接失败后,调用该方法,停止蓝牙connect的传输
						mSetupThreadCancelCondition.open();
					}
				}.start();

				// A cancel that hangs for more than 10 s is left behind. The thread is interrupted
				// and dropped anyway.
				mSetupThreadCancelCondition.block((long) 10 * 1000);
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
			// the full 60 s wait elapsed: report a timeout
			if (diffTime > (59 * 1000)) {
				return -3;
			}else {
				return -2;
			}
		}
	}

	private static boolean TestMode_notDelay = false;

	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

}
