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

/**
 * Robert白金版蓝牙通讯具体实现类
 */
public class BluetoothManager_raw extends CommunicationManagerBase {

	/**
	 * 全局静态上下文
	 */
	private static Context mContext;
	/**
	 * 用于同步打开和关闭蓝牙的发送锁
	 */
	private Lock mSendingLock = null;
	/**
	 * 用于控制socket操作的锁
	 */
	private Lock msocketLock = null;
	/**
	 * 这是该类的打开状态标志
	 */
	private boolean mOpenState = false;
	/**
	 * 表示正在发送数据
	 */
	private boolean mSendingState = false;
	/**
	 * socket配置是否成功
	 */
	private boolean mSetupConnectionSuccess = false;
	/**
	 * 建立连接的时候需要阻塞当前线程，直到连接成功后才继续执行，此条件变量即实现此功能
	 */
	private ConditionVariable mSetupConnectionCondition = null;
	/**
	 * 建立连接的时候需要阻塞当前线程，直到配对成功后才继续执行，此条件变量即实现此功能
	 */
	private ConditionVariable mSetupBondCondition = null;
	/** 接收配对请求和绑定状态广播的线程 */
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	/**
	 * 接收断开广播接收线程
	 */
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	/**
	 *  断开广播接收是否注册标志
	 */
	private static boolean ConnectStateReceiverRegistered = false;
	/**
	 * 是否阻止读操作的线程
	 */
	private static boolean readBlockFlag = false;
	/**
	 * 用于表示打开蓝牙失败时是否已经返回了
	 */
	private boolean openFailedReturned = false;
	/**
	 * 上次是否已经配对过
	 */
	private boolean bondedLastTime = false;
	
	
	/** 避免正在停止搜索 扫描获得结果 */
	private boolean isSearchComplete = false;
	/** 手机硬件配对问题 */
	private short needPair = -1;
	private short needPair_adjust = -1;
	
	/**
	 * 建立套接字线程
	 */
	private SetupConnectionThread mSetupConnectionThread;
	/**
	 * 创建蓝牙管理器线程
	 */
	private CtrlThread mCtrlThread = null;
	/**
	 * 用于回调接口返回接收到的数据
	 */
	private CallbackThread mCallbackThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	/**
	 * 用户调用closeDevice是由此变量标记
	 */
	@SuppressWarnings("unused")
	private boolean userCloseDevice = false;
	/**
	 * 是否关闭套接字的标志
	 */
	private static boolean closeDevice = false;
	/**
	 * 蓝牙通信模式，如主从模式等。目前仅支持主从模式
	 */
	private int commMode = -1;
	/**
	 * 标记是否是重新连接设备
	 */
	private boolean isreconnectOpen = false;
	/**
	 * 蓝牙对端设备
	 */
	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;
	
	// 连接配对次数的计数
	private int creabBondCount = 0;
	/** 是否带参数打开蓝牙 */
	private boolean isOpenWithPara = false;

	
	/**
	 * 扫描超时定时器
	 */
	private Timer mScanTimeoutTimer = null;

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private Object unpackObjectLock_data = new Object(); 
	private boolean isBreakOpenProcess = false;//true：用户调用BreakOpenProcess主动停止打开过程
	
	private boolean pairing = false;//true：正在配对
	private static boolean TestMode_notDelay = false;//用于测试短时间内大量操作
	
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;

	/**
	 * 定义蓝牙适配器
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothAdapter mBtAdapter;
	
	/**
	 * CallbackThread主要是用于回调返回数据的线程
	 */
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			mCallbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"+msg.what);
					switch (msg.what) {
					// 收到数据
					case 1: {
						byte[] readBuf = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len="+readBuf.length);
						// With no callback set, the received bytes are dropped.
						if (mCallback != null)
							mCallback.onReceive(readBuf);
						break;
					}
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	}
	
