/*
 * Runs one timeout task on the main thread's Handler after a delay given in seconds. startTimeout
 * replaces any pending task. resetTimeout restarts the same delay unless setCanReset(false) was
 * called. endTimeout cancels the task and restores the 150-second default.
 */
package com.landicorp.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 统计交易超时时间
 *
 */
public class MisposTimerhelper {
	
	/**
	 * Because it is bound to the main Looper, the task runs on the UI thread whichever thread
	 * started the timer.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){};
	private Runnable runnable = null;
	private int timeout = 150;
	private boolean canReset = true;  // 是否可以重置超时计数
	
	/**
	 * 开始超时倒计时
	 * @param rn
	 * @param countdown 超时时间(秒)
	 */
	public void startTimeout(Runnable rn, int countdown){
		if (runnable != null) {
			handler.removeCallbacks(runnable);
		}
		// With a null rn the old task is cancelled but still held, so a later resetTimeout posts
		// it again.
		if (rn != null) {
			DebugHelper.fwh("MisposTimerhelper->startTimeout");
			
			runnable = rn;
			timeout = countdown;
			// countdown is in seconds. For example, 30 posts the task 30000 ms later.
			handler.postDelayed(runnable, timeout * 1000);
		}
	}
	
	public void setCanReset(boolean reset){
		canReset = reset;
	}
	
	/**
	 * 重新计时
	 */
	public void resetTimeout(){
		// endTimeout does not touch canReset, so a false value stays in force for later timers.
		if (runnable != null && canReset) {
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, timeout * 1000);
		}
	}
	
	/**
	 * 结束超时倒计时
	 * <p>清空计时器上的任务和超时时间，并置空 
	 */
	public void endTimeout(){
		if (runnable != null) {
			DebugHelper.fwh("MisposTimerhelper->endTimeout");
			
			handler.removeCallbacks(runnable);
			timeout = 150;
			runnable = null;
		}
	}
	
}
