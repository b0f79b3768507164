package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.tms_for_noack.L_BluetoothLog;
import com.landicorp.tms_for_noack.L_landiDownload;

//此类是蓝牙通信的控制类，封装了蓝牙通信的方法
public class BluetoothManager_raw extends CommunicationManagerBase{
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket mBluetoothSocket;
	private boolean mOpenState = false;
	private boolean isBreakOpenProcess = false;

	// 校准成功且使用默认参数时返回的测试模式参数
	private static short TestMode_RfCommMethodNum = -1;
	private static short TestMode_needPair = -1;
	private static short TestMode_SleepTime = -1;

	
private CalibrateParamCallback mCpCallback = null;
	private String mCpCallbackInfo;
	private double mCpCallbackProgress;
	private double mCpCallbackSum;
	private boolean isCalibrating;
	private boolean isStopCalibrate;
	private BluetoothCommParam mBluetoothCommParam = null;

	private L_landiDownload landi_download = null; //文件下载类
	private DownloadCallback dlCallback_temp = null; //用来存放此次dlCB的地址，跨越线程传递给回调线程
	private boolean downloadFlag = false; //标识当前是否在升级，防止重复升级
	
	@Override
	public boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb) {
		String TAG = "BluetoothCommManager_raw";
		BluetoothLog.w(TAG, "calibrateCommParameter begin!!");
		// Callbacks always run on a new thread, never on the caller's. Completion codes are 0
		// success, -1 null identifiers, -2 already calibrating, -3 every set failed and -4
		// stopped.
		mCpCallback = cpcb;
		if (identifiers == null) {
			if (cpcb != null) {
				BluetoothLog.w(TAG, "calibrateCommParameter--identifiers==null");
				mCpCallbackInfo = "identifiers==null";
				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-1, null);
					}
				}.start();
			}
			isCalibrating = false;
			return false;
		}
		if (isCalibrating) {
			if (cpcb != null) {
				BluetoothLog.w(TAG, "calibrateCommParameter--is Calibrating now, can't calibrate again!");
				mCpCallbackInfo = "is Calibrating now, can't calibrate again!";
				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-2, null);
					}
				}.start();
			}
			return false;
		}
		isCalibrating = true;
		isStopCalibrate = false;
		int ret = -100;
		double progress = 0.0;
		double sum = 0.0;
		// Weights 0..12 sum to 78. Each attempt i adds i to progress, so it reaches 100% only on
		// the last attempt; after attempt 3 it is 6/78, about 7.7%.
		for (int i = 0; i <= 12; i++) {
			sum += i;
		}
		for (int i = 0; i <= 12; i++) {
			// A stop request is only seen here, between attempts, so it can take one full attempt,
			// including the 3 s wait, to take effect. It completes with -4.
			if (isStopCalibrate) {
				BluetoothLog.w(TAG, "calibrateCommParameter--exit beacuse stopCalibrate()");
				if (cpcb != null) {
					mCpCallbackInfo = "stopCalibrate successful";
					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onComplete(-4, null);
						}
					}.start();
				}
				isCalibrating = false;
				return false;
			}
			mBluetoothCommParam = new BluetoothCommParam((short) i);
			BluetoothLog.w(TAG, "calibrateCommParameter--try use PARAMETER_NUMBER_"
					+ mBluetoothCommParam.getBluetoothParamNumber());

			progress += i;
			if (cpcb != null) {
				if (i == 0) {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber()
							+ " to open";
				}

				mCpCallbackProgress = progress;
				mCpCallbackSum = sum;
				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onProgress(mCpCallbackProgress * 100 / mCpCallbackSum);
					}
				}.start();
			}

			// Every attempt starts from a closed socket, so no link left by the previous parameter
			// set is reused.
			closeResource();

			BluetoothDevice btDev = mBluetoothAdapter.getRemoteDevice(identifiers);
			// 如果已配对则取消配对
			if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					// 取消配对
					if (!ClsUtils.removeBond(btDev.getClass(), btDev)) {
						BluetoothLog.w(TAG, "cancel pair failed");
					} else {
						BluetoothLog.w(TAG, "cancel pair Success");
					}
				} catch (Exception e) {

					e.printStackTrace();
					BluetoothLog.w(TAG, "cancel pair Exception");
				}
			} else {
				BluetoothLog.w(TAG, "not paired");
			}
			try {
				// Waits 3 seconds after any bond removal before every attempt, so each of the up
				// to 13 attempts costs at least this long.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret=tryOpenDevice( identifiers, mBluetoothCommParam);
			if (ret == 0) {
				BluetoothLog.w(TAG, "calibrateCommParameter--PARAMETER_NUMBER_"
						+ mBluetoothCommParam.getBluetoothParamNumber() + " is ok");
				// Calibration only finds a working set and closes the link again, so the caller
				// must open the device with the returned parameter.
				closeResource();
				if (cpcb != null) {
					if (i == 0) {
						// A success with parameter set 0 is reported as the three static test-mode
						// values (all -1), not as set 0 itself.
						mBluetoothCommParam = new BluetoothCommParam(TestMode_RfCommMethodNum,
								TestMode_SleepTime,
								TestMode_needPair);
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber() + " is ok";
					}
					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onProgress(100.0);
							final CommParameter param = new CommParameter(mBluetoothCommParam,
									CommParameter.CommParamType.TYPE_BLUETOOTH);
							mCpCallback.onComplete(0, param);
						}
					}.start();
					isCalibrating = false;
					return true;
				} else {
					BluetoothLog.w(TAG, "calibrateCommParameter--cpcb=null,return directly");
					isCalibrating = false;
					return true;
				}

			} else {
				BluetoothLog.w(TAG, "calibrateCommParameter--PARAMETER_NUMBER_"
						+ mBluetoothCommParam.getBluetoothParamNumber() + " is failed");
				if (cpcb != null) {
					if (i == 0) {
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_" + mBluetoothCommParam.getBluetoothParamNumber()
								+ " is failed";
					}
					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
						}
					}.start();
				}
			}
		}
		BluetoothLog.w(TAG, "calibrateCommParameter--sorry...all para is failed,");
		if (cpcb != null) {
			mCpCallbackInfo = "all PARAMETER_NUMBER failed";
			final String Info = mCpCallbackInfo;
			new Thread() {
				public void run() {
					mCpCallback.onInformation(Info);
					mCpCallback.onComplete(-3, null);
				}
			}.start();
		}
		isCalibrating = false;
		return false;

	}
	@Override
	public boolean isConnected() {
		return mOpenState;
	}
	
	
	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager_raw", "breakOpenProcess");
		isBreakOpenProcess=true;
	}

	@Override
	public int openDevice(String identifier, CommParameter param) {
		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(identifier, param) begin!");
		// param must not be null; it is used without a check.
		BluetoothCommParam btCp=param.getBluetoothCommParam();
		int ret=tryOpenDevice(identifier, btCp);		
		return ret;
	}
	
	@Override
	public int openDevice(String identifier, CommParameter param, CommunicationCallBack cb,
			CommunicationMode mode) {
		BluetoothLog.w("BluetoothCommManager_raw", "openDevice(identifier,param, cb, mode) begin!");
		// param must not be null; it is used without a check.
		BluetoothCommParam btCp=param.getBluetoothCommParam();
		int ret=tryOpenDevice(identifier, btCp, cb, mode) ;
	     	
		return ret;
	
	}

	@Override
	public void cancelDownload() {
	}
	

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {}   //此方法为空
	

	@Override
	public void downLoad(final String path,final DownloadCallback dlCB, String config) {
		final String TAG = "BluetoothCommManager_raw";
		// Kept in a field so the error-reporting thread can reach it. Each call replaces the
		// previous value.
		dlCallback_temp=dlCB;
		if(mOpenState==false) {
			BluetoothLog.e(TAG, "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
						dlCallback_temp.onDownloadError(-6);
				}
			}.start();
			return;
		}
		// downloadFlag stays set for the whole synchronous transfer. A second call meanwhile gets
		// -7, and a call while closed gets -6; both are reported on a new thread.
		if(downloadFlag==true){
			BluetoothLog.e(TAG, "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
					dlCallback_temp.onDownloadError(-7);
				}
			}.start();
			return;
		}
		downloadFlag=true;

		landi_download=new L_landiDownload(mBluetoothSocket, path);
		// Blocks until the transfer ends. Non-zero results are only logged here, and this method
		// reports nothing to dlCB itself.
		int tempRet=landi_download.downLoad(path, dlCB, config); //调用下载文件入口函数，传入文件路径，回调，配置
		if(tempRet!=0)
		{
			L_BluetoothLog.e(TAG, "landi_download.downLoad failed,ret="+tempRet);
			switch(tempRet)  //具体的ret，参考下载的api接口
			{
				case -2:
					BluetoothLog.w(TAG, "handshark error");

					break;
				case -1:
					BluetoothLog.w(TAG, "unsurpported file error");

					break;
				case -3:
					BluetoothLog.w(TAG, "file path error");

					break;
				case -4:
					BluetoothLog.w(TAG, "Failed to operate the file");

					break;
				case -5:
					BluetoothLog.w(TAG, "file transmit error");

					break;
				case -7:
					BluetoothLog.w(TAG, "it is downloading currently, it can not download now.");

					break;
				case -8:
					BluetoothLog.w(TAG, "unknown error");

					break;
				default:
					BluetoothLog.w(TAG, "unknown error");
					break;
			}

		}
		else{
			BluetoothLog.w(TAG, "tmsSend successful");
		}

		// Whatever the result, the link is closed and the busy flag cleared once the transfer
		// returns, so each download needs a fresh open.
		setCloseNoWaitAclDisconnectBroadcast(true); //关闭时不等待ACL断开广播
		closeResource();
		landi_download.downloadEnd();
		downloadFlag=false;
		landi_download=null;


	}

	@Override
	public void downLoad(final String path,final DownloadCallback dlCB) {
		final String TAG = "BluetoothCommManager_raw";
		dlCallback_temp=dlCB; //把回调传递给成员变量，因为接下去的回调是在新线程里调用
		if(mOpenState==false) {
			BluetoothLog.e(TAG, "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
					dlCallback_temp.onDownloadError(-6);
				}
			}.start();
			return;
		}
		// A second call during a transfer gets -7, and a call while closed gets -6; both are
		// reported on a new thread.
		if(downloadFlag==true){
			BluetoothLog.e(TAG, "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if(dlCallback_temp!=null)
					dlCallback_temp.onDownloadError(-7);
				}
			}.start();
			return;
		}

		downloadFlag=true;
		landi_download=new L_landiDownload(mBluetoothSocket, path);
		int tempRet=landi_download.downLoad(path, dlCB); //调用下载文件入口函数，传入文件路径，回调
		if(tempRet!=0)
		{
			L_BluetoothLog.e(TAG, "landi_download.downLoad failed,ret="+tempRet);
			switch(tempRet)  //具体的ret，参考下载的api接口
			{
				case -2:
					BluetoothLog.w(TAG, "handshark error");

					break;
				case -1:
					BluetoothLog.w(TAG, "unsurpported file error");

					break;
				case -3:
					BluetoothLog.w(TAG, "file path error");

					break;
				case -4:
					BluetoothLog.w(TAG, "Failed to operate the file");

					break;
				case -5:
					BluetoothLog.w(TAG, "file transmit error");

					break;
				case -7:
					BluetoothLog.w(TAG, "it is downloading currently, it can not download now.");

					break;
				case -8:
					BluetoothLog.w(TAG, "unknown error");

					break;
				default:
					BluetoothLog.w(TAG, "unknown error");
					break;
			}

		}
		else{
			BluetoothLog.w(TAG, "tmsSend successful");
		}

		// Whatever the result, the link is closed and the busy flag cleared, so each download
		// needs a fresh open.
		setCloseNoWaitAclDisconnectBroadcast(true); //关闭时不等待ACL断开广播
		closeResource();
		landi_download.downloadEnd();
		downloadFlag=false;
		landi_download=null;


	}
	@Override
	public int getCommunicationMode() {
		// Always 0 for this channel.
		return 0;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH_RAW;
	}

}
