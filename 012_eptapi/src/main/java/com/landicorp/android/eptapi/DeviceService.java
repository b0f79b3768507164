/*
 * Gives apps a static entry for starting and ending their session with the device service, handing
 * each call straight to the MasterController singleton. The private constructor keeps the class
 * from being instantiated, so both methods are called through the class name.
 */
package com.landicorp.android.eptapi;

import android.content.Context;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.service.MasterController;

/**
 * 設備服務類
 * @note 這個類的功能是對設備服務的基礎控制
 */
public class DeviceService{

    /*******************************************************************************
     ******************************內 部 方 法**************************************
     *******************************************************************************/

    /** 這個類的構造函數，這裡什麼也不需要做 */
    private DeviceService(){
    }

    /*******************************************************************************
     *************************** CROSS PROCESS METHOD *******************************
     *******************************************************************************/

    /**
     * 登入
     * @param context 登入用context
     * @throws ServiceOccupiedException 服務已被佔用
     */
    public static void login(Context context) throws ServiceOccupiedException, ReloginException, UnsupportMultiProcess, RequestException {
        // Any ServiceOccupiedException, ReloginException, UnsupportMultiProcess or
        // RequestException thrown by the controller passes unchanged to the caller.
        MasterController.getInstance().login(context);
    }

    /**
     * 登出
     */
    public static void  logout(){
        MasterController.getInstance().logout();
    }
}
