/*
 * Abstract base for device communication: subclasses implement opening a device, exchanging data,
 * calibrating, downloading and closing for one channel, while static methods pick the subclass
 * singleton for a channel and run device searches. A caller gets a manager from getInstance, opens
 * a device with an address and CommunicationCallBack, then calls exchangeData. The search listener
 * and context from searchDevices are held in static fields shared by all instances. printer is a
 * concrete helper that talks to a Bluetooth address over RFCOMM without using any subclass.
 */
package com.landicorp.robert.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.liu.comm.api.BluetoothManager_noAck;
import com.landicorp.liu.comm.api.BluetoothManager_raw;
import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.control.ICommDebug;
import com.landicorp.robert.comm.control.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *
 *
 * CommunicationManagerBase
 *
 * 通讯管理器,负责通讯的创建 控制等
 *
 *
 *
 * CommunicationManagerBase-The communication manager is responsible for the
 * creation and control of communication
 */

public abstract class CommunicationManagerBase {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String DEBUG_TAG = "CommunicationManagerBase";
    /**
     * Returned by getLibVersion and logged each time the context-taking getInstance runs.
     */
    private static final String libVersion = "V2.3.13.0402";

    /**
     * Passed to the openDevice overloads that take a mode argument.
     */
    public static enum CommunicationMode {
        MODE_MASTERSLAVE, MODE_DUPLEX//MODE_MASTERSLAVE 主从模式   MODE_DUPLEX 双工模式
    }

    /**
     * getInstance maps each constant to its own manager class; searchDevices tags audio-jack
     * results with AUDIOJACK.
     */
    public static enum DeviceCommunicationChannel {
        AUDIOJACK, BLUETOOTH, BLUETOOTH_WITH_PROTOCOL_NO_ACK, BLUETOOTH_RAW
        //BLUETOOTH_WITH_PROTOCOL_NO_ACK為無需手機ACK
        //BLUETOOTH_RAW為直接通訊
    }

    /**
     * 用於搜尋設備 listener(回傳結果)
     */
    public interface DeviceSearchListener {
        public void discoverOneDevice(DeviceInfo devInfo);

        public void discoverComplete();
    }

    /**
     * Static, so a later searchDevices call replaces the listener of an earlier one; written only
     * in searchDevices.
     */
    private static DeviceSearchListener sDeviceSearchListener = null;
    /**
     * Kept after searchDevices returns; the audio-jack branch reads its AudioManager from this
     * field.
     */
    private static Context sSearchDeviceContext = null;

    public abstract CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel();

    public abstract int getCommunicationMode();

    /**
     * open the selected device
     *
     * 打开所选设备
     *
     * @param deviceAddress
     * @param commParam
     * @param commCallBack
     * @param mode
     * @return
     */
    public abstract int openDevice(String deviceAddress, CommParameter commParam,
                                   CommunicationCallBack commCallBack, CommunicationMode mode);

    /**
     * open device
     *
     * @param deviceAddress
     * @param commCallBack
     * @return
     */
    public abstract int openDevice(String deviceAddress,
                                   CommunicationCallBack commCallBack, CommunicationMode mode);

    public abstract int openDevice(String deviceAddress,
                                   CommunicationCallBack commCallBack);

    public abstract int openDevice(String deviceAddress, CommParameter commParam);

    public abstract int openDevice(String deviceAddress);

    public abstract int openDeviceWithSetpin(String deviceAddress, String pin,
                                             CommunicationCallBack commCallBack, CommunicationMode mode);

    public abstract int openDeviceWithSetpin(String deviceAddress, String pin,
                                             CommunicationCallBack commCallBack);

    public abstract int exchangeData(List<Byte> sendData, long timeout);

    public abstract int exchangeData(List<Byte> sendData, long timeout,
                                     CommunicationCallBack commCallBack);

    public abstract int cancelExchange();

    public abstract void closeDevice();

    public abstract void closeResource();

    public abstract boolean calibrateCommParameter(
            String deviceAddress, CalibrateParamCallback calibrateCallback);

    public abstract void stopCalibrate();

    /**
     * search the audio jack and bluetooth devices
     *
     * @param ctx
     * @return
     */
    public static synchronized int searchDevices(
            DeviceSearchListener deviceSearchListener,
            boolean includeAudioJackDevice, boolean includeBT,
            long discoverTimeout, Context ctx) {
        // Synchronized on the class, so two searches cannot overwrite the static listener and
        // context at the same time.
        Log.w(DEBUG_TAG, "searchDevices...");
        // A null context or listener is rejected with -4 before any static state changes.
        if (ctx == null || deviceSearchListener == null) {
            Log.e(DEBUG_TAG, "searchDevices--ctx==null||dsl==null");
            return -4;
        }
        sSearchDeviceContext = ctx;
        sDeviceSearchListener = deviceSearchListener;
        if (includeAudioJackDevice) {
            Log.e(DEBUG_TAG, "search audioDevices...");
            AudioManager am = (AudioManager) sSearchDeviceContext.getSystemService(Context.AUDIO_SERVICE);
            Log.e(DEBUG_TAG, "isWiredHeadsetOn:" + am.isWiredHeadsetOn());
            // Only a wired headset state is checked, so at most one audio-jack device is reported,
            // with null name and identifier.
            if (am.isWiredHeadsetOn()) {
                DeviceInfo devInfo = new DeviceInfo();
                devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
                devInfo.setName(null);
                devInfo.setIdentifier(null);
                sDeviceSearchListener.discoverOneDevice(devInfo);

            }

        }

        // In the Bluetooth branch this method does not call discoverComplete itself; it hands the
        // listener, timeout and context to BluetoothManager.startDiscovery.
        if (includeBT) {
            Log.e(DEBUG_TAG, "search bluetoothDevices...");
            int ret = 0;
            BluetoothManager bm = BluetoothManager.getInstance(ctx);
            if ((ret = bm.startDiscovery(deviceSearchListener,
                    discoverTimeout, ctx)) != 0) {
                // A nonzero result from startDiscovery is passed straight back to the caller
                // instead of 0.
                return ret;
            }
        } else {
            // Without Bluetooth the search ends synchronously: discoverComplete fires before this
            // method returns 0.
            sDeviceSearchListener.discoverComplete();
        }

        return 0;
    }

