package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.utils.Util;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private boolean needWaitDataTimeout = true;

	private List<Byte> dataArray = new ArrayList<Byte>();
	/**
	 * This must be assigned before downLoadSingleFile runs. It is null here, and the method calls
	 * block() on it directly.
	 */
	private ConditionVariable mDownLoadCondition = null; // /<用到了ConditionVariable类的锁机制

	/**
	 * Handshake replies are read from indices 0-4 of this buffer.
	 */
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false; // /<确定是否是升级状态的标志
	private boolean downloadSendFramFlag = false; // /<下载时发送一帧数据的标志
	private DownloadCallback dlCallback = null; // /<用于通知应用程序下载进度的回调接口
	private int AllFileTotalFrame = 0; // /<总的帧数
	private int currentDownloadFrame = 0; // /<当前需要下载的帧的个数
	private boolean isUnsFileDownload = false; // /<升级unionpay的函数标志
	private int tempValue1 = 0; // /<临时变量。
	private int tempValue2 = 0;

	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}; // /<下载时的各种状态

	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START; // /<下载时用于记录当前状态的变量

	/**
	 * Sends the download command and the file header (CRC and size), then streams
	 * the file in 4096-byte frames of 1024-byte blocks, reporting progress through
	 * dlCallback. Returns 0 when every frame was sent, -1 otherwise.
	 */
	private int downLoadSingleFile(byte[] rawFileData, int type, int size) {

		byte tmpdata = 0;
		byte[] data = null;
		byte tmprcv = 0;
		byte rcv_CRC16_low = 0;
		byte rcv_CRC16_hi = 0;
		byte data_CRC16_low = 0;
		byte data_CRC16_hi = 0;
		int ret = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + type);

		mDownloadState = DownLoadState.DOWNLOAD_START;
		// This stays false while the command is built. It is true for the 5 s command and header
		// sends, false for each 1 s block send, and reset to true on every error exit.
		needWaitDataTimeout = false;

		downloadSendFramFlag = false;
		downloadRcvLen = 0;

		// The buffer is zeroed so bytes left from an earlier reply cannot pass as a handshake.
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		dataArray.clear();
		// packaget download cmd,then sent it
		tmpdata = 0x50;
		dataArray.add(tmpdata);
		if (type == 0) {
			tmpdata = 0x43;
			dataArray.add(tmpdata);
		} else if (type == 1) {
			tmpdata = 0x55;
			dataArray.add(tmpdata);
		} else if (type == 2) {
			tmpdata = 0x50;
			dataArray.add(tmpdata);
		} else if (type == 4) {
			tmpdata = 0x44;
			dataArray.add(tmpdata);
		} else if (type == 5) {
			tmpdata = 0x47;
			dataArray.add(tmpdata);
		} else if (type == 6) {
			tmpdata = 0x48;
			dataArray.add(tmpdata);
		} else if (type == 7) {
			tmpdata = 0x4F;
			dataArray.add(tmpdata);
		} else if (type == 8) {
			tmpdata = 0x51;
			dataArray.add(tmpdata);
		} else if (type == 9) {
			tmpdata = 0x49;
			dataArray.add(tmpdata);
		} else if (type == 50) {
			tmpdata = 0x4E;
			dataArray.add(tmpdata);
		} else if (type == 0x33) {
			tmpdata = 0x4E;
			dataArray.add(tmpdata);
		} else {
			// For an unsupported type, state is reset and error -1 is reported before anything is
			// sent.
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			// Callbacks run on a new thread, so this method returns -1 without waiting on
			// application code.
			new Thread() {
				public void run() {
					if (dlCallback != null) {

						dlCallback.onDownloadError(-1);// /<no surport type
					}
				};
			}.start();
			return -1;
		}

		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 5 * 1000);
		if (ret < 0) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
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
				};
			}.start();
			return -1;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		// This waits up to 10 s, then closes the condition so the next block waits again. If
		// nothing changes mDownloadState, it stays DOWNLOAD_START and falls into the default error
		// branch.
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;

		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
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
				};
			}.start();
			return -1;

		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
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
				};
			}.start();
			return -1;
		default:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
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
				};
			}.start();
			return -1;
		}

		// recv terminal response to download cmd,analyze it
		tmprcv = downloadRcvData[0];
		if (tmprcv != 0x50) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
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
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;// handshake failed
		}
		rcv_CRC16_hi = downloadRcvData[1];
		rcv_CRC16_low = downloadRcvData[2];
		// Bytes 3 and 4 of the reply form a big-endian unsigned frame number. For example, 0x01
		// 0x02 gives 258. The 0xFF00 mask keeps a negative high byte correct: 0xFF gives 0xFF00,
		// not -256.
		int frameno = (0xFF00 & ((downloadRcvData[3]) * 256))
				+ (0xff & downloadRcvData[4]);

		// A reported frame number of 65535 is treated as 0, so resuming starts at the first frame.
		if (frameno == 65535) {
			frameno = 0;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = "
				+ rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low
				+ ",rcvFrameno=" + frameno);

		// then calculate upgrade file crc ,then sent it,then send file
		// size,then send startflag,then ready recv sent file finish resp
		dataArray.clear();
		// The header is 0x06, then the CRC high and low bytes, then four size bytes. Only the
		// first 7 bytes are sent.
		data = new byte[20];
		data[0] = 0x06;

		// crc

		CRC16 verify_crc16 = new CRC16();
		short data_CRC16 = verify_crc16.getCrc(rawFileData);
		data_CRC16_low = (byte) (data_CRC16 & 0xFF);
		data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xFF);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = "
				+ (data_CRC16 & 0xFFFF) + ",data_CRC16_hi="
				+ (data_CRC16_hi & 0xFF) + ",data_CRC16_low="
				+ (data_CRC16_low & 0xFF));

		boolean sendAllFrame = false;
		// Matching CRCs let the transfer resume from frameno. Any mismatch forces every frame to
		// be resent.
		if (data_CRC16_hi == rcv_CRC16_hi
				&& data_CRC16_low == rcv_CRC16_low) {
			sendAllFrame = false;
		} else {
			sendAllFrame = true;
		}

		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;

		// This rounds up to whole 4096-byte frames. For example, size 10000 gives (10000 + 4095) /
		// 4096 = 3.
		int totalframe = (size + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + size
				+ ",totalframe=" + totalframe + ",rcvFrameno=" + frameno);

		// /////total data length
		data[3] = (byte) ((size >> 24) & 0xFF);
		data[4] = (byte) ((size >> 16) & 0xFF);
		data[5] = (byte) ((size >> 8) & 0xFF);
		data[6] = (byte) ((size) & 0xFF);

		for (int i = 0; i < 7; i++) {
			dataArray.add(data[i]);
		}

		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 5 * 1000);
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
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",	Util.getMethodLine() + "mDownloadState=" + mDownloadState);

		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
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
				};
			}.start();
			return -1;

		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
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
				};
			}.start();
			return -1;
		default:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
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
				};
			}.start();
			return -1;
		}

		// analyze the response from the terminal

		tmprcv = downloadRcvData[0];
		// The reply to the header must start with 0x06 before any file data is streamed.
		if (tmprcv != 0x06) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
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
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		}

		try {
			// The 100 ms pause comes before streaming. An interrupt here aborts with error -100.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {

						dlCallback.onDownloadError(-100);
					}
				};
			}.start();
			return -1;
		}

		// handshake succeed,then send upgrdae file
		byte[] bulk = new byte[1024];
		// This holds a 4-byte block header plus up to 1024 data bytes.
		byte[] sendData = new byte[1028];

		int i = 0, j;
		int h = 0;

		// send frame
		int realsize = 0;
		int sendLen = 0;
		int sendLeft = size, singleSendLen = 0;
		for (i = 0; i < totalframe; i++) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame="
					+ totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
			// j is the byte offset within the 4096-byte frame, so each frame is sent as four
			// 1024-byte blocks.
			for (j = 0; j < 4096; j += 1024) {
				downloadSendFramFlag = true;
				h = 0;
				if (sendLeft > 1024) {
					singleSendLen = 1024;
				} else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=" + h
						+ ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}

				// After the copy loop, h equals singleSendLen.
				realsize = h;
				sendLen += realsize;
				sendLeft = size - sendLen;

				// Frames below frameno are skipped only when the CRCs matched. sendLen still
				// advances for skipped blocks, so every sent block keeps its true file offset.
				if (sendAllFrame || i >= frameno) {
					// realsize is 0 when the file ended in an earlier block of this frame. Those
					// empty blocks are never sent.
					if (realsize > 0) {
						// The frame index goes out big-endian in two bytes. For example, i = 300
						// gives 0x01 0x2C.
						sendData[0] = (byte) (i / 256);
						sendData[1] = (byte) (i % 256);
						// The block flag is 1 on the last block of a frame. That is the fourth
						// block (offset 3072), a short block, or the block that reaches the end of
						// the file.
						if (j == 3072 || realsize < 1024 || sendLeft < 1) {
							sendData[2] = (byte) 0x01;
						} else {
							sendData[2] = (byte) 0x00;
						}
						// Byte 3 of the block header is always 0.
						sendData[3] = 0x00;

						System.arraycopy(bulk, 0, sendData, 4, realsize);
						dataArray.clear();
						for (int k = 0; k < realsize + 4; k++) {
							dataArray.add(sendData[k]);
						}

						needWaitDataTimeout = false;
						ret = downloadSendData(dataArray, 1 * 1000);
						if (ret < 0) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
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

										dlCallback.onDownloadError(-100);// /<error
										// occured
										// while
										// send
										// upgrade
										// data
									}
								};
							}.start();
							return -1;
						}

						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "mDownLoadCondition block");
						mDownLoadCondition.block(10000);
						mDownLoadCondition.close();
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "mDownLoadCondition close");
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "mDownloadState=" + mDownloadState);
						// In the block loop, a timeout or error returns -1 without calling
						// onDownloadError. The caller only sees the return value.
						switch (mDownloadState) {
						case DOWNLOAD_SEND_OK:
							break;

						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
									+ "DOWNLOAD_TIMEOUT");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;

							return -1;

						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
									+ "DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;

							return -1;
						default:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
									+ "default--DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;

							return -1;
						}

					}
				}
			}
			// report progress once per frame
			if (sendAllFrame || i >= frameno) {
				// Here progress is i + 1 + currentDownloadFrame out of AllFileTotalFrame. For
				// example, with currentDownloadFrame 10 and i = 2, it reports 13.
				if (isUnsFileDownload) {
					// The thread reads these fields when it runs, not when it is created.
					tempValue1 = i;
					tempValue2 = currentDownloadFrame;

					new Thread() {
						public void run() {
							if (dlCallback != null) {
								dlCallback.onDownloadProgress(
										tempValue1 + 1 + tempValue2,
										AllFileTotalFrame);// /升级unionpay进度汇报
							}
						};
					}.start();
				} else {
					// Otherwise progress counts only this file's frames, i + 1 out of totalframe.
					tempValue1 = i;
					tempValue2 = totalframe;

					new Thread() {
						public void run() {
							if (dlCallback != null) {

								dlCallback.onDownloadProgress(
										tempValue1 + 1, tempValue2);
							}
						};
					}.start();
				}

			}
		}

		// all frame sent
		if (i == totalframe) { // send all frame ok
			return 0;
		}
		return -1;
	}
	
	}
