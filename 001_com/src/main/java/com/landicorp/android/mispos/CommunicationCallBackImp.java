/*
 * Passes link events to CallbackFun after the base TimeoutCallBack handling. Received and progress
 * frames are decoded there, and a timeout or most errors end the trade.
 */
package com.landicorp.android.mispos;

/**
 * POS通讯回调类
 */
public class CommunicationCallBackImp extends TimeoutCallBack {

    @Override
    public void onError(int errCode, String errMsg) {
        // The message passed on is the text getErrorDes returns for this code.
        errMsg = getErrorDes(errCode, errMsg);
        super.onError(errCode, errMsg);
        // error codes 12 and 13 neither close the device nor fail the trade
        if (errCode != 12
                && errCode != 13) {
            // The device is closed before the failure is reported to the app.
            DeviceManager.getInstance().closeDevice();
            CallbackFun.onTradeFail("", errMsg, null);
        }
    }

    @Override
    public void onProgress(byte[] data) {
        super.onProgress(data);
        CallbackFun.onProgress(data);
    }

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        CallbackFun.onReceive(data);
    }

    @Override
    public void onSendOK() {
        super.onSendOK();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        // A timeout ends the trade with code WAITTIMEOUT.
        CallbackFun.onTradeFail("WAITTIMEOUT", "等待终端数据超时", null);
    }

}
