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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager_raw extends CommunicationManagerBase{

	private BluetoothAdapter mBtAdapter = null;
	private BluetoothAdapter mBluetoothAdapter = null;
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
		
	private int creabBondCount=0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;
	
	/**
	 * unpack data
	 */
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private Object unpackObjectLock_data = new Object();

	private boolean isBreakOpenProcess = false;
	
	private static Context mContext;
	
	
	private ConditionVariable sOpenBluetoothCondition = null;
	private boolean sOpenBluetoothSuccess = false;
	
	private boolean pairing = false;


	/**
	 * Opens the link to the device with the given MAC address. The whole open holds mSendingLock,
	 * and every return path unlocks it first. Returns 0 on success or if already open, -1 for a
	 * malformed address, -2 for any other failure, and -3 when the connect wait ran its full
	 * length.
	 */
	public synchronized int tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam) {

		mSendingLock.lock();
		if (mOpenState) {			
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		
		
		BluetoothLog.w("BluetoothCommManager_raw","mac="+identifiers);
		BluetoothLog.w("BluetoothCommManager_raw","commMode = MODE_MASTERSLAVE");

		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		
		// master-slave mode
		commMode = 0;
		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		needPair_adjust = -1;
		
		isOpenWithPara = true;
		
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		//清除所有缓存数据
		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}
						
		// getRemoteDevice throws IllegalArgumentException on a malformed address, so the format
		// must be checked before it is called.
		if (false == BluetoothAdapter.checkBluetoothAddress(identifiers)) {// 检查蓝牙地址是否合法
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--bluetooth device is not legal," + identifiers);				
			mSendingLock.unlock();
			return -1;
		}			
		mBtAdapter = mBluetoothAdapter;			
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;
		
		//打开蓝牙
		if (false ==mBtAdapter.isEnabled())  {
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--Bluetooth is not open,opening now!");
			// These locals shadow the broadcastThread/broadcastHandler fields. This thread exists
			// only for the enable wait and is quit on every exit from this block.
			HandlerThread broadcastThread = new HandlerThread("BluetoothOPThread");
			broadcastThread.start();
			Handler broadcastHandler = new Handler(broadcastThread.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			
			try {
				// The state receiver is registered before enable() so the ON broadcast cannot
				// arrive before anyone is listening.
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, broadcastHandler);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--IllegalStateException--1-1-");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			} 
			catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--registerReceiver-unknow Exception catched--3--");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			if(!mBtAdapter.enable()){
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--Bluetooth is opening failed !");					
				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}
				catch(IllegalArgumentException e2){
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--IllegalArgumentException");
				}
				catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--9--");
				}
				broadcastThread.quit();
				mSendingLock.unlock();		
				return -2;
			}
			
			
			// Waits up to 10 s for sBluezStateReceiver to open the condition. close() re-arms it
			// for the next open. The outcome is read from sOpenBluetoothSuccess, not from
			// block()'s return value.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			
			try{
				mContext.unregisterReceiver(sBluezStateReceiver);
			}
			catch(IllegalArgumentException e2){
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--IllegalArgumentException");
			}
			catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--10--");
			}
			broadcastThread.quit();	
			
			if(!sOpenBluetoothSuccess){
				mSendingLock.unlock();
				return -2;
			}
		}
		// 判断蓝牙的发现状态
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		
		// This field thread delivers pairing and bond-state broadcasts. It is quit once the
		// connect wait ends, on both success and failure.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Maximum priority puts this receiver first for the ordered PAIRING_REQUEST broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		try{
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		}
		catch(IllegalStateException e2){
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--IllegalStateException--2-1-");
			broadcastThread.quit();					
			mSendingLock.unlock();
			return -2;
		}
		catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();					
			mSendingLock.unlock();
			return -2;
		}

		//注册一个广播接收器，当蓝牙连接断开时接收一个消息
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The flag is static and shared by all instances, so the ACL-disconnect receiver is
		// registered only once. The unregister first drops any stale registration.
		// IllegalArgumentException there just means nothing was registered.
		if(!ConnectStateReceiverRegistered){
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);				
				ConnectStateReceiverRegistered = false;
			}
			catch(IllegalArgumentException e2){
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--7--");
			}
			catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--11--");
			}
			
			//-------注册一个新的--
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			
			IntentFilter filterConnect = new IntentFilter();			
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try{
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
				
			}
			catch(IllegalStateException e2){
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--IllegalStateException--3-1-");
				
				// A failure here must also undo the pairing receiver registered above, plus both
				// threads.
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}
				catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch (Exception e12) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}
				catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch (Exception e12) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();					
				return -2;
			}
			
			ConnectStateReceiverRegistered = true;
		}
		//参数值设置
		setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber );

		// 设置连接到对方蓝牙设备，根据其是否配对过
		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);

		BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----cancelDiscovery");
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager_raw","phone model="+Build.MODEL);
			
		// When needPair is 0, bonding is skipped entirely and the connect thread starts right
		// away. setDeviceState(1) marks the connect as in progress.
		if(needPair == 0){				
			BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--par file indicate this phone can not pair here.");
			
			// 连接到对方蓝牙设备
			mSetupConnectionThread.setDaemon(true);				
			mSetupConnectionThread.start();				
			setDeviceState(1);
			
		}else{	//=======需要判断是之前配对 本次连接还是本次配对再连接====================
			
			// An unbonded device is bonded first. If createBond reports false, a connection is
			// still attempted without waiting.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE){			
				
				bondedLastTime = false;
				
				try {
					if (!ClsUtils.createBond(btDev.getClass(),btDev)) {

						BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice--ClsUtils.createBond fail.");
						
						// 连接到对方蓝牙设备
						mSetupConnectionThread.setDaemon(true);									
						mSetupConnectionThread.start();									
						setDeviceState(1);
						
					} else {

						BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice----wait pair");							
						// Waits up to 40 s for the bond. The bond state is re-read afterwards
						// because the wait can also end by timeout. The condition is nulled, so it
						// exists only during this wait.
						mSetupBondCondition.block(40000);							
						mSetupBondCondition.close();							
						mSetupBondCondition = null;
						// Bonding failed or timed out. Everything registered so far is undone,
						// state goes back to 0 and the unstarted connect thread is cancelled
						// before returning -2.
						if (btDev.getBondState() !=BluetoothDevice.BOND_BONDED) {
							broadcastThread.quit();
							try{
								mContext.unregisterReceiver(bluetoothPairingRequest);
							}
							catch(IllegalArgumentException e2){
								BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
							}
							catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--13--");
							}

							if (broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}else{
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--broadcastThreadConnect=null");
							}
							
							try{
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;										
							}
							catch(IllegalArgumentException e2){
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--133--");
							}
							catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--14--");
							}
							
								setDeviceState(0);
								if (mSetupConnectionThread != null) {
									
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;	
									
									try{
										thread_temp.interrupt();
									}
									catch(Exception e){
										BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
									}
									mSetupConnectionThread = null;										
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
							
							BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice----pair timeout or pinCode wrong");		
							mSendingLock.unlock();			
							return -2;
						}
						else{
							// 连接到对方蓝牙设备
							mSetupConnectionThread.setDaemon(true);									
							mSetupConnectionThread.start();									
							setDeviceState(1);
						}

					} 	
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--Exception e--ClsUtils.createBond fail.");
					
							if(mSetupConnectionThread == null){
								
								BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--mSetupConnectionThread=null--1--");
								
								broadcastThread.quit();
								try{
									mContext.unregisterReceiver(bluetoothPairingRequest);
								}
								catch(IllegalArgumentException e2){
									BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								}
								catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--13--");
								}

								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else{
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--broadcastThreadConnect=null");
								}
								
								try{
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;										
								}
								catch(IllegalArgumentException e2){
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--133--");
								}
								catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--14--");
								}
								
								setDeviceState(0);										
								if (mSetupConnectionThread != null) {
									
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;	
									
									try{
										thread_temp.interrupt();
									}
									catch(Exception e2){
										BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e2);
									}
									mSetupConnectionThread = null;										
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
									
								BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice----mSetupConnectionThread=null,return -2");		
								mSendingLock.unlock();			
								return -2;
								
							}else{
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								
								setDeviceState(1);
							}							
					
				}
				
			} else {

				// An already bonded device connects directly. bondedLastTime records which path
				// was taken.
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--bonded last time, connect directly");
				// 连接到对方蓝牙设备
				mSetupConnectionThread.setDaemon(true);
				
				mSetupConnectionThread.start();
				
				setDeviceState(1);
			}			
		}
			
			//等待 mSetupConnectionThread 建立连接结束
			long tmp_time1 = System.currentTimeMillis();
			// SetupConnectionThread is expected to set mSetupConnectionSuccess and open this
			// condition. The elapsed time is kept to tell a timeout from a reported failure.
			mSetupConnectionCondition.block(60000);
			mSetupConnectionCondition.close();
			long tmp_time2 = System.currentTimeMillis();
			long diffTime = tmp_time2 - tmp_time1;
			
			// Pairing broadcasts are no longer needed in either outcome. The ACL-disconnect
			// receiver stays registered on success.
			broadcastThread.quit();
			try{
				mContext.unregisterReceiver(bluetoothPairingRequest);
			}
			catch(IllegalArgumentException e2){
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
			}
			catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--15--");
			}
						
			if (mSetupConnectionSuccess) {
				// The connection came up, but a break request arrived during the wait, so the new
				// resources are closed instead of being kept.
				if(isBreakOpenProcess){
					BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
					
					closeResourceInner();

					mSendingLock.unlock();
					return -2;
				}				
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--creat CtrlThread");
				// Both worker threads start before mOpenState is set. mCallbackHandler is assigned
				// only inside CallbackThread.run, so it can still be null right after start().
				mCtrlThread = new CtrlThread();								
				mCtrlThread.start();				
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--creat UnpackDataThread");
				// 接收数据回调线程
				mCallbackThread = new CallbackThread();
				mCallbackThread.start();				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Set only after the worker threads are running, so once mOpenState is seen as
				// true the threads already exist.
				mOpenState = true;				
				mSendingState = false;				
				// 置当前状态为"已连接"状态
				setDeviceState(2);				
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--connecting bluetooth success");		
				mSendingLock.unlock();
				return 0;
		
				
							
			} else {	
								
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--mSetupConnectionSuccess="+mSetupConnectionSuccess);
				
				if (broadcastThreadConnect != null) {
					broadcastThreadConnect.quit();
					broadcastThreadConnect = null;
				}else{
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--broadcastThreadConnect=null");
				}
				
				try{
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;										
				}
				catch(IllegalArgumentException e2){
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice--Receiver not registered--133--");
				}
				catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager_raw","tryOpenDevice----unknown Exception catched--16--");
				}
				// Lets other code see that this open has already returned failure.
				openFailedReturned = true;
				// 置当前状态为"未连接"状态
				setDeviceState(0);
				// cancel() runs on a helper thread with a 10 s limit, so a cancel that blocks
				// cannot hold this method, and the sending lock, longer than that.
				if (mSetupConnectionThread != null) {
					new Thread(){
						@Override
						public void run() {
							mSetupConnectionThread.cancel();
							mSetupThreadCancelCondition.open();
						};
					}.start();					
					mSetupThreadCancelCondition.block(10000);
					mSetupThreadCancelCondition.close();
					
					SetupConnectionThread thread_temp = mSetupConnectionThread;	
					try{
						thread_temp.interrupt();
					}
					catch(Exception e){
						BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
					}
					mSetupConnectionThread = null;			
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BluetoothLog.e("BluetoothCommManager_raw","tryOpenDevice--connecting bluetooth failed");
				mSendingLock.unlock();
				// waited out the whole connect timeout
				if(diffTime > 59000){
					return -3;
				}
				return -2;
			}		
	}
	

	//=============================================================================
	private class CallbackThread extends Thread{
		
		@Override
		public void run() {
			// Handler() with no Looper argument needs a Looper on the current thread, so prepare()
			// must come first.
			Looper.prepare();//为了在线程里开启handler
			mCallbackHandler = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
					
					// Only what == 1 is handled. Its obj must be a byte[], and other codes are
					// ignored.
					switch(msg.what){
					case 1:
						byte[] readBuf = (byte[])msg.obj;
						Log.d("BluetoothCommManager_raw","Callback data len="+readBuf.length);
									
						// With no callback set, the received bytes are dropped.
						if (mCallback != null) {					
							mCallback.onReceive(readBuf);
				        }						
						break;
					}
				}
			};
			// Blocks here until the Looper is quit. This is also the only way the thread ends.
			Looper.loop();
		}
	};
}
