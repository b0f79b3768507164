/*
 * Runs a dedicated audio-priority thread that records mono 16-bit PCM through an AudioRecord and
 * passes each filled short[] buffer to readers through an unbounded SyncQueue. The thread starts
 * suspended. ResumeRecord starts the recorder on the caller's thread and wakes the loop.
 * SuspendRecord makes the loop stop the recorder, drop queued data and wait again, and Stop ends
 * the thread and frees the recorder. The loop holds the instance monitor for its whole run and
 * releases it only inside wait(), so control methods that synchronize on the instance proceed only
 * while the loop is parked.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.Date;

/**
 * 从硬件设备录制音频
 * 
 *实现 1.开启线程 2.关闭线程 3.开始录制 4.暂停录制 5.得到录制的音频数据
 * 
 */
public class RecordThread extends Thread {

	protected int m_sampleRate = 44100;
	/**
	 * Multiplier on the platform minimum buffer size when the AudioRecord is built; with 4 the
	 * recorder buffer is four times the minimum.
	 */
	protected int m_recordBufRate = 4;

	protected int recordBufSize = 0;
	protected AudioRecord audioRecord = null;
	/**
	 * Number of shorts requested per queued buffer; initForAudioRecord sets it to the minimum
	 * buffer size, and it is 0 before that.
	 */
	protected int readSize = 0;
	/**
	 * Built with the no-argument constructor, so capacity is Integer.MAX_VALUE and increase
	 * practically never waits for space.
	 */
	protected SyncQueue<short[]> recordQueue = new SyncQueue<short[]>();

	protected boolean bExit = false;
	/**
	 * Starts true so the loop parks before recording anything; only ResumeRecord clears it, after
	 * the recorder is confirmed to be recording.
	 */
	protected boolean bSuspend = true;

	/**
	 * Milliseconds ResumeRecord lets blockForStartAudioRecord keep rebuilding the recorder before
	 * it reports failure.
	 */
	protected long blockTimeout = 3000;

	// 路由处理程序
	protected Handler mRoutineHandler = null;

	// 线程锁
	protected Object audioLockObject = new Object();
	protected Object lockObject = new Object();

	// 录制音频源
	protected int audioSource = 1;

	// 日志文件名
	public static final String LOG_FILENAME = "I-RecordThread.txt";

	/**
	 * 构造函数
	 * 
	 * @param setting
	 *            处理行为设置
	 */
	public RecordThread(CSetting setting) {

		// 采样率
		m_sampleRate = setting.getRecordSampleRate();
		// 录制速率
		m_recordBufRate = setting.getRecordBufRate();
		// 录制路由处理程序接口
		mRoutineHandler = setting.getRoutineHandler();
		// 设置录制音频源
		audioSource = checkAudioSource(setting.getRecordSource());

	}

	/**
	 * 检查录制音频源，不支持的音频源使用MIC
	 * 
	 * @param source
	 */
	protected int checkAudioSource(int source) {

		int audioSource = 1;

		// Listed sources pass through unchanged; any other value falls back to 1, the value of
		// MediaRecorder.AudioSource.MIC, so a source of 99 becomes 1.
		switch (source) {
		case MediaRecorder.AudioSource.DEFAULT:
		case MediaRecorder.AudioSource.MIC:
		case MediaRecorder.AudioSource.VOICE_UPLINK:
		case MediaRecorder.AudioSource.VOICE_DOWNLINK:
		case MediaRecorder.AudioSource.VOICE_CALL:
		case MediaRecorder.AudioSource.CAMCORDER:
		case MediaRecorder.AudioSource.VOICE_RECOGNITION:
			audioSource = source;
			break;
		}

		return audioSource;
	}

	/**
	 * 暂停录制
	 * 
	 * @return true 成功 | false 失败
	 */
	public boolean SuspendRecord() {
		// 锁定
		synchronized (lockObject) {
			// While the thread runs, the empty synchronized(this) block below can enter only once
			// the loop is in wait(), so this returns after the recorder is stopped and the queue
			// cleared.
			if (!bSuspend) {
				bSuspend = true;
			}
			// 录制线程挂起
			synchronized (this) {

			}
		}
		return true;
	}

