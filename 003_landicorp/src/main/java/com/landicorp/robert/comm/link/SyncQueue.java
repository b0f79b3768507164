package com.landicorp.robert.comm.link;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 带容量限制的线程安全阻塞队列
 */

public class SyncQueue<T> {

	// 实际的队列
	private Queue<T> queue = new LinkedList<T>();

	// 最大大小 队列控制
	private int m_maxSize;

	// 默认大小
	private final int MAX_SIZE = Integer.MAX_VALUE;

	/**
	 * 默认构造函数
	 */
	public SyncQueue() {
		// 队列大小设置
		m_maxSize = MAX_SIZE;
	}

	/**
	 * 构造函数
	 * 
	 * @param MaxSize
	 *            允许的最大队列大小
	 */
	public SyncQueue(int MaxSize) {
		// 队列大小设置
		m_maxSize = MaxSize;
	}

	/**
	 * 将数据追加到末尾
	 * 
	 * @param t
	 *            数据
	 * @param w
	 *            超时参数 实际wait会稍大，为wait+内部处理时间
	 * @return true 成功 | false 失败
	 */
	public synchronized boolean increase(T t, long w) {

		// The size is rechecked after every wakeup because notify can come from clear() or another
		// thread.
		while (queue.size() >= m_maxSize) {
			try {

				// 记录开始时间
				long begin = System.currentTimeMillis();
				// A wait of 0 means no timeout. The default Long.MAX_VALUE waits practically
				// forever.
				wait(w);

				// 超时则失败；w为0时无限等待，继续检查队列
				if (w != 0 && System.currentTimeMillis() - begin >= w) {
					return false;
				}

			} catch (InterruptedException e) {
				// After an interrupt, the item is added only if room has already appeared.
				if (queue.size() >= m_maxSize) {
					return false;
				}
				break;
			}
		}

		// 判断是否正确插入
		if (!queue.offer(t)) {
			return false;
		}

		// 推送唤醒信号
		notify();
		// notify wakes one waiter on the shared monitor, which may be a producer or a consumer.
		return true;
	}

	/**
	 * 将数据追加到末尾
	 * 
	 * @param t
	 *            数据
	 * @return true 成功 | false 失败
	 */
	public boolean increase(T t) {
		// 默认时间无限期等待
		return increase(t, Long.MAX_VALUE);
	}

	/**
	 * 以队列形式取数据，即先插入的数据先被取出
	 * 
	 * @param w
	 *            超时 实际wait会稍大，为wait+内部处理时间
	 * @return 被取出的数据
	 */
	public synchronized T decrease(long w) {

		// An empty queue blocks consumers. The same timeout and interrupt rules as increase apply,
		// but null is returned instead of false.
		while (queue.size() <= 0) {
			try {

				// 记录开始时间
				long begin = System.currentTimeMillis();
				wait(w);

				// 超时则失败；w为0时无限等待，继续检查队列
				if (w != 0 && System.currentTimeMillis() - begin >= w) {
					return null;
				}

			} catch (InterruptedException e) {
				if (queue.size() <= 0) {
					return null;
				}
				break;
			}
		}

		// 从队列移除
		T t = queue.poll();

		// 推送唤醒信号
		notify();
		return t;
	}

	/**
	 * 以队列形式取数据，即先插入的数据先被取出
	 * 
	 * @return 被取出的数据
	 */
	public T decrease() {
		// 默认时间无限期等待
		return decrease(Long.MAX_VALUE);
	}

	/**
	 * 获取当前大小
	 * 
	 * @return 当前大小
	 */
	public synchronized int getCurrentCount() {
		return queue.size();
	}

	/**
	 * 获取当前最大大小
	 * 
	 * @return 最大大小
	 */
	public synchronized int getMaxCount() {
		return m_maxSize;
	}

	/**
	 * 清空队列
	 */
	public synchronized void clear() {
		queue.clear();
		// Clearing frees room, so one producer blocked on a full queue is woken.
		notify();
	}
}