    /**
     * static function,get the manager instance for the given channel
     *
     * @param ctx
     * @return
     */
    public static CommunicationManagerBase getInstance(
            CommunicationManagerBase.DeviceCommunicationChannel deviceCommunicationChannel,
            Context ctx) {
        // Channels are compared with ==, so a null or unmatched channel falls through every branch
        // and returns null.
        Log.i(DEBUG_TAG,"landi android SDK version=" + libVersion);
        if (deviceCommunicationChannel == DeviceCommunicationChannel.AUDIOJACK) {
            return AudioJackManager.getInstance(ctx);
        } else if (deviceCommunicationChannel == DeviceCommunicationChannel.BLUETOOTH) {
            return BluetoothManager.getInstance(ctx);
        } else if (deviceCommunicationChannel ==
                DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK) {
            return BluetoothManager_noAck.getInstance(ctx);
        }else if (deviceCommunicationChannel ==
                DeviceCommunicationChannel.BLUETOOTH_RAW) {
            return BluetoothManager_raw.getInstance(ctx);
        }
        return null;
    }

    /**
     * Same mapping as the context overload, but calls each manager's no-argument getInstance and
     * logs no version.
     */
    public static CommunicationManagerBase getInstance(
            CommunicationManagerBase.DeviceCommunicationChannel deviceCommunicationChannel) {
        if (deviceCommunicationChannel == DeviceCommunicationChannel.AUDIOJACK) {
            return AudioJackManager.getInstance();
        } else if (deviceCommunicationChannel == DeviceCommunicationChannel.BLUETOOTH) {
            return BluetoothManager.getInstance();
        } else if (deviceCommunicationChannel ==
                DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK) {
            return BluetoothManager_noAck.getInstance();
        }else if (deviceCommunicationChannel ==
                DeviceCommunicationChannel.BLUETOOTH_RAW) {
            return BluetoothManager_raw.getInstance();
        }
        return null;
    }

    /**
     * Uses the no-argument BluetoothManager.getInstance; if that returns null, only an error is
     * logged and no discovery is stopped.
     */
    public static synchronized void stopSearchDevices() {
        BluetoothManager bm = BluetoothManager.getInstance();
        if (bm != null) {
            bm.stopDiscovery();
        } else {
            Log.e(DEBUG_TAG,
                    "stopSearchDevices--bm==null,you not start search before stopSearch");
        }

    }

    public static String getLibVersion() {
        return libVersion;
    }

    /** 获取jar包的log控制句柄
     * @return
     */
    public static ICommDebug getLogCtrl(){
        return Logger.shareInstance();
    }


    /**
     *
     *取得全部已配对设备
     * @return
     */
    public abstract ArrayList<DeviceInfo> getBondedDevices();

    public abstract boolean isConnected();

    public abstract void downLoad(String filePath,
            L_DownloadCallback downloadcallback);
    public abstract void newDownload(String filePath, L_DownloadCallback downloadcallback);

    public abstract void downLoad(String filePath,
                                  L_DownloadCallback downloadcallback,String downloadParameter);

    public abstract void cancelDownload();
    public abstract void breakOpenProcess();

    /** 通用打印方法。根據藍芽地址。
     * @param deviceAddress
     * @return
     */
    public int printer(String deviceAddress, byte[] message){
        // Counts failed connect/write attempts; the loop gives up after the third IOException.
        int cnt = 0;
        // An address that fails the platform format check returns -1, the same code as running out
        // of retries.
        if(!BluetoothAdapter.checkBluetoothAddress(deviceAddress)){
            Log.e(DEBUG_TAG, "bluetooth device is not legal,"+deviceAddress);
            return -1;
        }

        // If Bluetooth is off, enable() is requested; -2 means that request itself was refused.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
            if(!BluetoothAdapter.getDefaultAdapter().enable()){
                return -2;
            }
        }

        BluetoothDevice btDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
        while (true){
            BluetoothSocket tmp = null;
            try {
                // Discovery is cancelled before each connect attempt, including retries.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

                tmp = btDev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                tmp.connect();

                // The payload is copied into an array one byte longer so a 0x0A byte can end it;
                // for a 5-byte message, x has 6 bytes and x[5] is 0x0A.
                byte[] x = new byte[message.length+1];
                System.arraycopy(message, 0, x, 0, message.length);
                x[message.length] = 0x0A;
                tmp.getOutputStream().write(x);
                tmp.getOutputStream().flush();

                try {
                    // The socket stays open for 2 s after the flush before it is closed and 0 is
                    // returned.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tmp.close();
                return 0;
            } catch (IOException e) {
                // Any IOException from socket creation, connect or write lands here; the socket is
                // closed if it was created, then the loop waits 2 s.
                Log.e(DEBUG_TAG, "Error"+e.toString()+"\n"+"REPEAT");
                if (tmp != null) {
                    try {
                        tmp.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // cnt goes 1, 2, 3 across failures, so three attempts are made in total before -1
                // is returned.
                if(++cnt >= 3){
                    return -1;
                }
            }
        }
    }
}
