/*
 * Pushes an upgrade file from local storage to a connected device through a
 * CommunicationManagerBase, and reports progress, completion or a negative error code to an
 * L_DownloadCallback from short-lived threads. Each public downLoad call checks the link and
 * starts a looper thread. That thread's handler turns the CommunicationCallBack events (onSendOK,
 * onReceive, onError) into opened ConditionVariables and a filled reply buffer. The chosen
 * protocol path then runs synchronously on the caller's thread, and the looper is quit when it
 * returns. Every exchange keeps one order: clear the reply buffer, call exchangeData, wait on
 * mSendOkCondition, check error, then wait on mDataReadCondition and test the reply bytes. Files
 * are cut into 4096-byte frames and sent as blocks of up to 1024 bytes, each with a four-byte
 * header; UNS packages are split into sub-files first.
 */
package com.landicorp.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.utils.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all exchange state in instance fields that the calling thread and the looper thread both
 * touch, so downloads on one instance must not overlap.
 */
public class download implements CommunicationCallBack {
	private static final String DEBUG_TAG = "download";
	/**
	 * This private flag is never reassigned in the class, so both downLoad overloads take the
	 * old-protocol branch right after the looper starts.
	 */
	private boolean bAbroadVersion = false;

	/**
	 * Negative codes passed to onDownloadError; each failure path posts one of them from a new
	 * thread and then returns.
	 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;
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
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;

	/**
	 * Used for failed block sends, an interrupted sleep, a missing or wrong final reply, and a
	 * frame loop that ends early.
	 */
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;

	/**
	 * File type codes picked by searching the 16-byte header text; downLoadSingleFile maps each
	 * code to the second byte of its opening command, and NEWLAND and NO_SUPPORT send the same
	 * byte.
	 */
	public static final int CTRL = 0;
	public static final int USER = 1;
	public static final int PARA = 2;
	public static final int UNS = 3;
	public static final int FONT = 4;
	public static final int USCFG = 5;
	public static final int DBCFG = 6;
	public static final int PROMPT = 7;
	public static final int BTFW = 8;
	public static final int GM = 9;
	public static final int NEWLAND = 50;
	public static final int NO_SUPPORT = 51;

	/**
	 * Frame count is ceil(size / 4096), computed as (size + 4095) / 4096; for a 10000-byte file
	 * that is 14095 / 4096 = 3 frames.
	 */
	private final int SECTOR_SIZE = 0x1000; // 升级文件每次发送4K数据.
	/**
	 * Each 4096-byte frame goes out as up to four blocks of this size with a 4-byte header, so one
	 * packet holds at most 1028 bytes.
	 */
	private final int BULK_SIZE = 0x400;
	private final int DOWNLOAD_VENDOR_LANDI = 0;
	private final int DOWNLOAD_VENDOR_NEWLAND = 1;
	/**
	 * Reset to LANDI at each path-based entry and switched by the file suffix; when it is not
	 * LANDI the header text is not parsed and the type is NEWLAND.
	 */
	private int downloadVendor = DOWNLOAD_VENDOR_LANDI;

	/**
	 * Reassigned at the start of each entry point; every notification thread reads it when it runs
	 * and skips the call when it is null.
	 */
	private L_DownloadCallback dlCallback_temp = null;
	/**
	 * Outgoing packet, rebuilt before each exchangeData and emptied on the failure paths.
	 */
	private List<Byte> dataArray = new ArrayList<Byte>();
	/**
	 * Reply buffer filled by the looper handler with at most 512 bytes of the latest reply; it is
	 * zeroed before most exchanges, so a check that reads past a short reply sees zeros rather
	 * than bytes from an earlier reply.
	 */
	private byte[] downloadRcvData = new byte[512];
	/**
	 * Opened by the handler when a reply arrives; the caller closes it after each wait so the next
	 * wait blocks again.
	 */
	private ConditionVariable mDataReadCondition = null;
	/**
	 * Opened by the handler on SEND_OK and also on ERROR_HAPPEN, which is why every wait on it is
	 * followed by a test of error.
	 */
	private	ConditionVariable mSendOkCondition = null;
	/**
	 * Looper thread started per download call; set to null again by exitNotifyEventThread.
	 */
	private notifyEventThread mNotifyEventThread = null;
	/**
	 * Stays null until the looper thread has created it and after exitNotifyEventThread; while it
	 * is null the CommunicationCallBack methods drop their events.
	 */
	private Handler mNotifyEventHandler = null;
	/**
	 * Last code from onError. It is reset to 0 only at the start of each downLoad call, so once
	 * set, every later send check in that call fails.
	 */
	private int error = 0;
	/**
	 * Length of the latest reply as delivered, not capped at 512; only the new-protocol probe
	 * tests it.
	 */
	private int downloadRcvLen = 0;
	/**
	 * True only while newDownload runs; only downLoad_Abroad reads it, to decide whether to send
	 * the buffer-clear exchange first.
	 */
	private boolean bDownloadClear = false;
	/**
	 * Set by cancelDownload from any thread and polled before every block in the frame loops; the
	 * suspend handling resets it.
	 */
	private boolean bDownloadSuspend = false;
	/**
	 * Five-byte packet sent after the last frame to close the transfer.
	 */
	private byte[] downloadFinishData = {0x60,0x55,0x55,0x55,0x55,};// 下载完毕的结束符.

	/**
	 * Selects how downLoadSingleFile reports progress: counted across all sub-files of a UNS
	 * package, or per single file.
	 */
	private boolean isUnsFileDownload = false;
	/**
	 * Sum of frame counts over all sub-files of a UNS package (or the single file's count), used
	 * as the progress total.
	 */
	private	int AllFileTotalFrame = 0;
	/**
	 * Frames sent by the sub-files already finished; it is added to the current file's frame index
	 * so progress keeps rising across sub-files.
	 */
	private	int currentDownloadFrame = 0;//当前已经下载的帧
	/**
	 * Per-block send timeout in milliseconds; the handshakes use a fixed 3000 ms instead.
	 */
	private	int sendTimeout = 3000;

	/**
	 * Message codes the CommunicationCallBack methods post to the looper handler.
	 */
	private static final int SEND_OK = 1;
	private static final int DATA_READ = 2;
	private static final int ERROR_HAPPEN = 3;

