package com.landicorp.robert.comm.control;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.RecordThread;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;
import com.landicorp.robert.comm.util.StringUtil;
import com.landicorp.tms_for_noack.L_CommData;
import com.landicorp.tms_for_noack.L_CommDataFormat;
import com.landicorp.tms_for_noack.L_CommFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The audio link: frames (FrameUtil, numbered protocol) are played as audio through a PlayThread
 * and the device's answers recorded by a RecordThread and decoded by a DecodeThread. A data
 * message waits for the device's ACK; a NAK or no ACK within the ACK time resends it, at most
 * MAX_RESEND times. Received data are acknowledged, a broken frame is answered with a NAK. The
 * threads report to one routine handler, on whose thread the listener is called.
 */
public class CCommController {

	public interface ICommControllerListener {
		/**
		 * A message of this type has been sent and, for data, acknowledged.
		 */
		void onSend(byte type);

		void onParameter(byte[] data);

		void onData(byte[] data);

		void onCancel(byte[] data);

		void onShutdown(byte[] data);

		void onMessage(byte[] data);

		/**
		 * -1 playing failed, -2 no ACK after the resends, -3 NAK after the resends, -4 recording
		 * failed, -10 the device was unplugged, -11 a burst that is no frame (ignored).
		 */
		void onError(int code, String details);

		void onDevicePlugged();

		void onDeviceUnplugged();
	}

	private static final String LOG_FILENAME = "I-CCommController.txt";

	public static final int MAX_RESEND = 3;

	/**
	 * Time the device has to answer after a frame has been played, in ms.
	 */
	public static final int ACK_TIMEOUT = 3000;

	private static final int MSG_ACK_TIMEOUT = 100;

	protected ICommControllerListener mListener = null;

	private CSetting mSetting = null;

	private PlayThread mPlayThread = null;

	private RecordThread mRecordThread = null;

	private DecodeThread mDecodeThread = null;

	private HandlerThread mRoutineThread = null;

	private Handler mRoutineHandler = null;

	private boolean mOpened = false;

	/**
	 * Frames of the data message waiting for its ACK, null when none.
	 */
	private List<L_CommFrame> mPendingFrames = null;

	private int mResendCount = 0;

	public synchronized boolean isOpened() {
		return mOpened;
	}

