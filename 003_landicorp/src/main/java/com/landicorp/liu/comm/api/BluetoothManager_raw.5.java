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

public class BluetoothManager_raw extends CommunicationManagerBase {

	/**
	 * Static and shared by all instances. It must be set before tryOpenDevice, which registers
	 * receivers with it.
	 */
	private static Context mContext;


    private Lock mSendingLock = null;	//发送过程监测锁，发送过程中不允许启动新的发送
    private Lock msocketLock = null;	//socket锁
    private boolean mOpenState = false;    //是否打开
    private boolean mSendingState = false;	//是否正在发送
    private boolean mSetupConnectionSuccess = false;	//连接设备结果
    private ConditionVariable mSetupConnectionCondition = null; // 与设置连接时使用
    private ConditionVariable mSetupBondCondition = null; // 与配对时使用
    private CommunicationCallBack mCallback = null; //回调接口,返回接收的数据

    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;
    /**
     * Static, so it records the disconnect receiver's registration across instances, not per
     * instance.
     */
    private static boolean ConnectStateReceiverRegistered = false;

    private static boolean readBlockFlag = false;
    private boolean openFailedReturned = false;
    private boolean bondedLastTime = false;
    private boolean isSearchComplete = false;

    private short needPair = -1;
    private short needPair_adjust = -1;

    private SetupConnectionThread mSetupConnectionThread;	// 检查连接的线程
    private CtrlThread mCtrlThread = null;
    private CallbackThread mCallbackThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	private boolean userCloseDevice = false;
    private static boolean closeDevice = false;
    private int commMode = -1;
    private final int MODE_MASTERSLAVE = 0;
    private final int MODE_DUPLEX = 1;
    private boolean isreconnectOpen = false;
    private BluetoothDevice btDevice = null;
    private static BluetoothDevice btDeviceCmp = null;
    private int creabBondCount = 0; //配对尝试次数
    private boolean isOpenWithPara = false;


    private Timer mScanTimeoutTimer = null; // 扫描的定时器
    private ArrayList<Byte>rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte>dataList = new ArrayList<Byte>();
    private Object unpackObjectLock_data = new Object();
    private boolean isBreakOpenProcess = false;
    private boolean pairing = false;

    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;

    /**
     * A looper thread that delivers received data to mCallback, so onReceive runs on this thread,
     * not on the caller's. Only message 1 is handled, and its obj must be a byte[].
     * mCallbackHandler stays null until run() has executed.
     */
    private class CallbackThread extends Thread {
		public void run() {
		      Looper.prepare();
		      mCallbackHandler = new Handler() {
		    	  public void handleMessage(Message msg) {
		    		  Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
		    		  switch(msg.what){
		    		  case 1:
		    			  byte[] readBuf = (byte[])msg.obj;
		    			  Log.d("BluetoothCommManager_raw", "Callback data len=" + readBuf.length);
		    			  if(mCallback != null)
		    			  	mCallback.onReceive(readBuf);
		    			  break;
		    		  }
		    	  }
		      };
		      Looper.loop();
		}
    }

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothAdapter mBtAdapter;

