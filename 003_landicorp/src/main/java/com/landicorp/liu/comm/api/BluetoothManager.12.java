package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.utils.Util;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	/**
	 * Progress of the single download in flight; set to DOWNLOAD_END whenever a download is
	 * abandoned.
	 */
	private enum DownLoadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR;
	}

	private static final String TAG = "BluetoothCommManager";

	private boolean bAbroadVersion = false;
	private boolean mOpenState = false;
	private boolean needWaitDataTimeout = true;
	private List<Byte> dataArray = new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition = null;
	/**
	 * Bytes received during a download exchange; zeroed before each one.
	 */
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private DownloadCallback dlCallback_temp = null;
	private boolean bDownloadSuspend = false;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;


	@Override
	public void downLoad(String path, DownloadCallback dlCB) {
		BluetoothLog.w(TAG, Util.getMethodLine() + "downLoad(path, dlCB) begin");
		// Set before the checks because dlCallback is assigned only after them; the early error
		// threads need this call's callback.
		dlCallback_temp = dlCB;
		bDownloadSuspend = false;
		if (mOpenState == false) {
			BluetoothLog.e(TAG, Util.getMethodLine() + "Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// Errors are reported on a new thread, so the callback fires after downLoad has
			// returned. -6 means the device is not open.
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}

		// Only one download at a time. This branch leaves the running download's flags and state
		// untouched and reports -7.
		if (downloadFlag == true) {
			BluetoothLog.e(TAG, Util.getMethodLine()
					+ "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}
		// A fresh condition for every download, so a signal from an earlier run cannot release
		// this wait.
		mDownLoadCondition = new ConditionVariable();
		dlCallback = dlCB;
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		int ret = 0;
		BluetoothLog.w(TAG, Util.getMethodLine() + "filePath=" + path);

		// Without the abroad flag the probe is skipped entirely.
		if (bAbroadVersion == false) {
			BluetoothLog.w(TAG, Util.getMethodLine()
					+ "bAbroadVersion=false,old protocal");
			downLoad_old(path, dlCB);
			return;
		}

		// Probe frame: the device answers 0x80 0x01 if it speaks the abroad protocol
		byte tmpdata = (byte) 0x80;
		dataArray.clear();
		dataArray.add(Byte.valueOf(tmpdata));

		// Receive state is cleared again just before the probe so leftover bytes are not read as
		// its reply.
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		downloadRcvLen = 0;
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		ret = downloadSendData(dataArray, 2000);
		// A negative return means the probe was not sent; the download ends with -3.
		if (ret < 0) {
			BluetoothLog.w(TAG, Util.getMethodLine()
					+ "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w(TAG, Util.getMethodLine() + "mDownLoadCondition block");
		// Waits at most 10 s for the probe reply. If nothing changes mDownloadState meanwhile, it
		// stays DOWNLOAD_START and ends in the default branch with error -3.
		mDownLoadCondition.block(10000);
		// Re-arms the condition so a later block() waits again instead of returning at once.
		mDownLoadCondition.close();
		BluetoothLog.w(TAG, Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w(TAG, Util.getMethodLine() + "mDownloadState="
				+ mDownloadState);

		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE) {
			switch (mDownloadState) {
				// A silent device is treated as an old-protocol device; downloadFlag stays true
				// for that path.
				case DOWNLOAD_TIMEOUT:
					// No answer to the probe: fall back to the old protocol
					BluetoothLog.e(TAG, Util.getMethodLine() + "old protocal");
					downLoad_old(path, dlCB);
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e(TAG, Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (dlCallback != null) {
								dlCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				default:
					BluetoothLog.e(TAG, Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (dlCallback != null) {
								dlCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
			}
		} else {
			// The reply check reads two bytes, so a shorter reply counts as a failure (-3).
			if (downloadRcvLen < 2) {
				BluetoothLog.e(TAG, Util.getMethodLine()
						+ "downloadRcvLen==0");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback.onDownloadError(-3);
						}
					}
				}.start();
				return;
			}

			int i = 0;
			byte tmprcv1 = downloadRcvData[i++];
			byte tmprcv2 = downloadRcvData[i++];

			if ((tmprcv1 == (byte) 0x80) || (tmprcv2 == (byte) 0x01)) {

			} else {
				BluetoothLog.e(TAG, Util.getMethodLine()
						+ "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback.onDownloadError(-3);
						}
					}
				}.start();
				return;
			}
		}
		downLoad_Abroad(path, dlCB);
	}

	@Override
	public void downLoad(String path, DownloadCallback dlCB, String hardcfg) {
		BluetoothLog.w(TAG, Util.getMethodLine()
				+ "downLoad(path, dlCB, hardcfg) begin");
		BluetoothLog.w(TAG, Util.getMethodLine() + "filePath=" + path
				+ ",hardcfg=" + hardcfg);
		dlCallback_temp = dlCB;
		bDownloadSuspend = false;
		if (mOpenState == false) {
			BluetoothLog.e(TAG, Util.getMethodLine() + "Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}
		if (downloadFlag == true) {
			BluetoothLog.e(TAG, Util.getMethodLine()
					+ "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}
		mDownLoadCondition = new ConditionVariable();
		dlCallback = dlCB;
		downloadFlag = true;
		// With hardcfg, only the old protocol is handled.
		if (bAbroadVersion == false) {
			BluetoothLog.w(TAG, Util.getMethodLine()
					+ "bAbroadVersion=false,old protocal");
			downLoad_cfg(path, dlCB, hardcfg);
			return;
		} else {
			BluetoothLog.w(TAG, Util.getMethodLine() + "no support");
			return;
		}
	}

}
