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

/**
 * Bluetooth transport for CommunicationManagerBase that connects to one device by MAC address and
 * passes received bytes to the registered callback.
 */
public class BluetoothManager_raw extends CommunicationManagerBase {

	/**
	 * Static, so every instance shares one context.
	 */
	private static Context mContext = null; 


	private BluetoothAdapter mBtAdapter = null;  //本机蓝牙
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

	/**
	 * Static, so registration state is shared across instances of this manager.
	 */
	private static boolean ConnectStateReceiverRegistered = false;

	private static boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean isSearchComplete = false;

	/**
	 * A value of 0 skips bonding and connects directly; -1 is the default.
	 */
	private short needPair = -1;
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread;

	/**
	 * Runs its own Looper so received data reaches mCallback.onReceive on this thread. Only what=1
	 * with a byte[] payload is delivered; other codes are ignored.
	 */
	private class CallbackThread extends Thread {
		public void run() {
			Looper.prepare(); 
			mCallbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
					switch (msg.what) {
					case 1:
						byte[] readBuf = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + readBuf.length);
						if (mCallback != null)
							mCallback.onReceive(readBuf);
						break;
					default:
						break;
					}

				}
			};
			Looper.loop();
		}
	}
	private CtrlThread mCtrlThread = null;
	private CallbackThread mCallbackThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;

	private String pinCode = "0000";
	private boolean needSetpin = false;
	private boolean userCloseDevice = false;

	private int creabBondCount = 0;
	private boolean isOpenWithPara = false;
	private boolean pairing = false;

	/**
	 * Opens a connection to the device with this MAC address, bonding first if it is unbonded.
	 * Returns 0 on success or when already open, -1 for an invalid address, -3 for an unknown mode
	 * or a connection wait of over 59 s, and -2 for every other failure.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb,CommunicationMode mode) {
		// mSendingLock is held for the whole open, so every return path below must unlock it
		// first.
		mSendingLock.lock();
		// An already open device returns 0 without taking the new mode, pin code or callback.
		if(mOpenState){
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager_raw", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager_raw", "mac=" + identifiers);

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

		// Discovery is stopped before connecting because an active scan competes with the
		// connection.
		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();

		needSetpin = true;
		this.pinCode = pinCode;

		mCallback = cb;

		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;

		isBreakOpenProcess = false;

		readBlockFlag = false;
		pairing = false;
		// A fresh lock for each open, so a lock left held by an earlier session does not carry
		// over.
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

		// Clears leftover bytes from an earlier session under the same lock that guards both
		// buffers.
		synchronized(unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}

		// Checked first because getRemoteDevice throws IllegalArgumentException for a malformed
		// address.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;
		// With Bluetooth off, enable it and wait for the state broadcast on a private handler
		// thread, which is quit on every path.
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
				// The state receiver is registered before enable() so the state change cannot
				// arrive before anyone listens.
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

			// Waits at most 10 s. The outcome is read from sOpenBluetoothSuccess, not from block's
			// return, and close() re-arms the condition for the next open.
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

		// Discovery is cancelled again after enabling, since a scan may have started meanwhile.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());		

		IntentFilter filter = new IntentFilter();
		// Pairing and bond events are handled on broadcastThread. The highest priority lets this
		// receiver see the ordered pairing request before other receivers.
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
		// The connect-state receiver is tracked by a static flag shared by all instances. Any
		// stale registration is dropped first; IllegalArgumentException here only means it was not
		// registered.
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
				// Undo the pairing receiver and both handler threads, since the open cannot
				// continue.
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
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager_raw", "phone model="+ Build.MODEL);

		// device states: 0 disconnected, 1 connecting, 2 connected
		if(needPair == 0) {
			BluetoothLog.w("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
			// Unbonded device: request a bond and wait up to 40 s for mSetupBondCondition before
			// deciding whether to connect.
			bondedLastTime = false;
			try {
				Class<?> paireddevice = btDev.getClass();
				boolean bRet = ClsUtils.createBond(paireddevice, btDev);

				if (bRet) {
					BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");
					// block returns false on timeout and true when the condition was opened. The
					// condition is nulled afterwards, so it is only valid during this wait.
					boolean ret = mSetupBondCondition.block(40*1000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;

					if(btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
					else {
						BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + creabBondCount);
						// Give up with -2 when a pairing dialog was still in progress, or when the
						// wait was signalled before creabBondCount reached 6. For example, a
						// signal after 3 bond attempts fails here, while a 40 s timeout with no
						// pairing in progress falls through to connecting unbonded.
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

							setDeviceState(0);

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
							// Marks that the connection goes ahead without a completed bond.
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}
					}
				} else {
					// A refused bond request still tries to connect; only the connection wait
					// decides success.
					BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "Exception e--ClsUtils.createBond fail.");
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

					setDeviceState(0);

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
					setDeviceState(1);
				}
			}
		} 
		else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}

		// Waits up to 60 s for SetupConnectionThread to signal. The elapsed time picks the failure
		// code: a full wait of about 60000 ms gives more than 59000 and returns -3, while a
		// failure signalled after 5000 ms returns -2.
		long tmp_time1 = System.currentTimeMillis();
		mSetupConnectionCondition.block(60*1000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;

		// The pairing receiver is only needed during the open, so it is removed on both outcomes.
		// The connect-state receiver stays registered after success so disconnects are still
		// reported.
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
			// A break requested during the connect fails the open even though the link came up.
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

			// mCallbackHandler is created inside CallbackThread.run, so this pause gives that
			// thread a start before the device is reported open.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}  
			// Open state is set only after both worker threads are started.
			mOpenState = true;
			mSendingState = false;  

			setDeviceState(2);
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

			// Set before the state drops to 0, so later handling can tell the caller has already
			// been told of the failure.
			openFailedReturned = true;
			setDeviceState(0);

			// Cancel runs on a helper thread and is waited on for at most 10 s, so a blocking
			// cancel cannot hang this method; the thread is interrupted either way.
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

			if(diffTime > 59000) {
				return -3;
			}
			else {
				return -2;
			}
		}
	}

	/**
	 * Static, shared by all instances.
	 */
	private static boolean closeDevice = false;
	private Timer mScanTimeoutTimer = null;        

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private Object unpackObjectLock_data = new Object();

	private boolean isBreakOpenProcess = false;

	private static boolean TestMode_notDelay = false;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;

	private int commMode = -1;
	/**
	 * commMode holds one of these two values once a valid mode is given to open.
	 */
	private final int MODE_MASTERSLAVE = 0;
	private final int MODE_DUPLEX = 1; //fullduplex

}