    /**
     * Opens a link to the device at the given MAC address. It turns the adapter on if needed,
     * bonds if needed, and then waits for SetupConnectionThread. Returns 0 on success or if
     * already open, -1 for an invalid address, -3 for an unknown mode or when the 60 s connect
     * wait ran out, and -2 for any other failure. The call can block for roughly 10 s + 40 s + 60
     * s + 10 s in the worst case.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam,
                            CommunicationCallBack cb, CommunicationMode mode) {
		
		int descriptor = 0;
		// mSendingLock is held for the whole open and there is no finally block, so every return
		// below must unlock it first.
		mSendingLock.lock();
    	// When already open, returns at once and keeps the earlier callback and mode. cb and mode
    	// are ignored.
    	if(mOpenState == true)
    	{
    		mSendingLock.unlock();
    		return 0;
    	}
        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
	    BluetoothLog.w("BluetoothCommManager_raw", "mac=" + identifiers);
	
	    // Any mode other than duplex or master/slave returns -3 before anything is changed.
	    if(mode == CommunicationMode.MODE_DUPLEX)
	    {
		    commMode = MODE_DUPLEX;
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
	    }
	    else if(mode == CommunicationMode.MODE_MASTERSLAVE)
	    {
		    commMode = MODE_MASTERSLAVE;
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
	    }
	    else
	    {
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--CommunicationMode error");
		    mSendingLock.unlock();
		    return -3;
	    }	
	
	    isSearchComplete = true;
	    stopSearchDevices();
	
	    mCallback = cb;
	    isreconnectOpen = false;
	    mSetupBondCondition = new ConditionVariable();
	    creabBondCount = 0;
	
	    isBreakOpenProcess = false;
	
	    readBlockFlag = false;
	    pairing = false;
	    // A fresh socket lock is made for every open.
	    msocketLock = new ReentrantLock();
	
	    closeDevice = false;
	    openFailedReturned = false;
	    needPair_adjust = -1;
	
	    isOpenWithPara = true;
	
	    if(mScanTimeoutTimer != null)
	    {
		    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
		    mScanTimeoutTimer.cancel();
		    mScanTimeoutTimer = null;
	    }
	
	    // Buffered bytes from an earlier link are dropped under the same lock the unpacking code
	    // uses.
	    synchronized(unpackObjectLock_data){
		    rawDataList.clear();
		    dataList.clear();
	    }
	
        // Checked before getRemoteDevice, which throws on an invalid address. Letters in the
        // address must be uppercase.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        // get bluetooth device
		mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDevice = btDev;
        btDeviceCmp = btDev;
        // bluetooth RF communication module is not on
        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--Bluetooth is not open,opening now!");

            // The state receiver runs on its own looper so the broadcast can still be handled
            // while this thread blocks on sOpenBluetoothCondition below.
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());

            try{
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
            } catch(IllegalStateException ie){
                ie.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--1-5-");
                hdthread.quit();
                mSendingLock.unlock();												
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            // If enable() is refused, the state receiver and its thread are released before
            // returning -2.
            if (mBtAdapter.enable() == false) {
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalArgumentException");
                }
                 catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--41--");
                }

                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

			// Waits at most 10 s for the adapter to come on. The result is read from
			// sOpenBluetoothSuccess, not from block(). close() re-arms the condition for the next
			// open.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalArgumentException");
            }
            catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--42--");
            }

            hdthread.quit();
			if(!sOpenBluetoothSuccess){
            	mSendingLock.unlock();
            	return -2;
            }
        }

        // Any running discovery is cancelled before bonding and connecting.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        // register PIN PHONE PAIRING broadcast receiver
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Maximum priority lets this receiver handle pairing requests ahead of other receivers of
        // the ordered broadcast.
        filter.setPriority(Integer.MAX_VALUE);

        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
        } catch(IllegalStateException ie){
            ie.printStackTrace();
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--2-5-");
            broadcastThread.quit();
            mSendingLock.unlock();											
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }

		userCloseDevice = false;
		
		BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		// The flag is static, so one registration is shared by all instances. A stale registration
		// is removed first, and IllegalArgumentException here only means none existed.
		if(ConnectStateReceiverRegistered == false){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
	        } catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--8--");
	        }
	        catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--43--");
	        }

	        broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
	        broadcastThreadConnect.start();
	        broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
	        IntentFilter filterConnect = new IntentFilter();
	        filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	        filterConnect.setPriority(Integer.MAX_VALUE);

			try {
	            mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
	        } catch(IllegalStateException ie){
	            ie.printStackTrace();
	            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--3-5-");
                // A failure here also removes the pairing receiver registered above, so nothing
                // stays registered on the -2 return.
                broadcastThread.quit();

                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch(IllegalArgumentException e){
                    BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                }
                catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
	            broadcastThreadConnect.quit();	
	            mSendingLock.unlock();											
	            return -2;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();

                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch(IllegalArgumentException e){
                    BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                }
                catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
	            broadcastThreadConnect.quit();
	            mSendingLock.unlock();											
	            return -2;
	        }
			
			ConnectStateReceiverRegistered = true;
		}
	
        BluetoothLog.w("BluetoothCommManager_raw", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod()
		        					   + ",SleepTime=" + bluetoothParam.XCP_getSleepTime()
		        					   + ",NeedPair=" + bluetoothParam.XCP_getNeedPair());
        BluetoothCommParam btcp = new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair());
        // Only a copy of the caller's parameters is passed on.
        setTestBluetoothParameter(true, btcp.bluetoothParamNumber);

        mSetupConnectionSuccess = false;
        mSetupConnectionThread = new SetupConnectionThread(btDev);

	    BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback----cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager_raw", "phone model=" + Build.MODEL);

        // When needPair is 0, bonding is skipped and the connection is tried directly.
        if(needPair == 0){
        	BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();			
			setDeviceState(1);//正在连接中
        }
        else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
    		bondedLastTime = false;
    		
            try {
	        	// If createBond reports false, the connection is still attempted without bonding.
	        	if(ClsUtils.createBond(btDev.getClass(), btDev) == false){
	        		BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--ClsUtils.createBond fail.");
	    	        mSetupConnectionThread.setDaemon(true);
	    	        mSetupConnectionThread.start();
					setDeviceState(1);//正在连接中
	        	}
	        	else{
		            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--wait pair");
		            // Waits at most 40 s for bonding. ret is true only if the condition was opened
		            // before the timeout. The condition is dropped afterwards, so it is not
		            // reused.
		            boolean ret = mSetupBondCondition.block(40000);
		            mSetupBondCondition.close();
		            mSetupBondCondition = null;
				
		            if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
		                mSetupConnectionThread.setDaemon(true);
		                mSetupConnectionThread.start();				
						setDeviceState(1);//正在连接中
		            }
		            else{
			   			BluetoothLog.d("BluetoothCommManager_raw", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + creabBondCount);
			   			// Gives up when pairing is still flagged, or when the wait was signalled
			   			// and creabBondCount is below 6. Otherwise it falls through and tries to
			   			// connect unbonded, with needPair_adjust set to 0.
			   			if(pairing == true || (ret == true && creabBondCount < 6)){
	                        broadcastThread.quit();
	                        try {
	                            mContext.unregisterReceiver(bluetoothPairingRequest);
	                        } catch(IllegalArgumentException e2){
	                            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
	                        }
	                        catch (Exception e2) {
	                            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--45--");
	                        }
							if(broadcastThreadConnect != null){
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}
							else{
						        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--broadcastThreadConnect=null");
							}
	                        try {
	                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
	                        } catch (IllegalArgumentException e2) {
						        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--133--");
	                        }
	                        catch (Exception e2) {
	                            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--46--");
	                        }
							setDeviceState(0);//未连接
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								
								SetupConnectionThread thread_temp = mSetupConnectionThread;
			                    try {
			                        thread_temp.interrupt();
			                    } catch(Exception e2) {
			                        BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e2);
			                    }
			                    mSetupConnectionThread = null; // mark bluetooth connection failed
							}
							
							try{
				    			Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						
							BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--pair timeout or pinCode wrong");
	                        mSendingLock.unlock();
							return -2;
			   			}
			   			else{
			   				needPair_adjust = 0;
	                        mSetupConnectionThread.setDaemon(true);
	                        mSetupConnectionThread.start();				
							setDeviceState(1);//正在连接中
			   			}
		            }
	        	}
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                if(mSetupConnectionThread != null){
	                mSetupConnectionThread.setDaemon(true);
	                mSetupConnectionThread.start();		
					setDeviceState(1);//正在连接中
				}
				else{
					BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
					broadcastThread.quit();
                    try {
                        mContext.unregisterReceiver(bluetoothPairingRequest);
                    } catch(IllegalArgumentException e2){
                        BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                    }
                    catch (Exception e2) {
                        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--45--");
                    }
					if(broadcastThreadConnect != null){
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}
					else{
				        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--broadcastThreadConnect=null");
					}
                    try {
                        mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
                    } catch (IllegalArgumentException e2) {
				        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--133--");
                    }
                    catch (Exception e2) {
                        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--46--");
                    }
					setDeviceState(0);//未连接
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = mSetupConnectionThread;
	                    try {
	                        thread_temp.interrupt();
	                    } catch(Exception e2) {
	                        BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e2);
	                    }
	                    mSetupConnectionThread = null; // mark bluetooth connection failed
					}
					
					try{
		    			Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
                    mSendingLock.unlock();
					return -2;
        		}
            }
        }
        else{
        	bondedLastTime = true;
        	BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--bonded last time, connect directly");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();
			setDeviceState(1);//正在连接中
        }

        long tmp_time1 = System.currentTimeMillis();
        // Waits at most 60 s for the connection thread. close() re-arms the condition so a later
        // open blocks again.
        mSetupConnectionCondition.block(60000);
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();

        long diffTime = tmp_time2 - tmp_time1;

        // The pairing receiver is removed on both outcomes. The ACL-disconnect receiver is kept
        // only when the connection succeeds.
        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch(IllegalArgumentException e2){
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        }
        catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--47--");
        }
		
        /* Connection with remote device */
        if (mSetupConnectionSuccess) {
	    	// The connection can succeed after the open was broken off during the wait. In that
	    	// case it is torn down and -2 is returned.
	    	if(isBreakOpenProcess == true){
				BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
	            mSendingLock.unlock();
				return -2;
	    	}
			
            // bluetooth device status manager
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--creat CtrlThread");
            mCtrlThread = new CtrlThread();
            mCtrlThread.start();

            // callback thread
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--creat UnpackDataThread");
            mCallbackThread = new CallbackThread();
            mCallbackThread.start();

            try{
    			// Gives CallbackThread time to create mCallbackHandler before the link is reported
    			// open.
    			Thread.sleep(50);//留50毫秒线程运行的时间
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
            
            // The open state is set only after both worker threads are started, so a sender never
            // sees an open link without them.
            mOpenState = true;
            mSendingState = false;
			setDeviceState(2);//已连接
			
            descriptor = 0;
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--connecting bluetooth success");
            mSendingLock.unlock();
        } 
		else {
            BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			
            if(broadcastThreadConnect != null){
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
            }
			else{
		        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--broadcastThreadConnect=null");
			}			
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e2) {
		        BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--Receiver not registered--133--");
            }
            catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager_raw", "tryOpenDevice with callback--unknown Exception catched--48--");
            }
			
