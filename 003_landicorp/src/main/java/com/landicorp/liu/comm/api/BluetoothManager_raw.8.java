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

public class BluetoothManager_raw extends CommunicationManagerBase{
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
	private HandlerThread broadcastThread = null;		//for broadcast of pairing_request
	private Handler broadcastHandler = null;		//handler in broadcastThread
	private HandlerThread broadcastThreadConnect = null;		//for broadcast of ACL_DISCONNECTED
	private Handler broadcastHandlerConnect = null;		//handler in broadcastThreadConnect
	/**
	 * Static, so the registration state is shared by every instance in the process.
	 */
	private static boolean ConnectStateReceiverRegistered = false;	//state of connectstate(by ACL_DISCONNECT)
	private static boolean readBlockFlag = false;

	private boolean openFailedReturned = false;					//state of openfailed
	private boolean bondedLastTime = false;						//state of bond
	private boolean isSearchComplete = false;
	/**
	 * -1 by default; 0 makes open skip bonding.
	 */
	private short needPair = -1;
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread;		
	private CtrlThread mCtrlThread = null;

	private CallbackThread mCallbackThread = null;			//used for delivering received data to the callback
	private ConditionVariable mSetupThreadCancelCondition = null;		

	private String pinCode = "0000";					//pinCode, "0000" is by default
	private boolean needSetpin = false;					//if true, pin input is need
	private boolean userCloseDevice = false;			//state of user's manual close

	private static boolean closeDevice = false;					//if true, no bluetooth device is connected or is being connected currently.
	private int commMode = -1;							//Mode of bluetooth-comm, which is used by sending data.

	private boolean isreconnectOpen = false;			//if true, the open is a reconnect
	private BluetoothDevice btDevice = null;		//BluetoothDevice object for opening step
	private static BluetoothDevice btDeviceCmp = null;  //BluetoothDevice object for comparing
	private int creabBondCount = 0;
	private boolean isOpenWithPara = false;

