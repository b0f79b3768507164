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

/**
 * Manages one Bluetooth link at a time. openDevice returns 0 on success or when the link is
 * already open, -1 for an invalid address, -2 when enabling, registering, pairing or connecting
 * fails, and -3 for an unsupported mode or a connect wait that ran to its timeout.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private BluetoothAdapter mBtAdapter;
	private static Context mContext;   							//for receiver register and unregister

	private Lock mSendingLock = null;								//lock of message sending 
	private Lock msocketLock = null;  							//lock of the socket

	private boolean mOpenState = false;							//true once the device is open
	private boolean mSendingState = false;                      //mSendingState= true ,sending; mSendingState= false ,not sending

	private boolean mSetupConnectionSuccess = false;			//result of setup connection
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private CommunicationCallBack mCallback = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	/**
	 * Static, so it reflects registrations made by any instance.
	 */
	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean readBlockFlag = false;
	private boolean openFailedReturned = false;

	private boolean bondedLastTime = false;

	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false; 
	/**
	 * -1 by default; 0 makes openDevice skip bonding.
	 */
	private short needPair = -1; 
	private short needPair_adjust = -1; 

	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;   
	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	private int repeatCount = 0; 	
	private String identifiers = null;	 //identifiers = MAC address ;
	private boolean reconnected = false; 
	private int reconnectSendRepeatCount = 0;
	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;     
	private int commMode = -1;
	public static final int MODE_MASTERSLAVE = 0;
	public static final int MODE_DUPLEX  = 1;   	
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;  ///保存url  对应的蓝牙远端设备  
	private static BluetoothDevice btDeviceCmp = null;
	/**
	 * Compared against 6 when a pair attempt fails.
	 */
	private int creabBondCount=0;//for bluetooth pinCode wrong
	private int bondState=0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;
	
	/**
	 * Frame fields in receive order. The frame number and length are each two bytes, high byte
	 * first.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI,
		FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private FrameState  curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = (byte) 0;
	private Object unpackObjectLock_data = new Object();//lock for data unpack
	private boolean isBreakOpenProcess = false;	//set when the user breaks the open process
	private boolean pairing = false;

	/**
	 * ASCII start-of-text, the first byte of every frame.
	 */
	private static final byte STX = 0x02;
	private static boolean TestMode_notDelay = false;
	
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Open a bluetooth device.
	 * The called of the openDevice() will be blocked, until time out or connected successfully.
	 * The client can also know the openning result from the application layer event.
	 * @param identifiers, the bluetooth device's MAC address
	 * @param cb, the callback will be used to get the local method[onEvent()] be called
	 * @param mode, the CommunicationMode, could be MODE_DUPLEX or MODE_MASTERSLAVE
	 * @return 0 for success, positive is warning, negative means error
	 */   
	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb, CommunicationMode mode) {
		// Held for the whole open, so sends cannot start on a half-built link. Every return path
		// below must unlock it first, or later opens and sends will block forever.
		mSendingLock.lock();
		
		// Already open: the new address, callback and mode are ignored.
		if(mOpenState){
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac="+identifiers);
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if (mode == CommunicationMode.MODE_MASTERSLAVE){
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else{
			// Rejected before any state is reset or any receiver is registered.
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}
		// Per-open state is reset so flags from an earlier attempt cannot carry over.
		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		this.identifiers = identifiers;
		mCallback = cb;
		this.reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0; 	
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		
		mSetupBondCondition = new ConditionVariable();
		creabBondCount=0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		this.lastStateIsConnected = false;
		bondState=0;
		this.needPair_adjust = -1;
		isOpenWithPara = false;
		if(this.mScanTimeoutTimer != null){
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
			this.mScanTimeoutTimer.cancel();
			this.mScanTimeoutTimer = null;
		}
		
		// Reset under the unpack lock so a parse never sees a half-cleared frame buffer.
		synchronized ( unpackObjectLock_data ) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = (byte) 0;
		}
		
		// Android accepts only uppercase colon form, e.g. "00:11:22:AA:BB:CC"; lowercase fails.
		// Nothing is registered yet, so returning needs no cleanup.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal,"+identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;

		//get the remote BT device
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		this.btDevice = btDev;
		this.btDeviceCmp =btDev;

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException ei) {
				ei.printStackTrace();
			}
			
			try{
				// Registered before enable() so the state-change broadcast cannot arrive unheard.
				// It is delivered on hdthread, not the blocked caller thread.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);
			}
			catch(IllegalStateException ei){
				ei.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--1-5-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch(Exception e1){
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--15--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			// Enable refused: the state receiver and its thread are released before returning.
			if (!mBtAdapter.enable()) {	//打开蓝牙
				BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");

				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}catch(IllegalArgumentException e1){
					BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
				}catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--41--");
				}

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			sOpenBluetoothCondition.block( 10 * 1000 );
			// close() re-arms the condition so the next open blocks again.
			sOpenBluetoothCondition.close();	//Block the caller thread and wait 10 seconds for opening bluetooth complete
			
			try{
				mContext.unregisterReceiver(sBluezStateReceiver);
			}catch(IllegalArgumentException e1){
				BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
			}catch(Exception e1){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--42--");
			}
			
			hdthread.quit();
			
			// The receiver's result decides the outcome, not block()'s return value. A 10 s
			// timeout and an explicit failure both give -2.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		
		/* 
		 * cancel discover if it's activated
		 * 
		 */
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		
		
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority puts this receiver ahead of others for the ordered pairing broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		
		try{
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		}
		catch(IllegalStateException ei){
			ei.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","IllegalStateException--2-5-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		catch(Exception e1){
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;
		
		
		// 注册远程连接请求监听 
		BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The flag is static and shared across instances. A stale registration is removed first;
		// IllegalArgumentException is expected when nothing was registered.
		if(!ConnectStateReceiverRegistered){
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered=false;
			} catch(IllegalArgumentException e1){
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--8--");
			}catch(Exception e1){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--43--");
			}
			
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			
			try{
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			}
			catch(IllegalStateException ei){
				ei.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--3-5-");
				// This failure comes after the pairing receiver was registered, so that
				// registration is undone as well.
				broadcastThread.quit();
				
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
				}
				catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}
				catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--44--");
				}
				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch(Exception e2){
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();

				try{
					mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
				}
				catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}
				catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--44--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			ConnectStateReceiverRegistered=true;
		}
		
		
		mSetupConnectionSuccess = false;

		mSetupConnectionThread = new SetupConnectionThread(btDev); 
		
		BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		
		BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL);
		// needPair == 0 skips bonding and connects directly.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start(); 
			setDeviceState(1);
		} else {
			// Only unbonded devices go through createBond; bonded ones connect at once.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				this.bondedLastTime = false;
				try {
					if (!ClsUtils.createBond(btDev.getClass(), btDev)) //完成配对请求 
					{
						BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					} 
					else {
						BluetoothLog.w("BluetoothCommManager","opendevice()--wait pair");
						// Waits up to 40 s for the bond receiver to open the condition. ret is
						// false on timeout.
						boolean ret =mSetupBondCondition.block( 40*1000 );
						mSetupBondCondition.close();
						// Dropped after the wait; the next open creates a fresh condition.
						mSetupBondCondition = null;
						
						if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}else{
							BluetoothLog.d("BluetoothCommManager","pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
							// This reduces to pairing || (ret && creabBondCount < 6). For example,
							// pairing=false, ret=true and count=2 aborts with -2. pairing=false
							// with ret=false, or count of 6 or more, falls through and connects
							// without a bond.
							if(!(!pairing&&!ret) &&(pairing || creabBondCount < 6)){
								broadcastThread.quit();
								try{
									mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
								}
								catch (IllegalArgumentException e) {
									BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								}
								catch(Exception e1){
									BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--45--");
								}
								
								if (broadcastThreadConnect != null) { //注销断开连接监听 
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
								}
								 
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest); //复位断开连接监听信号 
									ConnectStateReceiverRegistered=false;
								} catch(IllegalArgumentException ei){
									BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
								} catch(Exception e1){
									BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--46--");
								}
								
								// Device state 0 is reported only after both listeners are
								// released.
								setDeviceState(0);
								
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									}
									catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e);
									}
									mSetupConnectionThread = null;
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
								BluetoothLog.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}else{
								this.needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
						}
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","Exception e--ClsUtils.createBond fail.");
					
					if(this.mSetupConnectionThread == null){
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
						broadcastThread.quit();
						try{
							mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
						}
						catch (IllegalArgumentException e1) {
							BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						}
						catch(Exception e1){
							BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--45--");
						}
						
						if (broadcastThreadConnect != null) { //注销断开连接监听 
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
						}
						 
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest); //复位断开连接监听信号 
							ConnectStateReceiverRegistered=false;
						} catch(IllegalArgumentException ei){
							BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
						} catch(Exception e1){
							BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--46--");
						}
						
						setDeviceState(0);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try {
								thread_temp.interrupt();
							}
							catch (Exception e1) {
								BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e1);
							}
							mSetupConnectionThread = null;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						BluetoothLog.e("BluetoothCommManager","opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}
					this.mSetupConnectionThread.setDaemon(true);
					this.mSetupConnectionThread.start();
					setDeviceState(1);
				}
			} else {
				// Already bonded: no pairing wait.
				this.bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager","bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}

		}

		long tmp_time1 = System.currentTimeMillis();
		// Waits up to 60 s for the setup thread to open the condition. The elapsed time is kept to
		// choose between -2 and -3.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		
		TestMode_notDelay = false;
		
		// The pairing receiver is removed on both outcomes. The ACL-disconnect receiver stays
		// registered only on success.
		broadcastThread.quit();
		try{
			mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
		}
		catch (IllegalArgumentException e1) {
			BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		}
		catch(Exception e1){
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--47--");
		}
		
		if (mSetupConnectionSuccess) {
			
			// A break requested during the connect wins over a successful link: resources are
			// closed and -2 is returned.
			if(isBreakOpenProcess == true){
				BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
			this.mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			
			BluetoothLog.e("BluetoothCommManager","creat UnpackDataThread");
			this.mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			
			// Set only after both worker threads are running, so the early return at the top never
			// sees an open link without them.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
			
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager","mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			if (broadcastThreadConnect != null) { //注销断开连接监听 
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest); //复位断开连接监听信号 
				ConnectStateReceiverRegistered=false;
			} catch(IllegalArgumentException e3){
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
			} catch(Exception e3){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--48--");
			}
			
			// Set before the state drops to 0.
			openFailedReturned = true;
			setDeviceState(0);
			
			if (mSetupConnectionThread != null) {
				// cancel() runs on its own thread, so a cancel that never returns holds the caller
				// for at most 10 s.
				Thread simpleThread = new Thread()
				{
					@Override
					public void run() {

						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				};
				
				simpleThread.start();
				mSetupThreadCancelCondition.block(10 * 1000 );
				mSetupThreadCancelCondition.close();   
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				}
				catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e1);
				}
				mSetupConnectionThread = null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed");
			mSendingLock.unlock();
			
			// Tells a wait that used up its 60 s from an early failure. For example, 59500 ms
			// returns -3 and 12000 ms returns -2. The same -3 is also returned for an unsupported
			// mode.
			if(diffTime>59000) //>59s 
				return -3;
			else 
				return -2;
		}

	}
	
}
