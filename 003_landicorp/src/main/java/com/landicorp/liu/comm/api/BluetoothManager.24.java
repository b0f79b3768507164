package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Opens a Bluetooth serial link to a device on a background thread and hands the connected socket
 * to an exchange thread. The connect strategy learned on success is saved to the file system so
 * the next open can use it first.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private static Context mContext = null;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	/**
	 * The standard Bluetooth Serial Port Profile UUID, used by socket methods 1 and 3.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;

	/**
	 * Socket method tried first. 1 is the insecure service-record socket built through ClsUtils, 2
	 * is the insecure socket on fixed channel 6, and 3 is the secure service-record socket. In the
	 * 3 s retry any other value falls back to method 1. -1 means not yet set.
	 */
	private short rfCommMethod = -1;
	/**
	 * Delay before connect() that worked last time, either 1000 or 3000 ms. Only 1000 selects the
	 * short first attempt. Every other value, including -1, goes straight to the 3 s attempt.
	 */
	private short sleepTime = -1;
	private short needPair = -1;
	/**
	 * When this is 0 it replaces needPair before each save. Any other value leaves needPair as it
	 * was.
	 */
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread = null;
	private ExchangeThread mExchangeThread = null;
	private BluetoothCommParam mBluetoothCommParameter = null;

	private boolean isreconnectOpen = false;
	private boolean isOpenWithPara = false;
	private boolean isBreakOpenProcess = false;

	private boolean pairing = false;
	/**
	 * Records which socket method produced the last successful connect, taken from whichever
	 * RfCommMethodFlag was set.
	 */
	private static short TestMode_RfCommMethodNum = -1;
	/**
	 * Skips the waits before connect(). In the 1 s path it also skips the 3 s retry entirely, not
	 * just its delay.
	 */
	private static boolean TestMode_notDelay = false;
	/**
	 * Counts setup threads that exited because openFailedReturned was set. Those exits never open
	 * mSetupConnectionCondition and never set mSetupConnectionSuccess.
	 */
	private static int mOpenFailedBlockCounts = 0;

	private boolean isCalibrating = false;

	private class SetupConnectionThread extends Thread {
		private BluetoothSocket mmSocket = null;
		private final BluetoothDevice btdevice;
		/**
		 * Each flag is set to 1 once its socket method has been tried, so the fallback chain never
		 * repeats a method already used in this run.
		 */
		private int RfCommMethodFlag1 = 0;
		private int RfCommMethodFlag2 = 0;
		private int RfCommMethodFlag3 = 0;

		@Override
		@SuppressLint("NewApi")
		public void run() {
			BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");

			boolean bConnected = false;
			// 如果当前是其他线程调用了断开动作，则连接动作退出
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
				if (mSetupConnectionThread != null) {
					mSetupConnectionThread = null;
				}
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}

			if (mmSocket != null) {
				if (sleepTime == 1000) {

					try {
						BluetoothLog.w("BluetoothCommManager",
								"BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if (TestMode_notDelay) {
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
						} else {
							// When pairing is needed and the device was not bonded last time, the
							// wait is 3 s. Every other case waits 1 s.
							if (needPair == 1) {

								if (bondedLastTime) {
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								} else {
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							} else {
								BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}
						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");
						mmSocket.connect();
						bConnected = true;
						// The flags are checked in the order 1, 2, 3, so if several are set the
						// lowest method number is recorded.
						if (RfCommMethodFlag1 == 1) {
							TestMode_RfCommMethodNum = 1;
						} else if (RfCommMethodFlag2 == 1) {
							TestMode_RfCommMethodNum = 2;
						} else if (RfCommMethodFlag3 == 1) {
							TestMode_RfCommMethodNum = 3;
						}
						// Saves the 1 s delay as the one that worked. The 3 s paths below save
						// 3000 instead.
						sleepTime = 1000;
						if (needPair_adjust == 0) {
							needPair = needPair_adjust;
						}
						BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
						if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
							BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						}
					} catch (IOException e) {
						BluetoothLog.e("BluetoothCommManager",
								"connect failed--1--IOException--message=" + e.getMessage());
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
						// 判断当前连接失败原因是不是Host is down
						if (e.getMessage().contains("Host is down") == true) {
							// host is down,return
							mSetupConnectionThread = null;
							mSetupConnectionSuccess = false;
							mSetupConnectionCondition.open();

							return;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					} catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					}
					// Once open has already reported failure, this thread stops without signalling
					// the condition. The same check is repeated after each stage.
					if (openFailedReturned) {
						BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
						mOpenFailedBlockCounts++;
						return;
					}

					if (bConnected == false) {
						if (TestMode_notDelay) {
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 如果当前是其他线程调用了断开动作，则连接动作退出
							if (isBreakOpenProcess || isCalibrating || isOpenWithPara) {
								BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
								BluetoothLog.e("BluetoothCommManager",
										"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara=" + isOpenWithPara
												+ ",pairing=" + pairing);
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread = null;
								}
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}

							try {
								BluetoothSocket tmp = null;
								if (rfCommMethod == 1) {
									BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
									RfCommMethodFlag1 = 1;
									tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
								} else if (rfCommMethod == 2) {
									BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
									RfCommMethodFlag2 = 1;
									tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
								} else if (rfCommMethod == 3) {
									BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
									RfCommMethodFlag3 = 1;
									tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
								} else {
									BluetoothLog.w("BluetoothCommManager",
											"sleep 1s failed,try sleep 3s--RfCommMethod is default");
									RfCommMethodFlag1 = 1;
									tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
								}
								// A new socket replaces mmSocket here.
								mmSocket = tmp;

								if (mmSocket == null) {
									BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
								} else {
									// try to connect
									Thread.sleep(3000);// 3s
									BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									mmSocket.connect();
									bConnected = true;
									if (RfCommMethodFlag1 == 1) {
										TestMode_RfCommMethodNum = 1;
									} else if (RfCommMethodFlag2 == 1) {
										TestMode_RfCommMethodNum = 2;
									} else if (RfCommMethodFlag3 == 1) {
										TestMode_RfCommMethodNum = 3;
									}
									// The saved method worked only with the longer wait, so 3000
									// is stored for the next open.
									sleepTime = 3000;
									if (needPair_adjust == 0) {
										needPair = needPair_adjust;
									}
									BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
									if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
										BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
									}
								}

							} catch (IOException e) {
								BluetoothLog.e("BluetoothCommManager",
										"connect failed--1--IOException--message=" + e.getMessage());
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
								// 判断当前连接失败原因是不是Host is down
								if (e.getMessage().contains("Host is down") == true) {
									// host is down,return
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();

									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (IllegalAccessException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (InvocationTargetException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
							}
						}
					}
				} else {
					// This branch covers every saved delay other than 1000 ms, including an unset
					// -1.
					if (bConnected == false) {
						try {
							if (TestMode_notDelay) {
								BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
							} else {
								Thread.sleep(3000);
							}

							BluetoothLog.w("BluetoothCommManager",
									"BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
							mmSocket.connect();
							bConnected = true;
							if (RfCommMethodFlag1 == 1) {
								TestMode_RfCommMethodNum = 1;
							} else if (RfCommMethodFlag2 == 1) {
								TestMode_RfCommMethodNum = 2;
							} else if (RfCommMethodFlag3 == 1) {
								TestMode_RfCommMethodNum = 3;
							}
							sleepTime = 3000;
							if (needPair_adjust == 0) {
								needPair = needPair_adjust;
							}
							BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
								BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager",
									"connect failed--1--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							// 判断当前连接失败原因是不是Host is down
							if (e.getMessage().contains("Host is down") == true) {
								// host is down,return
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();

								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}

				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
			}

			if (openFailedReturned) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
				mOpenFailedBlockCounts++;
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
			// A reconnect open tries only the saved method. The fallback chain and the parameter
			// packet below are skipped.
			if ((bConnected == false) && (isreconnectOpen == false)) {
				// Only fallback method 1 needs this API level. Methods 3 and 2 below run on any
				// level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 如果当前是其他线程调用了断开动作，则连接动作退出
					// 用户操作断开时 或者是用户在触发标定动作时，系统不允许操作这条连接
					if (isBreakOpenProcess || isCalibrating || isOpenWithPara || (android.os.Build.MODEL.equals("MX4")) && TestMode_notDelay) {
						BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
						BluetoothLog.e("BluetoothCommManager",
								"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara="
										+ isOpenWithPara + ",pairing=" + pairing);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread = null;
						}
						mSetupConnectionSuccess = false;
						mSetupConnectionCondition.open();
						return;
					}
					BluetoothSocket tmp = null;
					// Method 1 is skipped if it was already the saved method tried above.
					if (RfCommMethodFlag1 == 0) {
						BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
						try {
							// 启用方式1
							tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
							mmSocket = tmp;
							RfCommMethodFlag1 = 1;
							try {
								if (mmSocket == null) {
									BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
								} else {
									// try to connect
									if (TestMode_notDelay) {
										BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
									} else {
										Thread.sleep(3000);// 3s
									}

									BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
									mmSocket.connect();

									bConnected = true;
									if (RfCommMethodFlag1 == 1) {
										TestMode_RfCommMethodNum = 1;
									}
									// The fallback that worked becomes the saved method. The delay
									// stored copies the parameter file: 3000 if it said 3000,
									// otherwise 1000.
									rfCommMethod = 1;
									if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
										BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}
									if (needPair_adjust == 0) {
										needPair = needPair_adjust;
									}
									BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
									if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
										BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
									}
								}

							} catch (IOException e) {
								BluetoothLog.e("BluetoothCommManager",
										"connect failed--2--IOException--message=" + e.getMessage());
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
								// 判断当前连接失败原因是不是Host is down
								if (e.getMessage().contains("Host is down") == true) {
									// host is down,return
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();

									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
							}
						} catch (IOException e) {
							e.printStackTrace();
							bConnected = false;
						} catch (IllegalArgumentException e) {
							BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
							e.printStackTrace();
							bConnected = false;
						} catch (NoSuchMethodException e) {
							BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
							e.printStackTrace();
							bConnected = false;
						} catch (IllegalAccessException e) {
							BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
							e.printStackTrace();
							bConnected = false;
						} catch (InvocationTargetException e) {
							BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
							e.printStackTrace();
							bConnected = false;
						}
					}
				}
			}
			if (openFailedReturned) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts++;
				return;
			}

			if ((bConnected == false) && (isreconnectOpen == false)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 如果当前是其他线程调用了断开动作，则连接动作退出
				// 用户操作断开时 或者是用户在触发标定动作时，系统不允许操作这条连接
				if (isBreakOpenProcess || isCalibrating || isOpenWithPara || (android.os.Build.MODEL.equals("MX4")) && TestMode_notDelay) {
					BluetoothLog.e("BluetoothCommManager",
							"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara=" + isOpenWithPara
									+ ",pairing=" + pairing);
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				BluetoothSocket tmp = null;
				// Method 3 is tried before method 2. It uses the platform's secure service-record
				// socket, so only IOException and IllegalArgumentException need catching.
				if (RfCommMethodFlag3 == 0) {
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");
						tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
						mmSocket = tmp;
						RfCommMethodFlag3 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
							} else {
								// try to connect
								if (TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
								} else {
									Thread.sleep(3000);// 3s
								}

								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
								mmSocket.connect();
								bConnected = true;
								if (RfCommMethodFlag3 == 1) {
									TestMode_RfCommMethodNum = 3;
								}

								rfCommMethod = 3;
								if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
								if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}

						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager",
									"connect failed--4--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							// 判断当前连接失败原因是不是Host is down
							if (e.getMessage().contains("Host is down") == true) {
								// host is down,return
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();

								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						bConnected = false;
					} catch (IllegalArgumentException e) {
						BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
						e.printStackTrace();
						bConnected = false;
					}
				}
			}

			if (openFailedReturned) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts++;
				return;
			}

			if ((bConnected == false) && (isreconnectOpen == false)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 如果当前是其他线程调用了断开动作，则连接动作退出
				if (isBreakOpenProcess || isCalibrating || isOpenWithPara || (android.os.Build.MODEL.equals("MX4")) && TestMode_notDelay) {
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLog.e("BluetoothCommManager",
							"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara=" + isOpenWithPara
									+ ",pairing=" + pairing);
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				BluetoothSocket tmp = null;
				if (RfCommMethodFlag2 == 0) {
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");
						// Method 2 is the last fallback. If it fails, the run reports failure
						// below.
						tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
						mmSocket = tmp;
						RfCommMethodFlag2 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
							} else {
								// try to connect
								if (TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
								} else {
									Thread.sleep(3000);// 3s
								}

								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
								mmSocket.connect();
								bConnected = true;
								if (RfCommMethodFlag2 == 1) {
									TestMode_RfCommMethodNum = 2;
								}

								rfCommMethod = 2;
								if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
								if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}

						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager",
									"connect failed--3--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							// 判断当前连接失败原因是不是Host is down
							if (e.getMessage().contains("Host is down") == true) {
								// host is down,return
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();

								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						bConnected = false;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						bConnected = false;
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						bConnected = false;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						bConnected = false;
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						bConnected = false;
					}
				}
			}

			// All attempts have failed at this point, including a reconnect open whose single try
			// failed.
			if (bConnected == false) {
				BluetoothLog.e("BluetoothCommManager", "connect failed");
				mSetupConnectionThread = null;
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			} else {
				BluetoothLog.w("BluetoothCommManager", "connect ok");

			}
			// Any earlier exchange thread is cancelled before the new one is made, so only one
			// thread serves a socket.
			if (mExchangeThread != null) {
				mExchangeThread.cancel();
				mExchangeThread = null;
			}
			mExchangeThread = new ExchangeThread(mmSocket);
			mExchangeThread.start();

			try {
				// A 100 ms pause separates starting the exchange thread from the first send below.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isreconnectOpen == false) {

				// 连接成功后下一步发送参数列表到设备
				BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
				List<Byte> paraList = new ArrayList<Byte>();

				// 参数包：连接方式、睡眠时间高字节、睡眠时间低字节、手机型号
				byte tmpdata = (byte) rfCommMethod;
				byte sleepTemeHi = (byte) ((sleepTime >> 8) & 0xff);
				byte sleepTemeLow = (byte) (sleepTime & 0xff);
				String phoneModel = Build.MODEL;
				BluetoothLog.w("BluetoothCommManager", "phoneModel =" + phoneModel + ",rfCommMethod = " + tmpdata + ",sleepTemeHi="
						+ (sleepTemeHi & 0xff) + ",sleepTemeLow=" + (sleepTemeLow & 0xff));
				paraList.add(tmpdata);
				paraList.add(sleepTemeHi);
				paraList.add(sleepTemeLow);
				// getBytes() uses the platform default charset, so the byte count of a non-ASCII
				// model name can differ from its character count.
				for (int j = 0; j < phoneModel.getBytes().length; j++) {
					paraList.add(phoneModel.getBytes()[j]);
				}

				// The parameter packet is sent with command byte 0x50.
				CommData paraData = new CommData((byte) 0x50, paraList);
				exchangeData(paraData);
			}

			// The success flag is set only after the packet is handed to exchangeData, so a waiter
			// never sees success before the parameters are queued.
			mSetupConnectionSuccess = true;
			mSetupConnectionCondition.open();

		}	
	}	
}
