package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	/**
	 * 蓝牙socket读取阻塞标志，true表示有阻塞，false表示无阻塞
	 */
	private static boolean readBlockFlag = false;
	private boolean isSearchComplete = false;
	private static Handler mCtrlHandler = null;
	private Handler mUnpackDataHandler = null;

	private Object reconnectObjectLock = new Object();

	private CommunicationManagerBase.DeviceSearchListener sDeviceSearchListener = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	private Object btaObjectLock = new Object();

	private Object btSearchObjectLock = new Object();

	private class SetupConnectionThread extends Thread {
		private BluetoothSocket mmSocket;

		public void cancel() {

			try {
				BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");
				// When a read is blocked, the socket is closed without taking the socket lock;
				// closing makes the blocked read fail so it can return.
				if (readBlockFlag) {
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()" + "--readBlockFlag=" + readBlockFlag);
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
				} else {
					boolean retval = false;
					try {
						// Waits at most one second for the lock. The socket is closed even if the
						// lock was not obtained.
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()" + "--get socketObjectLock");
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
					// Unlock only if tryLock succeeded; unlocking a lock this thread does not hold
					// may throw.
					if (retval)
						msocketLock.unlock();
				}
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
			}
		}
	}

	private class UnpackDataThread extends Thread {
		public void run() {
			// The looper must be prepared before the Handler is created so the Handler binds to
			// this thread. mUnpackDataHandler stays null until run() has reached this point.
			Looper.prepare();

			mUnpackDataHandler = new Handler() {
				public void handleMessage(Message msg) {
					BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch (msg.what) {
					case 2:
						// 数据处理
						byte[] readBuf = (byte[]) msg.obj;
						BluetoothLog.w("BluetoothCommManager", "data len=" + readBuf.length);
						try {
							UnPackBluetoothFrame(readBuf, readBuf.length);
						} catch (FrameParseException e) {
							BluetoothLog.e("BluetoothCommManager", e.toString());
							if (mCtrlHandler != null) {
								Message updateMessage = mCtrlHandler.obtainMessage();
								updateMessage.arg1 = 7;
								updateMessage.obj = null;
								updateMessage.sendToTarget();
							}
						}
						break;
					}
				}
			};
			Looper.loop();

		}
	}

	/**
	 * 发送数据超时任务
	 * 
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		public void run() {
			mSendingLock.lock();
			BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getDeviceState());
			// The ack timeout is reported only in device states 3 and 5; in any other state it is
			// dropped.
			if ((getDeviceState() == 3) || (getDeviceState() == 5)) {
				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 5;
					updateMessage.obj = null;
					updateMessage.sendToTarget();// 发送消息
				}
			}
			mSendingLock.unlock();
		}
	}

	/**
	 * 发送数据帧后，等待设备返回结果数据超时任务
	 * 
	 */
	private class WaitDataTimeoutTask extends TimerTask {
		public void run() {
			// Takes reconnectObjectLock before mSendingLock; code that holds both must use the
			// same order to avoid deadlock.
			synchronized (reconnectObjectLock) {
				mSendingLock.lock();
				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 14;
					updateMessage.obj = null;
					updateMessage.sendToTarget();// 发送消息

				}
				mSendingLock.unlock();
			}
		}
	}

	/**
	 * 蓝牙设备回调，用于获取蓝牙设备
	 * 
	 */
	private class bluetoothAdapterHandler extends Handler {
		public bluetoothAdapterHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			synchronized (btaObjectLock) {
				switch (msg.what) {
				case 1:
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// Wakes one thread waiting on btaObjectLock once the adapter is set.
					btaObjectLock.notify();
					break;
				}
			}
		}
	}

	private class bluetoothSearchHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public bluetoothSearchHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			synchronized (btSearchObjectLock) {
				switch (msg.what) {
				case 1:
					if (sDeviceSearchListener != null) {
						BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout");
						// Stop and timeout can both arrive, so discoverComplete fires once until
						// isSearchComplete is reset.
						if (!isSearchComplete) {
							sDeviceSearchListener.discoverComplete();
							isSearchComplete = true;
						}
					}
					break;
				}
			}
		}
	}

}
