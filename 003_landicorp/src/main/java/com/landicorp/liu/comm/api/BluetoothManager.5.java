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
	
	/**
	 * This is the first byte of a frame. Unpacking starts in this state.
	 */
	private static final byte STX = 0x02;
	private static Context mContext;
	private BluetoothAdapter mBtAdapter;
	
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
	 * This is static, so it tracks across instances whether the ACL-disconnect receiver is
	 * currently registered.
	 */
	private static boolean ConnectStateReceiverRegistered=false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false;
	private static boolean readBlockFlag = false;
	// 0 = connect without pairing
	private short needPair = -1;
	private short needPair_adjust = -1;
	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	// if tryOpenDevice fails, the thread in setup_connect has to be cancelled manually
	private ConditionVariable mSetupThreadCancelCondition = null;
	private int repeatCount = 0;
	private String identifiers = null;
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;
	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;
	/**
	 * This stays -1 until an open sets it to MODE_MASTERSLAVE or MODE_DUPLEX.
	 */
	private int commMode=-1;
	public static final int MODE_MASTERSLAVE = 0;
	public static final int MODE_DUPLEX = 1;
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private int bondState = 0;
    private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer=null;
	// frame unpacking state
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();	
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;// whether the open process has been abandoned
	private boolean pairing = false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * These states follow the frame layout: start byte, type, 16-bit frame number (high then low
	 * byte), 16-bit length (high then low byte), data, LRC, then end byte.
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
	
	/**
	 * Opens the link to the device at the given address. It returns 0 on success or when already
	 * open, -1 for an invalid address, -3 for an unknown mode or when the connect wait ran out,
	 * and -2 for any other failure. mSendingLock is held for the whole call, and every return path
	 * unlocks it first.
	 */
	public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam, CommunicationCallBack cb,CommunicationManagerBase.CommunicationMode mode){
		mSendingLock.lock();
		// An open link is kept as is. The new mode, callback and parameters are ignored.
		if (mOpenState){
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager","tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
		BluetoothLog.w("BluetoothCommManager","mac="+identifiers);
		
		// Any mode other than the two supported ones is rejected with -3 before any state is
		// changed.
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}
		// The search is marked complete before it is stopped, and before any connect step.
		isSearchComplete = true;
		stopSearchDevices();
		
		this.identifiers = identifiers;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		// This is a new condition for each open, because the bond wait below sets the field to
		// null.
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		// Each open gets a new socket lock.
		msocketLock = new ReentrantLock();
		closeDevice = false;
        openFailedReturned = false;
        lrcError = false;
        lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = true;
		
		if(mScanTimeoutTimer!=null){
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer=null;
		}
		// The unpack state is reset under the same lock the unpacker uses, so it never sees a
		// half-cleared frame. Each open starts again at STX with an empty buffer and zero LRC.
		synchronized(unpackObjectLock_data){
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();// clear the data buffer
			commFrame = new CommFrame();// reset the data frame
			calcLRC = 0;
		}
		// An invalid address returns before any receiver or thread is created, so nothing needs
		// undoing.
		if (!mBtAdapter.checkBluetoothAddress(identifiers)){
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;
		if (!mBtAdapter.isEnabled()){
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
			// The state receiver is registered before enable() so the STATE_CHANGED broadcast
			// cannot be missed. It runs on its own looper because this thread is about to block
			// waiting for it.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try{
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);
			}catch(IllegalStateException e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--1-5-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}catch(Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			if (!mBtAdapter.enable()){
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is opening failed !");
				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--41--");
				}
				hdthread.quit();
				mSendingLock.unlock();			
				return -2;
			}else{
				// wait up to 10s for the adapter state broadcast
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();
				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--42--");
				}
				hdthread.quit();
				if(!sOpenBluetoothSuccess){
					mSendingLock.unlock();
					return -2;
				}
			}
		}
		// An active discovery scan slows or disturbs RFCOMM connects, so it is stopped before
		// connecting.
		if (mBtAdapter.isDiscovering()){//If it's still discovering, cancel.
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

	    // PAIRING_REQUEST is an ordered broadcast, so the highest priority lets this receiver
	    // handle it before other receivers.
	    filter.setPriority(Integer.MAX_VALUE);
		try{
			mContext.registerReceiver(bluetoothPairingRequest, filter,null,broadcastHandler);
		}catch(IllegalStateException e){
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--2-5-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}catch(Exception e){
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The flag is static, so it is shared by all instances. Any stale registration is removed
		// first, and IllegalArgumentException just means there was none.
		if(!ConnectStateReceiverRegistered){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered=false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--8--");
			}catch(Exception e){
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--43--");
			}
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		    filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect,null,broadcastHandlerConnect);
			} catch(IllegalStateException e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--3-5-");
				// Undoes the earlier pairing receiver and its thread so a failed registration
				// leaves nothing registered.
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}catch(Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered=true;
		}
		
		BluetoothLog.w("BluetoothCommManager", "user indicate para:RfCommMethod="+bluetoothParam.XCP_getRfCommMethod()+",SleepTime="+bluetoothParam.XCP_getSleepTime()+",NeedPair="+bluetoothParam.XCP_getNeedPair());
		BluetoothCommParam btcp = new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair());
		setTestBluetoothParameter(true, btcp.bluetoothParamNumber);
				
		mSetupConnectionSuccess = false;
		// The thread is created before pairing so every cleanup path can cancel it. It is started
		// only on the paths that go on to connect.
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		// stop scanning before connecting
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback----cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		if (needPair == 0){
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}else{
			if(btDev.getBondState()==BluetoothDevice.BOND_NONE){
				bondedLastTime = false;
				try{
					// not bonded yet: pair first, then connect
					if (ClsUtils.createBond(btDev.getClass(), btDev)) {
						// wait for the pairing broadcast
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
						// Waits up to 40 s for the bond receiver. ret is false on timeout. The
						// condition is dropped afterwards, and each open creates a new one.
						boolean ret = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;
						if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}else{
							BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
							// No pairing broadcast came and the 40 s wait timed out. The device is
							// then treated as needing no pairing (needPair_adjust = 0) and the
							// connection goes ahead.
							if(!pairing && !ret ){// no pairing broadcast arrived
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}else if(pairing || creabBondCount<6){
								broadcastThread.quit();
								try{
									mContext.unregisterReceiver(bluetoothPairingRequest);
								}catch(IllegalArgumentException e){
									BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								}catch(Exception e){
									BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
								}
								if(broadcastThreadConnect !=null){
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else{
									BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
								}
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered=false;
								} catch (IllegalArgumentException e) {
									BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
								}catch(Exception e){
									BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--46--");
								}
								setDeviceState(0);
								// pairing timed out or the PIN was wrong: clean up
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try{
										thread_temp.interrupt();
									}catch(Exception e){
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
									}
									mSetupConnectionThread = null;
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}else{
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
						}
					} else {
						// createBond reported failure. The connection is tried anyway, without
						// waiting for a bond.
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
					// The thread is assigned before this try, so it is normally non-null here. The
					// connection then proceeds despite the exception.
					if(mSetupConnectionThread == null){
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
						broadcastThread.quit();
						try{
							mContext.unregisterReceiver(bluetoothPairingRequest);
						}catch(IllegalArgumentException e1){
							BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						}catch(Exception e1){
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
						}
						if(broadcastThreadConnect != null){
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}else{
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
						}
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered=false;
						} catch (IllegalArgumentException ex) {
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
						}catch(Exception ex){
							BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--46--");
						}
						setDeviceState(0);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try{
								thread_temp.interrupt();
							}catch(Exception ex){
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
							}
							mSetupConnectionThread = null;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}else{
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
				}
			}else{// already bonded: connect directly
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		}
		
		long tmp_time1 = System.currentTimeMillis();
		// The setup thread is expected to open this condition. After a timeout,
		// mSetupConnectionSuccess stays false and the failure path runs.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime=tmp_time2-tmp_time1;

		// The pairing receiver is removed on both success and failure. The ACL-disconnect receiver
		// stays registered only on success.
		broadcastThread.quit();
		try{
			mContext.unregisterReceiver(bluetoothPairingRequest);
		}catch(IllegalArgumentException e){
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		}catch(Exception e){
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--47--");
		}

		if (mSetupConnectionSuccess){//success
			// A connection that succeeded after the user abandoned the open is closed again and
			// reported as -2.
			if(isBreakOpenProcess){
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// mOpenState becomes true only after both worker threads have been started. The early
			// return at the top relies on this flag.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionSuccess="+mSetupConnectionSuccess);
		if(broadcastThreadConnect !=null){
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
		}
		try {
			mContext.unregisterReceiver(bluetoothConnectStateRequest);
			ConnectStateReceiverRegistered=false;
		} catch (IllegalArgumentException ex) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
		}catch(Exception ex){
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--48--");
		}
		// This is set before the setup thread is cancelled, so the failure is already recorded
		// while the thread is being torn down.
		openFailedReturned = true;
		setDeviceState(0);
		if (mSetupConnectionThread != null) {
			// cancel() runs on a throwaway thread so that a cancel that blocks cannot hold this
			// caller longer than the 10 s wait. The thread is interrupted and dropped whether or
			// not the cancel finished.
			new Thread(){
				@Override
				public void run(){
					mSetupConnectionThread.cancel();
					mSetupThreadCancelCondition.open();
				}
			}.start();
			mSetupThreadCancelCondition.block(10000);//wait 10s, or auto return
			mSetupThreadCancelCondition.close();
			
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try{
				thread_temp.interrupt();
			}catch(Exception e){
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
			}
			mSetupConnectionThread = null;
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed");
		mSendingLock.unlock();
		// waiting for the connection timed out
		if(diffTime>59000){
			return -3;
		}
		return -2;
		
	}
	
}
