package com.landicorp.android.finance.transaction.communicate;

/**
 * 通讯设备状态监听器：0 就绪，1 连接中，2 断开，3 挂起
 */
public interface OnStateChangeListener {
	void onStateChanged(int state);

	void onStateMessageReceived(String msg);
}