	/**
	 * Only raises a flag and returns. The flag takes effect at the next block boundary of a frame
	 * loop, not during a handshake, and the outcome arrives as SUSPEND_OK or SUSPEND_FAILED
	 * through onDownloadError.
	 */
	public void cancelDownload() {
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "set bDownloadSuspend = true");
		bDownloadSuspend = true;
	}

	/**
	 * 升级前清除设备缓存数据再进行下载
	 * 
	 * @param mManager
	 * @param path
	 * @param dlCB
	 */
	public void newDownload(CommunicationManagerBase mManager, String path,
			L_DownloadCallback dlCB) {
		// Set before the synchronous downLoad call and cleared when it returns.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "set bDownloadClear = true");
		bDownloadClear = true;
		downLoad(mManager, path, dlCB);
		bDownloadClear = false;
	}

	/**
	 * Runs the whole download on the calling thread and returns nothing; every result reaches dlCB
	 * from a separately started thread.
	 */
	public void downLoad(CommunicationManagerBase mManager, String path,
			L_DownloadCallback dlCB) {
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad(mManager, path, dlCB) begin");
		//判断设备是否已经连接上
		dlCallback_temp = dlCB;
		// Errors are posted from a new thread, so the callback never runs on the caller's stack.
		if (!mManager.isConnected()) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "device is not open");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			return;
		}

		//判断通信模式是否为MODE_DUPLEX
		int commuMode = mManager.getCommunicationMode();
		// Any mode value other than 1 ends the call here, before any looper thread exists.
		if (commuMode != 1) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "Communication Mode is not MODE_DUPLEX");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				}
			}.start();
			return;
		}

		// Audio-jack links get 25000 ms per block and other links 3000 ms; the value is chosen
		// again on each call.
		if(mManager.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
		{
			sendTimeout = 25000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "sendTimeout=" + sendTimeout);
		}
		else
		{
			sendTimeout = 3000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "sendTimeout=" + sendTimeout);
		}

		// Clears any error left by an earlier download, because each send check treats a nonzero
		// error as failure.
		error = 0;

		// New, closed ConditionVariables each call, so an open left over from an earlier download
		// can't release the first wait.
		mDataReadCondition = new ConditionVariable();
		mSendOkCondition = new ConditionVariable();

		BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "creat receiveDataThread");
		mNotifyEventThread = new notifyEventThread();
		mNotifyEventThread.start();
		// Waits until the handler is assigned; without this the first onSendOK could find
		// mNotifyEventHandler null and be dropped, and the send wait would time out.
		mNotifyEventThread.ready.block();

		// Old-protocol path; the looper thread is quit once the synchronous download returns.
		if(bAbroadVersion == false)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "bAbroadVersion=false,old protocal");
			downLoad_old(mManager, path, dlCB);
			exitNotifyEventThread();
			return;
		}

		//检测是否为新版本的协议
		int ret = 0;
		// Protocol probe: a single 0x80 byte. The reply decides between the new-protocol path and
		// a fallback to the old one.
		dataArray.clear();
		byte tmpdata = (byte) 0x80;
		dataArray.add(tmpdata);

		//clear data first
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		downloadRcvLen = 0;
		mManager.exchangeData(dataArray, 3000, this);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
		boolean bRetCon = false;
		// mSendOkCondition opens on either success or error, so a true return alone doesn't mean
		// the send succeeded.
		bRetCon = mSendOkCondition.block(3000);
		mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

		// Error code 20 is reported as DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED; any other error and
		// a send timeout are reported as a handshake failure.
		if ((!bRetCon) || (error != 0)) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "onSendOk not called,failed...");
			exitNotifyEventThread();
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						if(error == 20)
						{
							dlCallback_temp
							.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						}
						else
						{
							dlCallback_temp
							.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
			}.start();
			return;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
		bRetCon = mDataReadCondition.block(3000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");
		// No reply within 3 s is not treated as an error: the device is handled with the old
		// protocol instead.
		if (!bRetCon) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "old protocal");
			downLoad_old(mManager, path, dlCB);
			exitNotifyEventThread();
			return;
		}

		// A reply shorter than two bytes can't carry the expected answer.
		if (downloadRcvLen < 2) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+"downloadRcvLen<2");
			exitNotifyEventThread();
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		byte tmprcv1 = downloadRcvData[0];
		byte tmprcv2 = downloadRcvData[1];
		if ((tmprcv1 != (byte) 0x80) && (tmprcv2!=(byte) 0x01)) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
			exitNotifyEventThread();
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		// New-protocol path; the looper thread is quit after it returns, whatever the outcome.
		downLoad_Abroad(mManager, path, dlCB);
		exitNotifyEventThread();
		return;
	}

	/**
	 * Takes the same connection, mode and timeout steps as the other overload, but its
	 * old-protocol branch narrows a UNS package to the sub-files matching config before sending.
	 */
	public void downLoad(CommunicationManagerBase mManager, String path,
			L_DownloadCallback dlCB, String config) {
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad(mManager, path, dlCB, hardcfg) begin");
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "filePath=" + path + ",hardcfg="+config);
		//判断设备是否已经连接上
		dlCallback_temp = dlCB;
		if (!mManager.isConnected()) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "device is not open");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			return;
		}

		//判断通信模式是否为MODE_DUPLEX
		int commuMode = mManager.getCommunicationMode();
		if (commuMode != 1) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "Communication Mode is not MODE_DUPLEX");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				}
			}.start();
			return;
		}

		if(mManager.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
		{
			sendTimeout = 25000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "sendTimeout=" + sendTimeout);
		}
		else
		{
			sendTimeout = 3000;
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "sendTimeout=" + sendTimeout);
		}


		// Reset here for the same reason as in the other overload.
		error = 0;

		mDataReadCondition = new ConditionVariable();
		mSendOkCondition = new ConditionVariable();

		BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "creat receiveDataThread");
		mNotifyEventThread = new notifyEventThread();
		mNotifyEventThread.start();
		mNotifyEventThread.ready.block();

		if(bAbroadVersion == false)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "bAbroadVersion=false,old protocal");
			// downLoad_cfg filters the package by config and then reuses downLoad_old's byte-array
			// path.
			downLoad_cfg(mManager, path, dlCB, config);
			exitNotifyEventThread();
			return;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "no support");
		exitNotifyEventThread();
		return;
	}


	/**
	 * Streams the whole file as one unit. Only files whose first 16 bytes contain the UNS marker
	 * are accepted. The buffer-clear exchange is optional. A 0x70 header carries the CRC of the
	 * whole file and its 32-bit size, and a 0x06 0x42 exchange confirms it. Frames follow, then
	 * the finish packet and a wait for 0x60 0x05 whose timeout grows with the file size.
	 */
	private void downLoad_Abroad(CommunicationManagerBase mManager, String path, L_DownloadCallback dlCB) {
		boolean bRetCon = false;
		//判断前16个字节是否为需要升级的文件类型
		int type = -1;
		dlCallback_temp = dlCB;

		// Clears any reply left from the probe so later byte checks start from zeros.
		downloadRcvLen = 0;
		//清空下载缓存
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "filePath=" + path);
		FileInputStream is;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad FileNotFoundException--1");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
					}
				}
			}.start();
			return;
		}

		int size = 0;
		try {
			// The file is read in one call into a buffer sized by available(); a short read counts
			// as failure and is not retried.
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad IOException--1");
			dataArray.clear();
			downloadRcvLen = 0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();

			return;
		}

		byte[] rawFileData = new byte[size];
		int readLen = 0;
		try {
			readLen = is.read(rawFileData);
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "is.read failed"
					+ "--IOException--");
			dataArray.clear();
			downloadRcvLen = 0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();
			return;
		}
		if (readLen != size) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+"file size!=readLen,size=" + size
					+ ",readLen=" + readLen);
			dataArray.clear();
			downloadRcvLen = 0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();
			return;
		}
		// A file under 16 bytes can't hold the type header read below.
		if (readLen < 16) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+"fileLen<16, no surport this file");
			dataArray.clear();
			downloadRcvLen = 0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						//不支持此类升级文件
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return;
		}

		// The stream is closed before any exchange, since the whole file is already in memory.
		try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+"is.close() failed"
					+ "--IOException--11--");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}.start();
			return;
		}

		//取文件前16个字节文件名
		byte[] fileTypeData = new byte[16];
		for (int i = 0; i < 16; i++) {
			fileTypeData[i] = rawFileData[i];
		}
		String fileTypeString;
		try {
			// The header is decoded as UTF-8 and searched with contains, so the marker may sit
			// anywhere within the first 16 bytes.
			fileTypeString = new String(fileTypeData, new String("UTF-8"));
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "fileTypeString=" + fileTypeString);
			if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is UNS file");
				type = UNS;
			} else {
				BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+"no surport type");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							//不支持此类升级文件
							dlCallback_temp
							.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "UnsupportedEncodingException");
		}
		// Buffer-clear exchange: 0x30 0x43 is sent and the reply must start 0x30 0x05 within 10 s.
		// Each failure also resets bDownloadClear.
		if (bDownloadClear) 
		{
			BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "clear device buffer");
			dataArray.clear();
			byte tmpdata;
			tmpdata = (byte) 0x30;
			dataArray.add(tmpdata);
			tmpdata = (byte) 0x43;
			dataArray.add(tmpdata);
			downloadRcvLen = 0;
			for (int n = 0; n < downloadRcvData.length; n++) {
				downloadRcvData[n] = 0;
			}
			mManager.exchangeData(dataArray, 3000, this);

			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
			bRetCon = false;
			bRetCon = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");
			// 判断发送成功与否
			if ((!bRetCon) || (error != 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;
				bDownloadClear = false;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
							.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}.start();
				return;
			}

			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "mDataReadCondition block");
			bRetCon = mDataReadCondition.block(10000);
			mDataReadCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");
			if (!bRetCon) {
				BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "read data timeout");
				dataArray.clear();
				downloadRcvLen = 0;
				bDownloadClear = false;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
							.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}.start();
				return;
			}

			if ((downloadRcvData[0] == 0x30) && (downloadRcvData[1] == 0x05)) 
			{
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+"clear device buf successful");
			} else {
				BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "clear device buf failed");
				dataArray.clear();
				downloadRcvLen = 0;
				bDownloadClear = false;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
							.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}.start();
				return;
			}
		}

		//发送握手数据
		int i = 0;
		int ret = 0;
		CRC16 verify_crc16 = new CRC16();
		// CRC over the entire file. The old-protocol UNS path checks a CRC over bytes 18 onward
		// instead.
		short cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
		byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
				+ "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff)
				+ ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff)
				+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));

		// For example, a 5000-byte file gives (5000 + 4095) / 4096 = 2 frames.
		int totalframe = (int) ((size + SECTOR_SIZE - 1) / SECTOR_SIZE);
		byte[] data = new byte[20];
		data[0] = (byte) 0x70;
		data[1] = cac_uns_CRC16_hi;
		data[2] = cac_uns_CRC16_low;
		// Size goes out big-endian; 0x00012345 bytes become 00 01 23 45. Only the first 7 of the
		// 20 allocated bytes are sent.
		data[3] = (byte) ((size >> 24) & 0xff);
		data[4] = (byte) ((size >> 16) & 0xff);
		data[5] = (byte) ((size >> 8) & 0xff);
		data[6] = (byte) ((size >> 0) & 0xff);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "size=" + size
				+ ",data[3]=" + (data[3]&0xff) + ",data[4]=" + (data[4]&0xff)
				+ ",data[5]=" + (data[5]&0xff) + ",data[6]=" + (data[6]&0xff));

		dataArray.clear();
		for (i = 0; i < 7; i++) {
			dataArray.add(data[i]);
		}

		//clear data again
		downloadRcvLen = 0;
		for (i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		// Reply buffer was zeroed just above, so the 0x70 test below reads only this reply.
		mManager.exchangeData(dataArray, 3000, this);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
		bRetCon = false;
		bRetCon = mSendOkCondition.block(3000);
		mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

		if ((!bRetCon) || (error != 0)) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "onSendOk not called,failed");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
		bRetCon = mDataReadCondition.block(10000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");
		if (!bRetCon) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}
		byte tmprcv = downloadRcvData[0];
		if (tmprcv != (byte) 0x70) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "hand shake failed,tmprcv!=0x70");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Resume frame number from reply bytes 3 and 4, big-endian; bytes 0x00 0x05 give 5. 0xFFFF
		// is mapped to 0, so all frames are sent.
		int frameno = (((downloadRcvData[3]<<8)&0x0000ff00)+(downloadRcvData[4]&0x000000ff));
		if(frameno==0xffff)
		{
			frameno = 0;
		}
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " rcv_CRC16_hi = "
				+ rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low
				+ ",rcvFrameno=" + frameno);
		boolean sendAllFrame = false;

		// The resume number is honoured only when the device reports the same CRC; a mismatch
		// forces every frame to be sent.
		if ((cac_uns_CRC16_hi != rcv_CRC16_hi)
				|| (cac_uns_CRC16_low != rcv_CRC16_low)) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " receive crc!=send crc");
			sendAllFrame = true;
		}
		else
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " receive crc==send crc");
			sendAllFrame = false;
		}

		// Confirmation exchange 0x06 0x42; the reply must echo both bytes.
		dataArray.clear();
		byte tmpdata = (byte) 0x06;
		dataArray.add(tmpdata);
		tmpdata = (byte) 0x42;
		dataArray.add(tmpdata);
		//clear data again
		downloadRcvLen = 0;
		for (i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		mManager.exchangeData(dataArray, 3000, this);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
		bRetCon = false;
		bRetCon = mSendOkCondition.block(3000);
		mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

		if ((!bRetCon) || (error != 0)) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "onSendOk not called, failed");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
		bRetCon = mDataReadCondition.block(10000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");

		if (!bRetCon) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}


		if ((downloadRcvData[0] != (byte) 0x06)
				|| (downloadRcvData[1] != (byte) 0x42)) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}

		// 开始发送数据前延时100毫秒
		try {
			// The 100 ms pause falls between the confirmed handshake and the first block.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad IOException");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return;
		}

		// Block and packet buffers are reused for every block; only the first realsize + 4 bytes
		// of uploadSectorData are sent each time.
		byte[] bulk = new byte[BULK_SIZE];
		int sendLen = 0;// 已经发送的数据长度
		int sendLeft = size;// 剩下的数据长度
		i = 0;
		byte uploadSectorData[] = new byte[BULK_SIZE + 4];//1024+4
		// Each frame index i covers file bytes i*4096 up to (i+1)*4096, sent as block offsets j =
		// 0, 1024, 2048 and 3072.
		for (i = 0; i < totalframe; i++) {// 4K uploading frame by frame
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "totalFrame=" + totalframe
					+ ",rcvFrameno=" + frameno+",i="+i);
			for (int j = 0; j < SECTOR_SIZE; j += BULK_SIZE) {
				//判断用户是否操作了取消下载
				if (bDownloadSuspend) {
					int retValue = downloadSuspend_internal(mManager);
					if (retValue == 0) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ " downLoadSuspend ok");
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
								}
							}
						}.start();
					} else {
						BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "downLoadSuspend failed");
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
								}
							}
						}.start();
					}
					dataArray.clear();
					downloadRcvLen = 0;
					bDownloadSuspend = false;
					return;
				}

				int singleSendLen = 0;
				int h = 0;
				// Block length is min(sendLeft, 1024); once the file end is passed, sendLeft is 0
				// and the block is empty.
				if (sendLeft > BULK_SIZE) {
					singleSendLen = BULK_SIZE;
				} else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
						+ "h=" + h + ",sendLen=" + sendLen
						+ ",sendLeft=" + sendLeft);
				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}
				int realsize = h;
				// sendLen advances even for skipped frames, so the file offset stays aligned with
				// the frame index when resuming.
				sendLen += realsize;
				sendLeft = size - sendLen;

				
				// Blocks left empty after the end of the file are not sent; the block that reaches
				// the end is marked last.
				if((sendAllFrame || (i >= frameno)) && (realsize > 0))
				{
					// Header bytes: frame index high and low, a last-block flag, and a zero byte;
					// frame 300 gives 1 and 44.
					uploadSectorData[0] = (byte) (i/256);
					uploadSectorData[1] = (byte) (i%256);
					// Marks the last block of a frame: the fourth block, a short block, or one
					// that reaches the file end. In a 5000-byte file, frame 1's first block holds
					// 904 bytes and leaves 0, so it is flagged.
					if(((j == (SECTOR_SIZE - BULK_SIZE))
							|| (realsize<BULK_SIZE) || (sendLeft < 1))
							)
					{
						uploadSectorData[2] = (byte) 0x80;
					}
					else
					{
						uploadSectorData[2] = (byte) 0x00;
					}
					uploadSectorData[3] = (byte) 0x00;

					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "sendData[2]="
							+ uploadSectorData[2] + ",sendData[3]=" + uploadSectorData[3]+",realsize="+realsize);
					System.arraycopy(bulk, 0, uploadSectorData, 4, realsize);
					dataArray.clear();
					for (int k = 0; k < (realsize+4); k++) {
						dataArray.add(uploadSectorData[k]);
					}
					// The packet length is the block size plus the 4 header bytes.
					mManager.exchangeData(dataArray, sendTimeout, this);
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
					bRetCon = false;
					// Each block waits only for send confirmation; the device sends no per-block
					// reply on this path.
					bRetCon = mSendOkCondition.block(sendTimeout);
					mSendOkCondition.close();
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");
					if ((!bRetCon) || (error != 0)) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +
								"onSendOk not called, failed");
						dataArray.clear();
						downloadRcvLen = 0;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}.start();
						return;
					}
					
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +
									"mDownLoadCondition block");
					
					//每包数据发送后延时30毫秒
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad IOException");
						dataArray.clear();
						downloadRcvLen = 0;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp
											.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}.start();
						return;
					}
				}
			}
			// Progress is posted only for frames actually sent, with a 1-based frame number;
			// frames skipped by resume report nothing.
			if (sendAllFrame || (i >= frameno))
			{
				final int curFrame = i + 1;
				final int totalFrame = totalframe;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadProgress(curFrame, totalFrame);
						}
					}
				}.start();
			}

		}

		// Reached with i equal to totalframe when the loop runs to the end, because every early
		// exit returns.
		if (i == totalframe) {
			dataArray.clear();
			for (int k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(downloadFinishData[k]);
			}

			downloadRcvLen = 0;
			for (int j = 0; j < downloadRcvData.length; j++) {
				downloadRcvData[j] = 0;
			}

			double xx = 0.04;
			// The final reply wait grows with size: 6000 + 0.04 * size ms, so a 1,000,000-byte
			// file waits 46000 ms (plus 5).
			long timeout = 6000 + (long)(xx*size);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
				+ "size=" + size
				+ ",timeout=" + timeout);
			
			//发送升级的结束帧		
			mManager.exchangeData(dataArray, 3000, this);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
			bRetCon = false;
			bRetCon = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

			if ((bRetCon) && (error == 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +
						"mDownLoadCondition block");
				bRetCon = mDataReadCondition.block(timeout+5);
				mDataReadCondition.close();
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +
						"mDownLoadCondition close");
				if (!bRetCon) {
					BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadRcvLen = 0;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						}
					}.start();
					return;
				}

				// Only 0x60 0x05 counts as success; closeResource is called right after the
				// completion thread is started.
				if((downloadRcvData[0] == (byte) 0x60) && (downloadRcvData[1] == (byte) 0x05)){
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +
							"Download successful");
					dataArray.clear();
					downloadRcvLen = 0;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp
								.onDownloadComplete();
							}
						}
					}.start();
					mManager.closeResource();
				}else{
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +
							"download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
					dataArray.clear();
					downloadRcvLen = 0;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						}
					}.start();
					return;
				}

			} else {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +
						"onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
							.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}.start();
				return;
			}
		} else {
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "Download failed--"+ i + " files downloaded");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
						.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return;
		}

		return;
	}


	/**************************************************************************************************
	 * @brief download file
	 * @param[in] CommunicationManagerBase mManager--通信管理对象
	 * @param[in] String path--需要升级的文件的在设备存储空间上的绝对路径
	 * @param[in] DownloadCallback dlCB--回调接口对象	
	 * @return void
     **************************************************************************************************/
	private void downLoad_old(CommunicationManagerBase mManager, String path, L_DownloadCallback dlCB) {
		//判断前16个字节是否为需要升级的文件类型
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "filePath=" + path);
		// Reset on every call, so the vendor choice depends only on this path's suffix.
		downloadVendor = DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;

		// The suffix test is case-sensitive and accepts only "NLP" or "nlp".
		if (path.endsWith("NLP") || path.endsWith("nlp")) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +"newLand download--0");
			downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}

		//读文件
		byte[] rawFileData = file2Bytes(path);
		// file2Bytes signals errors with a one-byte array: 1 for a bad path, 2 for a read failure.
		// A real one-byte file is therefore taken as an error code, and any other byte returns
		// with no callback.
		int size = rawFileData.length;
		if (size == 1) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}
				}.start();
				break;
			case 2:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}
				}.start();
				break;
			default:
				break;
			}
			return;
		}

		// Sixteen bytes are needed for the type header read by the byte-array overload.
		if (size < 16) {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine() + "fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						// 不支持此类升级文件
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return;
		}

		// The byte-array overload does the exchanges; this method only loads and screens the file.
		downLoad_old(mManager, rawFileData, dlCB);
		return;
	}

	/**************************************************************************************************
	 * @brief download file
	 * @param[in] CommunicationManagerBase mManager--通信管理对象
	 * @param[in] byte[] rawFileData--需要升级的二进制文件数据
	 * @param[in] DownloadCallback dlCB--回调接口对象	
	 * @return void
     **************************************************************************************************/
	private void downLoad_old(CommunicationManagerBase mManager, byte[] rawFileData, L_DownloadCallback dlCB) {
		boolean bRetCon = false;
		//判断前16个字节是否为需要升级的文件类型
		int type = -1;
		int fileNum = 0;

		// Sends a UNS package as a series of sub-files, or any other file as one, then the finish
		// packet. Callers have already made sure the data holds at least 16 bytes.
		int size = rawFileData.length;

		downloadRcvLen = 0;
		//清空下载缓存
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		//取文件前16个字节文件名
		byte[] fileTypeData = new byte[16];

		// The header tests run in order and the first match wins, so a header containing both
		// "USER" and "PAR" becomes USER. Unmatched headers become NO_SUPPORT and are still sent.
		if (downloadVendor == DOWNLOAD_VENDOR_LANDI) {

			for (int i = 0; i < 16; i++) {
				fileTypeData[i] = rawFileData[i];
			}

			String fileTypeString;
			try {
				fileTypeString = new String(fileTypeData, new String("UTF-8"));
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "fileTypeString=" + fileTypeString);
				if (fileTypeString.contains("CTRL")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is CTRL file");
					type = CTRL;
				} else if (fileTypeString.contains("USER")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "file is USER file");
					type = USER;
				} else if (fileTypeString.contains("PAR")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "file is PARA file");
					type = PARA;
				} else if (fileTypeString.contains("LANDI-UNS")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is UNS file");
					type = UNS;
				} else if (fileTypeString.contains("FONT")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is FONT file");
					type = FONT;
				} else if (fileTypeString.contains("USCFG")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is USCFG file");
					type = USCFG;
				} else if (fileTypeString.contains("DBCFG")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is DBCFG file");
					type = DBCFG;
				} else if (fileTypeString.contains("PMPT")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is PROMPT file");
					type = PROMPT;
				} else if (fileTypeString.contains("BTFW")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is BTFW file");
					type = BTFW;
				} else if (fileTypeString.contains("GM")) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "file is GM file");
					type = GM;
				} else {
					BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()  + "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
					type = NO_SUPPORT;
				}
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "download:UnsupportedEncodingException");
			}
		} else if (downloadVendor == DOWNLOAD_VENDOR_NEWLAND) {
			// For this vendor the header is not inspected at all.
			type = NEWLAND;
		}

		//发送握手数据
		int i = 0;
		int ret = 0;
		// Package layout read here: bytes 16 and 17 hold the CRC (low, high) over bytes 18 to the
		// end, bytes 18 and 19 the little-endian sub-file count, and from byte 128 one 32-byte
		// entry per sub-file, each starting with a 4-byte offset and 4-byte length, both
		// little-endian.
		if (type == UNS) {
			isUnsFileDownload = true;

			byte uns_CRC16_low = rawFileData[16];
			byte uns_CRC16_hi = rawFileData[17];
			// For example, byte 18 = 0x03 and byte 19 = 0x00 give 3 sub-files.
			fileNum = ((int) (rawFileData[19] * 256) & 0xff00)
					+ ((int) rawFileData[18] & 0xff);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "rawFileData[16]="
					+ rawFileData[16]+ ",rawFileData[17]=" + rawFileData[17]
					+ ",rawFileData[18]=" + rawFileData[18]+ ",rawFileData[19]=" + rawFileData[19]);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "((int)rawFileData[18])&0xff="
					+ (((int) rawFileData[18]) & 0xff));
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "fileNum=" + fileNum);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "uns_CRC16_hi=" + uns_CRC16_hi
						+ ",uns_CRC16_low=" + uns_CRC16_low);

			// cac_crc from raw_file data offset from byte 18 to total end
			byte[] unsCrcData = new byte[size - 18];
			for (int j = 18; j < size; j++) {
				unsCrcData[j - 18] = rawFileData[j];
			}

			CRC16 verify_crc16 = new CRC16();
			short cac_uns_CRC16 = verify_crc16.getCrc(unsCrcData);

			byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
			byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
				+ "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff)
				+ ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff)
				+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));
			// A CRC mismatch stops the download before anything is sent to the device.
			if (cac_uns_CRC16_low != uns_CRC16_low
					|| cac_uns_CRC16_hi != uns_CRC16_hi) {
				BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "uns CRC wrong");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
						}
					}
				}.start();
				return;
			}

			// Both counters restart per package so progress starts at frame 1.
			AllFileTotalFrame = 0;
			currentDownloadFrame = 0;
			
			int j = 0;
			int fileOffSet = 0;
			int fileLen = 0;
			// First pass: check every sub-file type and total the frame counts, so an unknown type
			// aborts before any handshake and the progress total is known up front.
			for (int k = 0; k < fileNum; k++) {
				// The offset is built from four little-endian bytes; bytes 00 10 00 00 give 0x1000
				// = 4096.
				fileOffSet = (((int) (rawFileData[3 + 128 + k * 32] * 256 * 256 * 256) & 0xFF000000)
						+ ((int) (rawFileData[2 + 128 + k * 32] * 256 * 256) & 0x00FF0000)
						+ ((int) (rawFileData[1 + 128 + k * 32] * 256) & 0x0000FF00) + ((int) rawFileData[0 + 128 + k * 32] & 0x000000FF));
				fileLen = (((int) (rawFileData[7 + 128 + k * 32] * 256 * 256 * 256) & 0xFF000000)
						+ ((int) (rawFileData[6 + 128 + k * 32] * 256 * 256) & 0x00FF0000)
						+ ((int) (rawFileData[5 + 128 + k * 32] * 256) & 0x0000FF00) + ((int) rawFileData[4 + 128 + k * 32] & 0x000000FF));
				
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "k=" + k
				+ ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

				for (j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}

				int fileType = -1;
				String fileTypeString;
				try {
					fileTypeString = new String(fileTypeData, new String("UTF-8"));
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "k=" + k
							 + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k + ",file is CTRL file");
						fileType = CTRL;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k+ ",file is USER file");
						fileType = USER;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k+ ",file is PARA file");
						fileType = PARA;

						// The 8192-byte cap matches the one in the send pass, so totals and
						// progress agree.
						if (fileLen > 8192) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k + ",PARA file--fileLen="+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k+ ",PARA file--fileLen=" + fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k + ",file is FONT file");
						fileType = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k+ ",file is USCFG file");
						fileType = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k+ ",file is DBCFG file");
						fileType = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "k=" + k+ ",file is PROMPT file");
						fileType = PROMPT;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k+ ",file is BTFW file");
						fileType = BTFW;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
								+ "k=" + k+ ",file is GM file");
						fileType = GM;
					} else {
						BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "k=" + k+ ",no surport type--0");
						dataArray.clear();
						downloadRcvLen = 0;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									// 不支持此类升级文件
									dlCallback_temp
											.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
								}
							}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",UnsupportedEncodingException--11");
				}
				
				// For example, a sub-file of 8192 bytes counts as 2 frames and one of 9000 bytes
				// as 3.
				int singleFileTotalFrame = (int) ((fileLen + SECTOR_SIZE - 1) / SECTOR_SIZE);
				AllFileTotalFrame = AllFileTotalFrame + singleFileTotalFrame;
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "k=" + k
				+ ",fileLen=" + fileLen
				+ ",singleFileTotalFrame=" + singleFileTotalFrame);
			}
							
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() 
			+ "AllFileTotalFrame=" + AllFileTotalFrame);

			// Package handshake: 0x70 plus the stored CRC high and low. Only the send confirmation
			// is awaited; no reply is read here.
			dataArray.clear();
			byte tmpdata = (byte) 0x70;
			dataArray.add(tmpdata);
			// crc2
			dataArray.add(uns_CRC16_hi);
			dataArray.add(uns_CRC16_low);
			mManager.exchangeData(dataArray, 3000, this);

			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "mSendOkCondition block");
			bRetCon = false;
			bRetCon = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

			if ((!bRetCon) || (error != 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
						+ "onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}

			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDownLoadCondition block");

			// Second pass: copy each sub-file out, classify it again, and send it with
			// downLoadSingleFile. A failure breaks out with i below fileNum, so the finish packet
			// is skipped.
			for (i = 0; i < fileNum; i++) {
				fileOffSet = (((int) (rawFileData[3 + 128 + i * 32] * 256 * 256 * 256) & 0xFF000000)
						+ ((int) (rawFileData[2 + 128 + i * 32] * 256 * 256) & 0x00FF0000)
						+ ((int) (rawFileData[1 + 128 + i * 32] * 256) & 0x0000FF00) + ((int) rawFileData[0 + 128 + i * 32] & 0x000000FF));
				fileLen = (((int) (rawFileData[7 + 128 + i * 32] * 256 * 256 * 256) & 0xFF000000)
						+ ((int) (rawFileData[6 + 128 + i * 32] * 256 * 256) & 0x00FF0000)
						+ ((int) (rawFileData[5 + 128 + i * 32] * 256) & 0x0000FF00) + ((int) rawFileData[4 + 128 + i * 32] & 0x000000FF));

				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i
						+ ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

				// A sub-file whose offset plus length runs past the array end throws here.
				byte[] fileData = new byte[fileLen];

				for (j = fileOffSet; j < fileOffSet + fileLen; j++) {
					fileData[j - fileOffSet] = rawFileData[j];
				}

				for (j = 0; j < 16; j++) {
					fileTypeData[j] = fileData[j];
				}

				int fileType = -1;
				String fileTypeString;
				try {
					fileTypeString = new String(fileTypeData, new String("UTF-8"));
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i+ ",file is CTRL file");
						fileType = CTRL;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i+ ",file is USER file");
						fileType = USER;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i + ",file is PARA file");
						fileType = PARA;
						
						if (fileLen > 8192) {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i+ ",PARA file--fileLen="+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i + ",PARA file--fileLen=" + fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i+ ",file is FONT file");
						fileType = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i
								+ ",file is USCFG file");
						fileType = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i+ ",file is DBCFG file");
						fileType = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i+ ",file is PROMPT file");
						fileType = PROMPT;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "i=" + i+ ",file is BTFW file");
						fileType = BTFW;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ "i=" + i +",file is GM file");
						fileType = GM;
					} else {
						BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "i=" + i + ",no surport type--0");
						dataArray.clear();
						downloadRcvLen = 0;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									// 不支持此类升级文件
									dlCallback_temp
											.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
								}
							}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "i=" + i
							+ ",UnsupportedEncodingException--11");
				}
				// Only the first fileLen bytes (8192 at most, after the cap) of a PARA sub-file
				// are sent.
				if(fileType == PARA)
				{
					byte[] par_fileData = new byte[fileLen];
					for (j = 0; j < fileLen; j++) {
						par_fileData[j] = fileData[j];
					}
					ret = downLoadSingleFile(mManager, par_fileData,fileType, fileLen);
					if(ret!=0)
					{
						break;
					}
				}
				else
				{
					ret = downLoadSingleFile(mManager, fileData,fileType, fileLen);
					if(ret!=0)
					{
						break;
					}
				}
				// With sub-files of 2 and 3 frames, the second file's first frame reports progress
				// 3 of 5.
				int singleFileTotalFrame = (int) ((fileLen + SECTOR_SIZE - 1) / SECTOR_SIZE);
				currentDownloadFrame = currentDownloadFrame + singleFileTotalFrame;
			}
		} else {
			// A single file gets its own 0x70 handshake carrying the CRC of the whole raw data.
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "not uns file");

			CRC16 verify_crc16 = new CRC16();
			short data_CRC16 = verify_crc16.getCrc(rawFileData);

			byte data_CRC16_low = (byte) (data_CRC16 & 0xff);
			byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "0x70+crc-- data_CRC16 = "
					+ (data_CRC16 & 0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xff)
					+ ",data_CRC16_low=" + (data_CRC16_low & 0xff));

			dataArray.clear();
			byte tmpdata = (byte) 0x70;
			dataArray.add(tmpdata);
			// crc2
			dataArray.add(data_CRC16_hi);
			dataArray.add(data_CRC16_low);
			mManager.exchangeData(dataArray, 3000, this);

			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
			bRetCon = false;
			bRetCon = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mSendOkCondition close");

			if ((!bRetCon) || (error != 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "onSendOk not called, failed-");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp
									.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}

			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");

			fileNum = 1;
			currentDownloadFrame = 0;
			isUnsFileDownload = false;//升级单个文件不是升级uns文件包
			// A PARA file over 8192 bytes is cut to 8192. The 0x70 handshake above used the CRC of
			// the full file, while downLoadSingleFile computes the CRC of the cut data.
			if (type == PARA)
			{
				if (size > 8192) {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "PARA file--size=" + size+ ",set it to 8192");
					size = 8192;
				} else {
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "PARA file--fileLen=" + size);
				}
				AllFileTotalFrame = (int) ((size + SECTOR_SIZE - 1) / SECTOR_SIZE);
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "AllFileTotalFrame=" + AllFileTotalFrame);
				
				byte[] par_fileData = new byte[size];
				for (int j = 0; j < size; j++) {
					par_fileData[j] = rawFileData[j];
				}
				ret = downLoadSingleFile(mManager, par_fileData,type, size);
				if(ret==0)
				{
					// i counts the one successful file so the fileNum comparison below succeeds.
					i = i + 1;
				}
			}
			else
			{
				AllFileTotalFrame = (int) ((size + SECTOR_SIZE - 1) / SECTOR_SIZE);
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "AllFileTotalFrame=" + AllFileTotalFrame);
				ret = downLoadSingleFile(mManager, rawFileData,type, size);
				if(ret==0)
				{
					i = i + 1;
				}
			}
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "fileNum=" + fileNum
						+ ",i=" + i);
		// Success is reported once the finish packet's send is confirmed; unlike downLoad_Abroad,
		// no final reply is awaited.
		if (i == fileNum) {
			dataArray.clear();
			for (int k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(downloadFinishData[k]);
			}
			mManager.exchangeData(dataArray, 3000, this);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
			bRetCon = false;
			bRetCon = mSendOkCondition.block(3000);
			mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

			if ((bRetCon) && (error == 0)) {
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "mDownLoadCondition block");
				
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "Download successful");
				dataArray.clear();
				downloadRcvLen = 0;
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadComplete();
						}
					}
				}.start();
				mManager.closeResource();
				return;
			}
			
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()+ "onSendOk not called, failed");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return;
		} 
		else {
			// No callback is posted here, since the failing paths of downLoadSingleFile and the
			// loop's unsupported-type path have already posted their errors.
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "Download failed--" + i+ " files downloaded");
			dataArray.clear();
			downloadRcvLen = 0;
			return;
		}
	}


	private void downLoad_cfg(CommunicationManagerBase mManager, String path, L_DownloadCallback dlCB, String hardcfg) {
		//判断前16个字节是否为需要升级的文件类型
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "filePath=" + path);
		// Same loading and screening as the path-based downLoad_old, with a config filter applied
		// before sending.
		downloadVendor = DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;

		if (path.endsWith("NLP") || path.endsWith("nlp")) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() +"newLand download--0");
			downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}

		//读文件
		byte[] rawFileData = file2Bytes(path);
		int size = rawFileData.length;
		if (size == 1) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}
				}.start();
				break;
			case 2:
				new Thread() {
					public void run() {
						if (dlCallback_temp != null) {
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}
				}.start();
				break;
			default:
				break;
			}
			return;
		}

		if (size < 16) {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine() + "fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						// 不支持此类升级文件
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return;
		}

		byte[] newFileData;
		// The filter returns a one-byte array holding UNS_FILE_ERROR_NOT_FIND_MATCH_FILE on
		// failure. A real result is at least 160 bytes, so the two can't be confused.
		newFileData = unsFileFilter(rawFileData, hardcfg);
		if ((newFileData.length==1) && (newFileData[0] == UNS_FILE_ERROR_NOT_FIND_MATCH_FILE))
		{
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "NOT_FIND_MATCH_FILE");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						// 没有找到匹配的升级文件
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
					}
				}
			}.start();
			return;
		}
		downLoad_old(mManager, newFileData, dlCB);
		return;
	}

	/**************************************************************************************************
	 * @brief download single file, not uns file
	 * @param[in] CommunicationManagerBase mManager--通信管理对象
	 * @param[in] byte[] rawFileData--需要升级的二进制文件数据
	 * @param[in] int type--升级文件类型
	 * @param[in] int size--文件数据大小，单位:字节
	 * @return 0--成功，-1--失败
     **************************************************************************************************/
	private int downLoadSingleFile(CommunicationManagerBase mManager,
			byte[] rawFileData, int type, int size) {
		// Sends one file in three steps. First 'P' plus a type byte; the reply must start with 'P'
		// and carries the device CRC and a resume frame number. Then 0x06 with the CRC and size;
		// the reply must start with 0x06. Then the frames. Returns 0 when every frame is sent,
		// otherwise -1 after an error has been posted.
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "begin,type=" + type);

		boolean bRetCon = false;

		downloadRcvLen = 0;
		//清空下载缓存
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		dataArray.clear();
		// The first byte is always 'P'; the second comes from the type table below.
		byte tmpdata = (byte) 'P';
		dataArray.add(tmpdata);
		if (type == CTRL) {
			tmpdata = (byte) 'C';
			dataArray.add(tmpdata);
		} else if (type == USER) {
			tmpdata = (byte) 'U';
			dataArray.add(tmpdata);
		} else if (type == PARA) {
			tmpdata = (byte) 'P';
			dataArray.add(tmpdata);
		} else if (type == FONT) {
			tmpdata = (byte) 'D';
			dataArray.add(tmpdata);
		} else if (type == USCFG) {
			tmpdata = (byte) 'G';
			dataArray.add(tmpdata);
		} else if (type == DBCFG) {
			tmpdata = (byte) 'H';
			dataArray.add(tmpdata);
		} else if (type == PROMPT) {
			tmpdata = (byte) 'O';
			dataArray.add(tmpdata);
		} else if (type == BTFW) {
			tmpdata = (byte) 'Q';
			dataArray.add(tmpdata);
		} else if (type == GM) {
			tmpdata = (byte) 'I';
			dataArray.add(tmpdata);
		} else if (type == NEWLAND) {
			tmpdata = (byte) 'N';
			dataArray.add(tmpdata);
		} else if (type == NO_SUPPORT) {
			tmpdata = (byte) 'N';
			dataArray.add(tmpdata);
		} else {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "no surport type");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						// 不支持此类升级文件
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return -1;
		}

		mManager.exchangeData(dataArray, 3000, this);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
		bRetCon = false;
		bRetCon = mSendOkCondition.block(3000);
		mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

		if ((bRetCon) && (error == 0)) {

		} else {
			BluetoothLog.e(DEBUG_TAG,
					Util.getMethodLine() + "onSendOk not called, failed");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return -1;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
		bRetCon = mDataReadCondition.block(10000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");
		if (!bRetCon) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return -1;
		}
		byte tmprcv = downloadRcvData[0];
		if (tmprcv != 'P') {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "hand shake failed,tmprcv!=0x50");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return -1;
		}

		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Resume frame from reply bytes 3 and 4, big-endian; 0xFFFF is mapped to 0 so every frame
		// is sent.
		int frameno = (((downloadRcvData[3]*256)&0xff00)
							+((int) (downloadRcvData[4]&0xff)));
		if(frameno==0xffff)
		{
			frameno = 0;
		}
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " rcv_CRC16_hi = "
				+ rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low
				+ ",rcvFrameno=" + frameno);

		dataArray.clear();

		byte[] data = new byte[20];
		data[0] = (byte) 0x06;
		CRC16 verify_crc16 = new CRC16();
		// CRC over the data actually sent, so for a cut PARA file it covers only the first size
		// bytes.
		short data_CRC16 = verify_crc16.getCrc(rawFileData);

		byte data_CRC16_low = (byte) (data_CRC16 & 0xff);
		byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "data_CRC16 = " + (data_CRC16 & 0xffff)
				+ ",data_CRC16_hi=" + (data_CRC16_hi & 0xff)
				+ ",data_CRC16_low=" + (data_CRC16_low & 0xff));
		boolean sendAllFrame = false;
		// A CRC mismatch sends every frame; a match skips the frames below frameno.
		if ((data_CRC16_hi != rcv_CRC16_hi)
				|| (data_CRC16_low != rcv_CRC16_low)) {
			sendAllFrame = true;
		}
		else
		{
			sendAllFrame = false;
		}
		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;

		int i = 0;
		int totalframe = (int) ((size + SECTOR_SIZE - 1) / SECTOR_SIZE);

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " size = " + size
				+ ",totalframe=" + totalframe + ",rcvFrameno=" + frameno);

		// Size big-endian in bytes 3 to 6, sent together with the CRC in a 7-byte packet.
		data[3] = (byte) ((size >> 24) & 0xff);
		data[4] = (byte) ((size >> 16) & 0xff);
		data[5] = (byte) ((size >> 8) & 0xff);
		data[6] = (byte) ((size >> 0) & 0xff);

		for (i = 0; i < 7; i++) {
			dataArray.add(data[i]);
		}
		mManager.exchangeData(dataArray, 3000, this);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
		bRetCon = false;
		bRetCon = mSendOkCondition.block(3000);
		mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

		if ((bRetCon) && (error == 0)) {

		} else {
			BluetoothLog.w(DEBUG_TAG,
					Util.getMethodLine() + "onSendOk not called,failed");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return -1;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
		bRetCon = mDataReadCondition.block(10000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");
		if (!bRetCon) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return -1;
		}
		tmprcv = downloadRcvData[0];
		if (tmprcv != 0x06) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "hand shake failed,tmprcv!=0x06");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return -1;
		}

		// 开始发送数据前延时100毫秒
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad IOException");
			dataArray.clear();
			downloadRcvLen = 0;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp
								.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
			return -1;
		}
		byte[] bulk = new byte[BULK_SIZE];
		int sendLen = 0;// 已经发送的数据长度
		int sendLeft = size;// 剩下的数据长度
		i = 0;
		byte uploadSectorData[] = new byte[BULK_SIZE + 4];
		// The frame loop matches downLoad_Abroad's, except that the last-block flag is 0x01 and
		// there is no pause between blocks.
		for (i = 0; i < totalframe; i++) {
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "totalFrame=" + totalframe
					+ ",rcvFrameno=" + frameno + ",i=" + i);
			for (int j = 0; j < SECTOR_SIZE; j += BULK_SIZE) {
				//判断用户是否操作了取消下载
				if (bDownloadSuspend) {
					// The flag is cleared before the suspend exchange, so a second cancel during
					// that exchange stays set for a later download.
					bDownloadSuspend = false;
					final int suspendCode = (downloadSuspend_internal(mManager) == 0)
							? DOWNLOAD_ERROR_SUSPEND_OK : DOWNLOAD_ERROR_SUSPEND_FAILED;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp.onDownloadError(suspendCode);
							}
						}
					}.start();
					dataArray.clear();
					downloadRcvLen = 0;
					return -1;
				}
				int singleSendLen = 0;
				int h = 0;
				if (sendLeft > BULK_SIZE) {
					singleSendLen = BULK_SIZE;
				} else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " h=" + h
						+ ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}
				int realsize = h;
				sendLen += realsize;
				sendLeft = size - sendLen;
				//文件末帧不足4K时, 剩余的包没有数据, 不发送
				if ((sendAllFrame || (i >= frameno)) && (realsize > 0)) {
					uploadSectorData[0] = (byte) (i / 256);
					uploadSectorData[1] = (byte) (i % 256);
					// A full block that is neither the fourth one nor at the file end gets 0x00;
					// every other block gets 0x01.
					if (((j != (SECTOR_SIZE - BULK_SIZE))
							&& (realsize >= BULK_SIZE) && (sendLeft >= 1))) {
						uploadSectorData[2] = (byte) 0x00;
					} else {
						uploadSectorData[2] = (byte) 0x01;
					}
					uploadSectorData[3] = (byte) 0x00;

					System.arraycopy(bulk, 0, uploadSectorData, 4, realsize);
					dataArray.clear();
					for (int k = 0; k < (realsize + 4); k++) {
						dataArray.add(uploadSectorData[k]);
					}
					mManager.exchangeData(dataArray, sendTimeout, this);
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
							+ "mSendOkCondition block");
					bRetCon = false;
					bRetCon = mSendOkCondition.block(sendTimeout);
					mSendOkCondition.close();
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
							+ "mSendOkCondition close");
					if ((!bRetCon) || (error != 0)) {
						BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
								+ "onSendOk not called,failed");
						dataArray.clear();
						downloadRcvLen = 0;
						new Thread() {
							public void run() {
								if (dlCallback_temp != null) {
									dlCallback_temp
											.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}.start();
						return -1;
					}

					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()
							+ "mDownLoadCondition block");
				}
			}
			if (sendAllFrame || (i >= frameno))
			{
				// UNS sub-files report progress against the package total: frame i of a file that
				// starts after 5 earlier frames reports i + 6 of AllFileTotalFrame.
				if (isUnsFileDownload == true) {
					final int curFrame = i + 1 + currentDownloadFrame;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp.onDownloadProgress(curFrame, AllFileTotalFrame);
							}
						}
					}.start();
				} else {
					final int curFrame = i + 1;
					final int totalFrame = totalframe;
					new Thread() {
						public void run() {
							if (dlCallback_temp != null) {
								dlCallback_temp.onDownloadProgress(curFrame, totalFrame);
							}
						}
					}.start();
				}
			}
		}
		// The loop only ends normally with i equal to totalframe, since every early exit returns
		// -1.
		if (i == totalframe) {
			return 0;
		} else {
			return -1;
		}
	}


	/**
	 * Stop request FF FF FF FF 'S'. Success needs a reply starting 0x06 'S' within 10 s. Returns 0
	 * or -1 without posting anything; the callers choose the code to report.
	 */
	private int downloadSuspend_internal(CommunicationManagerBase mManager) {
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "download suspend");
		boolean bRetCon = false;
		int i = 0;
		int ret = 0;
		byte[] data = new byte[20];
		data[0] = (byte) 0xff;
		data[1] = (byte) 0xff;
		data[2] = (byte) 0xff;
		data[3] = (byte) 0xff;
		data[4] = (byte) 'S';

		dataArray.clear();
		for (i = 0; i < 5; i++) {
			dataArray.add(data[i]);
		}

		downloadRcvLen = 0;
		for (i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		mManager.exchangeData(dataArray, 3000, this);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
		bRetCon = false;
		bRetCon = mSendOkCondition.block(3000);
		mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");

		if ((bRetCon) && (error == 0)) {

		} else {
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "onSendOk not called, failed");
			dataArray.clear();
			downloadRcvLen = 0;
			return -1;
		}

		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
		bRetCon = mDataReadCondition.block(10000);
		mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");
		if (!bRetCon) {
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+ "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;
			return -1;
		}
		if ((downloadRcvData[0] == (byte) 0x06)
				&& (downloadRcvData[1] == (byte) 'S')) {
			return 0;
		}

		BluetoothLog.e(DEBUG_TAG, Util.getMethodLine()+"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
		return -1;
	}


	/**
	 * Reads the whole file. It returns a one-byte array as an error code: 1 when the file can't be
	 * opened, and 2 for any failure to size, read, fully read or close it.
	 */
	private byte[] file2Bytes(String path) {
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine()  + "filePath=" + path);
		FileInputStream is;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad FileNotFoundException--1");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}

		int size = 0;
		try {
			// available() sets the buffer size, and a read that returns fewer bytes is treated as
			// failure.
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "downLoad IOException--1");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}

		byte[] rawFileData = new byte[size];
		int readLen = 0;
		try {
			readLen = is.read(rawFileData);
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "is.read failed"
					+ "--IOException--");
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
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + " file size!=readLen,size="
					+ size + ",readLen=" + readLen);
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
			BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + " is.close() failed"
					+ "--IOException--");
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}

		return rawFileData;
	}

	/**
	 * Value carried in the one-byte failure array returned by unsFileFilter.
	 */
	private final static int UNS_FILE_ERROR_NOT_FIND_MATCH_FILE = 1;


	/**************************************************************************************************
	 * @brief get all the files from one uns file, and put them into one
	 *        array.
	 * @param[in] byte[] srcData It is the uns file data's buffer.
	 * @param[in] String config is filter strings which is used to get which file you want.
	 * @return byte[] newFileData the data buffer which contain some files from the uns file,
	 *         or {UNS_FILE_ERROR_NOT_FIND_MATCH_FILE} on failure
     **************************************************************************************************/
	private byte[] unsFileFilter(byte[] srcData, String config) {
		// Builds a smaller package. It copies the 128-byte header, keeps only the entries whose
		// hardware tag matches config, rewrites their offsets to point into a compacted data area,
		// updates the count, and recomputes the CRC at bytes 16 and 17.
		BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()  + "config="+config);
		int readLen = srcData.length;
		// Sub-file count, little-endian from bytes 18 and 19.
		int fileNum2 = (((int) srcData[18] & 0xFF) & 0xff) + ((((srcData[19] & 0xFF) & 0xff) << 8)&0xff00);
		BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()  + "readLen="+readLen+",fileNum2="+fileNum2);

		//新文件数据buffer
		byte[] tempData = new byte[readLen];
		int newFileLen = 0;

		byte[] subFiles = new byte[readLen];
		int subFilesLen = 0;


		int subFileNum = 0;//子文件的数量
		int cfglen = 0;//硬件配置占的字节数
		String strcfg = "";

		int UNS_LENGTH = 128;
		byte UNS_AREA_LENGTH = 0x20;

		{
			//先拷貝file header
			System.arraycopy(srcData, 0, tempData, newFileLen, UNS_LENGTH);
			newFileLen = newFileLen + UNS_LENGTH;

			//转换硬件配置类型
			if (config.contains("H1S1")) {
				strcfg = "H1S1";
				cfglen = strcfg.length();
			} 
			else if(config.contains("H2S2")){
				strcfg = "H2S2";
				cfglen = strcfg.length();
			} 
			else if (config.contains("H3S3")) {
				// A config under 7 characters has fewer than two characters after index 5 and is
				// rejected.
				if (config.length() < 7) {
					BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
							+ "the parameter config is illegal--config.length()<7");
					byte[] ret = new byte[1];
					ret[0] = UNS_FILE_ERROR_NOT_FIND_MATCH_FILE;
					return ret;
				}
				cfglen = 3;
				strcfg = config.substring(5);
				if(strcfg.length()<3)
				{
					strcfg = strcfg + " ";
				}
			}
			else
			{
				BluetoothLog.d(DEBUG_TAG, Util.getMethodLine()
						+ "the parameter config is illegal");
				byte[] ret = new byte[1];
				ret[0] = UNS_FILE_ERROR_NOT_FIND_MATCH_FILE;
				return ret;
			}

			BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "strcfg="+strcfg);
			byte[] HardConfig = new byte[cfglen];
			//找出要升级的文件的项
			for (int i = 0; i < fileNum2; i++) {
				// Entry i sits at 128 + 32 * i; entry 2 starts at byte 192.
				int subFileHead = UNS_LENGTH + i * UNS_AREA_LENGTH;
				BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "subFileHead="+subFileHead);
				int addr  = (((int)srcData[subFileHead+3]&0xff)&0xff) << 24;
				addr  = addr|(((int)srcData[subFileHead+2]&0xff&0xff) << 16);
				addr  = addr|(((int)srcData[subFileHead+1]&0xff&0xff) << 8);
				addr  = addr|(((int)srcData[subFileHead]&0xff&0xff) << 0);
				BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "addr="+addr);

				int singleFileLen = (((int)srcData[subFileHead+7]&0xff&0xff) << 24);
				singleFileLen  = singleFileLen|(((int)srcData[subFileHead+6]&0xff&0xff) << 16);
				singleFileLen  = singleFileLen|(((int)srcData[subFileHead+5]&0xff&0xff) << 8);
				singleFileLen  = singleFileLen|(((int)srcData[subFileHead+4]&0xff&0xff) << 0);
				BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "singleFileLen="+singleFileLen);

				//判断是否为要升级的文件
				if(((config.contains("H1S1"))||(config.contains("H2S2"))))
				{
					System.arraycopy(srcData, addr+5, HardConfig, 0,
							cfglen);
				}
				else
				{
					System.arraycopy(srcData, addr+48, HardConfig, 0,
							cfglen);
				}
				try {
					String strFileName = new String(HardConfig,new String("UTF-8"));
					BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "strFileName=" + strFileName+".");
					// Only an exact match of the decoded tag keeps the sub-file.
					if (strFileName.compareTo(strcfg) ==0) {
						// The whole 32-byte entry is copied, then its first 4 bytes are
						// overwritten with the sub-file's little-endian offset inside subFiles.
						// The remaining 28 bytes are skipped over.
						System.arraycopy(srcData, subFileHead, tempData, newFileLen,
							UNS_AREA_LENGTH);
						for (int j = 0; j < 4; j++) {
							tempData[newFileLen] = (byte)((subFilesLen >> (j * 8)) & 0xFF);//写入子文件在数据区中的偏移

							newFileLen++;
						}
						newFileLen = newFileLen + 28;//此位置前面writeByte 4字节了

						// Matching sub-file data is appended in entry order, so offsets grow by
						// each kept length: 0 for the first, 5000 for a second after a 5000-byte
						// first.
						System.arraycopy(srcData, addr, subFiles, subFilesLen, singleFileLen);
						subFilesLen += singleFileLen;
						subFileNum++;
					}
				}catch (UnsupportedEncodingException e) {
					BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "get hardconfig UnsupportedEncodingException");
					e.printStackTrace();
				}
			}

			// No matching entry yields the failure array rather than an empty package.
			if (subFileNum < 1) {
				BluetoothLog.d(DEBUG_TAG,Util.getMethodLine() + "not find bin files");
				byte[] ret = new byte[1];
				ret[0] = UNS_FILE_ERROR_NOT_FIND_MATCH_FILE;
				return ret;
			}
			// New count, little-endian, in the same bytes the readers decode.
			tempData[18] = (byte)(subFileNum & 0xff);//子文件数量
			tempData[19] = (byte)((subFileNum >> 8) & 0xff);
			BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "subFileNum="+subFileNum+",newFileData[18]="+tempData[18]+",newFileData[19]="+tempData[19]);
			// Data area starts right after the kept entries.
			System.arraycopy(subFiles, 0, tempData, newFileLen, subFilesLen);
			newFileLen = newFileLen + subFilesLen;
			BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "subFilesLen="+subFilesLen);

			int addr;
			for (int i = 0; i < subFileNum; i++) {

				int head = 128 + i * 32;
				addr  = (((int)tempData[head+3]&0xff&0xff) << 24);
				addr  = addr|(((int)tempData[head+2]&0xff&0xff) << 16);
				addr  = addr|(((int)tempData[head+1]&0xff&0xff) << 8);
				addr  = addr|(((int)tempData[head]&0xff&0xff) << 0);

				int subfileLen = (((int)tempData[head+7]&0xff&0xff) << 24);
				subfileLen  = subfileLen|(((int)tempData[head+6]&0xff&0xff) << 16);
				subfileLen  = subfileLen|(((int)tempData[head+5]&0xff&0xff) << 8);
				subfileLen  = subfileLen|(((int)tempData[head+4]&0xff&0xff) << 0);

				// Converts the data-area offset to a file offset by adding the header and entry
				// table: with 2 kept entries, 5000 becomes 5000 + 64 + 128 = 5192.
				addr  = addr  + (subFileNum*32)+UNS_LENGTH;//修正偏移量
				BluetoothLog.d(DEBUG_TAG, Util.getMethodLine() + "addr="+addr+",subfileLen="+subfileLen);
				tempData[head + 3] = (byte)((addr >> 24) & 0xFF);
				tempData[head + 2] = (byte)((addr >> 16) & 0xFF);
				tempData[head + 1] = (byte)((addr >> 8) & 0xFF);
				tempData[head] = (byte)(addr & 0xFF);
			}
		}

		//修改文件的crc
		byte[] crcSrcData = new byte[newFileLen-18];
		System.arraycopy(tempData, 18, crcSrcData, 0, newFileLen-18);
		CRC16 verify_crc16 = new CRC16();
		short crc = verify_crc16.getCrc(crcSrcData);
		tempData[16] = (byte)(crc & 0xFF);
		tempData[17] = (byte)((crc>>8) & 0xFF);

		// Trims the buffer to the bytes actually written.
		byte[] dstData = new byte[newFileLen];
		System.arraycopy(tempData, 0, dstData, 0, newFileLen);

		return dstData;
	}



	/**
	 * Quits the looper so the thread ends, then drops the handler reference; callbacks that arrive
	 * later find it null and are ignored. Doing nothing when no handler exists makes repeat calls
	 * harmless.
	 */
	private void exitNotifyEventThread() {
		if (mNotifyEventHandler != null) {
			mNotifyEventHandler.removeMessages(0);
			mNotifyEventHandler.getLooper().quit();
			mNotifyEventHandler = null;
			mNotifyEventThread = null;
		}
	}

	/**
	 * Hosts the handler. All ConditionVariable opens and reply-buffer writes run on this thread,
	 * one message at a time.
	 */
	private class notifyEventThread extends Thread {
		final ConditionVariable ready = new ConditionVariable();

		public void run() {
			// The handler created next binds to this thread's looper, which needs Looper.prepare
			// first.
			Looper.prepare();
			mNotifyEventHandler = new Handler() {
				public void handleMessage(Message msg) {
					BluetoothLog.w(DEBUG_TAG, "NotifyEventHandler--handle event=:"
							+ msg.what);
					switch (msg.what) {
					case SEND_OK:
						BluetoothLog.w(DEBUG_TAG, "NotifyEventHandler--send ok");
						//Open the condition to notify the waiting Thread to continue.
						mSendOkCondition.open();
						break;
					case DATA_READ:

						BluetoothLog.w(DEBUG_TAG, "NotifyEventHandler--received data, len=:"
								+ msg.arg1);

						byte[] data = (byte[]) msg.obj;
						// The copy is capped at the 512-byte buffer while downloadRcvLen keeps the
						// full length; a 600-byte reply stores 512 bytes and length 600.
						int copyLen = Math.min(data.length, downloadRcvData.length);
						for (int i = 0; i < copyLen; i++) {
							downloadRcvData[i] = data[i];
						}
						downloadRcvLen = msg.arg1;
						//Open the condition to notify the waiting Thread to continue.
						mDataReadCondition.open();
						break;
					case ERROR_HAPPEN:

						BluetoothLog.w(DEBUG_TAG,"NotifyEventHandler--error happen,errorCode=" + msg.arg1);
						// Opening the send condition lets a waiting sender wake at once; it sees a
						// true wait result but a nonzero error and fails.
						error = msg.arg1;//记录错误码
						//Open the condition to notify the waiting Thread to continue.
						mSendOkCondition.open();
						break;
					default:
					}
				}
			};
			// Opened only after mNotifyEventHandler is assigned, which is what the starter's
			// ready.block() waits for.
			ready.open();
			Looper.loop();
		}
	}

    @Override
    public void onSendOK() {
        BluetoothLog.w(DEBUG_TAG, "onSendOK");
        if (mNotifyEventHandler != null) {
            Message msg = mNotifyEventHandler.obtainMessage(SEND_OK, -1, -1, null);
            msg.sendToTarget();
        }
    }

    @Override
    public void onProgress(byte[] data) {
    	//not used
    }

    @Override
    public void onReceive(byte[] data) {
        BluetoothLog.w(DEBUG_TAG, "onReceive-data=" + Util.byte2string(data, true));
        int len = data.length;
        byte[] dataSav = new byte[len];
        for (int i = 0; i < dataSav.length; i++)
            dataSav[i] = data[i];

        if (mNotifyEventHandler != null) {
            Message msg = mNotifyEventHandler.obtainMessage(DATA_READ,
                                                            dataSav.length, -1, dataSav);
            msg.sendToTarget();
        }
    }

    @Override
    public void onTimeout() {
        BluetoothLog.w(DEBUG_TAG, "onTimeout");
    }

    @Override
    public void onError(int code, String msg) {
        BluetoothLog.w(DEBUG_TAG, "onError-code=" + code + ",msg=" + msg);
        if (mNotifyEventHandler != null) {
            Message msg2 = mNotifyEventHandler.obtainMessage(ERROR_HAPPEN, code, -1, null);
            msg2.sendToTarget();
        }
    }
}
