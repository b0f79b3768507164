package com.landicorp.robert.comm.api;

public interface CommunicationCallBack {
    /**
     * 數據發送成功后 通知上层应用 可以开始接收数据了
     */
    public void onSendOK();

    /**
     * 已成功通讯的数据
     * @param commBytes
     */
    public void onProgress(byte[] commBytes);

    /**
     * Delivers data received from the device; onProgress only reports bytes already communicated.
     */
    public void onReceive(byte[] data);

    public void onTimeout();

    /**
     * called when an error occurs during communication
     * 通讯出错时调用
     */
    public void onError(int err, String message);
}
