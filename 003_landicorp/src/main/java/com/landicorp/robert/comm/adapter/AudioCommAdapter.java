/*
 * Runs the calibration on a worker thread started by startAdapt. adapt builds one parameter set
 * for each wave and volume pair, reports it and its progress, and calls handshake. handshake opens
 * the controller, sends the parameter frame, and waits until onParameter fires or the timeout
 * passes. mRunning stops a second run from starting while one is under way, and mStop is checked
 * between tries.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;

/**
 * Audio link calibration: opens the link with each wave shape and send volume in turn and keeps
 * the first one the device answers the handshake with. Results: 0 found, -2 a calibration is
 * running, -3 none answered, -4 stopped.
 */
public class AudioCommAdapter extends CommAdapter<AudioCommParam> {

	private static final int[] WAVES = { CSetting.WAVE_SHAPE_SQUARE, CSetting.WAVE_SHAPE_SINE };

	/**
	 * Within each wave shape these are tried from loudest to quietest, which gives six tries in
	 * all.
	 */
	private static final float[] VOLUMES = { 1.0f, 0.6f, 0.3f };

	/**
	 * Time the device has to answer one handshake, in ms.
	 */
	private static final long HANDSHAKE_TIMEOUT = 3000;

	private final CCommController mController;

	private final Context mContext;

	/**
	 * Volatile because the caller's thread writes these flags and the worker thread reads them.
	 */
	private volatile boolean mRunning = false;

	private volatile boolean mStop = false;

	public AudioCommAdapter(CCommController controller, Context context) {
		mController = controller;
		mContext = context;
	}

	@Override
	public synchronized boolean startAdapt() {
		if (mRunning) {
			if (mListener != null) {
				mListener.onComplete(-2, null);
			}
			return false;
		}
		mRunning = true;
		mStop = false;
		new Thread("Robert.AudioCommAdapter") {
			@Override
			public void run() {
				adapt();
				mRunning = false;
			}
		}.start();
		return true;
	}

	@Override
	public void stopAdapt() {
		// This only takes effect before the next try; a handshake already under way waits out its
		// timeout.
		mStop = true;
	}

	private void adapt() {
		int total = WAVES.length * VOLUMES.length;
		int tried = 0;
		for (int wave : WAVES) {
			for (float volume : VOLUMES) {
				if (mStop) {
					complete(-4, null);
					return;
				}
				AudioCommParam param = new AudioCommParam();
				param.XCP_setWave(wave);
				param.XCP_setSendVolume(volume);
				if (mListener != null) {
					mListener.onInformation("try wave " + wave + " volume " + volume, param);
					// tried counts the earlier tries, so the third try reports 100 * 2 / 6, about
					// 33.3.
					mListener.onProgress(100.0 * tried / total);
				}
				tried++;
				if (handshake(param)) {
					if (mListener != null) {
						mListener.onProgress(100);
					}
					complete(0, param);
					return;
				}
			}
		}
		complete(-3, null);
	}

	private void complete(int result, AudioCommParam param) {
		if (mListener != null) {
			mListener.onComplete(result, param);
		}
	}

	private boolean handshake(AudioCommParam param) {
		final Object answered = new Object();
		// A one-element array lets the anonymous listener set the flag, and the answered lock
		// guards it.
		final boolean[] ok = { false };
		CCommController.ICommControllerListener listener = new CCommController.ICommControllerListener() {
			public void onParameter(byte[] data) {
				synchronized (answered) {
					ok[0] = true;
					answered.notifyAll();
				}
			}

			public void onSend(byte type) {
			}

			public void onData(byte[] data) {
			}

			public void onCancel(byte[] data) {
			}

			public void onShutdown(byte[] data) {
			}

			public void onMessage(byte[] data) {
			}

			public void onError(int code, String details) {
			}

			public void onDevicePlugged() {
			}

			public void onDeviceUnplugged() {
			}
		};
		try {
			if (mController.Open(param, mContext, listener) != 0 || mController.SendParameter() != 0) {
				return false;
			}
			synchronized (answered) {
				long end = System.currentTimeMillis() + HANDSHAKE_TIMEOUT;
				while (!ok[0] && System.currentTimeMillis() < end) {
					// The loop checks again after early wakeups, and Math.max keeps the wait above
					// zero, because wait(0) would wait with no limit.
					answered.wait(Math.max(1, end - System.currentTimeMillis()));
				}
				return ok[0];
			}
		} catch (InterruptedException e) {
			return false;
		} finally {
			// This runs on every exit path, so no try leaves the link open.
			mController.Close();
		}
	}
}
