package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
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
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;

	private static boolean ConnectStateReceiverRegistered = false;

	private static boolean readBlockFlag = false;

	private boolean openFailedReturned = false;
	private boolean lrcError = false;

	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread;

	private CtrlThread mCtrlThread = null;

	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;

	private boolean isreconnectOpen = false;
	private static BluetoothDevice btDeviceCmp = null;
	private int bondState = 0;
	private boolean isOpenWithPara = false;

	/**
	 * Reopens the connection to the given device address.
	 * Returns 0 on success, -1 for an illegal address, -3 when the
	 * connection setup timed out and -2 on any other failure.
	 */
	private synchronized int openDeviceForReconnect(String identifiers) {
		// Held from entry to every return: each exit path below unlocks it before returning, so a
		// new return must do the same.
		mSendingLock.lock();

		// An open connection is reported as success without reconnecting or touching any state.
		if (mOpenState == true) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager",
				"openDeviceForReconnect(String identifiers)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		// Restart the frame parser from STX with empty buffers and a zero LRC, so bytes from an
		// earlier link are never joined to a new frame.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}

		mDeviceState_temp = -1;
		isreconnectOpen = true;
		readBlockFlag = false;
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;

		// The per-open flags above are reset even when the address is rejected here.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		final BluetoothDevice btDev = mBtAdapter
				.getRemoteDevice(identifiers);
		btDeviceCmp = btDev;

		if (mBtAdapter.isEnabled() == false) {
			BluetoothLog
					.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			// State broadcasts go to this separate looper because the calling thread is about to
			// block on sOpenBluetoothCondition and could not handle them itself.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			try {
				// Registered before enable() so the STATE_CHANGED broadcast cannot arrive before
				// anyone is listening.
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--1-6-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager",
								"registerReceiver-unknow Exception catched--18--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			if (mBtAdapter.enable() == false) {

				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e3) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--49--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// wait up to 10s for the adapter to report STATE_ON
			sOpenBluetoothCondition.block(10000);
			// close() re-arms the condition, so the next wait blocks again instead of passing at
			// once.
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--50--");
			}
			hdthread.quit();

			// If the 10s wait ends without the flag being set, this counts as a failure and
			// returns -2.
			if (sOpenBluetoothSuccess == false) {
				mSendingLock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled before connecting because a running discovery slows down
		// connections.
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
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

		// Highest priority so this receiver is among the first to get the ordered pairing-request
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"IllegalStateException--2-6-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog
					.e("BluetoothCommManager",
							"registerReceiver-unknow Exception catched--19--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager",
				"opendeviceForReconnect()--ConnectStateReceiverRegistered="
						+ ConnectStateReceiverRegistered);

		// The flag is static, so it is shared by every instance. Unregistering first clears any
		// leftover registration; an IllegalArgumentException only means none existed.
		if (ConnectStateReceiverRegistered != true) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--10--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--51--");
			}
			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());
			
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-6-");
				// Undo everything registered so far, the pairing receiver and both handler
				// threads, before failing.
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e3) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager",
								"registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e3) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}

			ConnectStateReceiverRegistered = true;
		}
		// Cleared before the setup thread starts so a result from an earlier attempt cannot be
		// read as this one's.
		mSetupConnectionSuccess = false;

		mSetupConnectionThread = new SetupConnectionThread(btDev);
		mSetupConnectionThread.setDaemon(true);
		mSetupConnectionThread.start();

		// connecting
		setDeviceState(1);
		long tmp_time1 = System.currentTimeMillis();
		// The wait ends when the condition opens or after 60000 ms. The elapsed time is measured
		// to tell a timeout from an early failure.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		// The pairing receiver is only needed while the connection is being set up.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e4) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		} catch (Exception e4) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--53--");
		}
		// Both worker threads are started, with 100 ms for them to get going, before mOpenState
		// marks the device usable.
		if (mSetupConnectionSuccess) {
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
			mOpenState = true;
			mSendingState = false;

			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			// connected
			setDeviceState(2);
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager",
					"mSetupConnectionSuccess=" + mSetupConnectionSuccess);

			// On failure the disconnect receiver and its thread are removed too, so a later open
			// registers them again from scratch.
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else
				BluetoothLog.w("BluetoothCommManager",
						"broadcastThreadConnect=null");
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--133--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--54--");
			}

			openFailedReturned = true;
			// no connection
			setDeviceState(0);
			if (mSetupConnectionThread != null) {
				// cancel the setup thread asynchronously, waiting at most 10s
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e4) {
					BluetoothLog
							.w("BluetoothCommManager",
									"Exception-1-thread_temp.interrupt Exception:"
											+ e4);
				}
				mSetupConnectionThread = null;
			}

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			// For example, a wait that returned after 59500 ms is over 59000 and counts as a
			// timeout (-3). One that returned after 3000 ms gives -2.
			mSendingLock.unlock();
			// the setup wait ran (nearly) into its 60s timeout
			if (diffTime > 59000)
				return -3;
			else
				return -2;

		}

	}

	/**
	 * Parser states in the order the fields of a frame arrive: start byte, type, two-byte number,
	 * two-byte length, data, LRC, end byte.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0x00;
	private Object unpackObjectLock_data = new Object();

	private static final byte STX = 0x02;

	/**
	 * Reset to -1 at each reconnect.
	 */
	private int mDeviceState_temp = -1;

	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;
}