			// Marks that this open already returned a failure.
			openFailedReturned = true;
			setDeviceState(0);//未连接
            // cancel() runs on a separate thread so that a cancel that blocks cannot hold this
            // open call for longer than 10 s.
            if (mSetupConnectionThread != null) {

				// cancel on a separate thread and wait at most 10s for it
				new Thread(){
					public void run(){
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();						
				
   				// The thread is interrupted and the field cleared even when cancel() did not
   				// finish within the 10 s wait.
   				SetupConnectionThread thread_temp = mSetupConnectionThread;
                try {
                    thread_temp.interrupt();
                } catch(Exception e2) {
                    BluetoothLog.w("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:" + e2);
                }
                mSetupConnectionThread = null; // mark bluetooth connection failed
            }
        
			try{
    			Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			BluetoothLog.e("BluetoothCommManager_raw", "tryOpenDevice with callback--connecting bluetooth failed");
            mSendingLock.unlock();

			// The 60 s wait above ending on its own is reported as -3. If it timed out, diffTime
			// is at least 60000, which is over 59000, so the result is -3. If the connection
			// thread signalled failure after 3000 ms, the result is -2. The 1 s margin absorbs
			// timing jitter.
			if(diffTime > 59000){
	            descriptor = -3;
			}
			else{
	            descriptor = -2;
			}

		}

		return descriptor;
    }
}
