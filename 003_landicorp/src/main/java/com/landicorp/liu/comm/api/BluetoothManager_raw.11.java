package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.tms_for_noack.L_landiDownload;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothManager_raw extends CommunicationManagerBase {
	private static Context mContext;
	private Lock mSendingLock = null;// 同步锁
	private Lock msocketLock = null;
	private boolean mOpenState = false;// 设备是否打开的标志
	private boolean mSendingState = false;// 是否正在发送数据，防止并发操作
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();

	private long mDataTimeout = 5000;// 响应超时时间
	private CommunicationCallBack mCallback = null;// 通讯结果回调给用户

	private HandlerThread broadcastThreadConnect = null;// 广播接收线程
	private static boolean ConnectStateReceiverRegistered = false;
	private SetupConnectionThread mSetupConnectionThread;// 连接线程
	private ExchangeThread mExchangeThread;// 收发线程
	private CtrlThread mCtrlThread = null;// 控制线程
	private static Handler mCtrlHandler = null;// 控制线程的消息对象
	private CallbackThread mCallbackThread = null;// 用户回调线程
	private Handler mCallbackHandler = null;// 用户回调线程的消息对象
	private ConditionVariable mSendFrameBlockConditione = null;
	private boolean needSetpin = false;
	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;
	private Timer mWaitDataTimeoutTimer = null;// 等待数据超时定时器
	private int commMode = -1;
	private boolean isExchanging = false;
	private boolean isreconnectOpen = false;
	private static BluetoothDevice btDeviceCmp = null;
	private Timer mScanTimeoutTimer = null;// 扫描超时定时器
	private Object reconnectObjectLock = new Object();
	private boolean needWaitDataTimeout = true;
	private L_landiDownload landi_download = null;
	private boolean downloadFlag = false;

	private static boolean bNoWaitAclDisconnectBroadcast = false;

	@Override
	public int exchangeData(List<Byte> data, long timeout,
			CommunicationCallBack cb) {
		// The lock is held from the state checks through the write, so closeDevice and
		// closeResource, which take the same lock, cannot tear down threads mid-send. Every early
		// return below unlocks first.
		mSendingLock.lock();
		Log.e("BluetoothCommManager_raw", "exchange timeout:" + timeout);
		if (!mOpenState) {
			Log.e("BluetoothCommManager_raw", "exhangeData Device is not open");
			mSendingLock.unlock();
			// Return codes: -2 not open, -3 downloading, -1 a send already in progress, 0 once the
			// bytes are handed to the exchange thread.
			return -2;
		}

		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager_raw",
					"exchangeData\uff1a is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}

		if (mSendingState) {
			Log.e("BluetoothCommManager_raw", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();

			return -1;
		}
		isExchanging = true;
		mCallback = cb;
		Log.d("BluetoothCommManager_raw", "Enter Sending!");

		mSendingState = true;

		mDataTimeout = timeout;
		// Any earlier timer is cancelled first, so at most one WaitDataTimeoutTask is pending. It
		// is armed before the write, so the timeout also covers the write itself.
		if (needWaitDataTimeout) {
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(),
					mDataTimeout);
		}
		exchangeData(data);
		if (mCallback != null) {
			mCallback.onSendOK();
		}

		setDeviceState(4);
		mSendingState = false;

		Log.d("BluetoothCommManager_raw", "mSendingLock.unlock()");
		mSendingLock.unlock();
		return 0;
	}

	@Override
	public int exchangeData(List<Byte> data, long timeout) {
		mSendingLock.lock();
		Log.e("BluetoothCommManager_raw", "exchange timeout:" + timeout);
		if (!mOpenState) {
			Log.e("BluetoothCommManager_raw", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}

		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager_raw",
					"exchangeData\uff1a is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}

		if (mSendingState) {
			Log.e("BluetoothCommManager_raw", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();

			return -1;
		}
		isExchanging = true;
		Log.d("BluetoothCommManager_raw", "Enter Sending!");

		mSendingState = true;

		mDataTimeout = timeout;
		if (needWaitDataTimeout) {
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(),
					mDataTimeout);
		}
		// This overload never sets mCallback, so onSendOK goes to whatever callback an earlier
		// call stored, if any.
		exchangeData(data);
		if (mCallback != null) {
			mCallback.onSendOK();
		}

		setDeviceState(4);
		mSendingState = false;

		Log.d("BluetoothCommManager_raw", "mSendingLock.unlock()");
		mSendingLock.unlock();
		return 0;
	}

	/**
	 * A null list, a null element (unboxing) or a cleared mExchangeThread all end in the
	 * NullPointerException branch. That branch still returns 0, so callers see success.
	 */
	private int exchangeData(List<Byte> data) {
		try {
			byte[] byteArray_data = new byte[data.size()];
			for (int i = 0; i < data.size(); i++) {
				byteArray_data[i] = data.get(i).byteValue();
			}
			mExchangeThread.write(byteArray_data);
			return 0;
		} catch (java.lang.NullPointerException e) {
			BluetoothLog.e("BluetoothCommManager_raw",
					"exchangeData(CommData commdata)--NullPointerException");
			// 稍后释放发送阻塞
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSendFrameBlockConditione.open();
				}
			}.start();
			return 0;
		}
	}

	@Override
	public int cancelExchange() {

		mSendingLock.lock();
		// The error callback runs on its own thread, so user code never runs while mSendingLock is
		// held. mCallback is read when that thread runs, not when cancel was called. The method
		// always returns -5.
		new Thread() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onError(13, "Cancel failed.");
				}
			}
		}.start();
		mSendingLock.unlock();
		return -5;
	}

	@Override
	public synchronized void closeDevice() {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager_raw", "closeDevice--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager_raw", "closing device");
		// The flags are raised before anything is released, and the 20 ms pause gives other
		// threads a moment to see them.
		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (downloadFlag && landi_download != null) {
			landi_download.downloadEnd();
		}

		// Releases a sender blocked on the frame condition before its threads are cancelled, so it
		// cannot wait forever.
		mSendFrameBlockConditione.open();
		// 关闭等待数据超时定时器
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mCallbackHandler != null) {
			mCallbackHandler.removeMessages(0);
			mCallbackHandler.getLooper().quit();
			mCallbackHandler = null;
			mCallbackThread = null;
		}

		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		if (mSetupConnectionThread != null) {

			{
				mSetupConnectionThread.cancel();

				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager_raw",
							"Exception-1-thread_temp.interrupt Exception:"
									+ e);
				}
				mSetupConnectionThread = null;
			}

		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "close--wait ACL disconnect broadcast");
		// 等待ACL的disconnect广播：正常等待3s，不等待广播时只等500ms
		if (!bNoWaitAclDisconnectBroadcast) {
			mCloseDeviceCondition.block(3000);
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
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager_raw", "closeResource()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The static flag is cleared only when unregistering succeeds.
		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {

				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--55--");
			}
		}
		needSetpin = false;
		// Clears mOpenState, so a repeated closeDevice returns at the not-open check.
		resetOpenVar();
		commMode = -1;
		isExchanging = false;
		isreconnectOpen = false;
		btDeviceCmp = null;
		downloadFlag = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--7");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "tempTime2=" + tempTime2 + ",tempTime1="
				+ tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 关闭过程过快时再额外休眠1s
		if (!bNoWaitAclDisconnectBroadcast && (tempTime2 - tempTime1) < 2000)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The short 500 ms wait applies to a single close only; the next close waits up to 3000 ms
		// again unless the flag is set anew.
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager_raw", "closing device end");
	}
	/**
	 * needShutDown is ignored.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		closeDevice();
	}
	/**
	 * Returns to the 5000 ms default timeout and device state 2 while leaving mOpenState
	 * unchanged.
	 */
	private void resetSendVar() {
		mDataTimeout = 5000;

		setDeviceState(2);

		mSendingState = false;
	}

	private void resetOpenVar() {
		mDataTimeout = 5000;
		setDeviceState(0);
		mSendingState = false;
		mOpenState = false;
	}

	/**
	 * 关闭资源
	 */
	@Override
	public synchronized void closeResource() {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager_raw", "closeResource--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager_raw", "closing Resource");
		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (downloadFlag && landi_download != null) {
			landi_download.downloadEnd();
		}

		mSendFrameBlockConditione.open();
		// 关闭等待数据超时定时器
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mCallbackHandler != null) {
			mCallbackHandler.removeMessages(0);
			mCallbackHandler.getLooper().quit();
			mCallbackHandler = null;
			mCallbackThread = null;
		}

		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		if (mSetupConnectionThread != null) {

			{
				mSetupConnectionThread.cancel();

				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager_raw",
							"Exception-1-thread_temp.interrupt Exception:"
									+ e);
				}
				mSetupConnectionThread = null;
			}

		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "close--wait ACL disconnect broadcast");
		// 等待ACL的disconnect广播：正常等待3s，不等待广播时只等500ms
		if (!bNoWaitAclDisconnectBroadcast) {
			mCloseDeviceCondition.block(3000);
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
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager_raw", "closeResource()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {

				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--57--");
			}
		}
		resetOpenVar();
		needSetpin = false;
		commMode = -1;
		isExchanging = false;
		isreconnectOpen = false;
		btDeviceCmp = null;
		downloadFlag = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "tempTime2=" + tempTime2 + ",tempTime1="
				+ tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 关闭过程过快时再额外休眠1s
		if (!bNoWaitAclDisconnectBroadcast && (tempTime2 - tempTime1) < 2000)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager_raw", "closing Resource end");
	}

	/*-----private class定义-----*/
	// 与等待数据超时有关的定时器的处理方法
	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Lock order is reconnectObjectLock, then mSendingLock. After a close has cleared
			// mCtrlHandler, a timeout that still fires sends nothing.
			synchronized (reconnectObjectLock) {
				mSendingLock.lock();
				if (mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					// 14 is the receive-timeout event handled by the control thread.
					updateMessage.arg1 = 14;// 接收超时事件
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
				mSendingLock.unlock();
			}
		}
	}

	// 与扫描超时有关的定时器的处理方法
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}

	/**
	 * Takes no lock and skips the open-state check, unlike closeDevice. It always waits up to 3000
	 * ms and always pads by 1 s when under 2000 ms. It neither calls downloadEnd nor resets
	 * bNoWaitAclDisconnectBroadcast.
	 */
	private void closeResourceInner() {
		BluetoothLog.w("BluetoothCommManager_raw", "closeResourceInner");
		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		mSendFrameBlockConditione.open();
		// 关闭等待数据超时定时器
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mCallbackHandler != null) {
			mCallbackHandler.removeMessages(0);
			mCallbackHandler.getLooper().quit();
			mCallbackHandler = null;
			mCallbackThread = null;
		}

		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw",
						"Exception-1-thread_temp.interrupt Exception:"
								+ e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "close--wait ACL disconnect broadcast");
		// 最多等待3s的ACL disconnect广播
		mCloseDeviceCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager_raw", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager_raw", "closeResource()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager_raw", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager_raw", "--unknown Exception catched--58--");
			}
		}
		resetOpenVar();
		needSetpin = false;
		commMode = -1;
		isExchanging = false;
		isreconnectOpen = false;
		btDeviceCmp = null;
		downloadFlag = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager_raw", "tempTime2=" + tempTime2 + ",tempTime1="
				+ tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 关闭过程过快时再额外休眠1s
		if ((tempTime2 - tempTime1) < 2000) {
			try {

				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		msocketLock = null;
		BluetoothLog.w("BluetoothCommManager_raw", "closeResourceInner done");
	}


}
