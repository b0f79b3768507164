package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.utils.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private Lock mSendingLock = null;// 数据收发锁，确保该对象所构成的临界区具有互斥性

	private boolean mOpenState = false;// 打开端口的状态变量
	private boolean mSendingState = false;// 发送的状态变量

	private long mAckTimeout = 1000;// Ack超时时间
	private long mDataTimeout = 5000;// 数据超时时间

	private CommunicationCallBack mCallback = null;// 发送数据时传入的回调对象
	private ConditionVariable mSendFrameBlockConditione = null;// 收发数据时的阻塞

	private CommData commdata = null;// 数据

	private Timer mWaitAckTimeoutTimer = null;// Ack等待Timer
	
	private Timer mWaitDataTimeoutTimer = null;// 数据收发Timer

	private long mTransferTimeStart = 0;// 收发过程的开始时间

	private int commMode = -1;// TCP or Bluetooth mode

	private boolean isExchanging = false;

	private boolean needWaitDataTimeout = true;

	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	private List<Byte> dataArray = new ArrayList<Byte>(); // 发送数据缓存
	private ConditionVariable mDownLoadCondition = null;// 收发数据时的阻塞
	private byte[] downloadRcvData = new byte[512];// 接收数据缓存
	private int downloadRcvLen = 0;// 收发数据时的数据长度
	private boolean downloadFlag = false;// 下载状态标志
	private boolean downloadSendFramFlag = false;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;// 下载状态

	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// This uses the same lock as exchangeData, so the state check cannot interleave with
			// exchange setup.
			mSendingLock.lock();
			BluetoothLog.w("BluetoothCommManager",
					"WaitAckTimeoutTask--DeviceState=" + getDeviceState());
			// The event (arg1 5) is posted only while the device state is 3, as set by
			// exchangeData, or 5. In any other state the expiring timer does nothing.
			if (getDeviceState() == 3 || getDeviceState() == 5) {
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
	
	private class WaitDataTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// reconnectObjectLock is taken before mSendingLock. Code that holds both must take
			// them in this order, or the two can deadlock.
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
	 * Sends four 0xFF bytes and 'S', then expects a reply starting 0x06, 'S'. Returns 0 on that
	 * reply and -1 otherwise.
	 */
	private int downloadSuspend_internal() {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "download suspend");
		int temp = 0;
		int ret = 0;
		byte[] rand = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 'S' };
		dataArray.clear();
		for (temp = 0; temp < 5; temp++) {
			dataArray.add(rand[temp]);
		}
		downloadRcvLen = 0;
		// The receive buffer is zeroed before sending so stale bytes cannot pass the 0x06 'S'
		// check.
		for (temp = 0; temp < downloadRcvData.length; temp++)
			downloadRcvData[temp] = 0;
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 10 * 1000);
		if (ret < 0) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		// block(10000) also returns after 10 s if the condition was never opened. close() then
		// re-arms it for the next wait.
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
				+ mDownloadState);
		switch (mDownloadState) {
		// Success leaves downloadFlag and the state unchanged. Every failure path resets the
		// download fields and sets DOWNLOAD_END.
		case DOWNLOAD_RECEIVE:
			if ((downloadRcvData[0] != (byte) 0x06)
					|| (downloadRcvData[1] != 'S')) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
				return -1;
			} else {
				return 0;
			}
		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		default:
			BluetoothLog
					.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		}
	}

	/**
	 * Returns the whole file, or a one-byte array: {1} if the file cannot be opened, {2} on any
	 * read or close error or a short read.
	 */
	private byte[] file2Bytes(String filePath) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
		FileInputStream is = null;
		byte[] rawFileData = null;
		int size = 0;
		int readLen = 0;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "downLoad FileNotFoundException--1");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
		try {
			// available() is taken as the file size. A read that returns fewer bytes is treated as
			// an error, not retried.
			size = is.available();
			rawFileData = new byte[size];
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "downLoad IOException--1");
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
			readLen = is.read(rawFileData);
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}

		if (readLen != size) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "file size!=readLen,size=" + size + ",readLen="
					+ readLen);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}

		try {
			is.close();
			return rawFileData;
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "is.close() failed--IOException--");
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}
	}

	/**
	 * Keeps only the sub-files whose name matches config and rebuilds the header for them. Returns
	 * {1} on malformed input or when nothing matches. The layout is a 128-byte header, then
	 * 32-byte records holding a little-endian address at 0-3 and length at 4-7.
	 */
	private byte[] unsFileFilter(byte[] srcData, String config) {
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "config=" + config);
		int temp = 0;
		int readLen = 0;
		int fileNum = 0;
		int addr = 0;
		String strcfg = "";
		String strFileName = "";

		readLen = srcData.length;
		if (readLen < 128) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "file header is illegal,readLen=" + readLen);
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
		// The record count is little-endian 16-bit, at most 65535, so 128 + fileNum*32 cannot
		// overflow.
		fileNum = ((((int) srcData[19] & 0xff) << 8) & 0xff00)
				| ((int) srcData[18] & 0xff);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "readLen=" + readLen
				+ ",fileNum2=" + fileNum);
		if (128 + fileNum * 32 > readLen) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "file header is illegal,fileNum=" + fileNum);
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}

		byte[] tempData = new byte[readLen];
		int newFileLen = 0;
		byte[] subFiles = new byte[readLen];
		int subFilesLen = 0;
		int subFileNum = 0;
		int cfglen = 0;

		System.arraycopy(srcData, 0, tempData, newFileLen, 128);
		newFileLen += 128;

		if (config.contains("H1S1")) {
			strcfg = "H1S1";
			cfglen = strcfg.length();
		} else if (config.contains("H2S2")) {
			strcfg = "H2S2";
			cfglen = strcfg.length();
		} else if (config.contains("H3S3")) {
			if (config.length() < 7) {
				BluetoothLog
						.d("BluetoothCommManager",
								Util.getMethodLine()
										+ "the parameter config is illegal--config.length()<7");
				byte[] ret = new byte[1];
				ret[0] = 1;
				return ret;
			}
			cfglen = 3;
			// The name is the text after the first five characters, padded with one space when it
			// is shorter than 3. A 7-character config gives 2 characters plus a space.
			strcfg = config.substring(5);
			if (strcfg.length() < 3)
				strcfg += " ";
		} else {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "the parameter config is illegal");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strcfg=" + strcfg);

		byte[] HardConfig = new byte[cfglen];

		for (temp = 0; temp < fileNum; temp++) {
			int subFileHead = 128 + temp * 32;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileHead="
					+ subFileHead);
			addr = ((((int) srcData[subFileHead + 3] & 0xff) << 8) & 0xff00)
					| ((int) srcData[subFileHead + 2] & 0xff);
			addr <<= 8;
			addr |= ((int) srcData[subFileHead + 1] & 0xff);
			addr <<= 8;
			addr |= ((int) srcData[subFileHead] & 0xff);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr);
			int singleFileLen = 0;
			singleFileLen = ((((int) srcData[subFileHead + 7] & 0xff) << 8) & 0xff00)
					| ((int) srcData[subFileHead + 6] & 0xff);
			singleFileLen <<= 8;
			singleFileLen |= ((int) srcData[subFileHead + 5] & 0xff);
			singleFileLen <<= 8;
			singleFileLen |= ((int) srcData[subFileHead + 4] & 0xff);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "singleFileLen="
					+ singleFileLen);

			// Only an exact "H1S1" or "H2S2" reads the name at offset 5. Any other config, even
			// one that contains those strings, uses offset 48.
			int cfgOffset = ((config.compareTo("H1S1") == 0)
					|| (config.compareTo("H2S2") == 0)) ? 5 : 48;
			// The limits are written as subtractions so addr plus a length cannot overflow int; a
			// record passes only if its data, and the name read at addr + cfgOffset, both lie
			// inside srcData.
			if (addr < 0 || singleFileLen < 0
					|| addr > readLen - singleFileLen
					|| addr > readLen - cfgOffset - cfglen) {
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub file record is illegal");
				byte[] ret = new byte[1];
				ret[0] = 1;
				return ret;
			}

			if ((config.compareTo("H1S1") == 0)
					|| (config.compareTo("H2S2") == 0))
				System.arraycopy(srcData, addr + 5, HardConfig, 0, cfglen);
			else
				System.arraycopy(srcData, addr + 48, HardConfig, 0, cfglen);

			try {
				strFileName = new String(HardConfig, new String("UTF-8"));
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strFileName="
						+ strFileName + ".");
				if (strFileName.compareTo(strcfg) == 0) {
					// subFiles is readLen bytes long, so this bounds the packed sub-file data.
					if (singleFileLen > readLen - subFilesLen) {
						BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub files length is illegal");
						byte[] ret = new byte[1];
						ret[0] = 1;
						return ret;
					}
					System.arraycopy(srcData, subFileHead, tempData,
							newFileLen, 32);
					for (int i = 0; i < 4; i++) {
						tempData[newFileLen] = (byte) ((subFilesLen >> i * 8) & 0x000000ff);
						newFileLen++;
					}
					newFileLen += 28;

					System.arraycopy(srcData, addr, subFiles, subFilesLen,
							singleFileLen);
					subFilesLen += singleFileLen;

					subFileNum++;
				}
			} catch (UnsupportedEncodingException e) {
				BluetoothLog
						.d("BluetoothCommManager",
								Util.getMethodLine()
										+ "get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}

		if (subFileNum < 1) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "not find bin files");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}

		// The count of kept records replaces the original count, little-endian.
		tempData[18] = (byte) (subFileNum & 0xff);
		tempData[19] = (byte) ((subFileNum >> 8) & 0xff);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileNum=" + subFileNum
				+ ",newFileData[18]=" + tempData[18] + ",newFileData[19]="
				+ tempData[19]);

		// The header plus the packed data must fit in tempData, which is readLen bytes.
		if (subFilesLen > readLen - newFileLen) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub files length is illegal");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}

		// tempData+subFiles
		System.arraycopy(subFiles, 0, tempData, newFileLen, subFilesLen);
		newFileLen += subFilesLen;

		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFilesLen=" + subFilesLen);

		// 修改每条记录的地址
		for (temp = 0; temp < subFileNum; temp++) {
			int head = 128 + temp * 32;

			addr = ((((int) tempData[head + 3] & 0xff) << 8) & 0xff00)
					| ((int) tempData[head + 2] & 0xff);
			addr <<= 8;
			addr |= ((int) tempData[head + 1] & 0xff);
			addr <<= 8;
			addr |= ((int) tempData[head] & 0xff);

			int subfileLen = ((((int) tempData[head + 7] & 0xff) << 8) & 0xff00)
					| ((int) tempData[head + 6] & 0xff);
			subfileLen <<= 8;
			subfileLen |= ((int) tempData[head + 5] & 0xff);
			subfileLen <<= 8;
			subfileLen |= ((int) tempData[head + 4] & 0xff);

			// After filtering, the header is 128 bytes plus 32 per kept record, because dropped
			// records are not copied.
			addr += subFileNum * 32 + 128;

			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr
					+ ",subfileLen=" + subfileLen);
			tempData[head + 3] = (byte) ((addr >> 24) & 0xff);
			tempData[head + 2] = (byte) ((addr >> 16) & 0xff);
			tempData[head + 1] = (byte) ((addr >> 8) & 0xff);
			tempData[head] = (byte) (addr & 0xff);
		}

		// The CRC16 covers byte 18 to the end. It must be computed after the count at 18-19 and
		// every address have been rewritten. It is stored little-endian at 16-17.
		byte[] crcSrcData = new byte[newFileLen - 18];
		System.arraycopy(tempData, 18, crcSrcData, 0, newFileLen - 18);
		CRC16 verify_crc16 = new CRC16();
		short crc = verify_crc16.getCrc(crcSrcData);
		tempData[16] = (byte) (crc & 0xff);
		tempData[17] = (byte) ((crc >> 8) & 0xff);

		byte[] dstData = new byte[newFileLen];
		System.arraycopy(tempData, 0, dstData, 0, newFileLen);

		return dstData;
	}

	@Override
	public int exchangeData(List<Byte> data, long timeout,
			CommunicationCallBack cb) {
		// State checks and setup run under mSendingLock, and each early return unlocks first. It
		// returns -2 if the port is not open, -3 while downloading, and -1 if an exchange is
		// already in progress.
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);

		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}
		if (downloadFlag) { // 判断是否处于下载状态
			BluetoothLog.e("BluetoothCommManager",
					"exchangeData： is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}
		if (mSendingState) {
			BluetoothLog
					.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;
		}
		isExchanging = true;
		mTransferTimeStart = System.currentTimeMillis();
		mCallback = cb;

		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;

		setDeviceState(3);

		byte[] dataArr = new byte[data.size()];
		for (int i = 0; i < data.size(); ++i) {
			dataArr[i] = data.get(i);
		}
		// The ack timeout is 2 s plus 1 s per full 3072 bytes; 10000 bytes gives 3*1000 + 2000 =
		// 5000 ms. The data timeout below is never shorter than this.
		mAckTimeout = (data.size() / (3 * 1024)) * 1000 + 2000;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
		// Any timer left from a previous exchange is cancelled so that only one ack timeout can
		// fire.
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
		if (timeout > mAckTimeout) {
			mDataTimeout = timeout;
		} else {
			mDataTimeout = mAckTimeout;
		}
		
		// The data timer is armed only in comm mode 0 and only while needWaitDataTimeout is set.
		if (commMode == 0 && needWaitDataTimeout) {
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
		}
		commdata = new CommData((byte) 68, data);
		exchangeData(commdata);
		// The condition is closed while the lock is still held. The lock is then released before
		// blocking, so the timeout tasks, which take mSendingLock, can run.
		mSendFrameBlockConditione.close();
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		// This wait has no timeout and returns only when the condition is opened elsewhere, so the
		// timers above are what end a stalled exchange. The 0 returned means only that the wait
		// ended.
		mSendFrameBlockConditione.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}

}
