/*
 * Abstract helper that waits on a background thread for a contact or contactless card to be
 * removed, reporting progress through overridable callbacks. Each wait method first aborts any
 * running wait, then checks once for the card and reports the result to onFirstCheck, returning at
 * once if no card is present. Otherwise it starts a worker that polls the reader every interval
 * milliseconds, calling onQueryInterval between polls, and calls onCardOut only when the card is
 * really gone. The worker stops early on timeout, on abort(), or when a subclass's isAbort()
 * returns true; subclasses must supply onCardOut.
 */
package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.Log;

/**
 * 取卡等待辅助类。该类用于接触卡和射频卡取卡动作的等待操作
 */
abstract public class CardOutWaiter {
	/**
	 * 查询卡是否存在的间隔毫秒，若不设置，将取默认的 50 毫秒
	 */
	private int interval = 50;

	/**
	 * The running worker, or null; the worker clears it itself when it finishes.
	 */
	private Thread waitThread;
	/**
	 * Set by abort() on the caller's thread and read by the worker between polls, so it is
	 * volatile.
	 */
	private volatile boolean isAbort;

	/**
	 * 设置查询卡是否存在的间隔毫秒
	 * @param interval
	 */
	public void setQueryInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * 获取射频卡拔出等待过程中的查询次数
	 */
	public int getQueryTimes() {
		return queryTimes;
	}

	/**
	 * Only waitRFCardOut resets and counts this; the contact-card wait leaves it unchanged.
	 */
	private int queryTimes = 0;

	/**
	 * 等待接触式卡拔出
	 * @param timeout 等待的超时时间，单位为毫秒
	 */
	synchronized public void waitInsertCardOut(final int timeout) {
		// 若当前功能处于活动状态，应该先停止
		abort();
		// 首次检测卡是否存在，若不存在，则直接返回，并通过onFirstCheck通知上层处理
		try {
			if (InsertCardReader.getInstance().isCardExists()) {
				onFirstCheck(true);
			} else {
				onFirstCheck(false);
				return;
			}
		} catch (RequestException e) {
			// If this first check throws, the method does not return, so the polling worker still
			// starts.
			e.printStackTrace();
		}
		waitThread = new Thread() {
			public void run() {
				try {
					boolean isExists = true;
					long startTime = System.currentTimeMillis();
					while ((isExists = InsertCardReader.getInstance().isCardExists()) == true) {
						if (isAbort == true)
							break;
						if (isAbort() == true)
							break;
						// A timeout of zero or less means no limit; with 3000 and the default 50
						// ms interval, the worker stops after about 60 polls.
						if (timeout > 0 && (startTime + timeout < System.currentTimeMillis())) {
							break;
						}
						onQueryInterval();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
						}
					}
					// A timeout or abort leaves the card present, so the worker ends without
					// calling onCardOut.
					if (!isExists) {
						Log.d("CardOutWaiter", "-------------------------------onCardOut------------------------------");
						onCardOut();
					}
					isAbort = false;
				} catch (RequestException e) {
					e.printStackTrace();
				}
				waitThread = null;
			}
		};
		waitThread.start();
	}

	/**
	 * 等待射频卡拔出
	 * @param timeout 等待的超时时间，单位为毫秒
	 */
	synchronized public void waitRFCardOut(final int timeout) {
		// 若当前功能处于活动状态，应该先停止
		abort();
		queryTimes = 0;
		try {
			// 首次检测卡是否存在，若不存在，则直接返回，并通过onFirstCheck通知上层处理
			if (RFCardReader.getInstance().exists()) {
				onFirstCheck(true);
			} else {
				onFirstCheck(false);
				return;
			}
		} catch (RequestException e) {
			e.printStackTrace();
		}
		waitThread = new Thread() {
			public void run() {
				try {
					boolean isExists = true;
					long startTime = System.currentTimeMillis();
					while ((isExists = RFCardReader.getInstance().exists()) == true) {
						// Counted before the abort and timeout checks, so every poll that still
						// saw the card is included.
						++queryTimes;
						if (isAbort == true)
							break;
						if (isAbort() == true)
							break;
						if (timeout > 0 && (startTime + timeout < System.currentTimeMillis())) {
							break;
						}
						onQueryInterval();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
						}
					}
					if (!isExists) {
						Log.d("CardOutWaiter", "-------------------------------onCardOut------------------------------");
						onCardOut();
					}
					isAbort = false;
				} catch (RequestException e) {
					e.printStackTrace();
				}
				waitThread = null;
			}
		};
		waitThread.start();
	}

	/**
	 * 通知中止卡拔出的等待
	 */
	synchronized public void abort() {
		Thread oldWaitThread = waitThread;
		if (oldWaitThread == null || !oldWaitThread.isAlive())
			return;
		// abort() holds the object's lock while it busy-waits in 50 ms steps until the worker
		// exits, so a new wait cannot start while the old worker is still polling.
		isAbort = true;
		while (oldWaitThread.isAlive()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		isAbort = false;
	}

	/**
	 * 检测到卡已拔出时的响应
	 */
	protected abstract void onCardOut();

	/**
	 * 检测中断标志，若返回true，将中止卡拔出等待.<br>
	 * 主要针对外部来自于业务本身层面的中断需求
	 */
	protected boolean isAbort() {
		return false;
	}

	/**
	 * 每次查询间隔的响应。可在该方法内实现拔卡的提醒
	 */
	protected void onQueryInterval() {
	}

	/**
	 * 首次检测卡是否存在的处理
	 * @param isExists
	 */
	protected void onFirstCheck(boolean isExists) {
	}
}
