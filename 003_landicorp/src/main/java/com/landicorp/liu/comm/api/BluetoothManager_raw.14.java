package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.tms_for_noack.L_landiDownload;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothManager_raw extends CommunicationManagerBase {

	private BluetoothAdapter mBluetoothAdapter = null;

	private Lock mSendingLock = null;
	private Lock msocketLock = null;

	private CommunicationCallBack mCallback = null;
	/**
	 * Static, so it is shared by every instance and by both cancel() paths.
	 */
	private static boolean readBlockFlag = false;    //read方法是否阻塞,true,表明现在正在阻塞,false,没有阻塞
	/**
	 * Static and created by CtrlThread; it is null until that thread has run, so every sender
	 * checks it.
	 */
	private static Handler mCtrlHandler = null;
	private Handler mCallbackHandler = null;
	private boolean userCloseDevice = false;

	private Timer mWaitDataTimeoutTimer = null;

	private int commMode = -1;
	private boolean isExchanging = false;

	private L_landiDownload landi_download = null;
	private DownloadCallback dlCallback_temp = null;
	private boolean downloadFlag = false;

	@Override
	public void stopCalibrate() {
		BluetoothLog.w("BluetoothCommManager_raw", "stopCalibrate()");
		// Only sets the flag; no running thread is interrupted here.
		isStopCalibrate = true;
	}

//calibrate
	private CalibrateParamCallback mCpCallback = null;
	private String mCpCallbackInfo = null;
	/**
	 * Percentage of calibration already done.
	 */
	private double mCpCallbackProgress = 0.0;//已经完成的标定，百分比
	private double mCpCallbackSum = 0.0;
	private BluetoothCommParam mBluetoothCommParam = null;
	private boolean isCalibrating = false;
	private boolean isStopCalibrate = false;


	
	///////////////connect thread 1///////////////;
	private class SetupConnectionThread extends Thread {
		private BluetoothSocket mmSocket;

		public void cancel() {
			try {
				BluetoothLog.w("BluetoothCommManager_raw", "SetupConnectionThread--cancel()");

				// When the exchange thread is inside read() it holds msocketLock until the read
				// returns, so waiting for the lock could hang; closing the socket directly is the
				// only way to end that read here.
				if (readBlockFlag == true) {
					// readBlockFlag为true,表示阻塞,直接close
					BluetoothLog.w("BluetoothCommManager_raw", "SetupConnectionThread--cancel()--readBlockFlag=" + readBlockFlag);
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
				} else {
					// readBlockFlag为false,表示未阻塞,尝试获取socketObjectLock
					boolean retval = false;
					try {
						// Waits at most one second for the exchange loop to release the lock
						// between polls; the socket is closed whether or not the lock was
						// obtained.
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager_raw", "SetupConnectionThread--cancel()--get socketObjectLock");
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
					// Unlock only when tryLock succeeded, otherwise unlock() throws
					// IllegalMonitorStateException.
					if (retval == true) {
						msocketLock.unlock();
					}
				}
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "unable to close socket,socket during connection failure",
						e
				);
			}
		}
	}

	///////////////exchange thread 2///////////////
	private class ExchangeThread extends Thread {
		private BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ExchangeThread(BluetoothSocket socket) {
			BluetoothLog.w("BluetoothCommManager_raw", "create ExchangeThread");

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;

		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024 * 4];
			int bytes = 0;
			try {

				while (userCloseDevice == false) {
					// The lock is held for one whole poll pass, so cancel() cannot close the
					// socket between the null check and the read.
					msocketLock.lock();
					if (mBluetoothAdapter.isEnabled() == false) {
						BluetoothLog.w("BluetoothCommManager_raw", "BluetoothAdapter is disabled");
						if (msocketLock != null) {
							try {
								msocketLock.unlock();
							} catch (IllegalMonitorStateException ex) {
								BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}
						if (userCloseDevice == false && mCtrlHandler != null) {
							Message updateMessage = mCtrlHandler.obtainMessage();
							// arg1 20 is the disconnect code; the ctrl handler reports it and
							// calls closeResource(). It is not sent when the user closed the
							// device.
							updateMessage.arg1 = 20;
							updateMessage.obj = null;
							updateMessage.sendToTarget();
						}
						return;
					}
					if (mmSocket == null) {
						msocketLock.unlock();
						return;
					}
					// read() is entered only when bytes are pending, so the lock is held across a
					// blocking call only while readBlockFlag is true.
					if (mmInStream.available() != 0) {
						BluetoothLog.w("BluetoothCommManager_raw", "begin read");
						// Must be set before read() so that cancel() closes the socket instead of
						// waiting for the lock this thread holds.
						readBlockFlag = true;

						BluetoothLog.w("BluetoothCommManager_raw", "begin read------22222");

						bytes = 0;
						for (int i = 0; i < buffer.length; i++) {
							buffer[i] = 0;
						}
						// Returns at most 4096 bytes, so a longer reply arrives as several chunks,
						// each posted on its own.
						bytes = mmInStream.read(buffer);
						readBlockFlag = false;
						if (bytes > 0) {
							// Copied to its exact length because the buffer is reused on the next
							// pass.
							byte[] newbuffer = new byte[bytes];
							System.arraycopy(buffer, 0, newbuffer, 0, bytes);
							BluetoothLog.e("BluetoothCommManager_raw", "read thread readLen=" + bytes);
							if (downloadFlag) {
								// while downloading, received data goes to the download module
								if (landi_download != null && landi_download.mUnpackDataHandler != null) {
									landi_download.mUnpackDataHandler.obtainMessage(2, bytes, -1, newbuffer).sendToTarget();
								}
							} else {
								// mSendingLock guards the device state shared with the ctrl
								// handler, so the change from state 2 to 4 and the post happen
								// together.
								mSendingLock.lock();
								if (mCtrlHandler != null) {
									if (getDeviceState() == 2) {
										setDeviceState(4);
									}
									Message updateMessage = mCtrlHandler.obtainMessage();
									updateMessage.arg1 = 0;
									updateMessage.obj = newbuffer;
									updateMessage.sendToTarget();
								}

								mSendingLock.unlock();
							}

						}
					}
					msocketLock.unlock();
				}

				BluetoothLog.w("BluetoothCommManager_raw", "user close device, so exit ExchangeThread");
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "IOException in ExchangeThread run()");
				// The exception may be thrown with or without the lock held, so a failed unlock is
				// caught rather than rethrown.
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException ex) {
						BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
				if (userCloseDevice == false && mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "NullPointerException in ExchangeThread run()");
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException ex) {
						BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager_raw", "unknown Exception in ExchangeThread run()");
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException ex) {
						BluetoothLog.e("BluetoothCommManager_raw", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}

		// send data to the remote device
		public void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "Exception during write", e);
				if (mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					// Unlike the read loop, a write failure reports a disconnect even when
					// userCloseDevice is set.
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}
		}

		// shut down the connection
		public void cancel() {
			try {
				BluetoothLog.w("BluetoothCommManager_raw", "ExchangeThread--cancel()");

				// Same rule as the connect thread: a blocked read holds msocketLock, so the socket
				// is closed without taking the lock.
				if (readBlockFlag == true) {
					// readBlockFlag为true,表示阻塞,直接close
					BluetoothLog.w("BluetoothCommManager_raw", "ExchangeThread--cancel()--readBlockFlag=" + readBlockFlag);
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
				} else {
					// readBlockFlag为false,表示未阻塞,尝试获取socketObjectLock
					boolean retval = false;
					try {
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager_raw", "ExchangeThread--cancel()--get socketObjectLock");
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}

					if (retval == true) {
						msocketLock.unlock();
					}
				}
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager_raw", "close() of connect socket failed", e);
			}
		}
	}

	///////////////call back thread 3///////////////
	private class CallbackThread extends Thread
	{  
	   public void run()
	   { 
	      // The Handler binds to this thread's Looper; mCallbackHandler stays null until run()
	      // starts, which is why senders check it.
	      Looper.prepare();
	      mCallbackHandler = new Handler(){
	    	  
	          public void handleMessage(Message msg) {
	        	  
	        	  Log.d("BluetoothCommManager_raw","CallbackThread handleMessage msg.what=:"+msg.what);
	        	  switch(msg.what){
	        	  // Posted by the ctrl handler in state 4; onReceive runs on this thread, so a
	        	  // slow callback does not stall the ctrl thread.
	        	  case 1:					//接收到蓝牙传送过来的数据
	        	   byte[] readBuf = (byte[])msg.obj;
	        	   
	        	   Log.d("BluetoothCommManager_raw","Callback data len="+readBuf.length);
	        	   
	        	   if(mCallback != null)
	        		   mCallback.onReceive(readBuf);
	        	   break;
	        	default:
	        	   break;	
	        	}
	          }; 
	      };
	      Looper.loop(); 
	   }
	}
	///////////////control thread///////////////
	private class CtrlThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			mCtrlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.e("BluetoothCommManager_raw", "CtrlThread handleMessage result:" + msg.arg1);
					// Each handled branch releases this lock exactly once before returning.
					mSendingLock.lock();
					BluetoothLog.e("BluetoothCommManager_raw", "CtrlThread  lock 1");

					int result = 0;
					if (msg.arg1 == 0) {
						byte[] recvCommData = (byte[]) msg.obj;
						if (recvCommData == null)
							BluetoothLog.e("BluetoothCommManager_raw", "recvCommData==null");
						BluetoothLog.e("BluetoothCommManager_raw", "Device state:" + getDeviceState());
						switch (getDeviceState()) {
							case 0:
								mSendingLock.unlock();
								break;
							case 1:
								mSendingLock.unlock();
								break;
							case 2:
								mSendingLock.unlock();
								break;
							case 3:
								mSendingLock.unlock();
								break;
							case 4:
								if (recvCommData == null) {
									BluetoothLog.w("BluetoothCommManager_raw", "recvCommData==null in ctrl thread");
								}
								Log.d("BluetoothCommManager_raw", "SUCCESS STATE_RECVING");
								// Copied before resetSendVar() so the data handed to the callback
								// thread does not share its array with the received message.
								byte[] dataArr = new byte[recvCommData.length];
								for (int i = 0; i < recvCommData.length; i++) {
									dataArr[i] = recvCommData[i];
								}
								resetSendVar();
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								
								if (mCallbackHandler != null) {
									mCallbackHandler.obtainMessage(1, recvCommData.length, -1, dataArr).sendToTarget();
								}
								mSendingLock.unlock();
								break;
							case 5:
								mSendingLock.unlock();
								break;
							case 6:
								mSendingLock.unlock();
								break;
							default:
								break;
						}
					} else if (msg.arg1 == 20) {
						Log.e("BluetoothCommManager_raw", "ctrl thread--disconnect");
						// Unlocked before notifying; the callbacks run on new threads, so user
						// code never runs while the lock is held.
						mSendingLock.unlock();
						if (downloadFlag) {
							BluetoothLog.e("BluetoothCommManager_raw", "ctrl thread--disconnect,is download");
							new Thread() {
								public void run() {
									if (dlCallback_temp != null) {
										dlCallback_temp.onDownloadError(-11);
									}
								}
							}.start();
						} else {
							BluetoothLog.e("BluetoothCommManager_raw", "ctrl thread--disconnect,is not download");
							new Thread() {
								public void run() {
									if (mCallback != null) {
										mCallback.onError(20, "Bluetooth channel disconnected");
									}
								}
							}.start();
						}

						// release resources
						closeResource();
					} else {
						// The code and description given here are replaced by msg.arg1 and its own
						// description in the next two lines.
						final ResultCode rs = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
						rs.setCode(msg.arg1);
						rs.autoDespriction(msg.arg1);

						Log.w("BluetoothCommManager_raw", "DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
							case 0:
								mSendingLock.unlock();
								break;
							case 1:
								mSendingLock.unlock();
								break;
							case 2:
								mSendingLock.unlock();
								break;
							case 3:
								// 14 is the wait-data timeout. onTimeout fires only in commMode 0
								// during an exchange, and clearing isExchanging limits it to one
								// call per exchange.
								if (msg.arg1 == 14) {
									Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_SENDING");
									if ((commMode == 0) && (isExchanging == true)) {
										isExchanging = false;
										new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onTimeout();
												}
											}
										}.start();
									}
								}
								mSendingLock.unlock();
								break;
							case 4:
								resetSendVar();
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();

								if (msg.arg1 == 14) {
									Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_RECVING");
									Log.d("BluetoothCommManager_raw", "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + isExchanging);
									if ((commMode == 0) && (isExchanging == true)) {
										isExchanging = false;
										new Thread() {
											public void run() {
												if (mCallback != null) {
													mCallback.onTimeout();
												}
											}
										}.start();
									}

								} else {
									// A non-timeout error while receiving is reported whatever the
									// commMode is.
									if (isExchanging == true) {
										isExchanging = false;
									}
									new Thread() {
										public void run() {
											if (mCallback != null) {
												mCallback.onError(rs.getCode(), rs.getCodeDespriction());
											}
										}
									}.start();
								}
								break;
							case 5:
								Log.e("BluetoothCommManager_raw", "cancel failed!");
								mSendingLock.unlock();
								break;
							case 6:
								Log.e("BluetoothCommManager_raw", "shutdown failed!");
								mSendingLock.unlock();
								break;
							default:
								break;
						}
					}
				}
			};
			Looper.loop();
		}
	}



}