	/**
	 * 这是蓝牙打开，创建各类线程的关键。此方法是蓝牙打开操作，打开一个远程蓝牙的主方法
	 */
	@Override
	public synchronized int openDevice(String identifiers) {
		// Every return path below unlocks mSendingLock before returning. A new exit must do the
		// same, or later calls that take this lock will block.
		mSendingLock.lock();
		// An already open device returns 0 without resetting any state.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		
		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(String identifiers)");
		BluetoothLog.w("BluetoothCommManager_raw", "mac="+identifiers);
		
		BluetoothLog.w("BluetoothCommManager_raw", "commMode = MODE_MASTERSLAVE");
		
		// The flag is set before the search is stopped, so it is already true while
		// stopSearchDevices runs.
		isSearchComplete = true;
		stopSearchDevices();

		commMode = 0; // 主从模式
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
		needPair_adjust = -1;

		isOpenWithPara = false;
		
		if(mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		
		// Both lists are cleared inside one synchronized block on unpackObjectLock_data.
		synchronized (unpackObjectLock_data) {
			rawDataList.clear();
			dataList.clear();
		}
		// 确保蓝牙地址是合法的
		if (!android.bluetooth.BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager_raw","bluetooth device is not legal,"+identifiers);
			mSendingLock.unlock();
			return -1;
		}
		// 获得蓝牙适配器
		mBtAdapter = mBluetoothAdapter;
		// 根据蓝牙地址获得远程蓝牙设备
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		// btDeviceCmp is static, so the last opened device stays visible to every instance.
		btDeviceCmp = btDev;
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager_raw","Bluetooth is not open,opening now!");
			
			// The state receiver gets its own looper thread because this thread blocks on
			// sOpenBluetoothCondition below. Its broadcasts must be handled elsewhere, or the
			// condition could never open within the wait.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			// 注册蓝牙开启状态改变广播接收者
			try {
				mContext.registerReceiver(
					sBluezStateReceiver,
					new IntentFilter(
							BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch( IllegalStateException e1)
			{
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","IllegalStateException--1-1-");
				hdthread.quit();
				
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--3--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
				
			// If enable() is refused, the state receiver and its thread are released here, because
			// the common cleanup below is skipped.
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager_raw","Bluetooth is opening failed !");				
				/**
				 * 此处异常不作处理
				 */
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
			    } catch (Exception e) {
			    	BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--9--");
			    }
				
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// 等待蓝牙开启，最多10秒
			sOpenBluetoothCondition.block(10000);
			// Reset before the next open so a stale open() from this attempt cannot release the
			// next wait early.
			sOpenBluetoothCondition.close(); 
			/**
			 * 此处异常不作处理
			 */
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw", "IllegalArgumentException");
		    } catch (Exception e) {
		    	BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--10--");
		    }

			hdthread.quit();
			
			if (!sOpenBluetoothSuccess){
				mSendingLock.unlock();
				return -2;
			}
		}
		// Warning: This may cost lots power, DO cancelDiscovery whenever can
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager_raw","is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		// 开启广播接受线程
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		

		/** 为监听设置广播接收者 */
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Integer.MAX_VALUE priority applies to ordered delivery of the pairing request and bond
		// state broadcasts.
		filter.setPriority(Integer.MAX_VALUE);
		
		// 注册配对请求和绑定状态改变广播接收者
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);		
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","IllegalStateException--2-1-");
			broadcastThread.quit();

			mSendingLock.unlock();
			return -2;
		}
		catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			
			mSendingLock.unlock();
			return -2;
		} 
		
		// 控制连接断开广播
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager_raw","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// ConnectStateReceiverRegistered is static, so the disconnect receiver is registered at
		// most once across instances. Any stale registration is removed first.
		// IllegalArgumentException here just means none was present.
		if (!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--7--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--11--");
			}
			
