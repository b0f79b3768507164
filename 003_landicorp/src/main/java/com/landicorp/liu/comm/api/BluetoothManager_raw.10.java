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
	private static final String TAG = "BluetoothCommManager_raw";
    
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
    /**
     * Static, so registration of the disconnect receiver is tracked across all instances sharing
     * the static mContext.
     */
    private static boolean ConnectStateReceiverRegistered = false;
    
    private static boolean readBlockFlag = false;
    
    private boolean openFailedReturned = false;
    
    private boolean bondedLastTime = false;
	private boolean isSearchComplete=false;
	private short needPair = -1;
	private short needPair_adjust = -1;
	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private CallbackThread mCallbackThread = null;
	
	private ConditionVariable mSetupThreadCancelCondition = null;

	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;

	private int commMode = -1;
    /**
     * commMode holds one of these two values once openDevice accepts a mode; -1 means no mode has
     * been set.
     */
    private final int MODE_MASTERSLAVE = 0;
    private final int MODE_DUPLEX = 1;
    private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;

    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private Object unpackObjectLock_data = new Object();
    private boolean isBreakOpenProcess = false;
    private boolean pairing = false;
    private static boolean TestMode_notDelay = false;

    private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition =null;

	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Delivers received data on its own looper thread. A message with what == 1 carries a byte[]
	 * that goes to mCallback.onReceive; all other codes are ignored.
	 */
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			mCallbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "CallbackThread handleMessage msg.what=:" + msg.what);
					switch (msg.what) {
					case 1: {
						byte[] readBuf = (byte[]) msg.obj;
						Log.d(TAG, "Callback data len=" + readBuf.length);
						if(mCallback!=null){
							mCallback.onReceive(readBuf);
						}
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
     * Opens the link to the device with the given MAC address. It enables the adapter if needed,
     * bonds if unbonded, then waits for SetupConnectionThread. Returns 0 on success or if already
     * open, -1 for an invalid address, -3 for an unknown mode or a 60 s connection timeout, and -2
     * for any other failure. Every return path must unlock mSendingLock first.
     */
    @Override
    public synchronized  int openDevice(String identifiers,CommunicationCallBack cb,CommunicationMode mode) { 
		mSendingLock.lock();
    	if(mOpenState){
			mSendingLock.unlock();
    		return 0;
    	}

    	BluetoothLog.w(TAG,"openDevice(identifiers,cb,mode)");
    	BluetoothLog.w(TAG,"mac="+identifiers);
    	if(mode==CommunicationMode.MODE_DUPLEX){
    		commMode = MODE_DUPLEX;
    		BluetoothLog.w(TAG,"opening device--CommunicationMode=MODE_DUPLEX");
    	}else if(mode==CommunicationMode.MODE_MASTERSLAVE){
    		commMode = MODE_MASTERSLAVE;
    		BluetoothLog.w(TAG,"opening device--CommunicationMode=MODE_MASTERSLAVE");
    	}else{
    		BluetoothLog.w(TAG,"opening device--CommunicationMode error");
    		mSendingLock.unlock();
    		return -3;
    	}
    	
    	// Any device search in progress is stopped, because the adapter is about to connect to a
    	// single known address.
    	isSearchComplete = true;
    	CommunicationManagerBase.stopSearchDevices();
    	mCallback = cb;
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
    	isOpenWithPara = false;
    	if(mScanTimeoutTimer != null){
    		BluetoothLog.w(TAG,"cancel mScanTimeoutTimer--6");
    		mScanTimeoutTimer.cancel();
    		mScanTimeoutTimer = null;
    	}
    	// The byte buffers are cleared under the same lock the unpacking code uses, so no data
    	// from an earlier session is seen after reopening.
    	synchronized (unpackObjectLock_data) {
    		rawDataList.clear();
    		dataList.clear();
    	}
    	
    	// The address is checked before getRemoteDevice, which only accepts a valid upper-case
    	// colon-separated MAC.
    	if(!BluetoothAdapter.checkBluetoothAddress(identifiers)){
    		BluetoothLog.e(TAG,"bluetooth device is not legal,"+identifiers);
    		mSendingLock.unlock();
    		return -1;
    	}
    	
    	mBtAdapter = mBluetoothAdapter;
    	BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
    	btDevice = btDev;
    	btDeviceCmp = btDev;
    	
    	if(!mBtAdapter.isEnabled()){
    		BluetoothLog.e(TAG,"Bluetooth is not open,opening now!");
    		HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
    		hdthread.start();
    		Handler hd = new Handler(hdthread.getLooper());
    		try{
    			Thread.sleep(200);
    		}catch(InterruptedException e3){
    			e3.printStackTrace();
    		}
    		try{
    			// The receiver runs on hdthread, not on the caller's thread, which is blocked in
    			// sOpenBluetoothCondition.block below.
    			mContext.registerReceiver(sBluezStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
    		}catch(IllegalStateException e3){
    			e3.printStackTrace();
    			BluetoothLog.e(TAG,"IllegalStateException--1-5-");
    			hdthread.quit();
    			mSendingLock.unlock();
    			return -2;
    		}catch(Exception e3){
    			e3.printStackTrace();
    			BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--15--");
    			hdthread.quit();
    			mSendingLock.unlock();
    			return -2;
    		}
    		// Returning false means the enable request was not accepted. The receiver and thread
    		// are released, since no state change will arrive.
    		if(!mBtAdapter.enable()){
    			BluetoothLog.e(TAG,"Bluetooth is opening failed !");
    			try{
    				mContext.unregisterReceiver(sBluezStateReceiver);
    			}catch(IllegalArgumentException e4){
    				BluetoothLog.w(TAG,"IllegalArgumentException");
    			}catch(Exception e4){
    				BluetoothLog.w(TAG,"--unknown Exception catched--41--");
    			}
    			hdthread.quit();
    			mSendingLock.unlock();
    			return -2;
    		}
    		// wait for the adapter state receiver to report the result
    		sOpenBluetoothCondition.block(10000);
    		// Closed again so the next open blocks until a new state report arrives.
    		sOpenBluetoothCondition.close();
    		try{
    			mContext.unregisterReceiver(sBluezStateReceiver);
    		}catch(IllegalArgumentException e3){
    			BluetoothLog.w(TAG,"IllegalArgumentException");
    		}catch(Exception e3){
    			BluetoothLog.w(TAG,"--unknown Exception catched--42--");
    		}
    		hdthread.quit();
    		if(!sOpenBluetoothSuccess){
    			mSendingLock.unlock();
    			return -2;
    		}
    	}
    	
    	if(mBtAdapter.isDiscovering()){
    		BluetoothLog.e(TAG,"is discovering, cancelDisCovery");
    		mBtAdapter.cancelDiscovery();
    	}
    	
    	broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
    	broadcastThread.start();
    	broadcastHandler = new Handler(broadcastThread.getLooper());
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    	filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    	// Maximum priority, so this receiver gets PAIRING_REQUEST and BOND_STATE_CHANGED ahead of
    	// lower-priority receivers.
    	filter.setPriority(Integer.MAX_VALUE);
    	try{
    		mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
    	}catch(IllegalStateException e2){
    		e2.printStackTrace();
    		BluetoothLog.e(TAG,"IllegalStateException--2-5-");
    		broadcastThread.quit();
    		mSendingLock.unlock();
    		return -2;
    	}catch(Exception e2){
    		e2.printStackTrace();
    		BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--16--");
    		broadcastThread.quit();
    		mSendingLock.unlock();
    		return -2;
    	}
    	
    	userCloseDevice = false;
    	BluetoothLog.w(TAG,"opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
    	// The flag is static, so only one ACL_DISCONNECTED receiver is registered across
    	// instances. Any earlier registration is removed first, and the "not registered" error is
    	// ignored.
    	if(!ConnectStateReceiverRegistered){
    		try{
    			mContext.unregisterReceiver(bluetoothConnectStateRequest);
    			ConnectStateReceiverRegistered = false;
    		}catch(IllegalArgumentException e2){
    			BluetoothLog.w(TAG,"Receiver not registered--8--");
    		}catch(Exception e2){
    			BluetoothLog.w(TAG,"--unknown Exception catched--43--");
    		}
    		broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
    		broadcastThreadConnect.start();
    		broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
    		IntentFilter filterConnect = new IntentFilter();
    		filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
    		filterConnect.setPriority(Integer.MAX_VALUE);
    		try{
    			mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
    		}catch(IllegalStateException e2){
    			e2.printStackTrace();
    			BluetoothLog.e(TAG,"IllegalStateException--3-5-");
    			broadcastThread.quit();
    			try{
    				mContext.unregisterReceiver(bluetoothPairingRequest);
    			}catch(IllegalArgumentException e1){
    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
    			}catch(Exception e11){
    				BluetoothLog.w(TAG,"--unknown Exception catched--44--");
    			}
    			broadcastThreadConnect.quit();
    			mSendingLock.unlock();
    			return -2;
    		}catch(Exception e2){
    			e2.printStackTrace();
    			BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--17--");
    			broadcastThread.quit();
    			try{
    				mContext.unregisterReceiver(bluetoothPairingRequest);
    			}catch(IllegalArgumentException e1){
    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
    			}catch(Exception e11){
    				BluetoothLog.w(TAG,"--unknown Exception catched--44--");
    			}
    			broadcastThreadConnect.quit();
    			mSendingLock.unlock();
    			return -2;
    		}
    		ConnectStateReceiverRegistered = true;
    	}
    	
    	mSetupConnectionSuccess = false;
    	mSetupConnectionThread = new SetupConnectionThread(btDev);
    	BluetoothLog.w(TAG,"opendevice()--cancelDiscovery");
    	mBtAdapter.cancelDiscovery();
    	BluetoothLog.w(TAG,"phone model="+Build.MODEL);
    	
    	// needPair == 0 means pairing is skipped here, and the socket setup starts without
    	// createBond.
    	if(needPair == 0){
    		BluetoothLog.w(TAG,"par file indicate this phone can not pair here.");
    		mSetupConnectionThread.setDaemon(true);
    		mSetupConnectionThread.start();
    		// State 1 is set each time the setup thread is started, 2 on a successful open, and 0
    		// on every failure path after that.
    		setDeviceState(1);
    	}else if(btDev.getBondState() == BluetoothDevice.BOND_NONE){
    		bondedLastTime = false;
            try {
				// If createBond returns false, the connection is still attempted with whatever
				// bond state the device has.
				if(!ClsUtils.createBond(btDev.getClass(), btDev)){
					BluetoothLog.e(TAG,"ClsUtils.createBond fail.");	
					
			    	mSetupConnectionThread.setDaemon(true);
			    	mSetupConnectionThread.start();
			    	setDeviceState(1);

				}else{
					BluetoothLog.w(TAG,"opendevice()--wait pair");	
					// Waits up to 40 s for the bond condition to be opened; ret is false on
					// timeout. The bond state is checked directly afterwards, because the signal
					// alone does not mean the bond succeeded.
					boolean ret = mSetupBondCondition.block(40000);
					
					// The condition belongs to this attempt only and is dropped once the wait
					// ends.
					mSetupBondCondition.close();
			    	mSetupBondCondition = null;

			    	if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
			    		mSetupConnectionThread.setDaemon(true);
				    	mSetupConnectionThread.start();
				    	setDeviceState(1);

			    	}else{
			    		BluetoothLog.d(TAG,"pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
			    		// A pairing still in progress, or a bond signal that came with fewer than
			    		// six createBond attempts, is treated as a wrong PIN or refused pairing,
			    		// and the open fails. If the 40 s wait timed out with no pairing running,
			    		// the code sets needPair_adjust to 0 and tries the connection anyway.
			    		if(pairing || (ret && creabBondCount < 6)){
			    			
			    			broadcastThread.quit();
			    			try{
			    				mContext.unregisterReceiver(bluetoothPairingRequest);
			    			}catch(IllegalArgumentException e2){
			    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
			    			}catch(Exception e2){
			    				BluetoothLog.w(TAG,"--unknown Exception catched--45--");
			    			}
			    			
			    			if(broadcastThreadConnect != null) {
			    				broadcastThreadConnect.quit();
			    				broadcastThreadConnect = null;
			    			}else{
			    				BluetoothLog.w(TAG, "broadcastThreadConnect=null");
			    			}
			    			try{
			    				mContext.unregisterReceiver(bluetoothConnectStateRequest);
			    				ConnectStateReceiverRegistered = false;
			    			}catch (IllegalArgumentException e2) {
			    				BluetoothLog.w(TAG, "Receiver not registered--133--");
			    			}catch(Exception e2){
			    				BluetoothLog.w(TAG,"--unknown Exception catched--46--");
			    			}
			    			
			    			setDeviceState(0);
			    	    	   
			    	    	   // The setup thread was created but never started on this path; it
			    	    	   // is cancelled, interrupted and dropped so the next open builds a
			    	    	   // fresh one.
			    	    	   if(mSetupConnectionThread!=null){
			    	    		   mSetupConnectionThread.cancel();
			    	    		   SetupConnectionThread thread_temp = mSetupConnectionThread;								
			    	    		   try {
			    	    			   thread_temp.interrupt();
			    	    		   } catch (Exception e) {
			    	    			   BluetoothLog.w(TAG, "Exception-1-thread_temp.interrupt Exception:" + e);
			    	    		   }
			    	    		   mSetupConnectionThread = null;
			    	    	   }
			    	    	   try{
			    	    		   Thread.sleep(100);
			    	    	   }
			    	    	   catch(InterruptedException e2){
			    	    		   e2.printStackTrace();
			    	    	   }
			    	    	   BluetoothLog.e(TAG,"opendevice--pair timeout or pinCode wrong");	
			    	    	   
			    	    	   mSendingLock.unlock();
			    	    	   return -2;	    		
			    		}else{
			    			needPair_adjust = 0;
				    		mSetupConnectionThread.setDaemon(true);
				    		mSetupConnectionThread.start();
				    		setDeviceState(1);
			    		}
			    	}
			    }
				
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		BluetoothLog.e(TAG,"Exception e--ClsUtils.createBond fail.");	
	    		if(mSetupConnectionThread!=null){
	        		mSetupConnectionThread.setDaemon(true);
	        		mSetupConnectionThread.start();
	        		setDeviceState(1);
	    		}else{
	    			BluetoothLog.e(TAG,"mSetupConnectionThread=null--5--");	
	    			
	    			broadcastThread.quit();
	    			try{
	    				mContext.unregisterReceiver(bluetoothPairingRequest);
	    			}catch(IllegalArgumentException e1){
	    				BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
	    			}catch(Exception e1){
	    				BluetoothLog.w(TAG,"--unknown Exception catched--45--");
	    			}
	    			
	    			if(broadcastThreadConnect != null) {
	    				broadcastThreadConnect.quit();
	    				broadcastThreadConnect = null;
	    			}else{
	    				BluetoothLog.w(TAG, "broadcastThreadConnect=null");
	    			}
	    			try{
	    				mContext.unregisterReceiver(bluetoothConnectStateRequest);
	    				ConnectStateReceiverRegistered = false;
	    			}catch (IllegalArgumentException e1) {
	    				BluetoothLog.w(TAG, "Receiver not registered--133--");
	    			}catch(Exception e1){
	    				BluetoothLog.w(TAG,"--unknown Exception catched--46--");
	    			}
	    			
	    			setDeviceState(0);
	    	    	   
	    	    	   if(mSetupConnectionThread!=null){
	    	    		   mSetupConnectionThread.cancel();
	    	    		   SetupConnectionThread thread_temp = mSetupConnectionThread;								
	    	    		   try {
	    	    			   thread_temp.interrupt();
	    	    		   } catch (Exception e1) {
	    	    			   BluetoothLog.w(TAG, "Exception-1-thread_temp.interrupt Exception:" + e1);
	    	    		   }
	    	    		   mSetupConnectionThread = null;
	    	    	   }
	    			
	    	    	   try{
	    	    		   Thread.sleep(100);
	    	    	   }
	    	    	   catch(InterruptedException e1){
	    	    		   e1.printStackTrace();
	    	    	   }
	    			BluetoothLog.e(TAG,"opendevice--mSetupConnectionThread=null,return -2");	
	    			mSendingLock.unlock();
	    			return -2;
	    		}
	    	}

		}else{
			bondedLastTime = true;
			BluetoothLog.w(TAG,"bonded last time, connect directly");	
			
	    	mSetupConnectionThread.setDaemon(true);
	    	mSetupConnectionThread.start();
	    	setDeviceState(1);
		}
		
    	long tmp_time1 = System.currentTimeMillis();	
		// SetupConnectionThread reports through mSetupConnectionSuccess and this condition. The
		// wait ends when it signals or after 60 s.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;
		
		// The pairing receiver is only needed while opening, so it is removed on both success and
		// failure. The disconnect receiver stays registered only on success.
		broadcastThread.quit();
		try{
			mContext.unregisterReceiver(bluetoothPairingRequest);
		}catch(IllegalArgumentException e2){
			BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		}catch(Exception e2){
			BluetoothLog.w(TAG,"--unknown Exception catched--47--");
		}
				
		if(mSetupConnectionSuccess){
			// A break requested during the open wins even over a completed connection. The link is
			// torn down and -2 is returned.
			if(isBreakOpenProcess){
				BluetoothLog.e(TAG,"connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}

			BluetoothLog.e(TAG,"creat CtrlThread");	
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			
			BluetoothLog.e(TAG,"creat UnpackDataThread");
			mCallbackThread = new CallbackThread();
			mCallbackThread.start();

			// mCallbackHandler is only assigned inside CallbackThread.run. This pause gives the
			// new threads time to start before the device is marked open.
			try{
				Thread.sleep(50);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);
			
			BluetoothLog.e(TAG,"connecting bluetooth success");	
			
			mSendingLock.unlock();
			return 0;
		}
		
		BluetoothLog.e(TAG,"mSetupConnectionSuccess="+mSetupConnectionSuccess);

		if(broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w(TAG, "broadcastThreadConnect=null");
		}
		try{
			mContext.unregisterReceiver(bluetoothConnectStateRequest);
			ConnectStateReceiverRegistered = false;
		}catch (IllegalArgumentException e3) {
			BluetoothLog.w(TAG, "Receiver not registered--133--");
		}catch(Exception e3){
			BluetoothLog.w(TAG,"--unknown Exception catched--48--");
		}
		
		// Set before the setup thread is cancelled, so work still running there can tell that
		// openDevice has already returned a failure.
		openFailedReturned = true;
		setDeviceState(0);

    	if(mSetupConnectionThread!=null){
	    	// cancel() runs on its own thread so a blocking cancel cannot stall openDevice for
	    	// more than 10 s. The interrupt below is sent whether or not cancel finished.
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
		   } catch (Exception e) {
			   BluetoothLog.w(TAG, "Exception-1-thread_temp.interrupt Exception:" + e);
		   }
		   mSetupConnectionThread = null;
    	}
    	try{
    		Thread.sleep(100);
    	}
    	catch(InterruptedException e3){
    		e3.printStackTrace();
    	}
    	BluetoothLog.e(TAG,"connecting bluetooth failed");	
    	mSendingLock.unlock();
    	if(diffTime > 59000) {
    		return -3;
    	}else {
    		return -2;
    	}
    }
}
