package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.utils.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private boolean mOpenState = false;
	
	private boolean needWaitDataTimeout = true;//is wait receice data or not 
	
	@SuppressWarnings("unused")
	private int downloadVendor = 0;//0:landi download file;1:newland download file
	
	/**
	 * Outcome of the last exchange, read after mDownLoadCondition wakes. Command steps accept only
	 * DOWNLOAD_RECEIVE; data frames accept only DOWNLOAD_SEND_OK.
	 */
	private enum DownLoadState{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR,
	}
	
	/**
	 * Outgoing bytes for the next downloadSendData call; cleared and refilled for each command.
	 */
	private List<Byte> dataArray = new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition = null;
	/**
	 * Device response bytes. Zeroed before each send so a check such as [0]==0x70 cannot pass on
	 * bytes left from the previous step.
	 */
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;//when send data,should send a frame and wait for device's rsp;
	private DownloadCallback dlCallback = null;//download file call back interface
	private DownloadCallback dlCallback_temp = null;//download file call back interface   
	/**
	 * Hand the frame index and total to the progress thread, which reads them when it runs.
	 */
	private int tempValue1 = 0;
	private int tempValue2 = 0;
	private boolean bDownloadSuspend = false;
	private boolean bDownloadClear = false;
	/**
	 * Finish command. The device must answer 0x60,0x05 for the download to count as complete.
	 */
	private byte[] downloadFinishData = {0x60,0x55,0x55,0x55,0x55};
	private	DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;
	/**
	 * Sends a LANDI-UNS file to the open device in this order: optional buffer clear, a 0x70
	 * handshake with CRC and size, a 0x06,0x42 handshake, 4096-byte frames, then the finish
	 * command. Every exit resets the state fields and reports through dlCallback on a new thread;
	 * nothing is returned.
	 */
	private void downLoad_Abroad(String path,DownloadCallback dlCB){
		// dlCallback is set only after the open check, so on the not-open path the error goes
		// through dlCallback_temp and dlCallback keeps its earlier value.
		dlCallback_temp = dlCB;
		if(!mOpenState){
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
			
			//set status information
			dataArray.clear();
			// These resets restore the idle values (downloadFlag false, needWaitDataTimeout true).
			// Every exit repeats them before reporting, so the next call starts from the same
			// state.
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			// Callbacks run on a fresh thread, so this method may return before or after the
			// callback fires.
			new Thread(){
				public void run() {
					if(dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(-6);
					}
				};
			}.start();
			
			return;
		}
		
		dlCallback = dlCB;
		
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		// Clears any response left from an earlier download before the first check reads it.
		for(int i=0;i<downloadRcvData.length;i++){
			downloadRcvData[i] = (byte)0x00;
		}
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "filePath=" + path));
		
		FileInputStream is = null;
		int size = 0;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad FileNotFoundException--1"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-4);
					}
				};
			}.start();
			
			return ;
		}
		
		try {
			// available() is taken as the whole file size. The readLen check below rejects a read
			// that returns fewer bytes.
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad IOException--1"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			
			return ;
		}
		byte[] rawFileData = new byte[size];
		int readLen = 0;
		try {
			readLen = is.read(rawFileData);
		} catch (IOException e1) {
			e1.printStackTrace();
			
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is.read failed--IOException--");
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			
			return;
		}
		
		if(readLen != size)
		{
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "file size!=readLen,size="+size+",readLen="+readLen);
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			return;
		}
		
		// Must stay before the 16-byte header copy below; a shorter file would overrun rawFileData
		// there. Reported as -1, the same code as an unknown file type.
		if(readLen < 16){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "fileLen<16, no surport this file");
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-1);
					}
				};
			}.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is.close() failed--IOException--11--");
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			return ;
		}
		
		int type = -1;//3:UNS file
		
		//find uns file
		byte[] fileTypeData_uns = new byte[16];	
		// The type marker is searched for in the first 16 bytes only.
		for(int i=0;i<16;i++){
				fileTypeData_uns[i] = rawFileData[i];
		}
		try {
			// Every Java platform must support UTF-8, so the catch below is not expected to run.
			String fileTypeString = new String(fileTypeData_uns,new String("UTF-8"));
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "fileTypeString=" + fileTypeString));
			
			// contains() accepts the marker at any offset within the 16 bytes.
			if(fileTypeString.contains("LANDI-UNS"))
			{
				BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "file is UNS file");
				type = 3;
			}
			else
			{
				BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "no surport type");
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-1);
						}
					};
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "UnsupportedEncodingException");
		}
		
		//clear device buffer
		if(bDownloadClear)
		{
			BluetoothLog.d("BluetoothCommManager",Util.getMethodLine() + "clear device buffer");
			dataArray.clear();
			// Clear command 0x30,0x43. Success needs the reply to start with 0x30,0x05; any
			// failure here reports -16 and resets bDownloadClear.
			byte tmpdata = (byte)0x30;
			dataArray.add(tmpdata);
			tmpdata = (byte)0x43;
			dataArray.add(tmpdata);
			downloadRcvLen = 0;
			for(int i=0;i<downloadRcvData.length;i++){
				downloadRcvData[i] = (byte)0x00;
			}
			downloadSendFramFlag = false;
			needWaitDataTimeout = true;
			
			int ret = this.downloadSendData(dataArray, 10000);
			if(ret < 0){
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				bDownloadClear = false;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-16);
						}
					};
				}.start();
				return ;
			}
			else
			{
				//wait for DownLoadCondition Timeout
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
				// Waits up to 10 s whether or not the device answers. close() re-arms the
				// condition so the next block() waits again rather than returning at once.
				mDownLoadCondition.block(10000);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
				
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
				// Only DOWNLOAD_RECEIVE continues. Timeout, error and any other state end the
				// download.
				switch(mDownloadState){
					case DOWNLOAD_TIMEOUT://wait for rcv timeout
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
						
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadClear = false;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-16);
								}
							};
						}.start();
						return ;
					case DOWNLOAD_RECEIVE:
						break;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
						
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadClear = false;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-16);
								}
							};
						}.start();
						return;
					default:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
						
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadClear = false;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-16);
								}
							};
						}.start();
						return ;
				}
				
				if((downloadRcvData[0] == (byte)0x30) && (downloadRcvData[1] == (byte)0x05))
				{
					BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "clear device buf successful"));
				}
				else
				{
					BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "clear device buf failed"));
					
					//set status information
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					bDownloadClear = false;
					
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadError(-16);
							}
						};
					}.start();
					return;
				}
			}
		}
		
		CRC16 verify_crc16 = new CRC16();
		// CRC over the whole file. The device echoes a CRC in its handshake reply, and a match
		// allows resuming.
		short cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
		byte cac_uns_CRC16_low= (byte) (cac_uns_CRC16 & 0xFF);
		// The short is sign-extended before the shift, so & 0xFF keeps only the high byte; e.g.
		// 0x1234 gives hi 0x12, lo 0x34.
		byte cac_uns_CRC16_hi= (byte) (cac_uns_CRC16 >> 8 & 0XFF);
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "cac_uns_CRC16_hi="+(cac_uns_CRC16_hi&0xff)+",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xff)+",cac_uns_CRC16="+(cac_uns_CRC16&0xffff));
		
		// Rounds up to whole 4096-byte frames: size 4096 gives 1, 5000 gives 2, 8193 gives 3.
		int totalframe =(size + 4096 -1) / 4096;	
		byte[] data = new byte[20];
		data[0] = (byte)0x70;//cmd
		data[1] = cac_uns_CRC16_hi;//CRC16,high byte
		data[2] = cac_uns_CRC16_low;//CRC16,low byte
		// Size is sent big-endian; e.g. 5000 = 0x00001388 becomes 00 00 13 88.
		data[3] = (byte) ((size >> 24) & 0xFF);
		data[4] = (byte) ((size >> 16) & 0xFF);
		data[5] = (byte) ((size >> 8) & 0xFF);
		data[6] = (byte) (size & 0xFF);
		
		int i = 0;	
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "size="+size+",data[3]="+(data[3]&0xff)+",data[4]="+(data[4]&0xff)+",data[5]="+(data[5]&0xff)+",data[6]="+(data[6]&0xff)));
		
		dataArray.clear();
		// Only the first 7 of the 20 bytes (cmd, CRC hi, CRC lo, 4 size bytes) are sent.
		for(i=0;i<7;i++)
		{
			dataArray.add(data[i]);
		}
		
		downloadRcvLen = 0;
		for(i=0;i<downloadRcvData.length;i++)
		{
			downloadRcvData[i] = (byte)0x00;
		}
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		
		int ret = downloadSendData(dataArray, 10000);
		if(ret < 0)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return ;
		}
		
		//wait for DownLoadCondition Timeout
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
		switch(mDownloadState){
			case DOWNLOAD_TIMEOUT://wait for rcv timeout
				BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-3);
						}
					};
				}.start();
				
				return;
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-3);
						}
					};
				}.start();
				return ;
			default:
				BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-3);
						}
					};
				}.start();
				return;
		}
		
		//check hand shake rsp
		byte tmprcv = downloadRcvData[0];
		// The handshake reply must start with 0x70; bytes 1-2 hold the device's CRC and bytes 3-4
		// a frame number.
		if(tmprcv != (byte)0x70)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "hand shake failed,tmprcv!=0x70"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return ;
		}

		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Big-endian frame number. The & 0xFF00 undoes sign extension of a negative byte; e.g.
		// 0x01,0x02 gives 258, 0xFF,0xFF gives 65535.
		int rcvFrameno = ((((256*downloadRcvData[3])) & 0xFF00) + ((downloadRcvData[4] & 0x00FF)));
		// 65535 is treated as "start from frame 0".
		if(rcvFrameno == 65535){
			rcvFrameno = 0;
		}
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcvFrameno));	
		
		boolean sendAllFrame = false;
		// When the device reports the same CRC, frames below rcvFrameno are skipped (resume).
		// Otherwise every frame is sent from 0.
		if(cac_uns_CRC16_hi == rcv_CRC16_hi && cac_uns_CRC16_low == rcv_CRC16_low)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "receive crc==send crc"));
			sendAllFrame = false;
		}
		else
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "receive crc!=send crc"));
			sendAllFrame = true;
		}
		
		//second hand shake: send 0x06,0x42
		dataArray.clear();
		// Second handshake. The device must echo 0x06,0x42 before any frame is sent.
		byte tmpdata = (byte)0x06;
		dataArray.add(tmpdata);
		tmpdata = (byte)0x42;
		dataArray.add(tmpdata);
		downloadRcvLen = 0;
		for(i=0;i<downloadRcvData.length;i++){
			downloadRcvData[i] = (byte)0x00;
		}
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		ret = this.downloadSendData(dataArray, 10000);
		if(ret < 0){
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return ;
		}
		
		//wait for DownLoadCondition Timeout
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
		switch(mDownloadState){
		case DOWNLOAD_TIMEOUT://wait for rcv timeout
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return;
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return ;
		default:
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
					
			return;
		}
		
		//check hand shake response by 0x06,0x42
		if((downloadRcvData[0] == (byte)0x06) && (downloadRcvData[1] == (byte)0x42))
		{
		}
		else
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return;	
		}
		
		//sleep 100ms before sending frames
		try {
			// An interrupt here or between frames aborts the whole download with -100.
			Thread.sleep(100);		
		} catch (InterruptedException e2) {
			e2.printStackTrace();
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad IOException"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-100);
					}
				};
			}.start();
			
			return ;
		}
		
		// Each sub-frame carries at most 1024 data bytes behind a 4-byte header: frame number hi,
		// frame number lo, flag, 0.
		byte[] rawData= new byte[1024];//raw data,needn't pack
		byte[] packData= new byte[1028];//frame number, frame flag and raw data
		
		i = 0;
		int sendLen = 0;//distinguish rawFileData's send len
		int sendLeft = size;//distinguish rawFileData residuary send len

		for(i=0;i<totalframe;i++)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "totalFrame="+totalframe+",rcvFrameno="+rcvFrameno+",i="+i));	
			int j=0;
			// Each 4096-byte frame goes out as four 1024-byte sub-frames, j = 0, 1024, 2048, 3072.
			for(j=0;j<4096;j+=1024)
			{
				//stop download
				if(bDownloadSuspend)
				{

					int retValue = this.downloadSuspend_internal();
					if(retValue == 0)
					{
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoadSuspend ok"));
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-14);
								}
							};
						}.start();
					}
					else
					{
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "downLoadSuspend failed"));
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-15);
								}
							};
						}.start();
					}
					
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					bDownloadSuspend = false;
					
					return;
				}
				
				int realsize = 0;
				int h = 0;
				int singleSendLen = 0;//send len in  single robert data
				
				//compute single packdata send len
				if(sendLeft > 1024){
					singleSendLen = 1024;
				}
				else{
					singleSendLen = sendLeft;
				}
				
				BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);
				
				for(h=0;h<singleSendLen;h++)
				{
					// Data is copied and sendLen advanced even for skipped frames, so file offsets
					// stay aligned with frame numbers when resuming.
					rawData[h] = rawFileData[h+sendLen];
				}
				realsize = h;
				
				sendLen += realsize;
				sendLeft = size-sendLen;
	
				// A frame is sent if resuming is off, or if its number is at or past the
				// device-reported frame.
				if((sendAllFrame) || (i >= rcvFrameno))
				{
					// Frame numbers fill two bytes, so only 0..65535 fit; 65535 also serves as the
					// reply value meaning start over.
					packData[0] = (byte) (i / 256);
					packData[1] = (byte) (i % 256);
					// 0x80 marks the last sub-frame of a frame: the fourth one (j==3072), or any
					// sub-frame shorter than 1024 bytes.
					if(j==3072||realsize<1024)
					{
						packData[2] = (byte) 0x80;//last robert frame
					}
					else
					{
						packData[2] = 0x00;//middle robert frame
					}
					packData[3] = 0x00;
					
					BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "sendData[2]="+packData[2]+",sendData[3]="+packData[3]+",realsize="+realsize);
					
					System.arraycopy(rawData, 0, packData, 4, realsize);
					
					dataArray.clear();
					for(int k=0;k < realsize+4;k++)
					{
						dataArray.add(packData[k]);
					}
					
					
					// Data frames use the frame-send mode (downloadSendFramFlag true,
					// needWaitDataTimeout false) and a 1 s send timeout. Commands use the opposite
					// flags and 10 s.
					downloadSendFramFlag = true;
					needWaitDataTimeout = false;
					ret = this.downloadSendData(dataArray, 1000);
					if(ret < 0){
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						
						return ;
					}
					else
					{
						//wait for DownLoadCondition Timeout
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
						mDownLoadCondition.block(10000);
						mDownLoadCondition.close();
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
						
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
						// For data frames only DOWNLOAD_SEND_OK continues. A timeout reports -12;
						// other states report -100.
						switch(mDownloadState){
							case DOWNLOAD_TIMEOUT://wait for rcv timeout
								BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
								//set status information
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								
								new Thread(){
									public void run() {
										if(dlCallback != null)
										{
											dlCallback.onDownloadError(-12);
										}
									};
								}.start();
								
								return;
							case DOWNLOAD_SEND_OK:
								break;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
								//set status information
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								
								new Thread(){
									public void run() {
										if(dlCallback != null)
										{
											dlCallback.onDownloadError(-100);
										}
									};
								}.start();
								
								return ;
							default:
								BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
								//set status information
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								
								new Thread(){
									public void run() {
										if(dlCallback != null)
										{
											dlCallback.onDownloadError(-100);
										}
									};
								}.start();
								return;
						}
						//one frame send OK;
						
						try{
							Thread.sleep(30);
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad IOException"));
							//set status information
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							
							new Thread(){
								public void run() {
									if(dlCallback != null)
									{
										dlCallback.onDownloadError(-100);
									}
								};
							}.start();
							
							return ;
						}
					}
				}
			}
			// Progress is reported only for frames actually sent, so skipped frames produce no
			// callback when resuming.
			if((sendAllFrame) || (i >= rcvFrameno))
			{
				tempValue1 = i;
				tempValue2 = totalframe;
				//download progress
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							// Reports a 1-based frame count; e.g. the first of 3 frames reports
							// 1,3.
							int temp1 = tempValue1;
							int temp2 = tempValue2;
							dlCallback.onDownloadProgress(temp1+1,temp2);
						}
					};
				}.start();
			}
		}
		
		if(i == totalframe)
		{
			dataArray.clear();
			for(int k = 0;k < downloadFinishData.length;k++)
			{
				dataArray.add(downloadFinishData[k]);
			}
			
			downloadRcvLen = 0;
			for(int j=0;j<downloadRcvData.length;j++)
			{
				downloadRcvData[j] = (byte)0x00;
			}
			downloadSendFramFlag = false;
			needWaitDataTimeout = true;
			
			// Finish timeout grows with file size: 6000 ms plus 0.04 ms per byte; e.g. size 100000
			// gives 10000 ms.
			long timeout = 6000L + (long)(0.04*size);
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "size="+size+",timeout="+timeout));
			ret = this.downloadSendData(dataArray, timeout);
			if(ret < 0){
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-100);
						}
					};
				}.start();
				
				return ;
			}
			else
			{		
				//wait for DownLoadCondition Timeout
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
				// Waits 5 ms longer than the send timeout.
				mDownLoadCondition.block(timeout+5);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
				
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
				switch(mDownloadState){
					case DOWNLOAD_TIMEOUT://wait for rcv timeout
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						
						return;
					case DOWNLOAD_RECEIVE:
						break;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						
						return ;
					default:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						return;
				}
				
				// 0x60,0x05 is the only reply accepted as success; anything else reports -100.
				if((downloadRcvData[0] == (byte)0x60) && (downloadRcvData[1] == (byte)0x05))
				{					
					BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "Download successful"));
					//set status information
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadComplete();
							}
						};
					}.start();
					
					// closeResource() is called only on successful completion; failure paths leave
					// the resource open.
					closeResource();
					return;
				}
				else
				{
					BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05"));
					//set status information
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;	
					
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadError(-100);
							}
						};
					}.start();
					
					return;
				}
			}
		}	
		else
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "Download failed--"+i+" files downloaded"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-100);
					}
				};
			}.start();
		}
		
	}
	
	/**
	 * Reads the whole file, sets downloadVendor from the file name, rejects unreadable or short
	 * files, and hands the bytes to the byte[] overload. Unlike downLoad_Abroad it sets dlCallback
	 * before any check.
	 */
	private void downLoad_old(String filePath,DownloadCallback dlCB){
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "filePath=" + filePath));
		
		downloadVendor = 0;//landi download file
		dlCallback_temp = dlCB;
		dlCallback = dlCB;
		
		// The suffix test is case-sensitive for these two spellings only; a name ending in "Nlp"
		// keeps downloadVendor at 0.
		if((filePath.endsWith("NLP"))||(filePath.endsWith("nlp"))){
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "newLand download--0"));
			downloadVendor = 1;//newland download file
		}
		
		byte[] rawFileData = file2Bytes(filePath);
		
		int size = rawFileData.length;
		
		//a single byte holds the error code of reading the file
		if(size == 1){
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad FileNotFoundException"));
			// A one-byte result is always read as an error code. 1 maps to -4 (not found) and 2
			// maps to -5 (read failure).
			switch(rawFileData[0])
			{
				case 1:
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadError(-4);
							}
						};
					}.start();
					break;
				case 2:
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadError(-5);
							}
						};
					}.start();
					break;
				// Any other one-byte value returns without calling the callback.
				default:
					break;
			}	
			return ;
		}
		// Files of 2 to 15 bytes are rejected with -1, as in downLoad_Abroad.
		if(size < 16){
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "fileLen<16, no surport this file"));
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-1);
					}
				};
			}.start();
			return ;
		}
		
		downLoad_old(rawFileData, dlCB);
		
	}
	
}