			// 开启广播接受线程
			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			/** 为监听设置广播接收者 */
			IntentFilter filterConnect = new IntentFilter();
			filterConnect
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","IllegalStateException--3-1-");
				// Undoes the pairing receiver and its thread registered just above, so a failed
				// open leaves neither behind.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				
				mSendingLock.unlock();
				return -2;
			} 
			ConnectStateReceiverRegistered = true;
		}

		// 开启连接线程，连接远程设备
		mSetupConnectionSuccess = false;

   	    // The thread is created here but started only in the branches below. Each start is
   	    // followed by setDeviceState(1).
   	    mSetupConnectionThread = new SetupConnectionThread(btDev);
   	    BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
   	    mBtAdapter.cancelDiscovery();
   	    

   	    BluetoothLog.w("BluetoothCommManager_raw","phone model="+Build.MODEL);
   	    // When needPair is 0, bonding is skipped and the connection is attempted directly.
   	    if(needPair == 0) {
   	    	//par file 手机硬件配对问题
   	    	BluetoothLog.w("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");

			mSetupConnectionThread.setDaemon(true);
   	    	mSetupConnectionThread.start();
   	    	setDeviceState(1);
   	    	
   	    }else {
   	    	
   	    	// Only an unbonded device goes through createBond and the bond wait. An already bonded
   	    	// device connects at once and bondedLastTime becomes true.
   	    	if(btDev.getBondState() == BluetoothDevice.BOND_NONE)
   	    	{
   	    		bondedLastTime = false;
   	    		try {
   					if(!ClsUtils.createBond(btDev.getClass(), btDev))
   					{
   						BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
   						
   						mSetupConnectionThread.setDaemon(true);
   	    				mSetupConnectionThread.start();
   						setDeviceState(1);

   					}else {
   							BluetoothLog.w("BluetoothCommManager_raw", "opendevice()--wait pair");
   							
   							//阻塞
   	   						//返回 true 表示 open(Condition) 在这段时间内已被调用。
   							boolean ret = mSetupBondCondition.block(40000);
   							mSetupBondCondition.close();
   							mSetupBondCondition = null;
   							
   							if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
								mSetupConnectionThread.setDaemon(true);
   	    						mSetupConnectionThread.start();
   								setDeviceState(1);
		    				
   							}else{
   								BluetoothLog.d("BluetoothCommManager_raw", "pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
   		    		    		
   		    		    		// ret is false only when the 40000 ms bond wait timed out. If no
   		    		    		// pairing is in progress either, the connection is attempted
   		    		    		// anyway and needPair_adjust is set to 0.
   		    		    		if(!pairing && ret == false)
   		    		    		{//回调方法没有及时回来，启动连接
   		    		    			needPair_adjust = 0;
   		    		    			mSetupConnectionThread.setDaemon(true);
   		    		    			mSetupConnectionThread.start();
   		    		    			setDeviceState(1);
   		    		    		}else if(pairing || creabBondCount < 6)
   		    		    		{
   		    		        		// 关闭广播接收器，注销广播接受线程
   		          	    			broadcastThread.quit();
   		          	    			try {
   		          	    				mContext.unregisterReceiver(bluetoothPairingRequest);
   		          	    			} catch (IllegalArgumentException e) {
   		          	    				BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
   		          	    			} catch (Exception e) {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--13--");
   		          	    			}
   			    		    		
   			    		    		//停掉之前开的广播线程
   		          	    			if(broadcastThreadConnect != null ) 
   		          	    			{
   		          	    				broadcastThreadConnect.quit();
   		          	    				broadcastThreadConnect = null;
   		          	    			} else {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","broadcastThreadConnect=null");
   		          	    			}
   		          	    			try {
   		          	    				mContext.unregisterReceiver(bluetoothConnectStateRequest);
   		          	    				ConnectStateReceiverRegistered = false;
   		          	    			} catch (IllegalArgumentException e) {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--133--");
   		          	    			} catch (Exception e) {
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--14--");
   		          	    			}
   		          	         		
   		          				setDeviceState(0);
   		          				
   		          				if(mSetupConnectionThread != null){
   		          					mSetupConnectionThread.cancel();
   		          					SetupConnectionThread thread_temp = mSetupConnectionThread;
   		          					try{
   		          						thread_temp.interrupt();
   		       		            	}    			            	
   		          					catch(Exception e)
   		          	    			{
   		          	    				BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
   		          	    			}
   		          					mSetupConnectionThread = null;
   		          				}
   		    		    		
   			          	        try {
   			          	            Thread.sleep(100);
   			          	        } catch (InterruptedException e) {
   			          	            e.printStackTrace();
   			          	        }
   			          			BluetoothLog.e("BluetoothCommManager_raw","opendevice--pair timeout or pinCode wrong");

   			          			mSendingLock.unlock();
   		        	      		return -2; // 配对超时或PIN码错误
   		    		    			
   		    		    		}else{
   								//pairing==false && creabBondCount >= 6 则开始连接
   		    		    			needPair_adjust = 0;
   		    		    			mSetupConnectionThread.setDaemon(true);
   			   						mSetupConnectionThread.start();
   			   						setDeviceState(1);
   		    		    		}
   							}
   					}
   				}catch (Exception e) {
   					e.printStackTrace();

   					BluetoothLog.e("BluetoothCommManager_raw","Exception e--ClsUtils.createBond fail.");
   					
   					// On a createBond exception, teardown and -2 happen only when no connection
   					// thread exists. Otherwise the connection is still attempted.
   					if(mSetupConnectionThread == null)
   					{
   						BluetoothLog.e("BluetoothCommManager_raw","mSetupConnectionThread=null--1--");

   						// 关闭广播接收器，注销广播接受线程
   						broadcastThread.quit();
   						try {
   							mContext.unregisterReceiver(bluetoothPairingRequest);
   						} catch (IllegalArgumentException e2) {
   							BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
   						} catch (Exception e2) {
   							BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--13--");
   						}
   						
   						//停掉之前开的广播线程
   						if(broadcastThreadConnect != null )
   						{
   							broadcastThreadConnect.quit();
   							broadcastThreadConnect = null;
   						} else {
   							BluetoothLog.w("BluetoothCommManager_raw","broadcastThreadConnect=null");
   						}
   						try {
   							mContext.unregisterReceiver(bluetoothConnectStateRequest);
   							ConnectStateReceiverRegistered = false;
   						} catch (IllegalArgumentException e2) {
   							BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--133--");
   						} catch (Exception e2) {
   							BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--14--");
   						}
   						setDeviceState(0);

   						if(mSetupConnectionThread != null){
   							mSetupConnectionThread.cancel();
   							SetupConnectionThread thread_temp = mSetupConnectionThread;
   							try{
   								thread_temp.interrupt();
   							}    			            	
   							catch(Exception ex)
   							{
   								BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+ex);
   							}
   							mSetupConnectionThread = null;
   						}
   	    		    		
   						try {
   							Thread.sleep(100);
   						} catch (InterruptedException e1) {
   							e1.printStackTrace();
   						}
   						BluetoothLog.e("BluetoothCommManager_raw","opendevice--mSetupConnectionThread=null,return -2");

   						mSendingLock.unlock();
   						return -2; // 出现异常说明没能连接上，有未知错误
   					}else{
   						mSetupConnectionThread.setDaemon(true);
   						mSetupConnectionThread.start();
   						setDeviceState(1);
   					}
   				}
   	    		
   	    	}else {
   				bondedLastTime = true;
   				BluetoothLog.w("BluetoothCommManager_raw", "bonded last time, connect directly");
   				
   				mSetupConnectionThread.setDaemon(true);
   				mSetupConnectionThread.start();
   				setDeviceState(1);
   			}
   	    	
       }
   	    
   	    	
		long tmp_time1 =  System.currentTimeMillis();
		// Blocks at most 60000 ms. mSetupConnectionSuccess, not the block result, decides success.
		mSetupConnectionCondition.block(60000);// 阻塞当前线程，直到连接成功才继续执行
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();		
		long diffTime = tmp_time2 - tmp_time1;
		
		TestMode_notDelay = false;

		// 注销广播接受线程
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--15--");
		}
		
		// 判断是否连接成功了
		if (mSetupConnectionSuccess) {
			
			// A connection that succeeded while the open was being broken off is fully closed and
			// reported as -2.
			if(isBreakOpenProcess == true)//连接成功，但用户要停止打开
			{//清理一切，完全恢复成未打开的状态
				BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeResourceInner();
			
				mSendingLock.unlock();
				return -2;
			} 
			
			// 创建mCtrlThread
			BluetoothLog.e("BluetoothCommManager_raw", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			// 创建回调线程
			BluetoothLog.e("BluetoothCommManager_raw", "creat UnpackDataThread");
			mCallbackThread = new CallbackThread();
			mCallbackThread.start();
			
			// mCallbackHandler is assigned inside CallbackThread.run(), so it is still unset right
			// after start(). The 50 ms pause gives that thread time to create it before the device
			// is reported open.
			try{
				Thread.sleep(50);
			}catch( InterruptedException e1){
				e1.printStackTrace();
			}
			// mOpenState becomes true only after both worker threads are started. A concurrent
			// openDevice that sees it true returns 0 at once.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);
			
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager_raw","mSetupConnectionSuccess="+mSetupConnectionSuccess);
			
			if(broadcastThreadConnect != null) 
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager_raw","broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--16--");
			}
			
			// Set before the connection thread is cancelled.
			openFailedReturned  = true;
			setDeviceState(0);
		    if(mSetupConnectionThread != null){
		    	// cancel() runs on a throwaway thread so that this thread waits at most 10000 ms
		    	// on mSetupThreadCancelCondition instead of waiting as long as cancel() does. The
		    	// thread is interrupted and dropped whether or not the wait timed out.
		    	new Thread(){
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
		    	mSetupThreadCancelCondition.block(10000);//最多等待10秒，不能让当前线程一直等下去
		    	mSetupThreadCancelCondition.close();
		    	SetupConnectionThread thread_temp = mSetupConnectionThread;
				try{
					thread_temp.interrupt();
		    	}    			            	
				catch(Exception e)
    			{
    				BluetoothLog.w("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
    			}
				mSetupConnectionThread = null;
		    }
			
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
			BluetoothLog.e("BluetoothCommManager_raw", "connecting bluetooth failed");
			mSendingLock.unlock();
			// diffTime tells a timed-out wait from an early failure. If the 60000 ms block ran
			// out, diffTime is about 60000 and -3 is returned. A failure reported after, say, 5000
			// ms gives -2. The 1000 ms margin below 60000 absorbs timing jitter.
			if(diffTime > 59000)
				return -3; // 连接超时
			else
		        return -2;
		}
	}
}
