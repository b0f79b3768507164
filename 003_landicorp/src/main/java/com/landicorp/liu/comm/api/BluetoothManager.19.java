package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private static Context mContext = null;
	
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	
	private boolean mOpenState = false;
	private boolean mSendingState = false; // Send 状态 标志:是否处于 发送中
	
	/**
	 * Static, so the ACL-disconnect signal is shared by all instances.
	 */
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable(); // 用于等待和手机的ACL连接断开后才执行后续操作
	private ConditionVariable mShutDownCondition = null; // 用于等待shutdown结束后才断开连接
	private int mShutDownCount = 0;
	
	/**
	 * Both the ack and data timeouts are reset to 1000 and 5000 ms by resetSendVar and
	 * resetOpenVar.
	 */
	private long mAckTimeout = 1000;
	private long mDataTimeout = 5000;
	
	private HandlerThread broadcastThreadConnect = null; // 监控连接状态的线程
	/**
	 * Static registration state, shared by all instances and cleared only after a successful
	 * unregister.
	 */
	private static boolean ConnectStateReceiverRegistered = false; // 此 Receiver 是否已经注册
	
	//线程消息注册
	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread; //读写操作
	private CtrlThread mCtrlThread = null;
	/**
	 * Static and read by WaitAckTimeoutTask under mSendingLock. A null value means the control
	 * loop has been quit.
	 */
	private static Handler mCtrlHandler = null; // static变量
	private UnpackDataThread mUnpackDataThread = null; //下载操作
	private  Handler mUnpackDataHandler = null;
	
	private ConditionVariable mSendFrameBlockConditione = null; // 用于阻塞发送每包数据
			

	/** Set bt pin flag */
	private boolean needSetpin = false;

	/** bluetooth Reconnect Open flag */
	private boolean reconnected = false;
	/** User close device flag */
	private boolean userCloseDevice = false;
	/** Application close device flag */
	private static boolean closeDevice = false;
	
	private Timer mWaitAckTimeoutTimer = null; // 等待无线层ACK信号的时钟 
	private Timer mWaitDataTimeoutTimer = null; // 等待上层应答数据的时钟 

	private int commMode = -1;
	private boolean isExchanging = false;
	private boolean isreconnectOpen = false;
	private static BluetoothDevice btDeviceCmp = null;
	private Timer mScanTimeoutTimer = null;
	private boolean needWaitDataTimeout = true;
	private int mDeviceState_temp = -1;
	/**
	 * Shortens the ACL wait from 3000 ms to 500 ms and skips the 1000 ms pad for one close only.
	 */
	private static boolean bNoWaitAclDisconnectBroadcast = false;
	private List<Byte> dataArray = new ArrayList<>();
	private ConditionVariable mDownLoadCondition = null;
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	private enum DownLoadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	// 等待ACK超时:在状态3或5时通知控制线程处理超时错误
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mSendingLock.lock();
			BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getDeviceState());
			// Posts only in states 3 or 5. obtainMessage() leaves what at 0, which is why
			// removeMessages(0) in the close paths drops a pending timeout.
			if ((getDeviceState() == 3 || getDeviceState() == 5) && mCtrlHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message updateMessage = mCtrlHandler.obtainMessage();
				updateMessage.arg1 = 5;
				updateMessage.obj = null;
				updateMessage.sendToTarget();
			}
			mSendingLock.unlock();
		}
	}
	
	/**
	 * With needShutDown true, this sends the shutdown frame and waits on mShutDownCondition with
	 * no timeout, so it returns only after something opens that condition. The lock is released
	 * for that wait and taken back afterwards.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
			mSendingLock.unlock();
			return;
		}
		
		BluetoothLog.e("BluetoothCommManager", "closing device"); 
		
		// Set before the 20 ms sleep so work already in flight can see the flag and stop issuing
		// requests.
		closeDevice = true;  // 不允许新的请求，包括发送重复ACK
		userCloseDevice = true; 
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		reconnected = false;
		// Wakes a sender blocked on the per-frame condition so it cannot hang while the connection
		// is torn down.
		mSendFrameBlockConditione.open();
		
		if (needShutDown) {
			if (isExchanging) {
				isExchanging = false;
			}
			// The ack timer checks the state when it fires. While the state is still 6,
			// WaitAckTimeoutTask posts nothing.
			setDeviceState(6);
			mSendingState = true;
			mShutDownCount = 0;

			CommData shutdownData = new CommData(
					(byte) 83, null);
			mAckTimeout = 1000;
			if (mWaitAckTimeoutTimer != null) {
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			// The timer is armed before exchangeData, so the 1000 ms ack timeout counts from the
			// start of the send.
			mWaitAckTimeoutTimer = new Timer();
			mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),
					mAckTimeout);

			exchangeData(shutdownData);
			// The lock is released here so other threads can take mSendingLock while the shutdown
			// runs.
			mSendingLock.unlock(); // 释放给其他线程
			
			// 等待shutdown结束
			mShutDownCondition.block();
			// Re-arms the condition so the next shutdown waits again instead of passing straight
			// through.
			mShutDownCondition.close();
			mSendingLock.lock();
		}
		
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		if (mCtrlHandler != null) {
			// Clears queued what==0 messages before quitting the looper. Nulling the handler then
			// makes timer tasks and static readers see that the loop is gone.
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if (mSetupConnectionThread != null) {
			// cancel() runs before interrupt() so a socket setup that has been interrupted does
			// not go on with a live connection.
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			
			try {
				thread_temp.interrupt(); 	// 中断 socket 创建
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
			}	
			mSetupConnectionThread = null;
		}
		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits at most 3000 ms for the ACL disconnect, or 500 ms when
		// bNoWaitAclDisconnectBroadcast is set. It returns early if the condition is opened.
		// close() afterwards re-arms it for the next close.
		if (!bNoWaitAclDisconnectBroadcast) {
			mCloseDeviceCondition.block(3000); // 等待实际断开连接               
		} else {
			mCloseDeviceCondition.block(500);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		mCloseDeviceCondition.close();
		    if (broadcastThreadConnect != null) {
		    	broadcastThreadConnect.quit(); 
		    	broadcastThreadConnect= null;
	    	} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
		
		BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
		// 反注册广播
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--56--"); 
			}
		}
		needSetpin = false;

		resetOpenVar();
		
		// Ends a pending download with DOWNLOAD_END and opens mDownLoadCondition so a thread
		// waiting on it returns.
		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it"); 
			dataArray.clear();
			downloadFlag = false;
            downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}
		
		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--8"); 
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;	
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager","tempTime2=" + tempTime2 +",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1)); 
		// Pads short closes. If the disconnect arrives after 300 ms, elapsed time is about 400 ms,
		// which is under 2000, so the method sleeps another 1000 ms. If the 3000 ms wait times
		// out, there is no extra sleep.
		if((!bNoWaitAclDisconnectBroadcast)&&(tempTime2-tempTime1)<2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The flag applies to a single close and is cleared here.
		bNoWaitAclDisconnectBroadcast = false;
		
		// Nulled while mSendingLock is still held, so no thread holding that lock sees a
		// half-closed socket lock.
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager","closing device end"); 
	}

	/**
	 * Returns the device to state 2 after a send without touching mOpenState.
	 */
	private void resetSendVar() { // 不涉及 openstate
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(2); 
		mSendingState = false;
	}

	/**
	 * Clears mOpenState, so every later close call returns at its open-state check.
	 */
	private void resetOpenVar() {
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(0);
		mSendingState = false;
		mOpenState = false;
	}
	
	  @Override
	    public synchronized void closeResource() { // 同关闭硬件连接一样，关闭所有资源
			mSendingLock.lock();
		    if (!mOpenState) {
		    	BluetoothLog.w("BluetoothCommManager","closeResource--not open"); 
	    		mSendingLock.unlock();
	    		return;
		    }
	    	
			BluetoothLog.w("BluetoothCommManager","closing Resource"); 
			
			// no need to send auto quit ack
			closeDevice = true;  // 不允许新的请求，包括发送重复ACK
			userCloseDevice = true; 
			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			reconnected = false;
			mSendFrameBlockConditione.open();

			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			if (mWaitAckTimeoutTimer != null) {
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			if (mCtrlHandler != null) {
				mCtrlHandler.removeMessages(0);
				mCtrlHandler.getLooper().quit();
				mCtrlHandler = null;
				mCtrlThread = null;
			}
			
			if (mUnpackDataHandler != null) {
				mUnpackDataHandler.removeMessages(0);
				mUnpackDataHandler.getLooper().quit();
				mUnpackDataHandler = null;
				mUnpackDataThread = null;
			}
			
			if (mSetupConnectionThread != null) {
				mSetupConnectionThread.cancel();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				
				try {
					thread_temp.interrupt(); 	// 中断 socket 创建
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
				}	
				mSetupConnectionThread = null;
			}
			if (mExchangeThread != null) {
				mExchangeThread.cancel();
				mExchangeThread = null;
			}
			long tempTime1 = System.currentTimeMillis();
			BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
			
			if (!bNoWaitAclDisconnectBroadcast) {
				mCloseDeviceCondition.block(3000); // 等待实际断开连接               
			} else {
				mCloseDeviceCondition.block(500);
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mCloseDeviceCondition.close();
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit(); 
				broadcastThreadConnect= null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
		
			BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
			// 反注册广播
			if (ConnectStateReceiverRegistered) {
				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--"); 
				}
			}
			resetOpenVar();

			needSetpin = false;
			if (downloadFlag) {
				BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it"); 
				dataArray.clear();
				downloadFlag = false;
	            downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				mDownLoadCondition.open();
			}
			
			commMode = -1;
			isExchanging = false;
			mDeviceState_temp = -1;
			isreconnectOpen = false;
			btDeviceCmp = null;
			if (mScanTimeoutTimer != null) {
				BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");   
				mScanTimeoutTimer.cancel();
	    		mScanTimeoutTimer = null;	
			}
			
			long tempTime2 = System.currentTimeMillis();
			BluetoothLog.w("BluetoothCommManager","tempTime2=" + tempTime2 +",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1)); 
			if((!bNoWaitAclDisconnectBroadcast)&&(tempTime2-tempTime1)<2000) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			bNoWaitAclDisconnectBroadcast = false;
			
			msocketLock = null;
			mSendingLock.unlock();
			BluetoothLog.w("BluetoothCommManager","closing Resource end"); 
		}
	
	/**
	 * Takes neither the monitor nor mSendingLock and does not check mOpenState. It always waits
	 * the full 3000 ms for the ACL broadcast, whatever bNoWaitAclDisconnectBroadcast says.
	 */
	private void closeResourceInner() {
		BluetoothLog.w("BluetoothCommManager","closeResourceInner"); 

		// no need to send auto quit ack
		closeDevice = true;  // 不允许新的请求，包括发送重复ACK
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		reconnected = false;
		mSendFrameBlockConditione.open();

		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			
			try {
				thread_temp.interrupt(); 	// 中断 socket 创建
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
			}	
			mSetupConnectionThread = null;
		}
		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		mCloseDeviceCondition.block(3000); // 等待实际断开连接               
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		mCloseDeviceCondition.close();
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit(); 
			broadcastThreadConnect= null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		
		BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
		// 反注册广播
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--"); 
			}
		}
		resetOpenVar();

		needSetpin = false;
		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it"); 
			dataArray.clear();
			downloadFlag = false;
            downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}
		
		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");   
			mScanTimeoutTimer.cancel();
    		mScanTimeoutTimer = null;	
		}
		
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager","tempTime2=" + tempTime2 +",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1)); 
		// The pad applies on every call here. The bNoWaitAclDisconnectBroadcast flag is neither
		// read nor cleared.
		if((tempTime2-tempTime1)<2000) 
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		msocketLock = null;
		BluetoothLog.w("BluetoothCommManager","closeResourceInner done"); 
	}
	
	/**
	 * Lighter teardown before reconnecting. It leaves closeDevice unset and keeps
	 * mWaitDataTimeoutTimer, download state, commMode and mScanTimeoutTimer. It sleeps a fixed 500
	 * ms instead of waiting for the ACL broadcast.
	 */
	private synchronized void closeResourceForReconnect() {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect--not open"); 
    		mSendingLock.unlock();
    		return;
	    }
		BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect"); 
		// no need to send auto quit ack
		userCloseDevice = true; 
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		reconnected = false;
		mSendFrameBlockConditione.open();
		
		if (mWaitAckTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect-cancel mWaitAckTimeoutTimer"); 
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			
			try {
				thread_temp.interrupt(); 	// 中断 socket 创建
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
			}	
			mSetupConnectionThread = null;
		}
		if (mExchangeThread != null) { 
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit(); 
			broadcastThreadConnect= null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
			
		BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
		// 反注册广播
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--"); 
			}
		}

		resetOpenVar();
		
		needSetpin = false;
		
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		
		msocketLock = null;
		btDeviceCmp = null;
		mSendingLock.unlock();	
		BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect end"); 
	}
	
	
}
