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
	private BluetoothAdapter mBtAdapter;
	private static Context mContext;

	private Lock mSendingLock = null;
	private Lock msocketLock = null;

	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private CommunicationCallBack mCallback = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;

	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean readBlockFlag = false;

	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;

	private boolean lrcError = false;

	private boolean isSearchComplete = false;

	private boolean lastStateIsConnected = false;

	private short needPair = -1;
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread = null;

	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;

	private int repeatCount = 0;
	private String pinCode = "0000";
	private boolean needSetpin = false;

	private String identifiers = null;

	private boolean reconnected = false;

	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;

	private int commMode = -1;
	public final static int MODE_MASTERSLAVE = 0;
	public final static int MODE_DUPLEX = 1;

	private boolean isreconnectOpen = false;

	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;

	private int creabBondCount = 0;

	private int bondState = 0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;

	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();

	private boolean isBreakOpenProcess = false;

	private boolean pairing = false;

	private final static byte STX = 0x02;
	private static boolean TestMode_notDelay = false;

	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}


	private int mDeviceState_temp = -1;

	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Opens the link to the device at the given address, pairing first if needed, and blocks until
	 * the connection succeeds, fails or times out. Returns 0 on success or when already open, -1
	 * for a malformed address, -2 for a failed open, and -3 for an unknown mode or a setup wait of
	 * over 59 s. mSendingLock, mContext, mBluetoothAdapter and the condition variables must
	 * already be set, or this throws. Every return path releases mSendingLock, so any new early
	 * return must unlock it too.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers,
			String pinCode, CommunicationCallBack cb,
			CommunicationMode mode) {
		mSendingLock.lock();

		if (mOpenState) {
			mSendingLock.unlock();
			return -0x00;
		}
		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
		if(mode == CommunicationMode.MODE_DUPLEX){
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if(mode == CommunicationMode.MODE_MASTERSLAVE){
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else{
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -0x03;
		}

		// bluetooth openings and setups, and bondState

		isSearchComplete = true;
		// Any running search is stopped before connecting, and isSearchComplete is marked true
		// first.
		CommunicationManagerBase.stopSearchDevices();

		needSetpin = true;
		this.pinCode = pinCode;

		this.identifiers = identifiers;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;

		mDeviceState_temp = -1;

		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;

		readBlockFlag = false;

		pairing = false;

		// A new socket lock is created for every open.
		msocketLock = new ReentrantLock();

		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = -1;

		isOpenWithPara = false;
		// A scan timer left from an earlier search is cancelled so it cannot fire during this
		// open.
		if(mScanTimeoutTimer != null)
		{
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		//unpackDataInit
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}

		//openDevice
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"
					+ identifiers);
			mSendingLock.unlock();
			return -0x01;
		}
		mBtAdapter = mBluetoothAdapter;
		// Fails with an exception if mBluetoothAdapter was never set.
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// State broadcasts are delivered on a separate HandlerThread, because the calling
				// thread is blocked on the condition below.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
                        BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-4-");
				hdthread.quit();
				mSendingLock.unlock();
				return -0x02;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
				hdthread.quit();
				mSendingLock.unlock();
				return -0x02;
			}

			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--33--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -0x02;
			}

			// Waits up to 10 s for the adapter-state condition. close() resets it so the next open
			// blocks again.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--34--");
			}
			hdthread.quit();

			// If the adapter did not report a successful enable within the wait, the open fails
			// with -2.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -0x02;
			}
		}

		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			// Discovery is cancelled here and again right before the setup thread starts.
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest receiver priority is requested so that pairing and bond broadcasts arrive
		// before other ordered receivers.
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-4-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -0x02;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -0x02;
		}

		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);

		// The static flag makes sure only one ACL receiver registration is active. Any leftover
		// registration is removed first, and IllegalArgumentException is expected when there is
		// none.
		if(!ConnectStateReceiverRegistered)
		{
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			}catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
			}catch (Exception e){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--35--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);

			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-4-");
				// The pairing receiver registered just above is undone here too, so that a failed
				// open leaves no receiver behind.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -0x02;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--14--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -0x02;
			}

			ConnectStateReceiverRegistered = true;
		}

		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		// needPair of 0 skips bonding entirely and goes straight to the connection attempt.
		if(needPair == 0)
		{
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			// State 1 is set each time the setup thread is started, state 2 on success, and state
			// 0 on every failure after this point.
			setDeviceState(1);
		}
		else
		{
			// Only BOND_NONE starts a bond. BOND_BONDING and BOND_BONDED go to the else branch and
			// connect directly.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE)// 如果蓝牙设备还没有bond，则进行bond
			{
				bondedLastTime = false;
				boolean ret = false;
				try {
					if(ClsUtils.createBond(btDev.getClass(), btDev)) {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits at most 40 s for the bond condition to be opened. ret is false
						// only when the full 40 s pass.
						ret = mSetupBondCondition.block(40000);//是否超时

						mSetupBondCondition.close();
						// The bond condition is discarded after one use, and each open creates a
						// new one.
						mSetupBondCondition = null;
						if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
								BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret="+ret+",creabBondCount=" + creabBondCount);
							    // Still not bonded after the wait. If pairing is in progress, or
							    // the condition was opened with creabBondCount below 6, the open
							    // is aborted and everything registered so far is released.
							    // Otherwise, including when the 40 s wait ran out with ret false,
							    // the device is treated as needing no pairing and a connection is
							    // tried anyway.
							    if(pairing || (ret && creabBondCount < 6))
								{
									broadcastThread.quit();
									try {
										mContext.unregisterReceiver(bluetoothPairingRequest);
									} catch (IllegalArgumentException e1) {
										BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
									} catch (Exception e1){
										BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
									}
									if(broadcastThreadConnect != null)
									{
										broadcastThreadConnect.quit();
										broadcastThreadConnect = null;
									}
									else
									{
										BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
									}
									try{
										mContext.unregisterReceiver(bluetoothConnectStateRequest);
										ConnectStateReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
									} catch (Exception e2){
										BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--38--");
									}

									setDeviceState(0);
									if(mSetupConnectionThread != null){
										mSetupConnectionThread.cancel();

										SetupConnectionThread thread_temp = mSetupConnectionThread;
										try{
											thread_temp.interrupt();
										}catch (Exception e2){
											BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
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
									return -0x02;
								}
								else{
									needPair_adjust = 0;
									mSetupConnectionThread.setDaemon(true);
									mSetupConnectionThread.start();
									setDeviceState(1);
								}
						}
						else{
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}
					}else{
						// A failed or throwing createBond does not end the open, and the
						// connection is still attempted.
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
					if(mSetupConnectionThread != null)
					{
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
					else
					{
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--4--");
						broadcastThread.quit();
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e1) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						} catch (Exception e1){
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
						}
						if(broadcastThreadConnect != null)
						{
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}
						try{
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException f) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception f){
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--38--");
						}

						setDeviceState(0);
						if(mSetupConnectionThread != null){
							mSetupConnectionThread.cancel();

							SetupConnectionThread thread_temp = mSetupConnectionThread;

							try{
								thread_temp.interrupt();
							}catch (Exception f){
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+f);
							}

							mSetupConnectionThread = null;
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException f) {
							f.printStackTrace();
						}
						BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -0x02;
					}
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

		// Waits at most 60 s for the setup thread's result. Without the following close(), a later
		// block() would return immediately.
		mSetupConnectionCondition.block(60000); // wait for setup connect result
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;

		// The pairing receiver is always dropped once the connect wait ends. The ACL receiver
		// stays registered only when the open succeeds.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e1) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		} catch (Exception e1){
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--39--");
		}

		if (mSetupConnectionSuccess) {
			// The connection was made, but the open was broken off by the user, so the new
			// resources are released and -2 is returned.
			if(isBreakOpenProcess)
			{
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
				closeResourceInner();
				mSendingLock.unlock();
				return -0x02;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			// mOpenState becomes true only after both worker threads have been started and 100 ms
			// have passed.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();

			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="
					+ mSetupConnectionSuccess);
			if(broadcastThreadConnect != null)
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException f) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception f){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--40--");
			}

			// Marks that this open has already returned a failure, before state 0 is reported.
			openFailedReturned = true;
			setDeviceState(0);
			if(mSetupConnectionThread != null){

				// cancel() runs on its own thread and is waited on for at most 10 s. If cancel
				// hangs, open still returns, and the setup thread is interrupted afterwards either
				// way.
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
				try{
					thread_temp.interrupt();
				}catch (Exception f){
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+f);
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
			// The setup wait above is capped at 60000 ms. A failure after more than 59000 ms is
			// treated as a timeout and returns -3, while a quicker failure returns -2.
			if(diffTime > 59000L)
			{
				return -0x03;
			}
			else
			{
				return -0x02;
			}
		}
	}

}
