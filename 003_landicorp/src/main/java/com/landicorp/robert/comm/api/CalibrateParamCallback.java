package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.adapter.CommParameter;

/**
 * Callback for the communication parameter calibration
 *
 * 通信参数校准的回调
 */

public interface CalibrateParamCallback {

    /**
     * call onComplete when calibration has finished
     *
     * 一旦校准完成就调用onComplete方法
     * @param resultCode :calibration result code
     *                     校准结果码
     * @param commParam:calibration parameter
     *                     校准参数
     */
    public void onComplete(int resultCode, CommParameter commParam);

    /**
     *when calibration running,update the progress to you
     *当校准运行时，向你提示校准进程（进度）
     */
    public void onProgress( double progress);

    /**
     *when calibration running,send you some information
     *当校准运行时，向你发送一些校准信息
     */
    public void onInformation(String info);
}
