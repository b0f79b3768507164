package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

    // Comm Mode
    private int commMode = -1;
    
	private boolean bDownloadSuspend = false;
	private boolean bDownloadClear = false;
	
    /**
     * Frame fields in wire order: STX, type, a two-byte number and a two-byte length (each high
     * byte first), data, LRC, then ETX.
     */
    private enum FrameState {

        STX , FRAMETYPE , FRAMENUMBER_HI, FRAMENUMBER_LO,
        FRAMELENGTH_HI , FRAMELENGTH_LO ,FRAMEDATA , FRAMELRC,
        FRAMEETX
    }

    private enum DownLoadState {

        DOWNLOAD_START , DOWNLOAD_END , DOWNLOAD_SEND_OK, 
        DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }
    
    @Override
    public int openDevice(String identifier, com.landicorp.robert.comm.adapter.CommParameter param, CommunicationCallBack cb, CommunicationMode mode) {
    	BluetoothLog.w("BluetoothCommManager", "openDevice(identifier,param, cb, mode) begin!");
    	// param must not be null; only its Bluetooth settings reach tryOpenDevice.
    	BluetoothCommParam btCp  = param.getBluetoothCommParam();
		int ret = tryOpenDevice(identifier,  btCp, cb, mode);
		return ret;
    }
    
    private enum BluezSearchDeviceState{
		NOTSTART,START,FINISHED
	}

    @Override
	public void cancelDownload(){
    	BluetoothLog.w("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
		bDownloadSuspend = true;
	}
	  
	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager", "newDownload,set bDownloadClear = true");
		// Flag is raised only for the duration of this download
		bDownloadClear = true;
		downLoad(path,dlCB);
		bDownloadClear = false;
	}
    
	@Override
    public int getCommunicationMode() {
        BluetoothLog.w("BluetoothCommManager", "getCommunicationMode--commMode=" + commMode);
        return commMode;
    }
	
	@Override
	public  DeviceCommunicationChannel getDeviceCommunicationChannel(){
		// Always BLUETOOTH, whether or not a device is open.
		return DeviceCommunicationChannel.BLUETOOTH;
	}
	
}
