package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private Lock mSendingLock = null;
	private boolean mOpenState = false;

	private boolean lrcError = false;

	private boolean lastStateIsConnected = false;

	private static Handler mCtrlHandler = null;

	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

	private CommData commdata = null;

	private FrameState curUnpackState = FrameState.STX;
	/**
	 * rawDataList holds received bytes not yet parsed, and dataList holds the payload of the
	 * current frame. Both are guarded by unpackObjectLock_data.
	 */
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;

	private static short TestMode_RfCommMethodNum = -1;
	private static short TestMode_needPair = -1;
	private static short TestMode_SleepTime = -1;

	private BluetoothAdapter mBluetoothAdapter = null;

	private short frameLength = 0;
	private int frameNumber = 0;

	private boolean saveBluetoothCommParameterToFileSystem(Context ctx,
			BluetoothCommParam bcp) {
		CommParameter cp = new CommParameter(bcp);
		BluetoothLog.w(
				"BluetoothCommManager",
				"save par to filesystem,BluetoothCommParam.rfCommMethod="
						+ bcp.XCP_getRfCommMethod()
						+ ",BluetoothCommParam.sleepTime="
						+ bcp.XCP_getSleepTime() + ",BluetoothCommParam.needPair="
						+ bcp.XCP_getNeedPair());

		File aPath = ctx.getFilesDir();
		File aLogFile = new File(aPath.getPath() + File.separator+ "btCommParam");
		File btComParFile = new File(aPath.getPath() + File.separator+ "btCommParam" + File.separator
				+ "btCommParams.xml");
		// The directory and the empty file are created only when the directory is missing. A
		// failed file creation returns false before cp.save is tried.
		if (!aLogFile.exists()) {
			aLogFile.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog
						.w("BluetoothCommManager",
								"save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLog.w("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());
		if (cp.save(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "save path success!");
			return true;
		} else {
			BluetoothLog.w("BluetoothCommManager", "save path failure!");
			return false;
		}
	}

	private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(
			Context ctx) {
		CommParameter cp = new CommParameter();
		File aPath = ctx.getFilesDir();
		File aLogFile = new File(aPath.getPath() + File.separator+ "btCommParam");
		File btComParFile = new File(aPath.getPath() + File.separator+ "btCommParam" + File.separator
				+ "btCommParams.xml");
		// This returns null when the file is missing or cannot be loaded; otherwise it returns the
		// loaded parameters.
		if (!btComParFile.exists()) {
			BluetoothLog.w("BluetoothCommManager", "load-- " + btComParFile.toString()
					+ ",not exist ");
			return null;
		}
		BluetoothLog.w("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());
		if (cp.load(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "load path success!");
			BluetoothLog.w("BluetoothCommManager", "load--commparams = "
					+ cp.getBluetoothCommParam().toString());
			return cp.getBluetoothCommParam();
		} else {
			BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
			return null;
		}
	}
	
	/**
	 * 蓝牙数据解析
	 * @param buffer
	 * @param length
	 * @throws FrameParseException
	 */
	public void UnPackBluetoothFrame(byte[] buffer, int length)
			throws FrameParseException {
		// Bytes are appended to rawDataList, and the parse state lives in fields. A frame split
		// across several calls is therefore resumed where the last call stopped, and the loop
		// leaves once rawDataList is empty.
		synchronized (unpackObjectLock_data) {
			for (int i = 0; i < length; i++) {
				rawDataList.add(buffer[i]);
			}
			BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame"
					+ ", rawDataList.size="
					+ rawDataList.size() + ",curUnpackState="
					+ curUnpackState);
			// Each case consumes at most one byte from the head of rawDataList. Every case that
			// throws leaves the state and the buffers as they are.
			loop_unpack: while (true) {
				if (rawDataList.size() == 0)
					break loop_unpack;
				switch (curUnpackState) {
				case STX:
					BluetoothLog.w("BluetoothCommManager", "STX");
					if (rawDataList.get(0) != 0x02) {
						BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
						FrameParseException e = new FrameParseException(
								"STX is wrong!");
						e.setErrorType(-1);
						throw e;
					} else {
						// STX is checked and stored but not added to calcLRC.
						commFrame.setSTX(rawDataList.get(0));
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMETYPE;
						break;
					}
				case FRAMETYPE:
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE="+rawDataList.get(0));
					if (rawDataList.get(0) != 'P' && rawDataList.get(0) != 'S'
							&& rawDataList.get(0) != 'A' && rawDataList.get(0) != 'N'
							&& rawDataList.get(0) != 'M' && rawDataList.get(0) != 'D'
							&& rawDataList.get(0) != 'C') {
						BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameType is wrong!");
						e.setErrorType(-3);
						throw e;
					} else {
						// calcLRC is the XOR of the frame type, both frame-number bytes, both
						// length bytes and every payload byte. STX, LRC and ETX are not included.
						calcLRC ^= rawDataList.get(0);
						commFrame.setFrameType(rawDataList.get(0));
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMENUMBER_HI;
						break;
					}
				case FRAMENUMBER_HI:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_HI,FRAMENUMBER_HI="
									+ (rawDataList.get(0) & 0x00FF));
					calcLRC ^= rawDataList.get(0);
					frameNumber = 0;
					// The byte is sign-extended before the shift, so the mask keeps only bits
					// 8-15. For example, high 0x01 and low 0x02 give 258.
					frameNumber = (rawDataList.get(0) << 8) & 0xFF00;
					rawDataList.remove(0);
					curUnpackState = FrameState.FRAMENUMBER_LO;
					break;
				case FRAMENUMBER_LO:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_LO,FRAMENUMBER_LO="
									+ (rawDataList.get(0) & 0x00FF));
					frameNumber |= rawDataList.get(0) & 0x00FF;
					BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber=" + frameNumber);
					calcLRC ^= rawDataList.get(0);
					rawDataList.remove(0);
					commFrame.setFrameNumber(frameNumber);
					curUnpackState = FrameState.FRAMELENGTH_HI;
					break;
				case FRAMELENGTH_HI:
					BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
					calcLRC ^= rawDataList.get(0);
					frameLength = 0;
					frameLength = (short) (rawDataList.get(0) << 8);
					rawDataList.remove(0);
					curUnpackState = FrameState.FRAMELENGTH_LO;
					break;
				case FRAMELENGTH_LO:
					BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
					frameLength |= 0x00ff & rawDataList.get(0);
					BluetoothLog.w("BluetoothCommManager", "frameLength=" + frameLength);
					// The length is a signed short, so a high byte with its top bit set makes it
					// negative and the frame is rejected; the largest accepted length is 0x7FFF =
					// 32767. For example, bytes 0x01, 0x2C give 300.
					if (frameLength < 0 || frameLength > (1024 * 64 - 2)) {
						BluetoothLog.w("BluetoothCommManager", "FrameLength is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameLength is wrong!");
						e.setErrorType(-2);
						throw e;
					} else {
						calcLRC ^= rawDataList.get(0);
						rawDataList.remove(0);
						commFrame.setFrameLength(frameLength);
						curUnpackState = FrameState.FRAMEDATA;
					}
					break;
				case FRAMEDATA:
					// This takes one payload byte per loop pass. With a length of 0 nothing is
					// taken, and the next check moves straight to FRAMELRC.
					if (dataList.size() < commFrame.getFrameLength()) {
						calcLRC ^= rawDataList.get(0);
						dataList.add(rawDataList.get(0));
						rawDataList.remove(0);
					}
					if (dataList.size() == commFrame.getFrameLength()) {
						BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data="
								+ dataList.size());
						commFrame.setFrameData(dataList);
						curUnpackState = FrameState.FRAMELRC;
					}
					break;
				case FRAMELRC:
					BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
					byte compareLRC = rawDataList.get(0);
					rawDataList.remove(0);
					BluetoothLog.w("BluetoothCommManager",
							" calcLRC:" + (calcLRC & 0x00FF) + " compareLRC:"
									+ (compareLRC & 0x00FF));
					if (calcLRC != compareLRC) {
						FrameParseException e = new FrameParseException(
								"FrameLRC is wrong! calcLRC:"
										+ (calcLRC & 0x00FF) + " compareLRC:"
										+ (compareLRC & 0x00FF));
						// lrcError is written under mSendingLock, the same lock held while handing
						// frames to mCtrlHandler.
						mSendingLock.lock();
						lrcError = true;
						mSendingLock.unlock();
						e.setErrorType(-4);
						throw e;
					} else {
						commFrame.setFrameLRC(compareLRC);
						// calcLRC is reset only after a match, so the next frame starts its XOR
						// from 0.
						calcLRC = 0x00;
						curUnpackState = FrameState.FRAMEETX;
						break;
					}
				case FRAMEETX:
					BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
					// ETX must be 0x03. Otherwise the frame is rejected after its LRC has already
					// passed.
					if (rawDataList.get(0) != 0x03) {
						BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
						FrameParseException e = new FrameParseException(
								"ETX is wrong!");
						e.setErrorType(-5);
						throw e;
					} else {
						commFrame.setETX(rawDataList.get(0));
						rawDataList.remove(0);
						BluetoothLog.w("BluetoothCommManager",
								"rawDataList size=" + rawDataList.size());

						// The handler gets its own copy of the payload, because dataList is
						// cleared and reused for the next frame right after this.
						ArrayList<Byte> dataListNew = new ArrayList<Byte>();
						for (int i = 0; i < dataList.size(); i++)
							dataListNew.add(dataList.get(i));
						CommData commdata = new CommData(
								commFrame.getFrameType(), dataListNew);
						commdata.setFrameNum(commFrame.getFrameNumber());
						dataList.clear();
						curUnpackState = FrameState.STX;
						commFrame = new CommFrame();
						mSendingLock.lock();
						if (mCtrlHandler != null) {
							// opened -> transceiving
							if (getDeviceState() == 2) {
								setDeviceState(4);
								lastStateIsConnected = true;
							}
							BluetoothLog
									.w("BluetoothCommManager",
											"UnPackBluetoothFrame-send data handle event");
							Message updateMessage = mCtrlHandler
									.obtainMessage();
							updateMessage.arg1 = 0;
							updateMessage.obj = commdata;
							updateMessage.sendToTarget();
						}
						mSendingLock.unlock();
						break;
					}
				default:
					break;
				}
			}
		}
	}

	private boolean isCalibrating = false;
	private boolean isStopCalibrate = false;

	@Override
	public void stopCalibrate() {
		BluetoothLog.w("BluetoothCommManager", "stopCalibrate()");
		isStopCalibrate = true;
	}

	private CalibrateParamCallback mCpCallback = null;
	private String mCpCallbackInfo = null;
	private double mCpCallbackProgress = 0;
	private double mCpCallbackSum = 0;

	private BluetoothCommParam mBluetoothCommParam = null;

	/**
	 * <p>
	 * 校准通讯参数，identifiers指对方设备地址。依次尝试各组蓝牙参数打开设备，直到成功为止。
	 * </p>
	 * 
	 * @param identifiers
	 *            设备ID，标识对方设备。
	 * @param cpcb
	 *            通讯参数校准的一些回调接口，只有传入该回调才可以看到校准过程
	 * @return 找到可用参数时返回true
	 */
	@Override
	public boolean calibrateCommParameter(String identifiers,
			CalibrateParamCallback cpcb) {
		BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter begin!!");
		mCpCallback = cpcb;

		if (identifiers == null) {
			if (cpcb != null) {
				BluetoothLog
						.w("BluetoothCommManager", "calibrateCommParameter--identifiers==null");
				mCpCallbackInfo = "identifiers==null";
				final String Info = mCpCallbackInfo;
				// Callbacks run on a new thread so the caller is not blocked. Result codes are -1
				// for null identifiers, -2 when a calibration is already running, -4 when stopped,
				// -3 when all numbers failed and 0 on success.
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
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--is Calibrating now, can't calibrate again!");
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
		double progress = 0;
		double sum = 0;
		// parameter numbers 0..12 are tried in turn
		for (int i = 0; i <= 12; i++) {
			sum += i;
		}

		for (int i1 = 0; i1 <= 12; i1++) {
			// A stop request is only seen between attempts, so the current attempt, including its
			// 3 s wait and the open, finishes first.
			if (isStopCalibrate) {
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--exit beacuse stopCalibrate()");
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
			mBluetoothCommParam = new BluetoothCommParam(
					(short) (0 + i1));
			BluetoothLog.w("BluetoothCommManager",
					"calibrateCommParameter--try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber());

			final int num = i1;
			progress = progress + (double) i1;
			if (cpcb != null) {
				if (num == 0) {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber()
							+ " to open";
				}

				mCpCallbackProgress = progress;
				mCpCallbackSum = sum;

				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback
								.onProgress(mCpCallbackProgress * 100
										/ mCpCallbackSum);
					}
				}.start();
			}
			// 在openDevice前，最好先disconnect.
			closeResource();
			// cancel pair
			BluetoothDevice btDev = mBluetoothAdapter
					.getRemoteDevice(identifiers);
			if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {

				try {
					Boolean paired = ClsUtils.removeBond(btDev.getClass(),
							btDev);
					if (!paired) {
						BluetoothLog.w("BluetoothCommManager", "cancel pair failed");
					} else {
						BluetoothLog.w("BluetoothCommManager", "cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager", "cancel pair Exception");
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "not paired");
			}

			try {
				// This waits 3 s after unbonding before opening. An interrupt only ends the wait
				// early; the attempt still goes ahead.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			ret = tryOpenDevice(identifiers, mBluetoothCommParam);
			if (ret == 0) {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok");
				// The link opened for the test is closed again; calibration only finds the
				// parameter and does not leave the device open.
				closeResource();
				if (cpcb != null) {
					// When parameter number 0 succeeds, the reported parameter is rebuilt from the
					// TestMode fields instead of number 0.
					if (num == 0) {
						mBluetoothCommParam = new BluetoothCommParam(
								TestMode_RfCommMethodNum, TestMode_SleepTime,
								TestMode_needPair);
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok";
					}

					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onProgress(100);
							com.landicorp.robert.comm.adapter.CommParameter parameter = new com.landicorp.robert.comm.adapter.CommParameter(
									mBluetoothCommParam,
									com.landicorp.robert.comm.adapter.CommParameter.CommParamType.TYPE_BLUETOOTH);
							mCpCallback.onComplete(0, parameter);
						}
					}.start();
					isCalibrating = false;
					return true;
				} else {
					BluetoothLog
							.w("BluetoothCommManager",
									"calibrateCommParameter--cpcb=null,return directly");
					isCalibrating = false;
					return true;
				}
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
								+ " is failed");
				if (cpcb != null) {
					if (num == 0) {
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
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

		BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--sorry...all para is failed,");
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
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		// This only sets the flag and returns at once.
		isBreakOpenProcess = true;
	}
	
	/**
	 * 打开设备连接
	 * @param identifier 设备地址
	 * @param param 通讯参数
	 * @return tryOpenDevice的结果
	 */
	@Override
	public int openDevice(String identifier, com.landicorp.robert.comm.adapter.CommParameter param) {
		BluetoothLog.w("BluetoothCommManager", "openDevice(identifier, param) begin!");
		BluetoothCommParam btCp = param.getBluetoothCommParam();
		// The result of tryOpenDevice is passed back unchanged; calibration treats 0 as success.
		int ret = tryOpenDevice(identifier, btCp);
		return ret;
	}
}