	/**
	 * 开始录制
	 * 
	 * @return true 成功 | false 失败
	 */
	public boolean ResumeRecord() {

		// 恢复
		synchronized (lockObject) {

			// 录制线程唤醒运行
			if (bSuspend) {
				// Holding the instance monitor means the loop is parked or not running, so
				// starting the recorder here cannot race with its reads.
				synchronized (this) {
					// 阻塞，直到成功录制，或者超时
					if (blockForStartAudioRecord(blockTimeout)) {
						// The flag is cleared before notify so the woken loop sees recording
						// enabled; it resumes only after this block exits, after the 100 ms sleep.
						bSuspend = false;
						// 唤醒录制线程
						this.notify();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// 在确保AudioRecorder正常启动的情况下被打断也是正常的。所以不必告知上层。
						}
					} else {
						// 通知录制失败
						if (mRoutineHandler != null) {
							// Message code -2 is posted when no start succeeds within
							// blockTimeout; bSuspend stays true, so the loop keeps waiting.
							Message msg = mRoutineHandler.obtainMessage(-2, 0, 0, null);
							msg.sendToTarget();
						}
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * 停止录音
	 */
	public void Stop() {
		// 暂停录制
		SuspendRecord();
		// 线程退出
		bExit = true;
		// The interrupt breaks the loop out of wait() with bExit set, and the empty block below
		// then waits until run() leaves its monitor, after release() has run.
		this.interrupt();
		synchronized (this) {

		}
	}

	/**
	 * 得到队列收取的音频数据
	 * 
	 * @return 音频数据
	 */
	public short[] GetDataFromRecordQueue() {
		// Blocks with no time limit until a buffer is queued; SyncQueue.decrease returns null if
		// interrupted while the queue is empty.
		return recordQueue.decrease();
	}

	/**
	 * 重置,清空录音queue里的数据.
	 */
	public void reset() {
		if (recordQueue != null) {
			recordQueue.clear();
		}
	}

	@Override
	public synchronized void start() {
		bExit = false;
		bSuspend = true;
		super.start();
	}

	@Override
	public void run() {

		synchronized (this) {

			super.run();

			try {
				// 初始化
				init();

				while (true) {
					// 暂停或者停止
					if (bSuspend) {
						// A suspension stops the recorder without releasing it and discards unread
						// buffers before parking.
						stopAudioRecord();
						if (recordQueue != null) {
							recordQueue.clear();
						}
						try {
							wait();
						} catch (InterruptedException e) {
							if (bExit) {
								break;
							}
						}
					}
					if (bExit) {
						break;
					}

					// 需要读的数据的size
					int sizeShouldRead = readSize;
					// 读取的结果可能是负数，标识错误代码
					int sizeRealRead = 0;

					// 先读到buf
					short[] readBuf = null;
					int sizeMoveRead = 0;

					// A new array each pass, because the queued array goes to the reader and must
					// not be overwritten.
					readBuf = new short[sizeShouldRead];

					// 读到queue
					do {
						// Reads into the unfilled tail. Example: with readSize 1000, a first read
						// of 600 leaves 400 to read at offset 600, and a read of 400 ends the
						// loop.
						sizeRealRead = audioRecord.read(readBuf, sizeMoveRead, sizeShouldRead);

						if (sizeRealRead == AudioRecord.ERROR_INVALID_OPERATION || sizeRealRead == AudioRecord.ERROR_BAD_VALUE
								|| sizeRealRead == 0) {
							// The two error codes or a zero read end the attempt, and a partly
							// filled buffer is dropped, not queued.
							break;
						} else {
							sizeShouldRead -= sizeRealRead;
							sizeMoveRead += sizeRealRead;
						}

					} while (sizeShouldRead > 0);
					// 读取成功
					if (sizeRealRead > 0) {
						recordQueue.increase(readBuf);
					} else {
						// 读取失败后，重新开始录音；在suspend状态时或者退出时，不关心录音可能发生的问题
						if (!bSuspend && !bExit) {
							// 回调设置给 读端，丢弃所有数据，以及中断结束前一条协议的发送和接收。
							if (mRoutineHandler != null) {
								// Message code -3 is posted only while actively recording; the
								// recorder is then released and rebuilt once.
								Message msg = mRoutineHandler.obtainMessage(-3, 0, 0, null);
								msg.sendToTarget();
							}

							// 开始新的音频录制
							releaseAudioRecord();
							tryForStartAudioRecord();
						}

					}
				}

			} catch (Exception e) {
				// Any exception ends the thread, and finally still frees the recorder and clears
				// the queue.
				e.printStackTrace();
			} finally {
				// 释放相关资源
				release();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * audiorecord对象初始化
	 */
	protected void initForAudioRecord() {

		try {
			recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			readSize = recordBufSize;
			// With rate 4 the recorder buffer is four times the minimum; if construction throws,
			// audioRecord keeps its prior value, which callers have already set to null.
			audioRecord = new AudioRecord(audioSource, m_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_recordBufRate
					* recordBufSize);
		} catch (Exception e) {

			// 将异常写入日志
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : initForAudioRecord exception :" + e.toString());

			e.printStackTrace();

		}

	}

	/**
	 * 开始录制
	 * 
	 * @return 录制是否成功(true : 录制成功，false ：录制失败)
	 */
	protected boolean startForAudioRecord() {

		try {
			if (audioRecord == null) {
				return false;
			}
			// Already recording counts as success, so repeated calls do not restart it.
			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				return true;
			}
			try {
				// 未初始化成功就不能录制
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					audioRecord.startRecording();
					// Success is confirmed by reading the recording state again after
					// startRecording.
					if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (IllegalStateException e) {
				// 将异常写入日志
				Logger.shareInstance().writeLog(LOG_FILENAME, "startForAudioRecord start Exception:" + e.toString());

				e.printStackTrace();
				return false;
			}
		} catch (Exception e) {
			// 将异常写入日志
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : startForAudioRecord exception :" + e.toString());

			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 尝试开始录制
	 * 
	 * @return true 成功| false 失败
	 */
	protected boolean tryForStartAudioRecord() {
		// Rebuilds the recorder at most once, with no retry loop.
		if (!startForAudioRecord()) {
			releaseAudioRecord();
			initForAudioRecord();
			if (startForAudioRecord()) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * 阻塞开始录制声音
	 * 
	 * @param timeout
	 *            超时参数
	 * @return true 成功| false 失败
	 */
	protected boolean blockForStartAudioRecord(long timeout) {

		if (!startForAudioRecord()) {
			// audio record stop
			releaseAudioRecord();

			Date beginDate = new Date();
			Date curDate = null;

			// Each attempt releases and rebuilds the recorder, with no pause between attempts,
			// until one starts, blockTimeout passes (3000 ms by default, timed from the first
			// failure), or bExit is set.
			do {
				// audio record stop
				releaseAudioRecord();
				// audio record init
				initForAudioRecord();

				if (startForAudioRecord()) {
					return true;
				}

				curDate = new Date();
				if ((curDate.getTime() - beginDate.getTime()) >= timeout) {
					// 将超时写入日志
					Logger.shareInstance().writeLog(LOG_FILENAME, "blockForStartAudioRecord Timeout :" + timeout);
					return false;
				}

			} while (!bExit);
			return false;
		}

		return true;
	}

	/**
	 * 停止录制
	 */
	protected void stopAudioRecord() {

		try {
			if (audioRecord != null) {
				if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
					try {
						audioRecord.stop();
					} catch (IllegalStateException e) {

						// 将异常写入日志
						Logger.shareInstance().writeLog(LOG_FILENAME, "audioRecord stop fail,state is wrong :" + e.toString());

						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// 将异常写入日志
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : stopAudioRecord exception :" + e.toString());

			e.printStackTrace();
		}

	}

	/**
	 * 释放录制
	 */
	protected void releaseAudioRecord() {

		// Nulling audioRecord makes later starts fail until initForAudioRecord builds a new one.
		synchronized (audioLockObject) {

			try {
				if (audioRecord != null) {
					stopAudioRecord();
					audioRecord.release();
					audioRecord = null;
				}
			} catch (Exception e) {
				// 将异常写入日志
				Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : releaseAudioRecord exception:" + e.toString());

				e.printStackTrace();
			}
		}

	}

	/**
	 * 开启线程
	 */
	protected void init() {

		// 线程优先级
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		// 音频对象初始化
		initForAudioRecord();

	}

	/**
	 * 关闭线程
	 */
	protected void release() {

		// audio record release
		releaseAudioRecord();

		// 清空queue
		if (recordQueue != null) {
			// Called from run()'s finally, so every exit path frees the recorder and drops queued
			// buffers.
			recordQueue.clear();
		}
	}

}