	/**
	 * Starts the link with the parameters given, or those of the resource CommParams.xml for
	 * null. Returns 0, -5 when recording cannot start or -6 when playing cannot.
	 */
	public int Open(AudioCommParam param, Context context, ICommControllerListener listener) {
		Close();
		synchronized (this) {
			mListener = listener;
			mSetting = CSettingFactory.create(param);
			mRoutineThread = new HandlerThread("Robert.CCommController.Routine");
			mRoutineThread.start();
			mRoutineHandler = new Handler(mRoutineThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					onRoutineMessage(msg);
				}
			};
			mSetting.setRoutineHandler(mRoutineHandler);
			FrameUtil.init(mSetting.getFrameMaxLength(), (short) new Random().nextInt(0x8000), (short) 0, (byte) 1);
			FrameUtil.resetRecvDataFlag();
			mPendingFrames = null;
			mPlayThread = mSetting.getPlayThread();
			mPlayThread.start();
			mRecordThread = new RecordThread(mSetting);
			mRecordThread.start();
			mDecodeThread = mSetting.getDecodeThread();
			mDecodeThread.SetRecordThread(mRecordThread);
			mDecodeThread.start();
		}
		if (!mPlayThread.ResumePlay()) {
			Close();
			return -6;
		}
		if (!mRecordThread.ResumeRecord()) {
			Close();
			return -5;
		}
		synchronized (this) {
			mOpened = true;
		}
		Logger.shareInstance().writeLog(LOG_FILENAME, "Open " + mSetting);
		return 0;
	}

	/**
	 * Handshake: sends the phone's receive baud rate and frame length; the device answers with
	 * its own (onParameter).
	 */
	public int SendParameter() {
		if (!isOpened()) {
			return -1;
		}
		int baud = mSetting.getRecordBaudRate();
		int length = mSetting.getFrameMaxLength();
		return send(L_CommDataFormat.PARAMATER, new byte[] { (byte) (baud >> 8), (byte) baud,
				(byte) (length >> 8), (byte) length });
	}

	public int SendData(byte[] data) {
		return send(L_CommDataFormat.DATA, data);
	}

	public int SendCancel() {
		flushSending();
		return send(L_CommDataFormat.CANCEL, null);
	}

	public int SendShutDown() {
		flushSending();
		return send(L_CommDataFormat.SHUTDOWN, null);
	}

	/**
	 * Drops what waits to be played and the message waiting for its ACK.
	 */
	public synchronized void flushSending() {
		mPendingFrames = null;
		if (mRoutineHandler != null) {
			mRoutineHandler.removeMessages(MSG_ACK_TIMEOUT);
		}
		if (mPlayThread != null) {
			mPlayThread.Reset();
		}
	}

	public void Close() {
		PlayThread playThread;
		RecordThread recordThread;
		DecodeThread decodeThread;
		HandlerThread routineThread;
		synchronized (this) {
			mOpened = false;
			mPendingFrames = null;
			playThread = mPlayThread;
			recordThread = mRecordThread;
			decodeThread = mDecodeThread;
			routineThread = mRoutineThread;
			mPlayThread = null;
			mRecordThread = null;
			mDecodeThread = null;
			mRoutineThread = null;
			mRoutineHandler = null;
		}
		if (playThread != null) {
			playThread.Stop();
		}
		if (decodeThread != null) {
			decodeThread.Stop();
		}
		if (recordThread != null) {
			recordThread.Stop();
		}
		if (routineThread != null) {
			routineThread.quit();
		}
	}

	private synchronized int send(byte type, byte[] data) {
		if (!mOpened) {
			return -1;
		}
		List<Byte> list = null;
		if (data != null) {
			list = new ArrayList<Byte>(data.length);
			for (byte b : data) {
				list.add(b);
			}
		}
		List<L_CommFrame> frames = FrameUtil.PackFrame(new L_CommData(type, list));
		if (frames == null) {
			return -1;
		}
		if (type == L_CommDataFormat.DATA) {
			FrameUtil.resetRecvDataFlag();
			mPendingFrames = frames;
			mResendCount = 0;
		}
		play(frames);
		return 0;
	}

	/**
	 * Queues the frames for playing; the last one asks the play thread to report when it has
	 * been played (tag1 its type).
	 */
	private void play(List<L_CommFrame> frames) {
		for (int i = 0; i < frames.size(); i++) {
			byte[] bytes = frames.get(i).toByteArray();
			if (i == frames.size() - 1) {
				mPlayThread.Play(bytes, frames.get(i).getFrameType(), 0);
			} else {
				mPlayThread.Play(bytes);
			}
		}
	}

	private void onRoutineMessage(Message msg) {
		ICommControllerListener listener;
		boolean acknowledged = false;
		byte type = 0;
		byte[] payload = null;
		int error = 0;
		synchronized (this) {
			listener = mListener;
			if (!mOpened || msg.getTarget() != mRoutineHandler) {
				return;
			}
			switch (msg.what) {
			case 0:
				// played: the ACK time of a data message starts now
				if (msg.arg1 == L_CommDataFormat.DATA && mPendingFrames != null) {
					mRoutineHandler.removeMessages(MSG_ACK_TIMEOUT);
					mRoutineHandler.sendEmptyMessageDelayed(MSG_ACK_TIMEOUT, ACK_TIMEOUT);
				}
				return;
			case -1:
			case -4:
				error = -1;
				break;
			case -2:
			case -3:
				error = -4;
				break;
			case MSG_ACK_TIMEOUT:
				error = resend() ? 0 : -2;
				break;
			case DecodeThread.MSG_FRAME:
				@SuppressWarnings("unchecked")
				List<Byte> bytes = (List<Byte>) msg.obj;
				int ret = msg.arg1 == FrameUtil.SUCCESS ? unpack(bytes) : msg.arg1;
				if (ret == FrameUtil.SUCCESS) {
					type = mLastFrame.getType();
					payload = mLastFrame.getData() == null ? null : StringUtil.ByteList2byteArray(mLastFrame.getData());
					if (type == L_CommDataFormat.DATA) {
						acknowledge(L_CommDataFormat.COMMAND);
					} else if (type == L_CommDataFormat.COMMAND || type == L_CommDataFormat.NAK) {
						if (mPendingFrames == null) {
							return;
						}
						mRoutineHandler.removeMessages(MSG_ACK_TIMEOUT);
						if (type == L_CommDataFormat.COMMAND) {
							mPendingFrames = null;
							acknowledged = true;
						} else {
							error = resend() ? 0 : -3;
						}
					}
				} else if (ret == FrameUtil.FRAME_REPEAT) {
					// our ACK was lost: acknowledge the repeated data again
					if (mLastFrame.getType() == L_CommDataFormat.DATA) {
						acknowledge(L_CommDataFormat.COMMAND);
					}
					return;
				} else if (ret == FrameUtil.FRAME_NOT_OVER) {
					return;
				} else if (ret == FrameUtil.FRAME_IGNORE_ERROR) {
					error = -11;
				} else {
					acknowledge(L_CommDataFormat.NAK);
					return;
				}
				break;
			default:
				return;
			}
		}
		if (error != 0) {
			listener.onError(error, "audio link error " + error);
		} else if (acknowledged) {
			listener.onSend(L_CommDataFormat.DATA);
		} else if (type == L_CommDataFormat.DATA) {
			listener.onData(payload);
		} else if (type == L_CommDataFormat.PARAMATER) {
			listener.onParameter(payload);
		} else if (type == L_CommDataFormat.CANCEL) {
			listener.onCancel(payload);
		} else if (type == L_CommDataFormat.SHUTDOWN) {
			listener.onShutdown(payload);
		} else if (type == L_CommDataFormat.MESSAGE) {
			listener.onMessage(payload);
		}
	}

	private L_CommData mLastFrame = new L_CommData();

	/**
	 * Cuts the frame out of the decoded bytes (the extension bytes after ETX dropped) and reads
	 * it with FrameUtil.UnPackFrame into mLastFrame.
	 */
	private int unpack(List<Byte> bytes) {
		int start = bytes.indexOf(Byte.valueOf((byte) 0x02));
		if (start < 0 || bytes.size() < start + 8) {
			return FrameUtil.FRAME_LENGTH_ERROR;
		}
		int length = ((bytes.get(start + 4) & 0xFF) << 8) | (bytes.get(start + 5) & 0xFF);
		List<Byte> frame = bytes.subList(start, Math.min(bytes.size(), start + length + 8));
		mLastFrame = new L_CommData();
		return FrameUtil.UnPackFrame(frame, mLastFrame);
	}

	private void acknowledge(byte type) {
		List<L_CommFrame> frames = FrameUtil.PackFrame(new L_CommData(type, null));
		for (L_CommFrame frame : frames) {
			mPlayThread.Play(frame.toByteArray());
		}
	}

	/**
	 * Plays the waiting data message again; false when it has been sent MAX_RESEND more times
	 * already, and is then dropped.
	 */
	private boolean resend() {
		if (mPendingFrames == null) {
			return true;
		}
		if (mResendCount >= MAX_RESEND) {
			mPendingFrames = null;
			return false;
		}
		mResendCount++;
		play(mPendingFrames);
		return true;
	}
}