	private Timer mScanTimeoutTimer = null;		

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>(); 	//ByteArray for storing receiveing raw data
	private ArrayList<Byte> dataList = new ArrayList<Byte>();		//ByteArray for storing processed data(unpack from rawdata)
	private Object unpackObjectLock_data = new Object();				//Lock for data processing

	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;				
	private static boolean TestMode_notDelay = false;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb){
		//(identifiers is a mac address)
		//Step 0
		mSendingLock.lock();
		// A second open while already open returns 0 without touching any state or the callback.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
	
		BluetoothLog.w("BluetoothCommManager_raw", "openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLog.w("BluetoothCommManager_raw","mac=" + identifiers);
		BluetoothLog.w("BluetoothCommManager_raw","commMode = MODE_DUPLEX");
		//Step 1
		isSearchComplete = true;
		stopSearchDevices();
		needSetpin = true;		
		this.pinCode = pinCode;
		mCallback = cb;
		commMode = 1;			//duplex mode
		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;				
		isOpenWithPara = false;
		isBreakOpenProcess = false;		
		readBlockFlag = false;			
		pairing = false;
		// Each open gets a fresh socket lock.
		msocketLock = new ReentrantLock(); 
		closeDevice = false;			
		openFailedReturned = false;	   	
		needPair_adjust = -1;			
		//stop timer
		if ( mScanTimeoutTimer!=null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--4");
			mScanTimeoutTimer.cancel();		 
			mScanTimeoutTimer = null;
		}
		// Buffers are cleared under the same lock used for data processing, so no unpack step sees
		// a half-cleared pair.
		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}

		//Step 2
		if(!BluetoothAdapter.checkBluetoothAddress(identifiers)){
			BluetoothLog.e("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;

		BluetoothDevice mDevice = mBtAdapter.getRemoteDevice(identifiers);
		btDeviceCmp = mDevice;
		btDevice = mDevice;
		
		//Check if Bluetooth is enabled
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
			// The state receiver runs on its own HandlerThread, which is quit on every exit from
			// this block.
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
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, hd);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--1-3-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--9--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e4) {
					BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--25--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			//waitting confirm of bluetooth opening
			sOpenBluetoothCondition.block(10000);
			// close() resets the condition so a later block() waits again.
			sOpenBluetoothCondition.close();
			// The state receiver and its thread are released on both success and timeout before
			// the result is checked.
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--26--");
			}
			hdthread.quit();

			if (sOpenBluetoothSuccess == false) {
				mSendingLock.unlock();
				return -2;
			}

		}
		//Step 3
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		//Step 4
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();

		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();

		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Highest priority so this receiver is among the first to get the ordered PAIRING_REQUEST
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--2-3-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		//Step 5
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager_raw", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The flag is static, so the ACL_DISCONNECTED receiver is registered once across instances
		// and left in place after a successful open. The unregister first clears any stale
		// registration; "not registered" errors are ignored.
		if(!ConnectStateReceiverRegistered){		
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);

				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException  e2) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--9--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--27--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);

			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect,null, 
						broadcastHandlerConnect);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "IllegalStateException--3-3-");
				// A failure here also undoes step 4: the pairing thread is quit and its receiver
				// unregistered, so nothing registered by this call is left behind.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}

			ConnectStateReceiverRegistered = true;
		}

		//Step 6
		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(mDevice);

		BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();	

		BluetoothLog.w("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		// needPair of 0 skips bonding entirely and connects straight away; the default -1 goes
		// through the bond state check.
		if(needPair == 0){
			// indicate this phone can not pair with here, direct connecting
			BluetoothLog.w("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}else if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;
			try {
				Boolean returnValue = ClsUtils.createBond(mDevice.getClass(),
						mDevice);
				// A createBond that reports false still goes on to connect without waiting for a
				// bond.
				if (!returnValue) {
					BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				} else {
					// wait for pairing successing
					BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");		
					// Blocks up to 40000 ms for the bond outcome. The condition is dropped
					// afterwards, and the next open creates a new one.
					boolean ret = mSetupBondCondition.block(40000);		//pair-block!!
					mSetupBondCondition.close();
					mSetupBondCondition = null;

					if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					} else {
						BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing+"" + ",block ret=" + ret+""+",creabBondCount="+creabBondCount);
						// ret is false only when the 40000 ms bond wait ran out without being
						// opened. If no pairing is in progress and it timed out, or createBond has
						// been retried 6 or more times, the code connects without a bond and
						// needPair_adjust is set to 0. Any other case tears down and returns -2.
						if (!pairing && !ret) {
							// pair with an error, use blue pair way to setup
							// connectd.
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						} else if ( !pairing && creabBondCount >= 6 ){
							// too many times to reCreabBond, just start connect thread
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}else {
							//the last time pairing does not success,exit from openDevice                     
							broadcastThread.quit();              
							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);       
							} catch (IllegalArgumentException e2) {
								BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
							} catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--29--");
							}         
							if (broadcastThreadConnect != null ) {
								broadcastThreadConnect.quit();            
								broadcastThreadConnect = null;
							} else {
								BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
							} 

							try {
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e2) {
								BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
							} catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--30--");
							}                  
							setDeviceState(0);       
							if (mSetupConnectionThread != null) {            
								mSetupConnectionThread.cancel();           	 	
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
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							} 
							BluetoothLog.e("BluetoothCommManager_raw", "opendevice--pair timeout or pinCode wrong");
							mSendingLock.unlock();
							return -2;
						}
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "Exception e--ClsUtils.createBond fail.");
				if (mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionThread=null--3--");
					//exit from openDevice                     
					broadcastThread.quit();              
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);       
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--29--");
					}   

					if (broadcastThreadConnect != null ) {
						broadcastThreadConnect.quit();      	      
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
					} 
					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--30--");
					}        
					setDeviceState(0);        
					if (mSetupConnectionThread != null) {            
						mSetupConnectionThread.cancel();           	  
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
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager_raw", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;
				}
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		} else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}

		//Step 7
		long tmp_time1 = System.currentTimeMillis(); 
		
		// Waits up to 60000 ms for the connect thread. The result is read from
		// mSetupConnectionSuccess, not from block().
		mSetupConnectionCondition.block(60000);		 
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis(); 
		// diffTime tells a timeout from an early failure. A 60000 ms block that runs out gives
		// about 60000, which is over 59000, so the method returns -3. A failure signalled after
		// 5000 ms gives 5000, which returns -2.
		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;

		// The pairing receiver is no longer needed on either outcome. The ACL_DISCONNECTED
		// receiver is kept only on success.
		broadcastThread.quit();  //exit from openDevice            
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);       
		} catch (IllegalArgumentException e2) {
			BluetoothLog.e("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--31--");
		}     
		if (mSetupConnectionSuccess) {
			// A break requested during the wait wins even over a link that did come up: resources
			// are closed and -2 is returned.
			if(isBreakOpenProcess){
				BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");              
				closeResourceInner();
				mSendingLock.unlock();                
				return -2;
			}		 
			BluetoothLog.e("BluetoothCommManager_raw", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			//creat UnpackDataThread thread		
			BluetoothLog.e("BluetoothCommManager_raw", "creat UnpackDataThread");
			mCallbackThread = new CallbackThread();		
			mCallbackThread.start();

			// mCallbackHandler is assigned inside CallbackThread.run(), on that thread. This pause
			// gives it a short window to exist before the open state is set.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			// Open state is set only after both worker threads are started. Device state goes 1
			// when the connect thread starts, 2 here, and 0 on any failure.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager_raw", "mSetupConnectionSuccess=" + mSetupConnectionSuccess+"");
			//exit from openDevice
			if ( broadcastThreadConnect != null ) {
				broadcastThreadConnect.quit();            
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
			} 
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--133--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--32--");
			}

			openFailedReturned = true;  
			setDeviceState(0);

			if (mSetupConnectionThread != null) {               
				// cancel() runs on a separate thread, so a cancel that blocks holds up this method
				// for at most the 10000 ms wait below. The connect thread is then interrupted
				// either way.
				new Thread(){
					@Override
					public void run(){
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e);
				}               				
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed");
			mSendingLock.unlock();
			if(diffTime > 59000)  
				return -3;
			else
				return -2;         		
		}
	}

	/**
	 * Runs its own Looper and delivers received data to mCallback on this thread. Only message
	 * code 1, carrying a byte[], is acted on; other codes are ignored.
	 */
	private class CallbackThread extends Thread{
		@Override
		public void run() {
			Looper.prepare();
			
			// The no-argument Handler binds to this thread's Looper, which is why Looper.prepare()
			// must come first.
			mCallbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"+msg.what);
					//classify msg and deal with them
					switch (msg.what) {
					case 1:
						// receive and deal with readData
						byte[] readBuf = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len="+readBuf.length);
						// A null callback drops the received bytes.
						if (mCallback != null) {
							mCallback.onReceive(readBuf);
						}      									 				
						break;
					default:
						break;
					}					
				}

			};
			
			Looper.loop();
		}		

	}
	
	private BluetoothAdapter mBluetoothAdapter = null;
}
