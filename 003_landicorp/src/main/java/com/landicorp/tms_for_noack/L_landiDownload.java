/*
 * Downloads files to a terminal over a Bluetooth socket that is already connected, using a framed
 * stop-and-wait protocol. The constructor starts two Looper threads. The control thread alone
 * decides what each parsed frame, ACK, NAK, timeout or write failure means; the unpack thread
 * feeds incoming bytes through a byte-at-a-time frame parser. The public downLoad methods read a
 * file, can filter a package by hardware config, and then send CRC, handshake, header and
 * 2048-byte block frames. Each frame goes through downloadSendData, which blocks until the control
 * thread handles the ACK, and the caller then waits on mDownLoadCondition for the result in
 * mDownloadState and downloadRcvData. mSendingLock serialises the device state, timers and
 * frame-number changes that the caller, the timer threads, the parser and the control thread all
 * share; downloadEnd stops timers and loopers.
 */
package com.landicorp.tms_for_noack;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.utils.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class L_landiDownload {
	/**
	 * DEBUG相关的字符串
	 */
	private static final String DEBUG_TAG = "landiDownload";
	/**
	 * Only written to the log by the constructor.
	 */
	private static final String VERSION = "1.1.5.0812";

	/*
	 * 打开设备相关变量
	 */
	/**
	 * 连接线程
	 */
	private SetupConnectionThread mSetupConnectionThread = null;
	/**
	 * 打开设备成功/失败标志
	 */
	private boolean mSetupConnectionSuccess = false;
	/**
	 * Created anew by each connectDevice call and set back to null when it returns. It is opened
	 * by SetupConnectionThread when connect() ends, or by the control thread when a write fails
	 * while the state is STATE_CONNECTING.
	 */
	private ConditionVariable mSetupConnectionCondition = null;

	/*
	 * 解析数据相关变量
	 */
	private Lock msocketLock = null;
	/**
	 * 控制线程
	 */
	private CtrlThread mCtrlThread = null;
	/**
	 * 解析数据线程
	 */
	private UnpackDataThread mUnpackDataThread = null;
	/**
	 * 解析数据时的初始状态
	 */
	private FrameState curUnpackState = FrameState.STX;
	/**
	 * 从连接中获取的所有byte数据
	 */
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	/**
	 * 解析出来的数据
	 */
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	/**
	 * 存放帧的各部分解析数据
	 */
	private L_CommFrame commFrame = null;
	/**
	 * 计算LRC用的异或值
	 */
	private byte calcLRC = 0;

	/**
	 * 解析数据线程状态锁的锁对象，用于线程同步用
	 */
	private Object unpackObjectLock = new Object();
	/**
	 * Guards the parser state (curUnpackState, rawDataList, dataList, commFrame, calcLRC).
	 * UnPackBluetoothFrame holds it for a whole batch of bytes, and the control thread takes it to
	 * reset the parser after a frame format error.
	 */
	private Object unpackObjectLock_data = new Object();
	private Object socketObjectLock = new Object();
	/**
	 * 打开连接成功/失败标志
	 */
	private boolean mOpenState = false;

	/*
	 * 发送数据相关变量
	 */
	/**
	 * 发送数据成功/失败标志
	 */
	private boolean mSendingState = false;
	/**
	 * Reentrant lock held by downloadSendData, by every control-handler message, by both timer
	 * tasks and by the parser's hand-off. With it, mDeviceState, mSendingState, the timers and the
	 * temporary frame-number swaps are changed by one thread at a time.
	 */
	private Lock mSendingLock = null; // 增加锁机制
	/**
	 * 等待ACK帧的等待时间，默认为1秒，具体根据数据大小动态赋值
	 */
	private long mAckTimeout = 1000;

	/**
	 * 等待控制线程提示后面数据传送完成的等待时间，默认为5000ms，具体根据数据大小动态赋值
	 */
	private long mDataTimeout = 5000;
	/**
	 * Set under mSendingLock by the parser when a frame's LRC does not match. The control thread
	 * reads it on code 7 to decide whether to answer with a NAK, and then clears it.
	 */
	private boolean lrcError = false;

	/*
	 * 连接断开相关变量
	 */
	/**
	 * 控制线程消息队列
	 */
	private static Handler mCtrlHandler = null;
	/**
	 * 标记蓝牙通信状态是否处于在正常接收数据时
	 */
	private boolean lastStateIsConnected = false;

	/**
	 * 解析蓝牙连接线程的消息队列
	 */
	public Handler mUnpackDataHandler = null;


	/*
	 * 通信模式相关
	 */
	private final int MODE_MASTERSLAVE = 0;
	/**
	 * Read only by the control thread's STATE_SENDING branch, which acknowledges incoming data
	 * frames on the spot when this equals MODE_DUPLEX.
	 */
	private final int MODE_DUPLEX = 1;
	/**
	 * 通信模式，现默认为主从
	 */
	private int commMode = MODE_MASTERSLAVE;

	// 记录数据帧帧号，用于重复接收、丢弃ACK反馈帧
	private int mRcvDataFrameNumNow = 75536;
	private int mRcvDataFrameNumLast = 75536;
	/**
	 * Counts resends after a NAK or an error code while sending. When it reaches REPEAT_TIMES_MAX
	 * the send is abandoned, and a correctly numbered ACK resets it.
	 */
	private int repeatCount = 0;

	/**
	 * 等待ACK定时器
	 */
	private Timer mWaitAckTimeoutTimer = null;

	/**
	 * 等待接收方反馈定时器
	 */
	private Timer mWaitDataTimeoutTimer = null;
	/**
	 * The last data frame handed to exchangeData by downloadSendData. The control thread resends
	 * this same object after a NAK, a wrong ACK or a timeout, so it must not be replaced until the
	 * ACK arrives.
	 */
	private L_CommData commdata = null;

	/**
	 * 等待接收方反馈采用定时器方式，当数据单暂传且需要对方反馈的数据时，就置为true
	 */
	private boolean needWaitDataTimeout = true;

	/*
	 * 发送数据的阻塞所用变量
	 */
	private ConditionVariable mSendFrameBlockConditione = null;

	/*
	 * 数据交换线程
	 */
	private ExchangeThread mExchangeThread = null;

	/*
	 * 通知控制线程是否可以从数据交换线程中读取数据
	 */
	private static boolean readBlockFlag = false;

	/**
	 * 接收到错误ACK时，重发时间
	 */
	private int repeatCount_wrongACK = 0;

	/*
	 * 记录下载文件时的各个状态
	 */
	private boolean downloadFlag = false;
	/**
	 * Decides whether a correct ACK alone opens mDownLoadCondition. The CRC, finish and block
	 * steps set it true. The handshake and header steps leave it false, so their ACK only records
	 * DOWNLOAD_SEND_OK and the wait continues until the reply data frame arrives.
	 */
	private boolean downloadSendFramFlag = false;
	/**
	 * A new one is made by each accepted download, so an open left over from an earlier download
	 * cannot release this one's first wait. Every step blocks on it for up to 10 s and then closes
	 * it again.
	 */
	private ConditionVariable mDownLoadCondition = null;
	/**
	 * Limit on resends after a NAK or a timeout. The counter must reach this value before the send
	 * is abandoned, so a frame is resent at most three times.
	 */
	private static final int REPEAT_TIMES_MAX = 3;
	/**
	 * Filled by the control thread from the payload of a received data frame while downloadFlag is
	 * set; bytes past 512 are not copied. downLoadSingleFile reads only the first five bytes: the
	 * reply code, CRC high, CRC low, and the frame number high and low.
	 */
	private byte downloadRcvData[] = new byte[512];
	/**
	 * Sent as one data frame after every file has downloaded; it must be ACKed within the wait for
	 * the download to count as complete.
	 */
	private byte downloadFinishData[] = { 0x60, 0x55, 0x55, 0x55, 0x55 };
	/**
	 * Written by the control thread and read by the downloading thread after each
	 * mDownLoadCondition wait. If the wait times out with nothing new, the state still holds
	 * DOWNLOAD_START or DOWNLOAD_SEND_OK, and the step fails through its default branch.
	 */
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;
	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	/*
	 * 控制线程消息常量
	 */
	public static final int MESSAGE_READ = 2;

	/*
	 * 蓝牙帧相关常量
	 */
	// 帧起始符STX
	private static final byte STX = 0x02;
	// 帧结束符ETX
	private static final byte ETX = 0x03;
	private static final byte ETB = 0x17;

	/**
	 * 帧解析时遇到帧起始符错误的返回码
	 */
	public static final int FRAME_STX_ERROR = -1;
	/**
	 * 帧解析时遇到帧长度错误的返回码
	 */
	public static final int FRAME_LENGTH_ERROR = -2;
	/**
	 * 帧解析时遇到帧类型错误的返回码
	 */
	public static final int FRAME_TYPE_ERROR = -3;
	/**
	 * 帧解析时遇到帧校验码错误的返回码
	 */
	public static final int FRAME_LRC_ERROR = -4;
	/**
	 * 帧解析时遇到帧结束符错误的返回码
	 */
	public static final int FRAME_ETX_ERROR = -5;

	/**
	 * 帧解析时遇到帧过程中的忽略错误的返回码 由于解析为一条条数据，所以每读入一条数据如果不是结尾，则属于正常的忽略过程
	 */
	public static final int FRAME_IGNORE_ERROR = -11;
	/**
	 * 帧解析时遇到帧序列号错误的返回码
	 */
	public static final int FRAME_NUMBER_ERROR = -12;
	/**
	 * 帧解析时遇到帧校协议错误的返回码
	 */
	public static final int FRAME_PROTOCOL_ERROR = -13;

	/**
	 * 帧解析时遇到数据错误的返回码
	 */
	public static final int FRAME_DATA_ERROR = -14;

	/**
	 * 帧解析未结束的返回码
	 */
	public static final int FRAME_NOT_OVER = 1;
	/**
	 * 重复帧的返回码
	 */
	public static final int FRAME_REPEAT = 11;
	/**
	 * 新命令返回码
	 */
	public static final int FRAME_SUB = 12;

	/**
	 * 蓝牙连接的状态
	 */
	private int mDeviceState;
	private int mDeviceState_temp = -1;
	/**
	 * 连接断开状态
	 */
	private static final int STATE_DISCONNECT = 0;
	/**
	 * 正在与设备建立连接的状态
	 */
	private static final int STATE_CONNECTING = 1;
	/**
	 * 建立连接成功，并处于空闲状态
	 */
	private static final int STATE_CONNECTED = 2;
	/**
	 * 正在向设备发送数据
	 */
	private static final int STATE_SENDING = 3;
	/**
	 * 正在接收数据状态
	 */
	private static final int STATE_RECVING = 4;
	/**
	 * 取消状态的状态
	 */
	private static final int STATE_CANCEL = 5;
	/**
	 * 正在关闭连接的状态
	 */
	private static final int STATE_CLOSING = 6;

	/**
	 * 下载文件类型的常量
	 */
	public static final int CTRL = 0;
	/**
	 * Type codes chosen by matching the first 16 bytes of a file. downLoadSingleFile turns each
	 * code into the second byte of the handshake frame; NEWLAND and NO_SUPPORT both send 78.
	 */
	public static final int USER = 1;
	public static final int PARA = 2;
	public static final int UNS = 3;
	public static final int FONT = 4;
	public static final int USCFG = 5;
	public static final int DBCFG = 6;
	public static final int PROMPT = 7;
	public static final int BTFW = 8;
	public static final int GM = 9;

	/**
	 * NLP文件类型
	 */
	public static final int NEWLAND = 50;

	/**
	 * 不支持的文件类型
	 */
	public static final int NO_SUPPORT = 51;

	/**
	 * 下载错误码
	 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;
	/**
	 * For the cause, read the code given to onDownloadError. Several paths call back with one code
	 * and return another: a failed handshake, for example, calls back with
	 * DOWNLOAD_ERROR_HANDSHARK_FAILED but returns DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS.
	 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;

	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;

	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;

	/**
	 * Each resume frame number and each progress step covers 4096 bytes. SECTOR_SIZE / 32, which
	 * is 128, is also used as the package header length in unsFileFilter.
	 */
	private final int SECTOR_SIZE = 4096;
	/**
	 * A data block frame carries at most 2048 file bytes, so each sector is sent as two blocks.
	 */
	private final int BULK_SIZE = 2048;
	private final int DOWNLOAD_VENDOR_LANDI = 0;
	private final int DOWNLOAD_VENDOR_NEWLAND = 1;
	/**
	 * Set by the path overloads from the file name suffix. DOWNLOAD_VENDOR_NEWLAND skips type
	 * detection from the 16-byte header.
	 */
	private int downloadVendor = DOWNLOAD_VENDOR_LANDI;

	/**
	 * Scratch payload for every outgoing frame; each step clears and refills it before calling
	 * downloadSendData.
	 */
	private List<Byte> dataArray = new ArrayList<Byte>();
	private int downloadRcvLen = 0;
	private L_DownloadCallback dlCallback = null;
	/**
	 * Used for errors found before the private downLoad accepts a job. dlCallback is only replaced
	 * after the device-open and busy checks pass, so a rejected call cannot take over the callback
	 * of a download already running.
	 */
	private L_DownloadCallback dlCallback_temp = null;
	/**
	 * Total sectors over all package entries, used as the progress denominator.
	 * currentDownloadFrame counts the sectors of entries already finished, so entry progress
	 * continues from where the last entry ended.
	 */
	private int AllFileTotalFrame = 0;
	private int currentDownloadFrame = 0;
	/**
	 * Chooses between package-wide progress and single-file progress in downLoadSingleFile.
	 */
	private boolean isUnsFileDownload = false;


	/**
	 * Partial header values kept between parser calls, because one frame may arrive split over
	 * several reads.
	 */
	private short frameLength = 0;
	private int frameNumber = 0;

	/**
	 * 
	 * @param bluetoothSocket
	 *            已建立好的蓝牙连接
	 * @param path
	 *            文件路径（未使用）
	 */
	public L_landiDownload(BluetoothSocket bluetoothSocket, String path) {
		// Builds all send and parse state, seeds the frame counter, then starts the exchange
		// thread, the control thread and the unpack thread in that order. It marks the link open
		// and STATE_CONNECTED without calling connect(), so the socket must already be connected.
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "landiDownload version=" + VERSION);
		mCtrlThread = null;
		mUnpackDataThread = null;
		commFrame = null;
		calcLRC = 0;
		mOpenState = false;
		mSendingState = false;
		lrcError = false;
		mCtrlHandler = null;
		lastStateIsConnected = false;
		mUnpackDataHandler = null;
		repeatCount = 0;
		mWaitAckTimeoutTimer = null;
		mWaitDataTimeoutTimer = null;
		commdata = null;
		needWaitDataTimeout = true;

		// Created here before any thread runs, because exchangeData's error path and the control
		// thread may open it at any time after this.
		mSendFrameBlockConditione = new ConditionVariable();
		readBlockFlag = false;
		repeatCount_wrongACK = 0;
		downloadFlag = false;
		downloadSendFramFlag = false;

		curUnpackState = FrameState.STX;

		// Both locks must exist before the threads start, since the timer tasks, the parser and
		// the control handler all lock mSendingLock.
		mSendingLock = new ReentrantLock();
		msocketLock = new ReentrantLock();

		rawDataList.clear();
		dataList.clear();
		commFrame = new L_CommFrame();

		try {
			Random mRandom = new Random();
			// Gives a random starting send frame number. nextInt() % 256 is between -255 and 255
			// and the byte cast wraps it: for example -300 gives -44, which stays -44 as a short.
			byte framNum = (byte) (mRandom.nextInt() % 256);
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "creator fun--framNum =" + framNum);
			L_FrameUtil.init(2048, (short) framNum, (short) 0, (byte) 0x01);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Same parser reset that the control thread performs after a frame format error; it is
		// done under the parser lock so it matches that rule.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new L_CommFrame();
			calcLRC = 0;
		}

		// Takes the socket's streams once; exchangeData writes every outgoing frame through this
		// thread's write().
		mExchangeThread = new ExchangeThread(bluetoothSocket);
		mExchangeThread.start();

		try {
			// The looper threads create their handlers inside run(). The pauses give them time to
			// do so before the link is marked open; until then mCtrlHandler may still be null, and
			// posts to it are skipped.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "creat CtrlThread");
		mCtrlThread = new CtrlThread();
		mCtrlThread.start();

		L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
				+ "creat UnpackDataThread");
		mUnpackDataThread = new UnpackDataThread();
		mUnpackDataThread.start();

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// mOpenState is what lets downLoad and downloadSendData go ahead; both refuse to work
		// while it is false.
		mOpenState = true;
		mSendingState = false;
		setDeviceState(STATE_CONNECTED);

	}

	/**
	 * Stops the timers first so they cannot post to a looper that is quitting, then quits both
	 * loopers and releases the exchange thread, and finally clears the download flags so a new
	 * downLoad is not refused as busy. It does not open mSendFrameBlockConditione or
	 * mDownLoadCondition.
	 */
	public void downloadEnd() {

		L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "downloadEnd begin");

		// 停止定时器，退出各个线程
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}

		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		if (mCtrlHandler != null) {
			// Control messages are obtained with what 0, the obtainMessage() default, so this
			// drops any pending frame, timeout or error events before the looper quits.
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

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;

		}

		dataArray.clear();
		downloadFlag = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		needWaitDataTimeout = true;
		mDownloadState = DownLoadState.DOWNLOAD_END;

		L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "downloadEnd end");

	}

	/**
	 * 
	 * @param path
	 *            文件路径，不能包含中文等特殊字符
	 * @param dlCB
	 *            下载回调
	 * @param hardcfg
	 *            硬件配置，用于从uns文件中筛选子文件
	 * @return 0为成功，负数为错误码
	 */

	public int downLoad(String path, L_DownloadCallback dlCB, String hardcfg) {
		// Reads the file, treats it as a package and keeps only the entries that match hardcfg,
		// then passes the rebuilt package to the private downLoad. Errors found here go to
		// dlCallback_temp on a new thread and are also returned.
		L_BluetoothLog
				.w(DEBUG_TAG, Util.getMethodLine()
						+ "downLoad(path, dlCB, hardcfg) begin");
		L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "filePath="
				+ path + ",hardcfg=" + hardcfg);

		// Reset on every call so that an earlier .NLP download does not leave the vendor set for
		// this one.
		downloadVendor = DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;

		// Only the exact suffixes "NLP" and "nlp" select the other vendor; mixed case such as
		// "Nlp" does not.
		if (path.endsWith("NLP") || path.endsWith("nlp") == true) {
			L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "newLand download--0");
			downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}
		// ---------------读取文件--------------------------------
		byte[] rawFileData;
		// file2Bytes reports errors as a one-byte array. A real one-byte file therefore looks like
		// an error and is reported by its own byte value.
		rawFileData = file2Bytes(path);
		int size = rawFileData.length;

		if (size == 1) {
			L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1: { // FileNotFoundException
				// Error callbacks run on a new thread, so they never run on the caller's thread,
				// and the same code is returned straight away.
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_FILEPATH_WRONG;
			}
			case 2: { // IOException
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
			}
			default: {
				return DOWNLOAD_ERROR_FILEPATH_WRONG;
			}
			}
		}

		// The type check in the private downLoad reads 16 header bytes, so shorter files are
		// refused here.
		if (size < 16) {// need read 16 bytes for getting file type than

			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
		}

		byte[] newFileData;
		// -----------------------------unsfiltr--------------------
		newFileData = unsFileFilter(rawFileData, hardcfg);
		// Only a one-byte result whose value is 1 means the filter failed. It calls back with
		// DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE but returns DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE.
		if (newFileData.length == 1) {
			if (newFileData[0] == 1) {
				// can not find bin files in uns file
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "NOT_FIND_MATCH_FILE");
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
			}
		}
		rawFileData = newFileData;
		return downLoad(rawFileData, dlCB);// ---------------下载文件
	}

	/**
	 * 
	 * @param path
	 *            文件路径，不能包含中文等特殊字符
	 * @param dlCB
	 *            下载回调
	 * @return 0为成功，负数为错误码
	 */

	public int downLoad(String path, L_DownloadCallback dlCB) {
		// Same as the overload with a hardware config, except that no package filtering is done,
		// so a package file is sent with all its entries.
		L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
				+ "downLoad(path, dlCB");

		downloadVendor = DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;
		if (path.endsWith("NLP") || path.endsWith("nlp") == true) {
			L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "newLand download--0");
			downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}
		byte[] rawFileData;
		rawFileData = file2Bytes(path);
		int size = rawFileData.length;

		if (size == 1) {
			L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1: { // FileNotFoundException
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_FILEPATH_WRONG;
			}
			case 2: { // IOException
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
			}
			default: {
				return DOWNLOAD_ERROR_FILEPATH_WRONG;
			}
			}
		}

		if (size < 16) {// need read 16 bytes for getting file type than
			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
		}

		// With no filtering, a package keeps its original table and CRC, which the private
		// downLoad checks.
		return downLoad(rawFileData, dlCB);// ---------------下载文件
	}

	/**
	 * Runs a whole download on the caller's thread and blocks through every step. For a package it
	 * checks the package CRC, checks every entry type, sends the package CRC frame, and then
	 * downloads each entry with downLoadSingleFile. For a plain file it sends the file CRC frame
	 * and downloads the single file. When every file succeeds it sends downloadFinishData and
	 * reports completion.
	 */
	private int downLoad(byte[] rawFileData, L_DownloadCallback dlCB) {
		int type = -1;
		int fileNum = 0;
		int dlRet = 0;

		int size = rawFileData.length;

		dlCallback_temp = dlCB;

		// Resets the download flags before rejecting, so the object is left ready for a later
		// call.
		if (mOpenState == false) {

			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
		}

		// Acts as the busy flag. A second call while a download runs is rejected without changing
		// dlCallback or mDownLoadCondition.
		if (downloadFlag == true) {

			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
		}
		mDownLoadCondition = new ConditionVariable();
		dlCallback = dlCB;
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		// The CRC step that follows waits only for an ACK, so no data-timeout timer is wanted.
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		for (int i = 0; i < downloadRcvData.length; i++)
			downloadRcvData[i] = 0x00;

		byte[] fileTypeData = new byte[16];
		// -----------判断文件的类型
		if (downloadVendor == DOWNLOAD_VENDOR_LANDI) {
			for (int i = 0; i < 16; i++)
				fileTypeData[i] = rawFileData[i];
			try {
				String fileTypeString;
				fileTypeString = new String(fileTypeData, new String("UTF-8"));
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "fileTypeString=" + fileTypeString);
				if (fileTypeString.contains("CTRL")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is CTRL file");
					type = CTRL;
				} else if (fileTypeString.contains("USER")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is USER file");
					type = USER;
				} else if (fileTypeString.contains("PAR")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is PARA file");
					type = PARA;
				} else if (fileTypeString.contains("LANDI-UNS")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is UNS file");
					type = UNS;
				} else if (fileTypeString.contains("FONT")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is FONT file");
					type = FONT;
				} else if (fileTypeString.contains("USCFG")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is USCFG file");
					type = USCFG;
				} else if (fileTypeString.contains("DBCFG")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is DBCFG file");
					type = DBCFG;
				} else if (fileTypeString.contains("PMPT")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is PROMPT file");
					type = PROMPT;
				} else if (fileTypeString.contains("BTFW")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is BTFW file");
					type = BTFW;
				} else if (fileTypeString.contains("GM")) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "file is GM file");
					type = GM;
				} else {
					BluetoothLog
							.e(DEBUG_TAG,
									Util.getMethodLine()
											+ "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
					// Unknown headers are still downloaded; downLoadSingleFile sends them with the
					// same handshake byte as NEWLAND.
					type = NO_SUPPORT;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "UnsupportedEncodingException");
			}
		} else if (downloadVendor == DOWNLOAD_VENDOR_NEWLAND) {
			type = NEWLAND;
		}

		// Declared outside both branches so that the final i == fileNum check can tell whether
		// every file finished.
		int i = 0;

		// Package layout as read here: bytes 16–17 hold the CRC16 low and high bytes of everything
		// from byte 18 on; bytes 18–19 hold the entry count, low byte first; 32-byte entries start
		// at byte 128, each beginning with a 4-byte offset and a 4-byte length, both low byte
		// first.
		if (type == UNS) {
			isUnsFileDownload = true;
			byte uns_CRC16_low, uns_CRC16_hi;

			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];
			// The masks undo sign extension of the bytes. For example, byte 18 = 0x03 and byte 19
			// = 0x01 give 0x0100 + 0x03 = 259 entries.
			fileNum = (((rawFileData[19]) * 256) & 0xff00)
					+ ((rawFileData[18]) & 0xff);
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "rawFileData[16]=" + rawFileData[16]
					+ ",rawFileData[17]=" + rawFileData[17]
					+ ",rawFileData[18]=" + rawFileData[18]
					+ ",rawFileData[19]=" + rawFileData[19]);
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "((int)rawFileData[18])&0xff="
					+ (((int) rawFileData[18]) & 0xff));
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "fileNum="
					+ fileNum);
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low="
					+ uns_CRC16_low);
			// uns文件从第18字节开始计算CRC16，校验值在rawFileData[16,17]
			byte[] unsCrcData = new byte[size - 18];
			for (int j = 18; j < size; j++)
				unsCrcData[j - 18] = rawFileData[j];
			L_CRC16 verify_crc16 = new L_CRC16();
			short cac_uns_CRC16 = verify_crc16.getCrc(unsCrcData);

			byte cac_uns_CRC16_low, cac_uns_CRC16_hi;
			cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
			cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "cac_uns_CRC16_hi=" + (int) (cac_uns_CRC16_hi & 0xff)
					+ ",cac_uns_CRC16_low=" + (int) (cac_uns_CRC16_low & 0xff)
					+ ",cac_uns_CRC16=" + (int) (cac_uns_CRC16 & 0xffff));
			// A mismatch ends the download before anything is sent to the device.
			if (cac_uns_CRC16_low != uns_CRC16_low
					|| cac_uns_CRC16_hi != uns_CRC16_hi) {
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "uns CRC wrong");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
			}
			AllFileTotalFrame = 0;
			currentDownloadFrame = 0;

			int fileOffSet, fileLen;
			// First pass: checks each entry's type and adds up its sectors before any frame is
			// sent, so one unsupported entry fails the whole package without a partial download.
			// For example, fileLen 10000 gives (10000 + 4095) / 4096 = 3 sectors.
			for (int k = 0; k < fileNum; k++) {
				// Builds a little-endian int from four bytes. Each product is masked to its own
				// byte position, so negative bytes do not spill into the higher bytes.
				fileOffSet = ((rawFileData[131 + k * 32]) * 256 * 256 * 256 & 0xff000000)
						+ ((rawFileData[130 + k * 32]) * 256 * 256 & 0xff0000)
						+ ((rawFileData[129 + k * 32]) * 256 & 0xff00)
						+ ((rawFileData[128 + k * 32]) & 0xff);
				fileLen = ((rawFileData[135 + k * 32]) * 256 * 256 * 256 & 0xff000000)
						+ ((rawFileData[134 + k * 32]) * 256 * 256 & 0xff0000)
						+ ((rawFileData[133 + k * 32]) * 256 & 0xff00)
						+ ((rawFileData[132 + k * 32]) & 0xff);

				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "k=" + k
						+ ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
				for (int j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}
				int fileType = -1;

				try {
					String fileTypeString;
					fileTypeString = new String(fileTypeData, new String(
							"UTF-8"));
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "k="
							+ k + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is CTRL file");
						fileType = CTRL;
					} else if (fileTypeString.contains("USER")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is USER file");
						fileType = USER;
					} else if (fileTypeString.contains("PAR")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is PARA file");
						fileType = PARA;
						// PARA文件长度大于8K时只取前8192字节
						if (fileLen > 8192) {
							L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
									+ "k=" + k + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
									+ "k=" + k + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is FONT file");
						fileType = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is USCFG file");
						fileType = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is DBCFG file");
						fileType = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is PROMPT file");
						fileType = PROMPT;
					} else if (fileTypeString.contains("BTFW")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is BTFW file");
						fileType = BTFW;
					} else if (fileTypeString.contains("GM")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",file is GM file");
						fileType = GM;
					} else {
						L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k + ",no surport type--0");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread() {
							public void run() {
								if (dlCallback != null) {
									dlCallback
											.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
								}
							}
						}.start();
						return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "i="
							+ i + ",UnsupportedEncodingException--11");
				}

				int singleFileTotalFrame = (fileLen + SECTOR_SIZE - 1)
						/ SECTOR_SIZE;
				AllFileTotalFrame += singleFileTotalFrame;
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "k="
						+ k + ",fileLen=" + fileLen
						+ ",singleFileTotalFrame=" + singleFileTotalFrame);

			}

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "AllFileTotalFrame=" + AllFileTotalFrame);

			dataArray.clear();
			// CRC announcement frame: the 0x70 byte followed by the package's stored CRC, high
			// byte first. downloadSendFramFlag is true, so the ACK alone completes this step with
			// DOWNLOAD_SEND_OK.
			byte tmpdata = (byte) 0x70;
			dataArray.add(tmpdata);

			dataArray.add(uns_CRC16_hi);
			dataArray.add(uns_CRC16_low);

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			int ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				L_BluetoothLog
						.d(DEBUG_TAG, Util.getMethodLine()
								+ "downloadSendData failed--222222");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownLoadCondition block--3333333");
			// Waits up to 10 s for the control thread. close() re-arms the condition so the next
			// step blocks again.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownLoadCondition close--333333333");
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownloadState=" + mDownloadState);
			// Any state other than DOWNLOAD_SEND_OK ends the download. These branches return
			// without a callback of their own; any callback comes from the control thread where it
			// set the state.
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT--3");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
				}
				case DOWNLOAD_ERROR: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "DOWNLOAD_ERROR--3");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
				}
				default: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR--3");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
				}
				}
			}

			// Second pass: copies each entry and downloads it in table order. The first failure
			// stops the loop with its code in dlRet, and i stays below fileNum so the finish frame
			// is not sent.
			for (i = 0; i < fileNum; i++) {
				fileOffSet = ((rawFileData[131 + i * 32]) * 256 * 256 * 256 & 0xff000000)
						+ ((rawFileData[130 + i * 32]) * 256 * 256 & 0xff0000)
						+ ((rawFileData[129 + i * 32]) * 256 & 0xff00)
						+ ((rawFileData[128 + i * 32]) & 0xff);
				fileLen = ((rawFileData[135 + i * 32]) * 256 * 256 * 256 & 0xff000000)
						+ ((rawFileData[134 + i * 32]) * 256 * 256 & 0xff0000)
						+ ((rawFileData[133 + i * 32]) * 256 & 0xff00)
						+ ((rawFileData[132 + i * 32]) & 0xff);

				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "i=" + i
						+ ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

				// Copied with the length stored in the table. For a PARA entry the length is cut
				// to 8192 afterwards, and only that prefix goes into par_fileData.
				byte[] fileData = new byte[fileLen];
				for (int j = fileOffSet; j < fileOffSet + fileLen; j++) {
					fileData[j - fileOffSet] = rawFileData[j];
				}

				// 判断文件的类型
				for (int j = 0; j < 16; j++)
					fileTypeData[j] = fileData[j];
				int fileType = -1;
				try {
					String fileTypeString;
					fileTypeString = new String(fileTypeData, new String(
							"UTF-8"));
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "i="
							+ i + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is CTRL file");
						fileType = CTRL;
					} else if (fileTypeString.contains("USER")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is USER file");
						fileType = USER;
					} else if (fileTypeString.contains("PAR")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is PARA file");
						fileType = PARA;

						// PARA文件长度大于8K时只取前8192字节
						if (fileLen > 8192) {
							L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
									+ "i=" + i + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
									+ "i=" + i + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is FONT file");
						fileType = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is USCFG file");
						fileType = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is DBCFG file");
						fileType = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is PROMPT file");
						fileType = PROMPT;
					} else if (fileTypeString.contains("BTFW")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is BTFW file");
						fileType = BTFW;
					} else if (fileTypeString.contains("GM")) {
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",file is GM file");
						fileType = GM;
					} else {
						L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
								+ "i=" + i + ",no surport type--0");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread() {
							public void run() {
								if (dlCallback != null) {
									dlCallback
											.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
								}
							}
						}.start();
						return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "i="
							+ i + ",UnsupportedEncodingException--11");
				}

				byte[] par_fileData;
				if (fileType == PARA) {
					par_fileData = new byte[fileLen];
					for (int j = 0; j < fileLen; j++) {
						par_fileData[j] = fileData[j];
					}
					ret = downLoadSingleFile(par_fileData, fileType, fileLen); // ---------------------------------传送函数
				} else {
					ret = downLoadSingleFile(fileData, fileType, fileLen); // ---------------------------------传送函数
				}

				if (ret != 0) {
					dlRet = ret;
					break;
				}
				// Moves the progress base past the finished entry's sectors, so the next entry's
				// first progress report continues from there.
				currentDownloadFrame += (fileLen + SECTOR_SIZE - 1)
						/ SECTOR_SIZE;
			}
		} else {
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "not uns file");
			// 整个文件 CRC16
			L_CRC16 verify_crc16 = new L_CRC16();
			// For a single file, the CRC covers the whole rawFileData before any PARA cut to 8192
			// bytes.
			short data_CRC16 = verify_crc16.getCrc(rawFileData);
			byte data_CRC16_low, data_CRC16_hi;
			data_CRC16_low = (byte) (data_CRC16 & 0xff);
			data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "0x70+crc-- data_CRC16 = " + (int) (data_CRC16 & 0xffff)
					+ ",data_CRC16_hi=" + (int) (data_CRC16_hi & 0xff)
					+ ",data_CRC16_low=" + (int) (data_CRC16_low & 0xff));

			dataArray.clear();
			byte tmpdata = (byte) 0x70;
			dataArray.add(tmpdata);

			dataArray.add(data_CRC16_hi);
			dataArray.add(data_CRC16_low);

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			int ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				L_BluetoothLog
						.d(DEBUG_TAG, Util.getMethodLine()
								+ "downloadSendData failed--3333333");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownLoadCondition block--44444444");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownLoadCondition close--44444444444");
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT--3");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
				}
				case DOWNLOAD_ERROR: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "DOWNLOAD_ERROR--3");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
				}
				default: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR--3");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
				}
				}
			}

			// A plain file counts as one file; i is raised only when downLoadSingleFile returns 0,
			// so the finish frame is sent only on success.
			fileNum = 1; // 只有一个文件需要下载
			currentDownloadFrame = 0;
			isUnsFileDownload = false;

			if (type == PARA) {
				if (size > 8192) {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "PARA file--size=" + size + ",set it to 8192");
					size = 8192;
				} else {
					L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "PARA file--fileLen=" + size);
				}

				// For example, a 10000-byte PARA file is cut to 8192 bytes, which gives 2 sectors.
				AllFileTotalFrame = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "AllFileTotalFrame=" + AllFileTotalFrame);
				byte[] par_fileData = new byte[size];
				for (int j = 0; j < size; j++) {
					par_fileData[j] = rawFileData[j];
				}
				ret = downLoadSingleFile(par_fileData, type, size); // ---------------------------------传送函数
				dlRet = ret;
				if (ret == 0) {
					i++;
				}
			} else {
				AllFileTotalFrame = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "AllFileTotalFrame=" + AllFileTotalFrame);

				ret = downLoadSingleFile(rawFileData, type, size); // ---------------------------------传送函数
				dlRet = ret;
				if (ret == 0) {
					i++;
				}
			}
		}

		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "fileNum="
				+ fileNum + ",i=" + i);
		// Reached with i == fileNum only when every file returned 0. The finish frame must also be
		// ACKed within the wait, or the download ends with DOWNLOAD_ERROR_NO_RESPOND_ACK.
		if (i == fileNum) {
			dataArray.clear();
			for (int k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(downloadFinishData[k]);
			}
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			int ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "downloadSendData failed--5");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NO_RESPOND_ACK;
			}

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownLoadCondition block--5");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownLoadCondition close--5");
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT--5");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NO_RESPOND_ACK;
				}
				case DOWNLOAD_ERROR: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "DOWNLOAD_ERROR--5");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NO_RESPOND_ACK;
				}
				default: {
					L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR--5");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return DOWNLOAD_ERROR_NO_RESPOND_ACK;
				}
				}
			}

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "Download successful");
			// Success is reported on a new thread; the method itself returns 0.
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadComplete();
					}
				}
			}.start();
			return 0;
		}

		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "Download failed--" + i + " files downloaded");

		// Returns the code of the first failing file, or 0 if fileNum was 0 while i was not, which
		// the checks above do not exclude.
		return dlRet;
	}


	/**
	 * 下载bin文件到pos机中
	 *
	 * @param rawFileData
	 *            字节形式的文件数据
	 * @param type
	 *            bin文件对应的类型
	 * @param size
	 *            rawFileData的长度
	 * @return 下载是否成功
	 */
	private int downLoadSingleFile(byte[] rawFileData, int type, int size) {

		// Downloads one file in three exchanges. The handshake answer gives the device's CRC and
		// next frame number; the header announces the CRC and size; then 2048-byte blocks follow,
		// each ACKed. If the device's CRC equals this file's CRC, sectors below the device's frame
		// number are skipped, so an interrupted download resumes.
		L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "begin,type="
				+ type);
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		for (int i = 0; i < downloadRcvData.length; i++)
			downloadRcvData[i] = 0x00;

		// 向pos机发送下载指令

		dataArray.clear();
		// Handshake payload: 0x50 followed by one type byte. The reply data frame must start with
		// 0x50 again.
		byte tmpdata = (byte) 80;// 0x50 :HANDSHAKE
		dataArray.add(tmpdata);
		if (type == CTRL) {
			tmpdata = (byte) 67;// 0x43
			dataArray.add(tmpdata);
		} else if (type == USER) {
			tmpdata = (byte) 85;// 0x55
			dataArray.add(tmpdata);
		} else if (type == PARA) {
			tmpdata = (byte) 80;// 0x50
			dataArray.add(tmpdata);
		} else if (type == FONT) {
			tmpdata = (byte) 68;// 0x44
			dataArray.add(tmpdata);
		} else if (type == USCFG) {
			tmpdata = (byte) 71;// 0x47
			dataArray.add(tmpdata);
		} else if (type == DBCFG) {
			tmpdata = (byte) 72;// 0x48
			dataArray.add(tmpdata);
		} else if (type == PROMPT) {
			tmpdata = (byte) 79;// 0x4f
			dataArray.add(tmpdata);
		} else if (type == BTFW) {
			tmpdata = (byte) 81;// 0x51
			dataArray.add(tmpdata);
		} else if (type == GM) {
			tmpdata = (byte) 73;// 0x49
			dataArray.add(tmpdata);
		} else if (type == NEWLAND) {
			tmpdata = (byte) 78;
			dataArray.add(tmpdata);
		} else if (type == NO_SUPPORT) {
			tmpdata = (byte) 78;
			dataArray.add(tmpdata);
		} else {
			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "no surport type--2");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
		}

		// The handshake expects a reply data frame, so the data-timeout timer runs. If no reply
		// comes, code 14 makes the control thread report DOWNLOAD_TIMEOUT.
		needWaitDataTimeout = true;

		int ret = downloadSendData(dataArray, 5000);
		if (ret < 0) {
			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "downloadSendData failed--1");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
		}

		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "mDownLoadCondition block--1");
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "mDownLoadCondition close--1");
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "mDownloadState="
				+ mDownloadState);
		// The handshake ACK only records DOWNLOAD_SEND_OK, because downloadSendFramFlag is false
		// here. The condition opens, with DOWNLOAD_RECEIVE, only when the reply data frame has
		// been stored in downloadRcvData.
		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE) {
			switch (mDownloadState) {
			case DOWNLOAD_TIMEOUT: {
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "DOWNLOAD_TIMEOUT--1");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}
			case DOWNLOAD_ERROR: {
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "DOWNLOAD_ERROR--1");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}
			default: {
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "default--DOWNLOAD_ERROR--1");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}
			}
		}

		byte tmprcv = downloadRcvData[0];
		if (tmprcv != (byte) 0x50) {
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "hand shake failed,tmprcv!=0x50");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
		}

		// 判断接受的文件CRC16是否正确

		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Frame number from reply bytes 3–4, high byte first. 0xffff is treated as no sectors
		// received. For example, 0x00 0x03 gives 3, so sectors 0–2 are skipped when the CRCs
		// match.
		int frameno = ((downloadRcvData[3] * 256) & 0xff00)
				+ ((downloadRcvData[4]) & 0xff);

		if (frameno == 0xffff)
			frameno = 0;

		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low="
				+ rcv_CRC16_low + ",rcvFrameno=" + frameno);

		// 整个文件 CRC16
		L_CRC16 verify_crc16 = new L_CRC16();
		short data_CRC16 = verify_crc16.getCrc(rawFileData);
		byte data_CRC16_low, data_CRC16_hi;
		data_CRC16_low = (byte) (data_CRC16 & 0xff);
		data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "data_CRC16 = " + (int) (data_CRC16 & 0xffff)
				+ ",data_CRC16_hi=" + (int) (data_CRC16_hi & 0xff)
				+ ",data_CRC16_low=" + (int) (data_CRC16_low & 0xff));

		// CRC一致时只续传pos机未收到的帧，否则全部重发
		boolean sendAllFrame = false;
		// A different CRC means the device holds some other file, so every sector is sent from the
		// start.
		if ((data_CRC16_hi == rcv_CRC16_hi) && (data_CRC16_low == rcv_CRC16_low))
			sendAllFrame = false;
		else
			sendAllFrame = true;

		// 发送第一个数据帧，告诉 pos机 文件长度
		byte[] data = new byte[20];
		// Header payload: 0x06, this file's CRC high and low bytes, then the size as 4 bytes, high
		// byte first. For example, 10000 = 0x00002710 gives 00 00 27 10. The reply data frame must
		// start with 0x06.
		data[0] = (byte) 0x06;

		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;

		// Number of 4096-byte sectors, rounded up: 10000 bytes gives 3.
		int totalframe = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "size = "
				+ size + ",totalframe=" + totalframe + ",rcvFrameno="
				+ frameno);

		// Use 4 bytes to repersent rawFileData length
		data[3] = (byte) ((size >> 24) & 0xff);
		data[4] = (byte) ((size >> 16) & 0xff);
		data[5] = (byte) ((size >> 8) & 0xff);
		data[6] = (byte) (size & 0xff);
		dataArray.clear();

		for (int i = 0; i < 7; i++)
			dataArray.add(data[i]);

		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 5000);
		if (ret < 0) {
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
		}

		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "mDownLoadCondition block--2");
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "mDownLoadCondition close--2");
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "mDownloadState="
				+ mDownloadState);
		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE) {
			switch (mDownloadState) {
			case DOWNLOAD_TIMEOUT: {
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "DOWNLOAD_TIMEOUT--1");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}
			case DOWNLOAD_ERROR: {
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "DOWNLOAD_ERROR--1");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}
			default: {
				L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
						+ "default--DOWNLOAD_ERROR--1");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			}
			}
		}

		tmprcv = downloadRcvData[0];
		if (tmprcv != (byte) 0x06) {
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "hand shake failed,tmprcv!=0x06");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
		}

		try {
			Thread.sleep(100);// for waitting
		} catch (InterruptedException e) {
			e.printStackTrace();
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "downLoad IOException--2");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback
								.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return DOWNLOAD_ERROR_NO_RESPOND_ACK;
		}

		// Block loop: each sector is sent as up to two blocks. Each block payload is the sector
		// index as two bytes (high byte first), a flag byte, a zero byte, then the data. For
		// example, with 5000 bytes sector 0 sends 2048 bytes with flag 0 and 2048 with flag 1;
		// sector 1 sends 904 bytes with flag 1, and its second pass has 0 bytes and sends nothing.
		byte[] bulk = new byte[BULK_SIZE];
		byte[] sendData = new byte[BULK_SIZE + 4];
		int realsize = 0;
		int sendLen = 0, sendLeft = size;
		int i = 0;
		while (i < totalframe) {
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "totalFrame="
					+ totalframe + ",rcvFrameno=" + frameno + ",i=" + i);

			// 每个扇区分两个数据块发送
			for (int j = 0; j < SECTOR_SIZE; j += BULK_SIZE) {
				downloadSendFramFlag = true;
				int h = 0, singleSendLen = 0;
				if (sendLeft > BULK_SIZE)
					singleSendLen = BULK_SIZE;
				else
					singleSendLen = sendLeft;

				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + " h=" + h
						+ ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);

				// Bytes are copied and sendLen moves on even for skipped sectors, so on resume the
				// file offset stays in line with the sector index.
				for (h = 0; h < singleSendLen; h++)
					bulk[h] = rawFileData[h + sendLen];// 组数据

				realsize = h;
				sendLen += realsize;
				sendLeft = size - sendLen;

				if ((sendAllFrame == true) || (i >= frameno)) {

					if (realsize > 0) {
						sendData[0] = (byte) (i / 256);
						sendData[1] = (byte) (i % 256);
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "sendData[0]=" + sendData[0]
								+ ",sendData[1]=" + sendData[1] + ",realsize="
								+ realsize);
						// 扇区最后一块或文件最后一块标记为1
						if ((j == (BULK_SIZE)) || (realsize < BULK_SIZE)
								|| (sendLeft < 1)) {
							sendData[2] = 0x01;
						} else {
							sendData[2] = 0x00;
						}
						sendData[3] = 0x00;

						System.arraycopy(bulk, 0, sendData, 4, realsize);
						dataArray.clear();
						for (int k = 0; k < (realsize + 4); k++)
							dataArray.add(sendData[k]);
						// A block needs only its ACK. downloadSendFramFlag is true, so the ACK
						// opens the condition with DOWNLOAD_SEND_OK.
						needWaitDataTimeout = false;
						ret = downloadSendData(dataArray, 1000);
						if (ret < 0) {
							L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
									+ "downloadSendData failed--2");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							new Thread() {
								public void run() {
									if (dlCallback != null) {
										dlCallback
												.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}.start();
							return DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
						}

						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "mDownLoadCondition block--3");
						mDownLoadCondition.block(10000);
						mDownLoadCondition.close();
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "mDownLoadCondition close--3");
						L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
								+ "mDownloadState=" + mDownloadState);
						if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
							switch (mDownloadState) {
							case DOWNLOAD_TIMEOUT: {
								L_BluetoothLog.e(DEBUG_TAG,
										Util.getMethodLine()
												+ "DOWNLOAD_TIMEOUT--3");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
							}
							case DOWNLOAD_ERROR: {
								L_BluetoothLog.e(DEBUG_TAG,
										Util.getMethodLine()
												+ "DOWNLOAD_ERROR--3");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
							}
							default: {
								L_BluetoothLog
										.e(DEBUG_TAG,
												Util.getMethodLine()
														+ "default--DOWNLOAD_ERROR--3");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
							}
							}
						}
					}
				}

			}

			// 每发完一个扇区通知一次进度
			if ((sendAllFrame == true) || (i >= frameno)) {
				// Reported once per sector that was sent, on a new thread each time, so callbacks
				// may arrive out of order. In a package the count is global: after a 3-sector
				// entry, sector 0 of the next entry reports 4 of AllFileTotalFrame.
				if (isUnsFileDownload == true) {
					final int progressValue1 = i;
					final int progressValue2 = currentDownloadFrame;
					new Thread() {
						public void run() {
							if (dlCallback != null) {

								dlCallback
										.onDownloadProgress(
												progressValue1 + 1
														+ progressValue2,
												AllFileTotalFrame);
							}
						}
					}.start();
				} else {
					final int progressValue1 = i;
					final int progressValue2 = totalframe;
					new Thread() {
						public void run() {
							if (dlCallback != null) {
								dlCallback.onDownloadProgress(
										progressValue1 + 1, progressValue2);
							}
						}
					}.start();
				}
			}
			i++;
		}

		// The loop exits only when i reaches totalframe or through a return, so this check passes
		// whenever it is reached, including an empty file with totalframe 0.
		if (i == totalframe) {
			return 0;
		}
		return DOWNLOAD_ERROR_NO_RESPOND_ACK;
	}

	/**
	 * 将文件转为字节形式的数据
	 *
	 * @param path
	 *            文件路径
	 * @return 文件对应的字节形式数据，出错时返回长度为1的数组（1：文件不存在，2：读文件失败）
	 */
	private byte[] file2Bytes(String path) {

		// Reads the whole file in one read() sized by available(). Anything other than a full read
		// returns {2}, a missing file returns {1}, and a failed close also returns {2}.
		L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "filePath="
				+ path);

		FileInputStream is;
		byte[] rawFileData;
		int size = 0;
		try {
			is = new FileInputStream(path);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "downLoad FileNotFoundException--1");

			byte[] ret = new byte[1];
			ret[0] = 1;

			return ret;
		}
		try {
			size = is.available();

		} catch (IOException e) {
			e.printStackTrace();
			L_BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
					+ "downLoad IOException--1");

			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}// available stream size

		rawFileData = new byte[size];
		int readLen = 0;

		try {
			readLen = is.read(rawFileData);
		} catch (IOException e) {
			e.printStackTrace();
			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}
		if (readLen != size) {
			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ "file size!=readLen,size=" + size + ",readLen="
					+ readLen);
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}
		try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			L_BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()
					+ " is.close() failed--IOException--");
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}
		return rawFileData;

	}

	/**
	 * 为mpos或pos处理uns文件
	 *
	 * @param srcData
	 *            原uns文件的字节数据
	 * @param config
	 *            硬件配置
	 * @return 处理过的uns文件的字节数据，找不到匹配文件时返回{1}
	 */
	private byte[] unsFileFilter(byte[] srcData, String config) {// *.uns
		// Rebuilds a package keeping only the entries whose hardware-config bytes match config. It
		// keeps the 128-byte header, writes a new entry table directly after it, appends the
		// matching entry data, rebases the offsets and rewrites the count and CRC. It returns {1}
		// when config is unrecognised or nothing matches.
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "config="
				+ config);
		int readLen = srcData.length;
		// Entry count from bytes 18–19, low byte first, masked so the bytes are read unsigned.
		int fileNum2 = (0 & 0xff) | (((srcData[19] & 0xff) & 0xff) << 8)
				| ((srcData[18] & 0xff) & 0xff);

		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "readLen="
				+ readLen + ",fileNum2=" + fileNum2);

		// The filtered package can only be shorter than the source, so buffers of the source size
		// are enough.
		byte[] tempData = new byte[readLen];
		int newFileLen = 0;
		byte[] subFiles = new byte[readLen];
		int subFilesLen = 0, subFileNum = 0;
		int cfglen = 0;
		String strcfg = "";
		int addr, subFileHead;
		// 拷贝128字节的文件头
		System.arraycopy(srcData, 0, tempData, newFileLen,
				SECTOR_SIZE / 32);

		// The first 128 bytes, which hold the type string, CRC and count, were copied unchanged;
		// the CRC and count are rewritten below.
		newFileLen += SECTOR_SIZE / 32;

		// "H1S1" and "H2S2" compare 4 bytes taken at entry offset + 5. "H3S3" compares 3 bytes at
		// entry offset + 48 with config from character 5 onwards, padded with a space: "H3S3_AB"
		// gives "AB ". A match needs exact equality.
		if (config.contains("H1S1")) {
			strcfg = "H1S1";
			cfglen = strcfg.length();
		} else if (config.contains("H2S2")) {
			strcfg = "H2S2";
			cfglen = strcfg.length();
		} else if (config.contains("H3S3")) {
			if (config.length() < 7) {
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "the parameter config is illegal--config.length()<7");
				byte[] ret = new byte[1];
				ret[0] = 1;
				return ret;
			}
			cfglen = 3;
			strcfg = config.substring(5);
			if (strcfg.length() < 3) {
				strcfg += " ";
			}

		} else {
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "the parameter config is illegal");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "strcfg="
				+ strcfg);
		byte[] HardConfig = new byte[cfglen];

		for (int i = 0; i < fileNum2; i++) {
			// Entry i of the source table starts at 128 + 32 × i.
			subFileHead = SECTOR_SIZE / 32 + i * 32;

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "subFileHead=" + subFileHead);

			addr = 0;
			addr = addr << 8 | ((srcData[subFileHead + 3] & 0xff) & 0xff);
			addr = addr << 8 | ((srcData[subFileHead + 2] & 0xff) & 0xff);
			addr = addr << 8 | ((srcData[subFileHead + 1] & 0xff) & 0xff);
			addr = addr << 8 | ((srcData[subFileHead] & 0xff) & 0xff);

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "addr="
					+ addr);
			int singleFileLen = 0;

			singleFileLen = singleFileLen << 8
					| ((srcData[subFileHead + 7] & 0xff) & 0xff);
			singleFileLen = singleFileLen << 8
					| ((srcData[subFileHead + 6] & 0xff) & 0xff);
			singleFileLen = singleFileLen << 8
					| ((srcData[subFileHead + 5] & 0xff) & 0xff);
			singleFileLen = singleFileLen << 8
					| ((srcData[subFileHead + 4] & 0xff) & 0xff);

			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "singleFileLen=" + singleFileLen);
			if (config.contains("H1S1")
					|| config.contains("H2S2")) {
				System.arraycopy(srcData, addr + 5, HardConfig, 0, cfglen);
			} else {
				System.arraycopy(srcData, addr + 48, HardConfig, 0, cfglen);
			}

			try {
				String strFileName;
				strFileName = new String(HardConfig, new String("UTF-8"));
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "strFileName=" + strFileName + ".");
				// On a match the 32-byte entry is copied and its first 4 bytes are overwritten
				// with the entry's offset inside subFiles, low byte first. The other 28 bytes,
				// length included, are kept as they were.
				if (strFileName.compareTo(strcfg) == 0) {
					System.arraycopy(srcData, subFileHead, tempData,
							newFileLen, 32);
					// 先写入子文件在子文件区中的相对偏移，后面再加上文件头长度
					for (int j = 0; j < 4; j++) {
						tempData[newFileLen] = (byte) (((subFilesLen >> (j * 8)) & 0xff));
						newFileLen += 1;
					}
					for (int j = 0; j < 28; j++) {
						newFileLen += 1;
					}
					System.arraycopy(srcData, addr, subFiles, subFilesLen,
							singleFileLen);
					subFilesLen += singleFileLen;
					subFileNum++;
				}
			} catch (UnsupportedEncodingException e) {
				L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}

		if (subFileNum < 1) {
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
					+ "not find bin files");

			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;// NOT_FIND_MATCH_FILE
		}
		// New count stored low byte first, in the same place it was read from.
		tempData[18] = (byte) (((subFileNum) & 0xff));
		tempData[19] = (byte) (((subFileNum >> (8)) & 0xff));

		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
				+ "subFileNum=" + subFileNum + ",newFileData[18]="
				+ tempData[18] + ",newFileData[19]=" + tempData[19]);
		// Matched entry data goes straight after the header and the new table.
		System.arraycopy(subFiles, 0, tempData, newFileLen, subFilesLen);
		newFileLen += subFilesLen;
		L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "subFilesLen="
				+ subFilesLen);

		int subfileLen;
		// Rebases each relative offset by the header plus the new table. With 2 matches the table
		// ends at 128 + 64 = 192, so a relative offset of 5000 becomes 5192.
		for (int i = 0; i < subFileNum; i++) {
			subFileHead = SECTOR_SIZE / 32 + i * 32;

			addr = 0;
			addr = addr << 8
					| ((tempData[subFileHead + 3] & 0xff) & 0xff);
			addr = addr << 8
					| ((tempData[subFileHead + 2] & 0xff) & 0xff);
			addr = addr << 8
					| ((tempData[subFileHead + 1] & 0xff) & 0xff);
			addr = addr << 8 | ((tempData[subFileHead] & 0xff) & 0xff);

			subfileLen = 0;
			subfileLen = subfileLen << 8
					| ((tempData[subFileHead + 7] & 0xff) & 0xff);
			subfileLen = subfileLen << 8
					| ((tempData[subFileHead + 6] & 0xff) & 0xff);
			subfileLen = subfileLen << 8
					| ((tempData[subFileHead + 5] & 0xff) & 0xff);
			subfileLen = subfileLen << 8
					| ((tempData[subFileHead + 4] & 0xff) & 0xff);

			addr += (subFileNum * 32 + SECTOR_SIZE / 32);
			L_BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "addr="
					+ addr + ",subfileLen=" + subfileLen);

			tempData[subFileHead + 3] = (byte) (((addr >> 24) & 0xff));
			tempData[subFileHead + 2] = (byte) (((addr >> 16) & 0xff));
			tempData[subFileHead + 1] = (byte) (((addr >> 8) & 0xff));
			tempData[subFileHead] = (byte) (((addr) & 0xff));

		}

		// CRC over byte 18 to the end, stored low byte at 16 and high byte at 17, which is what
		// the private downLoad checks.
		byte[] crcSrcData = new byte[newFileLen - 18];
		System.arraycopy(tempData, 18, crcSrcData, 0, newFileLen - 18);

		L_CRC16 verify_crc16 = new L_CRC16();
		short crc = verify_crc16.getCrc(crcSrcData);
		tempData[16] = (byte) (((crc) & 0xff));
		tempData[17] = (byte) (((crc >> 8) & 0xff));

		byte[] dstData = new byte[newFileLen];
		System.arraycopy(tempData, 0, dstData, 0, newFileLen);

		return dstData;
	}

	/**
	 * 将数据发送到pos机中
	 *
	 * @param data
	 *            待发送的数据
	 * @param timeout
	 *            等待pos机反馈的超时时间（不包括ACK超时时间）
	 * @return 0为成功，-1为正在发送，-2为设备未打开
	 */
	private int downloadSendData(List<Byte> data, long timeout) {

		// Sends one data frame and blocks until the control thread has finished with its ACK. It
		// returns -2 if the link is not open, -1 if another send is still waiting for an ACK, and
		// otherwise 0, even when the control thread gave up after retries; callers learn the
		// outcome from mDownloadState.
		mSendingLock.lock();

		L_BluetoothLog.e(DEBUG_TAG, "exchange timeout:" + timeout);
		if (!mOpenState) {
			L_BluetoothLog.e(DEBUG_TAG, "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}

		if (mSendingState) {
			L_BluetoothLog.e(DEBUG_TAG,
					"exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;
		}

		L_BluetoothLog.d(DEBUG_TAG, "Enter Sending!");
		mSendingState = true;
		setDeviceState(STATE_SENDING);

		byte[] dataArr = new byte[data.size()];
		for (int i = 0; i < data.size(); i++)
			dataArr[i] = data.get(i);

		// The ACK wait grows with the payload: 1500 ms plus 1000 ms for each full 3072 bytes. A
		// 2052-byte block gives 1500; a 7000-byte payload gives 1500 + 2 × 1000 = 3500.
		mAckTimeout = 1500 + (data.size() / 3072) * 1000;
		L_BluetoothLog.d(DEBUG_TAG, "mAckTimeout = " + this.mAckTimeout);

		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

		// The data timeout is never shorter than the ACK timeout.
		if (timeout > mAckTimeout) {

			mDataTimeout = timeout;

		} else {
			mDataTimeout = mAckTimeout;
		}

		if (needWaitDataTimeout == true) {
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}

			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer
					.schedule(new WaitDataTimeoutTask(), mDataTimeout);
		}

		// Kept in the field so the control thread can resend exactly this frame after a NAK or a
		// timeout.
		commdata = new L_CommData((byte) 0x44, data);// 数据帧
		exchangeData(commdata);// 发送数据

		// Closed while still holding mSendingLock. The control thread must take that lock before
		// it can handle the ACK and open the condition, so the open cannot come before this close
		// and be lost.
		mSendFrameBlockConditione.close();

		// 阻塞前先解锁，控制线程处理ACK时需要获取该锁
		mSendingLock.unlock();

		L_BluetoothLog.w(DEBUG_TAG, "mSendFrameBlockConditione block");
		// Blocks with no timeout; only the control thread or exchangeData's error path opens it.
		mSendFrameBlockConditione.block(); // 此时ctrl线程要等到接收到ACK帧后才能取消阻塞
		L_BluetoothLog.e(DEBUG_TAG,
				"mSendFrameBlockConditione block and close...");
		return 0;
	}

	/**
	 * 获得连线的状态
	 *
	 * @return 连线状态
	 */
	private int getDeviceState() {
		return mDeviceState;
	}

	/**
	 * 设置连线的状态
	 *
	 * @param state
	 */
	private void setDeviceState(int state) {
		// Read and written under mSendingLock by the control thread and the parser's hand-off.
		mDeviceState = state;
	}

	/**
	 * 重置所有发送数据相关变量的状态
	 */
	private void resetSendVar() {
		// Puts the link back in STATE_CONNECTED with no send pending, so the next downloadSendData
		// is accepted.
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(STATE_CONNECTED);
		mSendingState = false;
	}

	/**
	 * 重置所有连接有关变量的状态与值
	 */
	private void resetOpenVar() {
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(STATE_DISCONNECT);
		mSendingState = false;
		mOpenState = false;
	}

	/**
	 * 连接并与蓝牙建立Socket通道，尝试1分钟的连接时间
	 *
	 * @param bluetoothSocket
	 * @return 0为成功，-2为失败
	 */
	private int connectDevice(BluetoothSocket bluetoothSocket) {
		// Starts SetupConnectionThread and waits up to 60 s for it, or for a write-failure event,
		// to open the condition. It returns 0 on success and -2 on failure or timeout, closing the
		// socket on failure.
		mSetupConnectionSuccess = false;
		mSetupConnectionCondition = new ConditionVariable();

		mSetupConnectionThread = new SetupConnectionThread(bluetoothSocket);
		mSetupConnectionThread.start();
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		mSetupConnectionCondition = null;

		if (mSetupConnectionSuccess == true) {
			L_BluetoothLog.e(DEBUG_TAG, "connecting bluetooth success");
			return 0;
		} else {
			setDeviceState(STATE_DISCONNECT);

			if (mSetupConnectionThread != null) {
				mSetupConnectionThread.cancel();
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			L_BluetoothLog.e(DEBUG_TAG, "connecting bluetooth failed");
			return -2;
		}

	}

	/**
	 * 将数据打包成蓝牙帧并发送
	 *
	 * @param commdata
	 *            待发送的数据
	 * @return 0
	 */
	private int exchangeData(L_CommData commdata) {
		// Packs the data with L_FrameUtil and writes it on the exchange thread. The control
		// thread's ACK check and resend code treat the send frame number as having moved on by 8
		// for each frame packed. A write IOException turns into event 20 inside write(); other
		// failures surface here as NullPointerException.
		try {
			L_CommFrame commframe = L_FrameUtil.PackBluetoothFrame(commdata);
			mExchangeThread.write(commframe.toByteArray());
			return 0;
		} catch (NullPointerException e) {
			L_BluetoothLog.e(DEBUG_TAG,
					"exchangeData(CommData commdata)--NullPointerException");
			// Opens the send condition after 200 ms. downloadSendData closes it after exchangeData
			// returns, so an immediate open would be undone and the sender would block for good.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSendFrameBlockConditione.open();
					if (dlCallback != null) {
						dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return 0;
		}
	}

	/**
	 * 构建蓝牙帧，处理接收到的帧以及各种超时、错误、断开事件的控制线程
	 */
	private class CtrlThread extends Thread {
		/**
		 * Message loop that acts on all link events. arg1 0 carries a parsed frame in obj; 5 is an
		 * ACK timeout, 7 a frame format error, 14 a data timeout and 20 a write failure. The
		 * reaction depends on mDeviceState, and any branch added here must release the
		 * mSendingLock taken at entry, since senders, timers and the parser all wait on it.
		 */
		@Override
		public void run() {
			Looper.prepare();
			mCtrlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					L_BluetoothLog.e(DEBUG_TAG, "CtrlThread handleMessage result:"
							+ msg.arg1);

					mSendingLock.lock();
					L_BluetoothLog.e(DEBUG_TAG, "CtrlThread  lock 1");

					int result = 0;

					if (msg.arg1 == 0) {
						L_CommData recvCommData = (L_CommData) msg.obj;// 除去ETX、长度别的字节（如帧号、序列号等）的所有数据都放到data里面

						if (recvCommData == null) {
							L_BluetoothLog.e(DEBUG_TAG, "recvCommData==null");
						}

						L_BluetoothLog.e(DEBUG_TAG, "Device state:"
								+ getDeviceState());
						// STATE_SENDING means a frame is waiting for its ACK. STATE_RECVING
						// follows a correct ACK, or a frame that arrived while the link was idle.
						switch (getDeviceState()) {
						case STATE_DISCONNECT:// 断开状态
						{
							mSendingLock.unlock();
							break;
						}
						case STATE_CONNECTING: {
							mSendingLock.unlock();
							break;
						}
						case STATE_CONNECTED: {
							mSendingLock.unlock();// 连接上状态
							break;
						}
						case STATE_SENDING:// 正在发送数据
						{
							if ((commMode == MODE_DUPLEX)
									&& (recvCommData.getType() == (byte) 0x44)) {
								L_BluetoothLog
										.d(DEBUG_TAG,
												"in state_sending--MODE_DUPLEX--receive data");

								mRcvDataFrameNumNow = recvCommData.getFrameNum();
								L_BluetoothLog.d(DEBUG_TAG, "recvData framNum="
										+ mRcvDataFrameNumNow);

								byte[] dataArr = new byte[recvCommData.getData()
										.size()];
								for (int i = 0; i < recvCommData.getData()
										.size(); i++) {
									dataArr[i] = (Byte) recvCommData.getData().get(i);
								}

								// 回复ACK
								L_CommData ackData = new L_CommData(
										(byte) 0x41, null);
								// ACKs carry the received frame number + 1. The send counter is
								// set to that value only while the ACK is packed, then restored so
								// the data numbering is not disturbed.
								int frameNumTmp = L_FrameUtil.getSendFrameNumber();
								L_FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
								exchangeData(ackData);
								L_FrameUtil
										.setSendFrameNumber((short) frameNumTmp);

								if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
									L_BluetoothLog
											.d(DEBUG_TAG,
													"in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								} else {
									mRcvDataFrameNumLast = mRcvDataFrameNumNow;
								}
							} else {
								if (recvCommData.getType() == (byte) 0x41)// 判断为ACK帧数据
								{
									L_BluetoothLog
											.w(DEBUG_TAG,
													"received ACK:FrameNum="
															+ recvCommData.getFrameNum()
															+ ",last send data framNUM="
															+ (L_FrameUtil.getSendFrameNumber() - 8));
									// A correct ACK has the number of the last data frame + 1, and
									// the last data frame is the counter minus 8. When the counter
									// is 0–7 the subtraction wraps: counter 3 gives last 65531 and
									// expects 65532, counter 7 gives last 65535 and expects 0, and
									// counter 100 expects 93.
									boolean ack_frameNum_right = false;

									// 帧号回绕时的处理
									if ((L_FrameUtil.getSendFrameNumber() >= 0)
											&& (L_FrameUtil.getSendFrameNumber() <= 7)) {
										int temp_frameNum_last = 65536
												+ L_FrameUtil.getSendFrameNumber() - 8;

										if ((recvCommData.getFrameNum() == 0)
												&& (temp_frameNum_last == 65535)) {
											ack_frameNum_right = true;
										} else if (recvCommData.getFrameNum() == (temp_frameNum_last + 1)) {
											ack_frameNum_right = true;
										}
									} else {
										if (recvCommData.getFrameNum() == (L_FrameUtil
												.getSendFrameNumber()
												- 8 + 1)) {
											ack_frameNum_right = true;
										}
									}

									// On a correct ACK the sender is released. During a download
									// DOWNLOAD_SEND_OK is recorded, but the download waiter is
									// woken only for steps that need nothing more than the ACK.
									if (ack_frameNum_right) {
										repeatCount = 0;
										repeatCount_wrongACK = 0;

										mSendingState = false;
										setDeviceState(STATE_RECVING);
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										L_BluetoothLog.w(DEBUG_TAG, "send open 2");
										mSendFrameBlockConditione.open();
										// 对ACK计数清零

										repeatCount = 0;

										if (downloadFlag == true) {
											mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
											if (downloadSendFramFlag == true) {
												mDownLoadCondition.open();
												L_BluetoothLog
														.d(DEBUG_TAG,
																"mDownLoadCondition open--0");
											}

										}

									} else {
										// Wrong ACK numbers cause up to three resends; the fourth
										// gives up, releases the sender and reports
										// DOWNLOAD_ERROR_NO_RESPOND_ACK.
										if (repeatCount_wrongACK >= 3)
										{
											result = -1;

											repeatCount_wrongACK = 0;
											resetSendVar();
											L_BluetoothLog
													.w(DEBUG_TAG,
															"STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
											L_BluetoothLog.w(DEBUG_TAG, "send open 9");
											mSendFrameBlockConditione.open();

											if (mWaitAckTimeoutTimer != null) {
												mWaitAckTimeoutTimer.cancel();
												mWaitAckTimeoutTimer = null;
											}
											if (downloadFlag == true) {
												mDownloadState = DownLoadState.DOWNLOAD_ERROR;
												mDownLoadCondition.open();
												L_BluetoothLog
														.d(DEBUG_TAG,
																"mDownLoadCondition open--1");
												new Thread() {
													public void run() {
														if (dlCallback != null) {
															dlCallback
																	.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
														}
													}
												}.start();
											}

										} else {
											L_BluetoothLog
													.e(DEBUG_TAG,
															"received wrong ACK, resend data");

											int frameNumTmp1;
											frameNumTmp1 = L_FrameUtil.getSendFrameNumber();
											// Winding the counter back by 8 makes the resent frame
											// carry the same number as the first attempt; the
											// counter is restored after the write.
											L_FrameUtil.setSendFrameNumber((short) (frameNumTmp1 - 8));// 退回之前保存的变量值，重复发
											L_BluetoothLog
													.e(DEBUG_TAG,
															"resend data framNumber="
																	+ L_FrameUtil.getSendFrameNumber());

											if (mWaitAckTimeoutTimer != null) {
												mWaitAckTimeoutTimer.cancel();
												mWaitAckTimeoutTimer = null;
											}

											mWaitAckTimeoutTimer = new Timer();
											mWaitAckTimeoutTimer
													.schedule(
															new WaitAckTimeoutTask(),
															mAckTimeout);
											exchangeData(commdata);

											L_FrameUtil
													.setSendFrameNumber((short) frameNumTmp1);

											repeatCount_wrongACK++;
										}
									}
								} else if (recvCommData.getType() == (byte) 0x4e)// 接收到的是NAK
								{
									// NAK resends share repeatCount with the timeout resends
									// below, so NAKs and timeouts together allow three resends.
									if (repeatCount >= REPEAT_TIMES_MAX)
									{
										result = -1;
										repeatCount = 0;
										resetSendVar();
										L_BluetoothLog.w(DEBUG_TAG,
												"STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
										L_BluetoothLog.w(DEBUG_TAG, "send open 3");
										mSendFrameBlockConditione.open();
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										if (mWaitDataTimeoutTimer != null) {
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer = null;
										}

										if (downloadFlag == true) {
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											L_BluetoothLog
													.d(DEBUG_TAG,
															"mDownLoadCondition open--2");
											new Thread() {
												public void run() {
													if (dlCallback != null) {
														dlCallback
																.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
													}
												}
											}.start();
										}
									} else // resend data
									{
										L_BluetoothLog.e(DEBUG_TAG,
												"received NAK, resend data");

										int frameNumTmp2;
										frameNumTmp2 = L_FrameUtil.getSendFrameNumber();
										L_FrameUtil.setSendFrameNumber((short) (frameNumTmp2 - 8));// 退回之前保存的变量值，重复发
										L_BluetoothLog
												.e(DEBUG_TAG,
														"resend data framNumber="
																+ L_FrameUtil.getSendFrameNumber());

										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}

										mWaitAckTimeoutTimer = new Timer();
										mWaitAckTimeoutTimer.schedule(
												new WaitAckTimeoutTask(),
												mAckTimeout);
										exchangeData(commdata);

										L_FrameUtil.setSendFrameNumber((short) frameNumTmp2);
										repeatCount++;
									}
								} else if ((recvCommData.getType() == (byte) 0x44)
										|| (recvCommData.getType() == (byte) 0x4d)) // 发送状态下收到的数据有可能是遗留的数据
								{
									L_BluetoothLog
											.d(DEBUG_TAG,
													"received data or message in sending state");

									// 重复收到上一帧数据时再回复一次ACK
									if ((recvCommData.getType() == (byte) 0x44)
											&& (mRcvDataFrameNumLast == recvCommData
													.getFrameNum())) {
										L_CommData ackData = new L_CommData(
												(byte) 0x41, null);
										int frameNumTmp = L_FrameUtil.getSendFrameNumber();
										L_FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
										exchangeData(ackData);
										L_FrameUtil
												.setSendFrameNumber((short) frameNumTmp);
									}
								} else if (recvCommData.getType() == (byte) 0x50) {
									L_BluetoothLog.d(DEBUG_TAG,
											"receive paramater fram in sending state,abandon");
								} else {
									L_BluetoothLog.d(DEBUG_TAG,
											"unknoe commond,abandon...");
								}
							}
							mSendingLock.unlock();
							break;
						}
						case STATE_RECVING: {
							if (recvCommData == null) {
								L_BluetoothLog.d(DEBUG_TAG,
										"recvCommData==null in ctrl thread");
							}

							if (recvCommData.getData() == null) {
								L_BluetoothLog
										.d(DEBUG_TAG,
												"recvCommData.getData()==null in ctrl thread");
							}

							L_BluetoothLog.d(DEBUG_TAG, "SUCCESS STATE_RECVING");

							mRcvDataFrameNumNow = recvCommData.getFrameNum();
							L_BluetoothLog.d(DEBUG_TAG,
									"SUCCESS STATE_RECVING,FrameNum= "
											+ mRcvDataFrameNumNow);
							// Frames that do not carry a reply are ignored. If the parser had only
							// just left STATE_CONNECTED for this frame, the state goes back to
							// idle.
							if (recvCommData.getType() == (byte) 0x41
									|| recvCommData.getType() == (byte) 0x4e
									|| recvCommData.getType() == (byte) 0x50)
							{
								L_BluetoothLog.d(DEBUG_TAG,
										"COMMAND/NAK/PARAMATER ABANDON");
								if (lastStateIsConnected == true) {
									L_BluetoothLog
											.d(DEBUG_TAG,
													"lastStateIsConnected=true,set it false--1");
									lastStateIsConnected = false;
									setDeviceState(STATE_CONNECTED);
								}
								mSendingLock.unlock();

							} else if (recvCommData.getType() == (byte) 0x44) // 数据帧
							{
								if (lastStateIsConnected == true)
								{
									L_BluetoothLog.d(DEBUG_TAG,
											"lastStateIsConnected=true,set it false--2");
									lastStateIsConnected = false;
								}

								// Copies the payload and, during a download, its first 512 bytes
								// into downloadRcvData, where downLoadSingleFile reads the reply
								// fields.
								byte[] dataArr = new byte[recvCommData.getData()
										.size()];
								for (int i = 0; i < recvCommData.getData()
										.size(); i++) {
									dataArr[i] = (Byte) recvCommData.getData().get(i);

									if (downloadFlag == true
											&& i < downloadRcvData.length) {
										downloadRcvData[i] = (Byte) recvCommData.getData()
												.get(i);
									}
								}
								// 回复ACK
								L_CommData ackData = new L_CommData((byte) 0x41, null);
								int frameNumTmp = L_FrameUtil
										.getSendFrameNumber();
								L_FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
								exchangeData(ackData);
								L_FrameUtil.setSendFrameNumber((short) frameNumTmp);

								// A repeated frame number is ACKed and the link goes back to idle,
								// but the waiter is not woken, so the step keeps waiting for a new
								// reply.
								if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
									L_BluetoothLog.d(DEBUG_TAG,
											"received same fram,but we have received it last time,abandon it now");

									resetSendVar();
									mSendingLock.unlock();
									break;
								}
								mRcvDataFrameNumLast = mRcvDataFrameNumNow;

								// A new reply ends the exchange: the send state is reset and the
								// data timer stopped, then DOWNLOAD_RECEIVE is signalled after the
								// lock is released.
								resetSendVar();
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}

								mSendingLock.unlock();
								L_BluetoothLog.d(DEBUG_TAG,
										"downloadFlag="
												+ downloadFlag + ",commMode="
												+ commMode);
								if (downloadFlag == true) {
									downloadRcvLen = dataArr.length;
									mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
									mDownLoadCondition.open();
									L_BluetoothLog.d(DEBUG_TAG,
											"mDownLoadCondition open--3");
								}

							} else if (recvCommData.getType() == (byte) 0x4d) // 信息帧
							{
								if (lastStateIsConnected == true)
								{
									L_BluetoothLog
											.d(DEBUG_TAG,
													"lastStateIsConnected=true,set it false--3");
									lastStateIsConnected = false;
								}

								byte[] dataArr = new byte[recvCommData.getData()
										.size()];
								for (int i = 0; i < recvCommData.getData()
										.size(); i++) {
									dataArr[i] = (Byte) recvCommData.getData().get(i);
								}
								if (downloadFlag == true) {
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									resetSendVar();
									mSendingLock.unlock();
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									L_BluetoothLog
											.d(DEBUG_TAG,
													"mDownLoadCondition open--333");
									new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback
														.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
											}
										}
									}.start();
								} else {
									mSendingLock.unlock();
								}
							} else {
								// Remaining types the parser accepts, 0x53 and 0x43, end the
								// current exchange; during a download they are reported as
								// DOWNLOAD_ERROR_WRONG_FRAM.
								if (lastStateIsConnected == true)
								{
									L_BluetoothLog
											.d(DEBUG_TAG,
													"lastStateIsConnected=true,set it false--4");
									lastStateIsConnected = false;
								}
								if (mWaitAckTimeoutTimer != null) {// 取消反馈计时
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}

								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}

								resetSendVar();
								mSendingLock.unlock();

								if (downloadFlag == true) {

									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									L_BluetoothLog
											.d(DEBUG_TAG,
													"mDownLoadCondition open--4");
									new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback
														.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
											}
										}
									}.start();
								}
							}
							break;
						}
						default:
							break;
						}

					} else if (msg.arg1 == 20) { // 与设备断开连接

						L_BluetoothLog
								.e(DEBUG_TAG,
										"ctrl thread--disconnect,deviceState="
												+ getDeviceState());

						switch (getDeviceState()) {
						case STATE_DISCONNECT: {
							mDeviceState_temp = STATE_DISCONNECT;

							mSendingLock.unlock();
							break;
						}
						case STATE_CONNECTING: {
							mSetupConnectionSuccess = false;
							mSendingLock.unlock();
							mSetupConnectionCondition.open();
							mDeviceState_temp = STATE_CONNECTING;
							break;
						}
						case STATE_CONNECTED: {
							if (mOpenState == false) {
								L_BluetoothLog.e(DEBUG_TAG, "already closed device");
								mSendingLock.unlock();
								break;
							}

							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}

							if (mExchangeThread != null) {
								mExchangeThread.cancel();
								mExchangeThread = null;

							}

							// Cleared before the looper quits, so timer tasks and the parser stop
							// posting events to it.
							mCtrlHandler = null;
							mCtrlThread = null;
							if (mUnpackDataHandler != null) {
								mUnpackDataHandler.removeMessages(0);
								mUnpackDataHandler.getLooper().quit();
								mUnpackDataHandler = null;
								mUnpackDataThread = null;
							}

							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}

							getLooper().quit();

							mDeviceState_temp = STATE_CONNECTED;

							mSendingLock.unlock();
							break;
						}
						case STATE_RECVING: {
							if (mOpenState == false) {
								L_BluetoothLog.e(DEBUG_TAG, "already closed device");
								mSendingLock.unlock();
								break;
							}

							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}

							if (mExchangeThread != null) {
								mExchangeThread.cancel();
								mExchangeThread = null;

							}

							mCtrlHandler = null;
							mCtrlThread = null;
							if (mUnpackDataHandler != null) {
								mUnpackDataHandler.removeMessages(0);
								mUnpackDataHandler.getLooper().quit();
								mUnpackDataHandler = null;
								mUnpackDataThread = null;
							}

							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}

							getLooper().quit();

							mSendingLock.unlock();

							mDeviceState_temp = STATE_RECVING;

							break;
						}
						case STATE_SENDING: {
							if (mOpenState == false) {
								L_BluetoothLog.e(DEBUG_TAG, "already closed device");
								mSendingLock.unlock();
								break;
							}

							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}

							if (mExchangeThread != null) {
								mExchangeThread.cancel();
								mExchangeThread = null;

							}

							mCtrlHandler = null;
							mCtrlThread = null;
							if (mUnpackDataHandler != null) {
								mUnpackDataHandler.removeMessages(0);
								mUnpackDataHandler.getLooper().quit();
								mUnpackDataHandler = null;
								mUnpackDataThread = null;
							}

							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}

							L_BluetoothLog.d(DEBUG_TAG, "send open 7");
							// Releases a downloadSendData blocked on this send, since no ACK can
							// arrive once the link is down.
							mSendFrameBlockConditione.open();
							getLooper().quit();

							mSendingLock.unlock();
							mDeviceState_temp = STATE_SENDING;
							break;
						}
						default: {
							break;
						}
						}
					} else {
						L_ResultCode rs = new L_ResultCode(
								8,
								"Unknown Error, call closeResource and open device again.");
						rs.setCode(msg.arg1);
						rs.autoDespriction(msg.arg1);

						int frameNum = 0;

						// Frame format error. mSendingLock is released before the parser lock is
						// taken because the parser holds the parser lock while it takes
						// mSendingLock; holding both in the other order could deadlock. The parser
						// is reset, dropping unread bytes, and the broken frame's number is kept
						// for the NAK.
						if (msg.arg1 == 7) // 帧格式错误，重置解析状态
						{
							L_BluetoothLog.e(DEBUG_TAG,
									"ctrlThead--FRAMEFORMAT ERROR,code="
											+ msg.arg1);
							mSendingLock.unlock();
							synchronized (unpackObjectLock_data) {
								curUnpackState = FrameState.STX;
								rawDataList.clear();
								dataList.clear();
								frameNum = commFrame.getFrameNumber();

								L_BluetoothLog
										.e(DEBUG_TAG,
												"ctrlThead--FRAMEFORMAT ERROR,frameNum ="
														+ frameNum);
								commFrame = new L_CommFrame();
								calcLRC = 0x00;
							}

							mSendingLock.lock();
						}
						L_BluetoothLog.w(DEBUG_TAG,
								"DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
						case STATE_DISCONNECT: {
							mSendingLock.unlock();
							break;
						}
						case STATE_CONNECTING: // 正在connect
						{
							mSendingLock.unlock();
							break;
						}
						case STATE_CONNECTED:
						{
							// Code 7 in the idle or receiving state sends a NAK numbered broken
							// frame + 1, but only for an LRC error; other format errors are
							// dropped without a reply.
							if (msg.arg1 == 7) {
								L_BluetoothLog
										.d(DEBUG_TAG,
												"STATE_CONNECTED--lrcError="
														+ lrcError);
								// 只有LRC错误时才回复NAK
								if (lrcError) {
									L_BluetoothLog
											.d(DEBUG_TAG,
													"STATE_CONNECTED--LRC ERROR,send NAK");
									L_CommData nakData = new L_CommData(
											(byte) 0x4e, null);// 0x4E
									int frameNumTmp;
									frameNumTmp = L_FrameUtil
											.getSendFrameNumber();
									L_FrameUtil
											.setSendFrameNumber((short) (frameNum + 1));

									exchangeData(nakData);
									L_FrameUtil
											.setSendFrameNumber((short) frameNumTmp);
									lrcError = false;
								}
								mSendingLock.unlock();
								break;
							}

							// Other error codes while idle end any wait with DOWNLOAD_ERROR and no
							// callback of their own.
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}

							mSendingLock.unlock();

							if (downloadFlag == true) {

								mDownloadState = DownLoadState.DOWNLOAD_ERROR;
								mDownLoadCondition.open();
								L_BluetoothLog
										.d(DEBUG_TAG,
												"mDownLoadCondition open--9");
							}
							break;
						}
						case STATE_RECVING: // 此时收到数据 而出现问题
						{
							if (msg.arg1 == 7) {
								L_BluetoothLog
										.d(DEBUG_TAG,
												"STATE_RECVING--lrcError="
														+ lrcError);
								// 只有LRC错误时才回复NAK
								if (lrcError) {
									L_BluetoothLog
											.d(DEBUG_TAG,
													"STATE_RECVING--LRC ERROR,send NAK");
									L_CommData nakData = new L_CommData(
											(byte) 0x4e, null);
									int frameNumTmp;
									frameNumTmp = L_FrameUtil
											.getSendFrameNumber();
									L_FrameUtil
											.setSendFrameNumber((short) (frameNum + 1));

									exchangeData(nakData);
									L_FrameUtil
											.setSendFrameNumber((short) frameNumTmp);
									lrcError = false;
								}

								mSendingLock.unlock();
								break;
							}

							resetSendVar();
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}

							if (mWaitDataTimeoutTimer != null) {
								mWaitDataTimeoutTimer.cancel();
								mWaitDataTimeoutTimer = null;
							}
							mSendingLock.unlock();

							// Code 14 here means the reply to a handshake or header never came;
							// the waiter gets DOWNLOAD_TIMEOUT and the callback
							// DOWNLOAD_ERROR_HANDSHARK_TIMEOUT.
							if (msg.arg1 == 14) // 等待数据超时
							{
								L_BluetoothLog
										.d(DEBUG_TAG,
												"wait data timeout--state=STATE_RECVING");

								if (downloadFlag == true)
								{
									mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
									mDownLoadCondition.open();
									L_BluetoothLog
											.d(DEBUG_TAG,
													"mDownLoadCondition open--12");
									new Thread() {
										public void run() {
											if (dlCallback != null) {
												L_BluetoothLog
														.d(DEBUG_TAG,
																"call download callback--DOWNLOAD_ERROR_HANDSHARK_TIMEOUT");
												dlCallback
														.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_TIMEOUT);
											} else {
												L_BluetoothLog.d(DEBUG_TAG,
														"dlCallback==null");
											}
										}
									}.start();
								}
							} else {
								if (downloadFlag == true) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									L_BluetoothLog
											.d(DEBUG_TAG,
													"mDownLoadCondition open--13");
									new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback
														.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
											}
										}
									}.start();
								}
							}
							break;
						}
						case STATE_SENDING: {

							// While sending, every error code (ACK timeout, data timeout or format
							// error) resends commdata with its original number. Once repeatCount
							// reaches REPEAT_TIMES_MAX the send is abandoned and reported as
							// DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED.
							if (msg.arg1 == 14) {
								L_BluetoothLog
										.d(DEBUG_TAG,
												"wait data timeout--state=STATE_SENDING");
							}

							if (repeatCount >= REPEAT_TIMES_MAX) {
								result = -1;
								resetSendVar();
								L_BluetoothLog
										.d(DEBUG_TAG,
												"STATE_SEND-reconnect--send reach max 2");
								mSendFrameBlockConditione.open();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}

								L_BluetoothLog
										.e(DEBUG_TAG,
												"reconnect--send reach max 2, set STATE_DISCONNECT");

								if (downloadFlag == true) {
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									L_BluetoothLog
											.d(DEBUG_TAG,
													"mDownLoadCondition open--11");
									new Thread() {
										public void run() {
											if (dlCallback != null) {
												dlCallback
														.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
											}
										}
									}.start();
								}

							} else {
								L_BluetoothLog.e(DEBUG_TAG,
										"timeout, resend data");

								// 退回之前保存的变量值，重复发
								int frameNumTmp3;
								frameNumTmp3 = L_FrameUtil.getSendFrameNumber();
								L_FrameUtil.setSendFrameNumber((short) (frameNumTmp3 - 8));
								L_BluetoothLog.e(
										DEBUG_TAG,
										"resend data framNumber="
												+ L_FrameUtil.getSendFrameNumber());

								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}

								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(
										new WaitAckTimeoutTask(), mAckTimeout);

								exchangeData(commdata);

								L_FrameUtil
										.setSendFrameNumber((short) frameNumTmp3);

								repeatCount++;
							}
							mSendingLock.unlock();

							break;
						}
						default:
							break;
						}
					}
				}

			};

			Looper.loop();
		}
	}

	/**
	 * 用于从字节形式的数据中解析出蓝牙控制帧
	 *
	 * @param buffer
	 * @param length
	 * @throws L_FrameParseException
	 */
	public void UnPackBluetoothFrame(byte[] buffer, int length)
			throws L_FrameParseException {

		// Frame layout: STX 0x02, type, frame number (2 bytes, high first), length (2 bytes, high
		// first), data, LRC, ETX 0x03. The LRC is the XOR of the type, number, length and data
		// bytes. For example, an ACK 0x41 numbered 00 05 with length 00 00 has LRC 0x41 ^ 0x05 =
		// 0x44.
		synchronized (unpackObjectLock_data) {
			for (int i = 0; i < length; i++) {
				rawDataList.add(buffer[i]);
			}

			L_BluetoothLog.d(DEBUG_TAG, "UnPackBluetoothFrame, rawDataList.size="
					+ rawDataList.size() + ",curUnpackState=" + curUnpackState);

			// One byte is taken per step, and the state is kept in fields, so a frame split over
			// several reads resumes where it stopped. A thrown error leaves the state as it is
			// until the control thread handles code 7 and resets it.
			while (rawDataList.size() != 0) {

				switch (curUnpackState) {
				case STX: {
					L_BluetoothLog.d(DEBUG_TAG, "STX");
					if (rawDataList.get(0).byteValue() != (byte) STX) {
						L_BluetoothLog.d(DEBUG_TAG, "STX is wrong!");
						L_FrameParseException e = new L_FrameParseException(
								"STX is wrong!");
						e.setErrorType(FRAME_STX_ERROR);
						throw e;
					} else {
						commFrame.setSTX(rawDataList.get(0).byteValue());
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMETYPE;
					}

					break;
				}

				case FRAMETYPE: {
					L_BluetoothLog.d(DEBUG_TAG, "FRAMETYPE");
					L_BluetoothLog.d(DEBUG_TAG,
							"FRAMETYPE=" + rawDataList.get(0));
					// Only these seven type bytes are accepted; any other byte raises
					// FRAME_TYPE_ERROR.
					if ((rawDataList.get(0).byteValue() != (byte) 0x50)
							&& (rawDataList.get(0).byteValue() != (byte) 0x53)
							&& (rawDataList.get(0).byteValue() != (byte) 0x41)
							&& (rawDataList.get(0).byteValue() != (byte) 0x4e)
							&& (rawDataList.get(0).byteValue() != (byte) 0x4d)
							&& (rawDataList.get(0).byteValue() != (byte) 0x44)
							&& (rawDataList.get(0).byteValue() != (byte) 0x43)) {
						L_BluetoothLog.d(DEBUG_TAG, "FrameType is wrong!");
						L_FrameParseException e = new L_FrameParseException(
								"FrameType is wrong!");
						e.setErrorType(FRAME_TYPE_ERROR);
						throw e;
					} else {
						calcLRC ^= rawDataList.get(0);
						commFrame.setFrameType(rawDataList.get(0).byteValue());
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMENUMBER_HI;
					}

					break;
				}

				case FRAMENUMBER_HI: {
					L_BluetoothLog.d(DEBUG_TAG,
							"FRAMENUMBER_HI,FRAMENUMBER_HI="
									+ (rawDataList.get(0) & 0xff));
					calcLRC ^= rawDataList.get(0);
					frameNumber = 0;

					// The mask removes sign extension; without it a high byte of 0x80 or more
					// would set the upper bits of the int.
					frameNumber |= rawDataList.get(0) << 8 & 0xff00;
					rawDataList.remove(0);
					curUnpackState = FrameState.FRAMENUMBER_LO;

					break;
				}

				case FRAMENUMBER_LO: {
					L_BluetoothLog.d(DEBUG_TAG,
							"FRAMENUMBER_LO,FRAMENUMBER_LO="
									+ (rawDataList.get(0) & 0xff));
					frameNumber |= rawDataList.get(0) & 0xff;
					L_BluetoothLog.d(DEBUG_TAG, "RcvFrameNumber="
							+ frameNumber);
					calcLRC ^= rawDataList.get(0);

					rawDataList.remove(0);
					commFrame.setFrameNumber(frameNumber);
					curUnpackState = FrameState.FRAMELENGTH_HI;

					break;
				}

				case FRAMELENGTH_HI: {
					L_BluetoothLog.d(DEBUG_TAG, "FRAMELENGTH_HI");
					calcLRC ^= rawDataList.get(0);
					frameLength = 0;
					// frameLength is a short and the high byte is not masked, so a high byte of
					// 0x80 or more makes the length negative: 0x80 0x00 gives -32768, which the
					// check below rejects. Payloads can therefore be at most 32767 bytes.
					frameLength |= rawDataList.get(0) << 8;

					rawDataList.remove(0);
					curUnpackState = FrameState.FRAMELENGTH_LO;

					break;
				}

				case FRAMELENGTH_LO: {
					L_BluetoothLog.d(DEBUG_TAG, "FRAMELENGTH_LO");
					frameLength |= rawDataList.get(0) & 0xff;
					L_BluetoothLog.d(DEBUG_TAG, "frameLength="
							+ frameLength);

					if (frameLength < 0 || frameLength > 65534) {
						L_BluetoothLog.d(DEBUG_TAG, "FrameLength is wrong!");

						L_FrameParseException e = new L_FrameParseException(
								"FrameLength is wrong!");
						e.setErrorType(FRAME_LENGTH_ERROR);
						throw e;
					}

					calcLRC ^= rawDataList.get(0);
					rawDataList.remove(0);
					commFrame.setFrameLength(frameLength);
					curUnpackState = FrameState.FRAMEDATA;

					break;
				}

				case FRAMEDATA: {
					// A zero-length frame skips the copy and moves straight to the LRC state
					// without using a byte.
					if (dataList.size() < commFrame.getFrameLength()) {
						calcLRC ^= rawDataList.get(0);
						dataList.add(rawDataList.get(0));
						rawDataList.remove(0);
					}
					if (dataList.size() == commFrame.getFrameLength()) {
						L_BluetoothLog.d(DEBUG_TAG,
								"FRAMEDATA--read all data=" + dataList.size());
						commFrame.setFrameData(dataList);
						curUnpackState = FrameState.FRAMELRC;
					}

					break;
				}

				case FRAMELRC: {
					L_BluetoothLog.d(DEBUG_TAG, "FRAMELRC");
					byte compareLRC = rawDataList.get(0);
					rawDataList.remove(0);

					L_BluetoothLog.d(DEBUG_TAG, " calcLRC:" + (calcLRC & 0xff)
							+ " compareLRC:" + (compareLRC & 0xff));

					// lrcError is set under mSendingLock because the control thread reads it under
					// that lock when it decides whether to NAK.
					if (calcLRC != compareLRC) {
						L_FrameParseException e = new L_FrameParseException(
								"FrameLRC is wrong! calcLRC:"
										+ (calcLRC & 0xff) + " compareLRC:"
										+ (compareLRC & 0xff));
						mSendingLock.lock();
						lrcError = true;
						mSendingLock.unlock();
						e.setErrorType(FRAME_LRC_ERROR);
						throw e;
					}
					commFrame.setFrameLRC(compareLRC);
					calcLRC = 0x00;
					curUnpackState = FrameState.FRAMEETX;

					break;
				}

				case FRAMEETX: {
					L_BluetoothLog.d(DEBUG_TAG, "FRAMEETX");
					if (rawDataList.get(0) != (byte) ETX) {

						L_BluetoothLog.d(DEBUG_TAG, "ETX is wrong!");
						L_FrameParseException e = new L_FrameParseException(
								"ETX is wrong!");
						e.setErrorType(FRAME_ETX_ERROR);
						throw e;

					} else {
						commFrame.setETX(rawDataList.get(0));
						rawDataList.remove(0);
						L_BluetoothLog.d(DEBUG_TAG, "rawDataList size="
								+ rawDataList.size());
					}

					// Copied because dataList is cleared and reused for the next frame while the
					// control thread still reads this one.
					ArrayList<Byte> dataListNew = new ArrayList<Byte>();
					for (int i = 0; i < dataList.size(); i++) {
						dataListNew.add(dataList.get(i));
					}

					L_CommData commdata = new L_CommData(
							commFrame.getFrameType(), dataListNew);

					commdata.setFrameNum(commFrame.getFrameNumber());
					dataList.clear();
					curUnpackState = FrameState.STX;
					commFrame = new L_CommFrame();

					// 一整帧接收完毕，交给控制线程处理
					mSendingLock.lock();

					// A frame arriving while the link is idle moves it to STATE_RECVING and sets
					// lastStateIsConnected before the frame is posted. With no control handler the
					// frame is dropped.
					if (mCtrlHandler != null) {
						if (getDeviceState() == STATE_CONNECTED) {
							setDeviceState(STATE_RECVING);
							lastStateIsConnected = true;
						}
						L_BluetoothLog.d(DEBUG_TAG,
								"UnPackBluetoothFrame-send data handle event");
						Message updateMessage = mCtrlHandler.obtainMessage();
						updateMessage.arg1 = 0;
						updateMessage.obj = commdata;
						updateMessage.sendToTarget();
					}

					mSendingLock.unlock();

					break;
				}
				}
			}
		}
	}

	/**
	 * 用于处理ACK等待超过ACK超时时间后提示等待的数据帧传输错误的类
	 */
	private class WaitAckTimeoutTask extends TimerTask {

		/**
		 * Runs on the Timer thread when no ACK came within mAckTimeout and posts code 5. Taking
		 * mSendingLock orders the post after any state change still in progress.
		 */
		public void run() {

			mSendingLock.lock();

			if (mCtrlHandler != null) {

				L_BluetoothLog.d(DEBUG_TAG,
						"WaitAckTimeoutTask-send ack timeout error handle event");

				Message updateMessage = mCtrlHandler.obtainMessage();
				updateMessage.arg1 = 5; // 等待ACK超时
				updateMessage.obj = null;
				updateMessage.sendToTarget();
			}

			mSendingLock.unlock();

		}
	}

	/**
	 * 用于处理等待设备反馈数据传送情况超过超时时间后会提示等待的数据帧传输错误的类
	 */
	private class WaitDataTimeoutTask extends TimerTask {

		/**
		 * Posts code 14 when no reply data frame arrived within mDataTimeout; this timer runs only
		 * when needWaitDataTimeout was true at send time.
		 */
		public void run() {

			mSendingLock.lock();

			if (mCtrlHandler != null) {
				Message updateMessage = mCtrlHandler.obtainMessage();
				updateMessage.arg1 = 14; // 等待数据超时
				updateMessage.obj = null;
				updateMessage.sendToTarget();
			}

			mSendingLock.unlock();

		}
	}

	/**
	 * 用于解析数据流里面的蓝牙帧的类
	 */
	private class UnpackDataThread extends Thread {
		@Override
		public void run() {

			// The handler is created on this thread, so it parses bytes one message at a time, in
			// order.
			Looper.prepare();
			mUnpackDataHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					L_BluetoothLog.d(DEBUG_TAG,
							"UnpackDataThread handleMessage data len=:"
									+ msg.arg1);

					// Only MESSAGE_READ messages whose obj is a byte[] are parsed. Any parse error
					// is passed to the control thread as code 7, which resets the parser.
					switch (msg.what) {
					case L_landiDownload.MESSAGE_READ: // 获取消息
					{
						byte[] readBuf = (byte[]) msg.obj;

						L_BluetoothLog.d(DEBUG_TAG, "data len=" + readBuf.length);
						try {
							UnPackBluetoothFrame(readBuf, readBuf.length);

						} catch (L_FrameParseException e) {
							L_BluetoothLog.e(DEBUG_TAG, e.toString());
							if (mCtrlHandler != null) {
								Message updateMessage = mCtrlHandler
										.obtainMessage();
								updateMessage.arg1 = 7; // 帧格式错误
								updateMessage.obj = null;
								updateMessage.sendToTarget();
							}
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
	 * 用于与BlueTooth进行连接的类
	 */
	private class SetupConnectionThread extends Thread {
		private BluetoothSocket mmSocket;

		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		@SuppressLint("NewApi")
		public void run() {
			L_BluetoothLog.i(DEBUG_TAG, "BEGIN ConnectThread ");

			boolean bConnected = false;

			try {
				if (mmSocket == null) {
					L_BluetoothLog.e(DEBUG_TAG, "mmSocket == null--1--");
				} else {
					// Waits 3 s, then blocks in connect(). Every failure path records failure and
					// opens the condition, so connectDevice does not wait the full 60 s.
					Thread.sleep(3000);
					L_BluetoothLog.d(DEBUG_TAG, "BEGIN mmSocket.connect()");
					mmSocket.connect();
					bConnected = true;
				}

			} catch (IOException e) {

				L_BluetoothLog.e(DEBUG_TAG,
						"connect failed--1--IOException--message="
								+ e.getMessage());
				bConnected = false;

			} catch (InterruptedException e) {
				e.printStackTrace();
				L_BluetoothLog.e(DEBUG_TAG,
						"connect failed--1--InterruptedException");
				bConnected = false;

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				bConnected = false;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				L_BluetoothLog.e(DEBUG_TAG,
						"connect failed--2--NullPointerException");
				bConnected = false;
			}

			if (bConnected == false) {
				L_BluetoothLog.e(DEBUG_TAG, "connect failed");

				if (mSetupConnectionThread != null) {
					mSetupConnectionThread.cancel();
				}
				mSetupConnectionThread = null;
				mSetupConnectionSuccess = false;

				mSetupConnectionCondition.open();

			} else // 连接成功
			{
				L_BluetoothLog.e(DEBUG_TAG, "connect ok");
				mSetupConnectionSuccess = true;
				mSetupConnectionCondition.open();

			}

		}

		public void cancel() { // 断开连接
			try {
				L_BluetoothLog.d(DEBUG_TAG, "SetupConnectionThread--cancel()");
				boolean retval = false;
				try {
					// Waits at most 1 s for the socket lock and closes the socket even without it;
					// the lock is released only if it was acquired.
					retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				L_BluetoothLog.d(DEBUG_TAG,
						"SetupConnectionThread--cancel()--get socketObjectLock");
				if (mmSocket != null) {
					mmSocket.close();
					mmSocket = null;
				}
				if (retval) {
					msocketLock.unlock();
				}
			} catch (IOException e) {
				L_BluetoothLog.e(DEBUG_TAG,
						"unable to close socket,socket during connection failure",
						e);
			}
		}
	}

	/**
	 * 用于与蓝牙之间进行读写的类
	 */
	private class ExchangeThread extends Thread {
		private BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		/**
		 * Streams are fetched once. If that fails they stay null, and a later write throws
		 * NullPointerException, which exchangeData catches.
		 */
		public ExchangeThread(BluetoothSocket socket) {
			L_BluetoothLog.d(DEBUG_TAG, "create ExchangeThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				L_BluetoothLog.e(DEBUG_TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[BULK_SIZE * 2];
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				L_BluetoothLog.e(DEBUG_TAG, "Exception during write", e);

				// A write IOException is reported to the control thread as code 20, which tears
				// down the link according to the current state.
				if (mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20; // 与设备断开连接
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}
		}

		public void cancel() {
		}
	}

	/**
	 * 帧解析的各个状态
	 */
	private enum FrameState {
		/**
		 * Order of a frame's fields; UnPackBluetoothFrame moves through them in this order and
		 * goes back to STX after the ETX.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

}
