package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager_raw  extends CommunicationManagerBase{
	private static Context mContext = null;
	private BluetoothAdapter mBtAdapter = null;
	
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

	private boolean isSearchComplete = false;
	private short needPair = -1;
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread;
	
	private CtrlThread mCtrlThread = null;
	private CallbackThread mCallbackThread = null;
	


	private ConditionVariable mSetupThreadCancelCondition = null;

	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;
	private int commMode = -1;
	private boolean isreconnectOpen = false;
	
	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;

	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;

	
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private Object unpackObjectLock_data=new Object();

	private boolean isBreakOpenProcess = false;

	private boolean pairing = false;

	private static boolean TestMode_notDelay = false;
	
	

	private boolean sOpenBluetoothSuccess = false;
	private BluetoothAdapter mBluetoothAdapter = null;
	private ConditionVariable sOpenBluetoothCondition = null;
	
	
	/**
	 * Runs its own looper to deliver received data. Only what == 1, whose obj is a byte[], is
	 * passed on. Data is dropped when no callback is set, and other message codes are ignored.
	 */
	private class CallbackThread extends Thread {
		public void run() {
			Looper.prepare();
			mCallbackHandler = new Handler() {
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
					switch (msg.what) {
					case 1: {
						byte[] readBuf = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + readBuf.length);
						if (mCallback != null) {
							mCallback.onReceive(readBuf);
						}
						break;
					}
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Opens a duplex link to the device whose MAC is given. It returns 0 if already open or
	 * connected, -1 for an invalid address, -2 for any failure, and -3 when the setup wait used
	 * more than 59 s. Every return path releases mSendingLock.
	 */
	synchronized public int openDevice(String identifiers,CommunicationCallBack cb)
	{
		mSendingLock.lock();
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(identifiers,cb)");
		BluetoothLog.w("BluetoothCommManager_raw", "mac=" + identifiers);
		BluetoothLog.w("BluetoothCommManager_raw", "commMode = MODE_DUPLEX");

		// Per-open state is reset here, so nothing from an earlier attempt leaks into this one.
		isSearchComplete = true;
		commMode=1;
		isreconnectOpen = false;
		stopSearchDevices();
		mCallback = cb;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag=false;
		pairing = false;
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

		// Both lists are cleared under the same lock used for unpacking, so a reader never sees
		// one cleared and the other not.
		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}

		// The address is checked before any receiver or thread is created, so this exit has
		// nothing to undo.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager_raw", "bluetooth device is not legal,"
					+ identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;

		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDevice;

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
 				// Registering before enable() ensures the state change is not missed. Events
 				// arrive on hd's own looper, so they can be handled while this thread blocks
 				// below.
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
 			// Waits up to 10 s for the state receiver. The result is read from
 			// sOpenBluetoothSuccess, not from the return of block(), and close() re-arms it for
 			// later opens.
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

		// Discovery is cancelled because an active scan slows or disturbs connection setup.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();

		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority puts this receiver first for ordered broadcasts such as the pairing
		// request.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			// Pairing and bond events are handled on broadcastThread. That thread is quit on every
			// exit after this point.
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
		// The flag is static, so it is shared by all instances. A stale registration is removed
		// first, and IllegalArgumentException here just means nothing was registered.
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
				// Undoes the pairing receiver and both threads, because this failure comes after
				// they were set up.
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
		// The thread is created before the bonding branch, so every later path either starts it or
		// cancels it.
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		// do connect
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager_raw","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true); 
			mSetupConnectionThread.start();
			setDeviceState(1); //connecting
		}
		else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
			// do pair
			bondedLastTime = false;
			try {
				// A false createBond still tries to connect without a bond.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
					BluetoothLog.e("BluetoothCommManager_raw","ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true); 
					mSetupConnectionThread.start();
					setDeviceState(1); //connecting
				}
				else
				{					
					BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");
					// A false result means the 40000 ms timed out with no signal.
					boolean ret = mSetupBondCondition.block(40000);
					mSetupBondCondition.close();		
					// Dropped after use; the next open creates a fresh one first.
					mSetupBondCondition=null;
					if(btDev.getBondState()==BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true); 
						mSetupConnectionThread.start();
						setDeviceState(1); //connecting							
					}
					else {
						BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount="+ creabBondCount);
						// After the 40 s bond wait without a bond, the cases are: no pairing seen
						// and timed out means connect without pairing; pairing seen or fewer than
						// 6 bond attempts means tear down and return -2; otherwise connect anyway.
						if (!pairing && !ret) {
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true); 
							mSetupConnectionThread.start();
							setDeviceState(1); //connecting
						} // connect pair failed or timeout,directly create a socket
						else if(pairing||(creabBondCount <6))
						{
							// A failed pairing tears down everything registered so far, and the
							// device state is set back to 0.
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
							setDeviceState(0);
							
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
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true); 
							mSetupConnectionThread.start();
							setDeviceState(1); //connecting
						}							
					}						
				}					

			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","Exception e--ClsUtils.createBond fail.");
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
					setDeviceState(0);
					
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
				setDeviceState(1);
			}
		}
		else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);				
			mSetupConnectionThread.start();
			setDeviceState(1); //connecting
		}

		long tmp_time1 = System.currentTimeMillis();
		// Waits up to 60 s for the setup condition to open. close() re-arms it so the next open
		// blocks again.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		// quit thread		
		TestMode_notDelay = false;
		// The pairing receiver is only needed during setup, so it is removed whether or not the
		// connection succeeded.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e3) {
			BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		}catch (Exception e3) {
			BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--23--");
		}
		if (mSetupConnectionSuccess) {
			// The connection came up, but a break request during setup still closes it and returns
			// -2.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager_raw","connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				closeResourceInner();
				retValue = -2;
				
				mSendingLock.unlock();
				return retValue;
			}
			BluetoothLog.e("BluetoothCommManager_raw", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager_raw", "creat UnpackDataThread");
			mCallbackThread = new CallbackThread();
			mCallbackThread.start();
			// mCallbackHandler is only assigned inside CallbackThread.run(). The short sleep gives
			// it time to exist before the device is reported open.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			// The open state is set only after both worker threads start, so the early return at
			// the top means the device is fully set up.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);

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
			
			// Set before the setup thread is cancelled.
			openFailedReturned = true;
			setDeviceState(0);
			if (mSetupConnectionThread != null) {
				// cancel() runs on its own thread, so a blocking cancel delays this method by at
				// most 10 s before the setup thread is interrupted.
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

		// The connect wait is 60000 ms, so more than 59000 means it almost surely ran out. For
		// example, block() returning after 59800 ms yields -3, not -2. Only the failure path
		// reaches here, because success returns earlier.
		if (diffTime > 59000)
			retValue = -3;   // setup connection time out
		return retValue;

	}
	
	

	
}
