package com.landicorp.robert.comm.link;

import android.os.Handler;

import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the recorded blocks of a RecordThread, decodes the bursts in them and hands the bytes of
 * each to the routine handler: message MSG_FRAME with arg1 the result of FrameUtil.Bit2Frame and
 * obj the bytes decoded.
 */
public class DecodeThread extends Thread {

	public static final int MSG_FRAME = 1;

	protected Decode mDecode;

	protected Handler mRoutineHandler;

	protected RecordThread mRecordThread = null;

	protected volatile boolean bExit = false;

	public DecodeThread(CSetting setting) {
		super("Robert.DecodeThread");
		mDecode = setting.getDecode();
		mDecode.SetParameter(setting.getRecordSampleRate(), setting.getRecordBaudRate());
		mRoutineHandler = setting.getRoutineHandler();
	}

	public void SetRecordThread(RecordThread recordThread) {
		mRecordThread = recordThread;
	}

	@Override
	public void run() {
		while (!bExit) {
			short[] samples = mRecordThread.GetDataFromRecordQueue();
			if (samples == null) {
				continue;
			}
			for (int[] bits : mDecode.DecodeData(samples)) {
				List<Byte> frame = new ArrayList<Byte>();
				int ret = bits.length == 0 ? FrameUtil.BIT_INVALID_DATA : FrameUtil.Bit2Frame(bits, bits.length, frame);
				if (mRoutineHandler != null) {
					mRoutineHandler.obtainMessage(MSG_FRAME, ret, 0, frame).sendToTarget();
				}
			}
		}
	}

	/**
	 * Ends the thread; it returns once the thread is gone.
	 */
	public void Stop() {
		bExit = true;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
