package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.utils.Util;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private boolean mOpenState = false;
	private boolean needWaitDataTimeout = true;
	private int downloadVendor = 0;
	private List<Byte> dataArray = new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition = null;
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private DownloadCallback dlCallback_temp = null;
	private int AllFileTotalFrame = 0;
	private int currentDownloadFrame = 0;
	private boolean isUnsFileDownload = false;
	private byte[] downloadFinishData = {0x60, 0x55, 0x55, 0x55, 0x55};
	private enum DownLoadState { DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR };
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	/**
	 * Resets all transfer state and reports errorCode on a new thread. The callback can therefore
	 * run after the caller has returned.
	 */
	private void failDownload(final int errorCode) {
		dataArray.clear();
		downloadFlag = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		needWaitDataTimeout = true;
		mDownloadState = DownLoadState.DOWNLOAD_END;

		new Thread() {
		public void run() {
			if(dlCallback!=null){
				dlCallback.onDownloadError(errorCode);
			}
		}
		}.start();
	}

	/**
	 * Sends a file to the device over the open link. With vendor 0, a LANDI-UNS package is checked
	 * against its own CRC and each embedded file is sent in turn. Anything else goes as one file.
	 * The order is: 0x70 frame with CRC, wait, file data, finish frame, wait.
	 */
	private void downLoad_old(byte[] rawFileData, DownloadCallback dlCB) {
		byte ctrl_command = 0x70;
		short data_CRC16 = 0;
		byte data_CRC16_hi = 0x00;
		byte data_CRC16_low = 0x00;
		int i = 0;
		int fileNum = 0;
		int ret = 0;
		int j = 0, k = 0;
		
		// dlCallback is only replaced once the device is open. The not-open error therefore goes
		// through this copy to the new caller's callback, not to a previous download's.
		dlCallback_temp = dlCB;

		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + " Device is not open");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread() {
			public void run() {
				if(dlCallback_temp!=null){
					dlCallback_temp.onDownloadError(-6);
				}
			}
			}.start();
			
			return;
		}

		dlCallback = dlCB;

		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		// Set before any frame is sent. Every exit path below puts it back to true along with the
		// other flags.
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;

		for (i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		int size = rawFileData.length;;
		byte[] fileTypeData = new byte[16];
		String fileTypeString = null;
		int type = -1;

		// Only vendor 0 reads a type tag from the first 16 bytes. Vendor 1 sends with type 0x32,
		// and any other vendor leaves type at -1. Both take the single-file path.
		if (this.downloadVendor == 0) {

			// A file shorter than the 16-byte tag fails with -13 before anything is sent.
			if (size < fileTypeData.length) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "file too short, size=" + size);
				failDownload(-13);
				return;
			}

			for (i = 0; i < fileTypeData.length; i++) {
				fileTypeData[i] = rawFileData[i];
			}

			try {
				fileTypeString = new String(fileTypeData, new String("UTF-8"));

				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "fileTypeString=" + fileTypeString);

				// The first match wins, so the order matters. A tag containing both "USER" and
				// "PAR" is taken as USER, and the broad "GM" test comes last.
				if (fileTypeString.contains("CTRL")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is CTRL file");
					type = 0;
				} else if (fileTypeString.contains("USER")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is USER file");
					type = 1;
				} else if (fileTypeString.contains("PAR")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is PARA file");
					type = 2;
				} else if (fileTypeString.contains("LANDI-UNS")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is UNS file");
					type = 3;
				} else if (fileTypeString.contains("FONT")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is FONT file");
					type = 4;
				} else if (fileTypeString.contains("USCFG")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is USCFG file");
					type = 5;
				} else if (fileTypeString.contains("DBCFG")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is DBCFG file");
					type = 6;
				} else if (fileTypeString.contains("PMPT")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is PROMPT file");
					type = 7;
				} else if (fileTypeString.contains("BTFW")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is BTFW file");
					type = 8;
				} else if (fileTypeString.contains("GM")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is GM file");					
					type = 9;							
				}		
				else {
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()
							+ "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
					// Unrecognised tags are not rejected at this level. They are sent as a single
					// file with type 0x33.
					type = 0x33;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "download:UnsupportedEncodingException");
			}
		} else if (this.downloadVendor == 1) {
			type = 0x32;
		}
		// i is reused as the count of files sent. The final check compares it with fileNum.
		i = 0;
		byte uns_CRC16_low = 0x00;
		byte uns_CRC16_hi = 0x00;
		if (type == 0x03) {
			isUnsFileDownload = true;
			// Header layout: bytes 16-17 hold the CRC16 low then high, and bytes 18-19 the file
			// count, little-endian. The file table starts at byte 128, with 32 bytes per entry.
			if (size < 20) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "uns header too short, size=" + size);
				failDownload(-13);
				return;
			}
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];
			// The masks strip Java's sign extension of bytes. Example: byte 18 = 0x02 and byte 19
			// = 0x01 give 0x0102 = 258 files.
			fileNum = (((int) rawFileData[19] * 256) & 0xFF00)
					+ (((int) rawFileData[18]) & 0xFF);
			// Example: 3 entries need 128 + 96 = 224 bytes. Even an empty table needs 128 bytes.
			if (128 + fileNum * 32 > size) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "uns file table out of range, fileNum=" + fileNum
						+ ",size=" + size);
				failDownload(-13);
				return;
			}
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "rawFileData[16]=" + rawFileData[16]
					+ ",rawFileData[17]=" + rawFileData[17] + ",rawFileData[18]=" + rawFileData[18]
					+ ",rawFileData[19]=" + rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "((int)rawFileData[18])&0xff="
					+ (((int) rawFileData[18]) & 0xFF));
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);
			// The CRC covers everything after the CRC field, from byte 18 to the end, including
			// the file count and the table.
			byte[] unsCrcData = new byte[size - 18];
			for (j = 18; j < size; j++) {
				unsCrcData[j - 18] = rawFileData[j];
			}

			CRC16 verify_crc16 = new CRC16();
			short cac_uns_CRC16  = verify_crc16.getCrc(unsCrcData);
			
			byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0x00FF);
			byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0x00FF);
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()
					+ "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi&0xFF) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low&0xFF)
					+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xFFFF));

			if (cac_uns_CRC16_low != uns_CRC16_low
					|| cac_uns_CRC16_hi != uns_CRC16_hi) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "uns CRC wrong");

				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-13);
					}
				}
				}.start();
				return;
			}
			int fileLen = 0;
			int fileOffSet = 0;
			// The first pass only validates entries and totals frames. A bad entry therefore fails
			// before anything is sent to the device.
			AllFileTotalFrame = 0;
			currentDownloadFrame = 0; 
			for (k = 0; k < fileNum; k++) {
				// Entry bytes 0-3 are the little-endian offset and bytes 4-7 the length. A top
				// byte of 0x80 or more makes the int negative, and the check below rejects that.
				fileOffSet = (((int) rawFileData[128 + k * 32 + 3] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + k * 32 + 2] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + k * 32 + 1] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + k * 32]) & 0X000000FF);

				fileLen = (((int) rawFileData[128 + k * 32 + 7] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + k * 32 + 6] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + k * 32 + 5] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + k * 32 + 4]) & 0X000000FF);

				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k + ",fileOffSet=" + fileOffSet
						+ ",fileLen=" + fileLen);

				// fileLen must hold at least the 16-byte tag. The end is checked as size -
				// fileOffSet so that fileOffSet + fileLen cannot overflow int.
				if (fileOffSet < 0 || fileLen < fileTypeData.length || fileLen > size - fileOffSet) {
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
							+ ",file entry out of range, size=" + size);
					failDownload(-13);
					return;
				}

				for (j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}

				// Entries have no LANDI-UNS branch. A nested package is rejected with -2, the same
				// as an unknown tag.
				type = -1;
				try {
					fileTypeString = new String(fileTypeData,
							new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
							+ ",fileTypeString=" + fileTypeString);

					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is PARA file");
						type = 2;

						// Only the first 8192 bytes of a PAR file are sent, and the frame count
						// uses the capped length.
						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
									+ ",PARA file--fileLen=" + fileLen
									+ ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
									+ ",PARA file--fileLen=" + fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is PROMPT file");
						type = 7;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is BTFW file");
						type = 8;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is GM file");						
						type = 9;							
					}
					else {
						BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",no surport type--0");

						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;

						new Thread() {
						public void run() {
							if(dlCallback!=null){
								dlCallback.onDownloadError(-2);
							}
						}
						}.start();
						
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
							+ ",UnsupportedEncodingException--11");
				}
				// Frames are 4096 bytes, rounded up. Example: 4097 bytes is 2 frames, and 8192
				// bytes is also 2.
				int singleFileTotalFrame = (fileLen+4096-1)/4096;
				AllFileTotalFrame += singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
			}
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "AllFileTotalFrame="+AllFileTotalFrame);
			
			dataArray.clear();
			// The 0x70 frame sends the CRC high byte first, although the header stores it low byte
			// first.
			byte tmpdata = ctrl_command;
			dataArray.add(Byte.valueOf(tmpdata));
			dataArray.add(Byte.valueOf(uns_CRC16_hi));
			dataArray.add(Byte.valueOf(uns_CRC16_low));

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			// A failed send of the 0x70 frame is reported as -3.
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-3);
					}
				}
				}.start();

				return;
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition block");
			// Waits up to 10 s for the condition to be opened, then close() re-arms it for the
			// next wait. Only DOWNLOAD_SEND_OK lets the transfer go on. If nothing changes
			// mDownloadState during the wait, it is still DOWNLOAD_START and ends in the default
			// branch.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()  + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				// These branches reset state and return without calling dlCallback.
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}
			}
	
			// The second pass re-reads the table validated above. The bytes are unchanged, so the
			// bounds still hold.
			for (i = 0; i < fileNum; i++) {
				fileOffSet = (((int) rawFileData[128 + i * 32 + 3] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + i * 32 + 2] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + i * 32 + 1] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + i * 32]) & 0X000000FF);
				
				fileLen = (((int) rawFileData[128 + i * 32 + 7] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + i * 32 + 6] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + i * 32 + 5] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + i * 32 + 4]) & 0X000000FF);

				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",fileOffSet=" + fileOffSet
						+ ",fileLen=" + fileLen);
				// fileData holds the full entry. The PAR cap is applied after this copy, so only
				// par_fileData is trimmed.
				byte[] fileData = new byte[fileLen];

				for (j = fileOffSet, k = 0; j < fileOffSet + fileLen; j++, k++) {
					fileData[k] = rawFileData[j];
				}

				for (j = 0; j < 16; j++) {
					fileTypeData[j] = fileData[j];
				}

				
				type = -1;
				try {
					fileTypeString = new String(fileTypeData,
							new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",fileTypeString="
							+ fileTypeString);

					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is PARA file");
						type = 2;

						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is PROMPT file");
						type = 7;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is BTFW file");
						type = 8;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is GM file");						
						type = 9;							
					}
					else {
						BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",no surport type--0");

						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						
						new Thread() {
						public void run() {
							if(dlCallback!=null){
								dlCallback.onDownloadError(-2);
							}
						}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
							+ ",UnsupportedEncodingException--11");
				}

				if (type == 2) {

						byte[] par_fileData = new byte[fileLen];
							for (j = 0; j < fileLen; j++) {
								par_fileData[j] = fileData[j];
							}
							ret = downLoadSingleFile(par_fileData, type, fileLen);
							if (ret != 0) {
								// A break leaves i below fileNum, which skips the finish frame.
								break;
							}
				}
				else				
				{
					ret = downLoadSingleFile(fileData, type, fileLen);
					if (ret != 0) {
						break;
					}
				}
				// Advanced by the capped length, which matches the total from the first pass.
				currentDownloadFrame += (fileLen+4096-1)/4096;
			}
		} else {
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + " not uns file");
			
			CRC16 verify_crc16 = new CRC16();
			// The CRC covers the whole raw file, even when a PAR file is then cut to 8192 bytes.
			data_CRC16  = verify_crc16.getCrc(rawFileData);
			
			data_CRC16_low = (byte) (data_CRC16 & 0x00FF);
			data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0x00FF);

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()
					+ "0x70+crc-- data_CRC16 = " + (data_CRC16 & 0xFFFF) 
					+ ",data_CRC16_hi=" + (data_CRC16_hi&0xFF)
                    + ",data_CRC16_low=" + (data_CRC16_low&0xFF));

			dataArray.clear();
			byte tmpdata = ctrl_command;
			dataArray.add(Byte.valueOf(tmpdata));
			dataArray.add(Byte.valueOf(data_CRC16_hi)); 
			dataArray.add(Byte.valueOf(data_CRC16_low));

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "downloadSendData failed-");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-3);
					}
				}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()  + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}
			}

			// A non-package download counts as one file. isUnsFileDownload is cleared only here,
			// after the 0x70 handshake.
			fileNum = 1;
			currentDownloadFrame = 0;
			isUnsFileDownload = false;
			if (type == 2) {
				if (size > 8192) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "PARA file--size="
							+ size + ",set it to 8192");
					size = 8192;
				} else {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "PARA file--fileLen="
							+ size);
				}
				int singleFileTotalFrame = (size+4096-1)/4096;
				AllFileTotalFrame = singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "AllFileTotalFrame="+AllFileTotalFrame);
                byte[] par_fileData = new byte[size];
				for (j = 0; j < size; j++) {
					par_fileData[j] = rawFileData[j];
				}
				ret = downLoadSingleFile(par_fileData, type, size);
				if (ret == 0) {
					i++;
				}
			} else {
				int singleFileTotalFrame = (size+4096-1)/4096;
				AllFileTotalFrame = singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "AllFileTotalFrame="+AllFileTotalFrame);
				ret = downLoadSingleFile(rawFileData, type, size);
				if (ret == 0) {
					i++;
				}
			}
		}

		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "fileNum=" + fileNum + ",i=" + i);
		// True only when every file was sent: fileNum files in the package loop, or one in the
		// single-file path. An empty package (fileNum 0) goes straight to the finish frame.
		if (i == fileNum) {
			dataArray.clear();
			for (k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(Byte.valueOf(downloadFinishData[k]));
			}

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			// A failed send of the finish frame is reported as -100.
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-100);
					}
				}
				}.start();
				
				return;
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()  + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "Download successful");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			// The callback thread starts before closeResource(), so the two can run at the same
			// time.
			new Thread() {
			public void run() {
				if(dlCallback!=null){
					dlCallback.onDownloadComplete();
				}
			}
			}.start();
			this.closeResource();
		} else {
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "Download failed--" + i
					+ " files downloaded");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
		}
	} 

}
