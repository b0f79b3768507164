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
	private java.util.concurrent.locks.Lock msocketLock = null;

	// 蓝牙设备状态相关变量
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();

	private int mCancelCount = 0;

	private long mAckTimeout = 1000;
	private long mDataTimeout = 5000;

	private HandlerThread broadcastThreadConnect = null;
	private static boolean ConnectStateReceiverRegistered = false;


	// 蓝牙设备连接建立线程
	private SetupConnectionThread mSetupConnectionThread;
	// 蓝牙设备数据交换线程
	private ExchangeThread mExchangeThread;
	// 蓝牙数据控制线程
	private CtrlThread mCtrlThread = null;
	/**
	 * Static, so shared by all instances of this class.
	 */
	private static Handler mCtrlHandler = null;
	// 蓝牙数据收包线程
	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;

	// 用于阻塞和唤醒主调的信号量
	private ConditionVariable mSendFrameBlockConditione = null;

	private CommData commdata = null;
	private boolean needSetpin = false;

	private boolean reconnected = false;
	private boolean userCloseDevice = false;

	private static boolean closeDevice = false;
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;

	// Transfer time
	private long mTransferTimeStart = 0;

	// 表示当前工作时的通信模式，-1表示未设置
	private int commMode = -1;

	private boolean isExchanging = false;

	private boolean isreconnectOpen = false;

	private static BluetoothDevice btDeviceCmp = null;
	private Timer mScanTimeoutTimer = null;
	private boolean needWaitDataTimeout = true;
	private int mDeviceState_temp = -1;
	private static boolean bNoWaitAclDisconnectBroadcast = false;

	// 数据存储空间
	private List<Byte> dataArray = new ArrayList<Byte>();

	private ConditionVariable mDownLoadCondition = null;
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;

	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	// 等待ACK超时任务：发送中(3)或取消中(5)时通知控制线程ACK超时
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mSendingLock.lock();
			BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getDeviceState());
			// Acts only while sending (3) or cancelling (5), the states set by exchangeData and
			// cancelExchange; a stale timer firing in any other state does nothing.
			if (getDeviceState() == 3
					|| getDeviceState() == 5) {
				if (mCtrlHandler != null) {

					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 5;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}
			mSendingLock.unlock();
		}
	}

	// 等待数据超时任务
	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Takes reconnectObjectLock before mSendingLock; keep this order wherever both are
			// held.
			synchronized (reconnectObjectLock) {
				mSendingLock.lock();
				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 14;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
				mSendingLock.unlock();
			}
		}
	}

	/**
	 * Returns -2 when not open, -3 while downloading and -1 while a send or cancel is in progress.
	 * Otherwise it blocks until mSendFrameBlockConditione is opened, then returns 0.
	 */
	@Override
	public int exchangeData(List<Byte> data, long timeout) {
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		if (mOpenState == false) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}
		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData\uff1a is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}

		if (mSendingState == true) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;
		}
		isExchanging = true;

		mTransferTimeStart = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;
		setDeviceState(3);

		byte[] dataArr = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			dataArr[i] = data.get(i).byteValue();
		}

		// Integer division gives 1000 ms per full 3072 bytes plus 2000 ms. For example, 7000 bytes
		// gives 7000/3072 = 2, so 4000 ms, and anything under 3072 bytes gives 2000 ms.
		mAckTimeout = (long) ((data.size() / 3072) * 1000 + 2000);
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

		// 启动ACK超时定时器
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

		// data timeout
		mDataTimeout = timeout;
		// Makes the data timeout the larger of timeout and mAckTimeout. For example, timeout 1000
		// with an ack timeout of 2000 gives 2000.
		if (mDataTimeout > mAckTimeout) {
			mDataTimeout = timeout;
		} else {
			mDataTimeout = mAckTimeout;
		}
		// 通信模式为0时，还需要启动数据超时定时器
		if (commMode == 0 && needWaitDataTimeout) {
			// 先进行数据超时的初始化工作
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
		}
		commdata = new CommData((byte) 0x44, data);
		exchangeData(commdata);
		// The condition is closed while mSendingLock is still held, and the wait happens only
		// after unlocking. Both timeout tasks take mSendingLock, so blocking while holding it
		// would stall them.
		mSendFrameBlockConditione.close();

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		mSendFrameBlockConditione.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}

	/**
	 * Same flow as exchangeData, but with no downloadFlag check and no isExchanging update, and it
	 * arms the data timer in any commMode.
	 */
	private int downloadSendData(List<Byte> data, long timeout) {
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		if (mOpenState == false) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}
		if (mSendingState == true) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;
		}

		mTransferTimeStart = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;
		setDeviceState(3);

		byte[] dataArr = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			dataArr[i] = data.get(i).byteValue();
		}

		mAckTimeout = (long) ((data.size() / 3072) * 1000 + 2000);
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

		// 启动ACK超时定时器
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

		// data timeout
		mDataTimeout = timeout;
		if (mDataTimeout > mAckTimeout) {
			mDataTimeout = timeout;
		} else {
			mDataTimeout = mAckTimeout;
		}

		if (needWaitDataTimeout) {
			// 先进行数据超时的初始化工作
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
		}
		commdata = new CommData((byte) 0x44, data);
		exchangeData(commdata);
		mSendFrameBlockConditione.close();
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");

		mSendFrameBlockConditione.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}

	private int exchangeData(CommData commdata) {
		try {
			CommFrame commframe = FrameUtil.PackBluetoothFrame(commdata);
			mExchangeThread.write(commframe.toByteArray());
			return 0;
		} catch (NullPointerException e) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
			// The caller closes the condition only after this returns. The 200 ms delay lets that
			// close happen first, so this open() releases the caller instead of being undone by
			// it.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSendFrameBlockConditione.open();
					if (dlCallback != null) {
						dlCallback.onDownloadError(-100);
					}
				}
			}.start();
			// Returns 0 even when the frame was not written; failure reaches the caller only
			// through the released wait and onDownloadError(-100).
			return 0;
		}
	}

	/**
	 * Does not block. Returns -2 when not open, -4 while downloading and -3 when a cancel is
	 * already pending.
	 */
	@Override
	public int cancelExchange() {
		BluetoothLog.w("BluetoothCommManager", "cancelExchange -- begin");
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}

		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "cancelExchange: is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -4;
		}

		if (getDeviceState() == 5) {
			BluetoothLog.e("BluetoothCommManager", "canceling ,can't cancel exchange again");
			mSendingLock.unlock();
			return -3;
		}

		if (isExchanging) {
			isExchanging = false;
		}

		BluetoothLog.w("BluetoothCommManager", "cancelExchange -- set deviceState to STATE_CANCEL");
		setDeviceState(5);
		// Keeps mSendingState set, so exchangeData returns -1 while the cancel is pending.
		mSendingState = true;

		mCancelCount = 0;

		// A cancel always waits a fixed 1000 ms for its ack, whatever the size of the previous
		// data.
		mAckTimeout = 1000;

		// 启动ACK超时定时器
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

		// The cancel frame uses command byte 0x43 and carries no payload.
		CommData cancelData = new CommData((byte) 0x43, null);
		exchangeData(cancelData);

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "cancelExchange -- return");
		return 0;
	}

	/**
	 * Holds both the monitor and mSendingLock for the whole teardown, so exchangeData and
	 * cancelExchange cannot start meanwhile.
	 */
	@Override
	public synchronized void closeDevice() {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager", "closing device");
		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		reconnected = false;
		// 置信号量为打开状态，以便在close蓝牙设备时，可以正确释放同步接收或发送数据方式
		mSendFrameBlockConditione.open();
		// 取消超时定时器并停止控制线程和收包线程
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		// Quitting the loopers stops the control and unpack threads; the handlers are nulled, so
		// the timeout tasks skip posting.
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
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		// Start time for the minimum close duration checked below.
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits up to 3000 ms for the ACL disconnect broadcast, or 500 ms when that flag is set.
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
		// Re-closed so the next closeDevice waits on a fresh signal.
		mCloseDeviceCondition.close();
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--55--");
			}
		}
		needSetpin = false;

		resetOpenVar();
		// Opens mDownLoadCondition so a thread waiting on a download is released with state
		// DOWNLOAD_END.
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
		// 重置连接相关状态
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));
		// If the close took under 2000 ms, it sleeps another 1000 ms. For example, a broadcast
		// arriving after 300 ms leaves about 400 ms elapsed, so the total becomes about 1400 ms.
		if (!bNoWaitAclDisconnectBroadcast) {
			if ((tempTime2 - tempTime1) < 2000) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The short-wait flag lasts for one close only.
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing device end");
	}
}
