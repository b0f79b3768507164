/*
 * Communication callback that runs its own reply timer. setWaitTimeout stores a wait time,
 * startTimer arms the timer once a send is accepted, progress restarts it, and a reply, an error
 * or the timer firing stops it. A positive time marks the timer as active, and stopping it sets
 * time to 0 so later callbacks leave the timer alone. getErrorDes turns communication error codes
 * into Chinese texts.
 */
package com.landicorp.android.mispos;

import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposTimerhelper;
import com.landicorp.robert.comm.api.CommunicationCallBack;

public class TimeoutCallBack implements CommunicationCallBack {
	/**
	 * Positive while a timer is armed or pending; 0 or a negative value turns off all timer
	 * handling.
	 */
	private int time;
	private MisposTimerhelper timerhelper = new MisposTimerhelper();

	public void setWaitTimeout(int time) {
		this.time = time;
	}

	@Override
	public void onError(int errorcode, String erromessage) {
		DebugHelper.fwh("onError  " + errorcode + "  " + erromessage);
		if (time > 0) {
			timerhelper.endTimeout();
			time = 0;
		}

	}

	@Override
	public void onProgress(byte[] data) {
		DebugHelper.fwh("onProgress");
		// Each progress packet restarts the countdown, so a long reply with steady progress does
		// not time out.
		if (time > 0) {
			timerhelper.resetTimeout();
		}
	}

	@Override
	public void onReceive(byte[] data) {
		DebugHelper.fwh("onReceive");
		if (time > 0) {
			timerhelper.endTimeout();
			time = 0;
		}
	}

	@Override
	public void onSendOK() {

	}

	/**
	 * With time 0 nothing is scheduled; when the timer fires it calls onTimeout, which subclasses
	 * may override.
	 */
	public void startTimer() {
		DebugHelper.fwh("onSendOK timeout = " + time);
		if (time > 0) {
			timerhelper.startTimeout(new Runnable() {
				public void run() {
					onTimeout();
				}
			}, time);
		}
	}

	@Override
	public void onTimeout() {
		DebugHelper.fwh("onTimeout");
		if (time > 0) {
			timerhelper.endTimeout();
			time = 0;
		}
	}

	/**
	 * Codes without a case, such as 1 or 16, return s unchanged.
	 */
	public String getErrorDes(int errorCode, String s) {
		switch (errorCode) {
		case 3:
			return "音频波形解码失败";
		case 4:
			return "内存不足";
		case 5:
			return "通信超时";
		case 6:
			return "字节格式错误";
		case 7:
			return "帧格式错误";
		case 8:
			return "未知错误";
		case 9:
			return "音频播放异常";
		case 10:
			return "音频录音异常";
		case 11:
			return "数据交互状态异常";
		case 12:
			return "取消操作成功";
		case 13:
			return "取消操作失败";
		case 14:
			return "未检测到可用设备";
		case 15:
			return "音频资源被其他应用抢占";
		case 20:
			return "蓝牙连接已断开";
		default:
			break;
		}

		return s;
	}
}
